/*
 * Hosts the main settings screen and shows the theft guard enabled flag. The flag is read once at
 * first composition and then kept current by a SharedPreferences listener.
 */
package com.calteria.cyrven.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.calteria.cyrven.security.theftguard.TheftGuardPreferences

@Composable
fun SettingsScreenHost(
    onOpenPhysicalProtection: () -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // remember keeps one preferences wrapper across recompositions.
    val prefs = remember { TheftGuardPreferences(context) }
    var enabled by remember { mutableStateOf(prefs.isEnabled()) }

    // Keep the toggle state in sync with changes written to the theft guard preferences
    DisposableEffect(Unit) {
        // Listens on the preferences file by its literal name. Only a change to the "enabled" key
        // triggers a fresh read through prefs.isEnabled().
        val sharedPrefs = context.getSharedPreferences("antivix_theft_guard", Context.MODE_PRIVATE)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            when (key) {
                "enabled" -> enabled = prefs.isEnabled()
            }
        }
        sharedPrefs.registerOnSharedPreferenceChangeListener(listener)
        // Unregistering on disposal stops the listener from writing state after the screen leaves
        // composition.
        onDispose {
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }

    // Only the flag is passed down, with no setter. Any change made elsewhere comes back through
    // the listener.
    AntivixMainSettingsV21(
        enabled = enabled,
        onOpenPhysicalProtection = onOpenPhysicalProtection,
        onBack = onBack
    )
}
