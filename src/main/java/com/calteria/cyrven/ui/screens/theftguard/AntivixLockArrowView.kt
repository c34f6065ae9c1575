/*
 * Draws a right-pointing arrow in a 22-unit grid stretched to the view, and hides it from
 * accessibility services.
 */
package com.calteria.cyrven.ui.screens.theftguard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

internal class AntivixLockArrowView(context: Context) : View(context) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF203047.toInt()
        strokeWidth = 1.7f
        strokeCap = Paint.Cap.ROUND
    }
    init { setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO) }

    override fun onDraw(c: Canvas) {
        c.save()
        val k = width / 22f
        // X and Y scale separately, so a non-square view stretches the arrow, and the stroke width
        // scales with it.
        c.scale(k, height / 22f)
        c.drawLine(3f, 11f, 18f, 11f, p)
        c.drawLine(13f, 6f, 18f, 11f, p)
        c.drawLine(13f, 16f, 18f, 11f, p)
        c.restore()
    }
}
