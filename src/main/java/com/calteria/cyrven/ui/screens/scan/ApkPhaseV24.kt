/*
 * Names the three phases a scan snapshot can be in.
 */
package com.calteria.cyrven.ui.screens.scan

enum class ApkPhaseV24 { IDLE, RUNNING, RESULT }
