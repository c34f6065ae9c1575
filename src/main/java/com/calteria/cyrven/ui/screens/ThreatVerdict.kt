package com.calteria.cyrven.ui.screens

/**
 * Threat assessment verdicts.
 */
enum class ThreatVerdict {
    /**
     * No threats detected.
     */
    NO_THREATS_DETECTED,

    /**
     * Suspicious activity detected.
     */
    SUSPICIOUS,

    /**
     * Malicious behavior detected.
     */
    MALICIOUS,

    /**
     * Unable to analyze.
     */
    UNABLE_TO_ANALYZE
}
