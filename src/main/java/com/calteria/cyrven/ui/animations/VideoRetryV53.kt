package com.calteria.cyrven.ui.animations

/** Handle for cancelling a pending retry. */
interface VideoRetryV53 { fun cancel() }
