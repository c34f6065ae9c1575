/*
 * Privacy areas for assessments; `PrivacyAnalyzer` never assigns DEVICE_INFO or UNKNOWN.
 */
package com.calteria.cyrven.security.privacy

enum class PrivacyCategory {
    LOCATION,
    CONTACTS,
    MESSAGES,
    PHONE,
    CAMERA,
    MICROPHONE,
    STORAGE,
    NETWORK,
    DEVICE_INFO,
    UNKNOWN
}
