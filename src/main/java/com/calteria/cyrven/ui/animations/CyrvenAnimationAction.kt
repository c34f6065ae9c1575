/*
 * Enumerates actions tied to animations; NONE stands for no action.
 */
package com.calteria.cyrven.ui.animations

enum class CyrvenAnimationAction {
    NONE,
    SHOW_DELETE_CONFIRMATION,
    CANCEL_ACTION,
    DESTROY_FILE,
    ANALYSIS_COMPLETED,
    ANALYSIS_FAILED
}
