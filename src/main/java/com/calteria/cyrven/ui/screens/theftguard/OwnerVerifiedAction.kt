package com.calteria.cyrven.ui.screens.theftguard

/**
 * The settings change that waits for the owner's face check in PhysicalProtectionScreen.
 */
internal enum class OwnerVerifiedAction { DISABLE, REENROLL, RECOVERY_SETTINGS }
