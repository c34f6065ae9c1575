/*
 * Four tones, shared by app status and overview records.
 */
package com.calteria.cyrven.ui.screens

enum class AppToneV33 { CLEAR, REVIEW, DANGER, PENDING }
