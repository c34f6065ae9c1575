package com.calteria.cyrven.security.apk

/**
 * Exception that ScanBudgetV25 throws on cancellation or exceeded limits.
 */
open class ScanProblemV25(message: String) : Exception(message)
