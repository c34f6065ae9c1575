/*
 * Lists the five tones a summary can carry, including UNKNOWN.
 */
package com.calteria.cyrven.ui.screens.scan

enum class ApkToneV24 { BLUE, GOOD, ATTENTION, DANGER, UNKNOWN }
