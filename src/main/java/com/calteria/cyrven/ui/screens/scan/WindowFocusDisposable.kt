package com.calteria.cyrven.ui.screens.scan

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult

internal class WindowFocusDisposable(
    private val view: View,
    private val listener: ViewTreeObserver.OnWindowFocusChangeListener
) : DisposableEffectResult {
    /**
     * Unregisters the window focus listener when the owning Compose effect leaves composition.
     */
    override fun dispose() {
        // A ViewTreeObserver that is no longer alive throws when used, so removal is skipped in
        // that case.
        if (view.viewTreeObserver.isAlive) {
            view.viewTreeObserver.removeOnWindowFocusChangeListener(listener)
        }
    }
}
