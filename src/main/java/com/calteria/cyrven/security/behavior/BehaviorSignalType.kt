/*
 * Lists the ten categories that a BehaviorSignal can carry as its type, ranging from build flags
 * to combined patterns and component counts.
 */
package com.calteria.cyrven.security.behavior

enum class BehaviorSignalType {
    DEBUGGABLE_APP,
    ACCESSIBILITY_SERVICE,
    OVERLAY_AND_INSTALL_PATTERN,
    SMS_NETWORK_PATTERN,
    LOCATION_NETWORK_PATTERN,
    CAMERA_MICROPHONE_NETWORK_PATTERN,
    BOOT_BACKGROUND_PATTERN,
    MULTIPLE_BACKGROUND_COMPONENTS,
    LARGE_COMPONENT_SURFACE,
    LOW_TARGET_SDK,
}
