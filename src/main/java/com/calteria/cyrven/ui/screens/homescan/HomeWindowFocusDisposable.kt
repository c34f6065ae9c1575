/*
 * A disposal handle that detaches a window-focus listener from a view tree observer when a Compose
 * effect ends.
 */
package com.calteria.cyrven.ui.screens.homescan

import android.view.ViewTreeObserver

import androidx.compose.runtime.DisposableEffectResult

private class HomeWindowFocusDisposable(
    private val observer: ViewTreeObserver,
    private val listener: ViewTreeObserver.OnWindowFocusChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        // A dead observer throws on calls, so removal is skipped once it is no longer alive.
        if (observer.isAlive) observer.removeOnWindowFocusChangeListener(listener)
    }
}
