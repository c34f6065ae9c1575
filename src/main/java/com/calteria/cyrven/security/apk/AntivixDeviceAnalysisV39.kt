package com.calteria.cyrven.security.apk

object AntivixDeviceAnalysisV39 {
    /** Stamp of the device analysis policy; the same value as AntivixDeviceLimitsV45.POLICY. */
    fun policyStamp(): String = "device-deep-45.1"
}
