/*
 * Finds a drawable resource id by the asset's resourceName in the app's own package, and returns
 * null when getIdentifier yields 0.
 */
package com.calteria.cyrven.ui.animations

import android.content.Context
import androidx.annotation.DrawableRes

object CyrvenAnimationResourceResolver {
    @DrawableRes
    fun resolve(
        context: Context,
        asset: CyrvenAnimationAsset
    ): Int? {
        val resourceId = context.resources.getIdentifier(
            asset.resourceName,
            "drawable",
            context.packageName
        )
        return resourceId.takeIf { it != 0 }
    }
}
