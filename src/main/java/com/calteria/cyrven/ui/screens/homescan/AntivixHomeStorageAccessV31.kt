/*
 * Tracks whether storage access is granted and returns it with an action that asks for it. On
 * Android R and later the action opens settings; on older versions it requests the read permission
 * at runtime. Access is re-read after each launcher result, when the effect starts, and whenever
 * the hosting activity resumes. Because the flag lives in Compose state, callers recompose when it
 * changes.
 */
package com.calteria.cyrven.ui.screens.homescan

import android.Manifest
import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberAntivixHomeStorageAccessV31(): AntivixHomeStorageStateV31 {
    val context = LocalContext.current
    // May be null. In that case no lifecycle callbacks are registered and the permanent-denial
    // check below is always false.
    val activity = remember(context) { AntivixHomeStorageV31.activity(context) }
    var granted by remember(context) { mutableStateOf(AntivixHomeStorageV31.hasAccess(context)) }
    // Saved across recreation because a false rationale flag means permanent denial only after at
    // least one request has been made.
    var requestedLegacy by rememberSaveable { mutableStateOf(false) }
    val settingsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The result code is ignored; only hasAccess decides the new value.
        granted = AntivixHomeStorageV31.hasAccess(context)
    }
    // The allowed flag is ignored and access is re-read instead. A toast is shown if access is
    // still missing.
    val legacyLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { allowed ->
        granted = AntivixHomeStorageV31.hasAccess(context)
        if (!granted) {
            Toast.makeText(context, "Tam tarama için depolama erişimi gerekli.", Toast.LENGTH_SHORT).show()
        }
    }

    // Re-check access whenever the host activity resumes (e.g. returning from settings).
    DisposableEffect(activity, context) {
        val app = activity?.application
        val callbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(current: Activity, state: Bundle?) = Unit

            override fun onActivityStarted(current: Activity) = Unit

            override fun onActivityResumed(current: Activity) {
                // The identity check keeps other activities in the app from triggering a re-check.
                if (current === activity) granted = AntivixHomeStorageV31.hasAccess(context)
            }

            override fun onActivityPaused(current: Activity) = Unit

            override fun onActivityStopped(current: Activity) = Unit

            override fun onActivitySaveInstanceState(current: Activity, state: Bundle) = Unit

            override fun onActivityDestroyed(current: Activity) = Unit
        }

        app?.registerActivityLifecycleCallbacks(callbacks)
        // Refreshes right away, since the remembered value can be stale when the activity or
        // context changes.
        granted = AntivixHomeStorageV31.hasAccess(context)
        // Unregistering stops the callbacks from outliving this composition.
        onDispose { app?.unregisterActivityLifecycleCallbacks(callbacks) }
    }

    val requestAccess = {
        granted = AntivixHomeStorageV31.hasAccess(context)
        if (!granted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                AntivixHomeStorageV31.openSettings(context, settingsLauncher::launch)
            } else {
                // The rationale flag is also false before any request is made, so requestedLegacy
                // gates it. After a denial with the flag still false, the system shows no dialog,
                // so settings are opened instead.
                val permanent = requestedLegacy && activity?.shouldShowRequestPermissionRationale(
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) == false
                if (permanent) AntivixHomeStorageV31.openSettings(context, settingsLauncher::launch)
                else {
                    // Set before launching so that the next call can detect a permanent denial.
                    requestedLegacy = true
                    legacyLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
                }
            }
        }
    }
    return AntivixHomeStorageStateV31(granted, requestAccess)
}
