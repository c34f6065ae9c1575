/*
 * Static helpers that check for and verify the stored PIN, creating a new TheftGuardPreferences
 * for each call.
 */
package com.calteria.cyrven.security.theftguard

import android.content.Context

object TheftGuardLegacyPin {
    fun hasPin(context: Context): Boolean = TheftGuardPreferences(context).hasPin()

    fun verify(context: Context, pin: String): Boolean = TheftGuardPreferences(context).verifyPin(pin)
}
