/*
 * Four trend labels for security scores, including NO_DATA.
 */
package com.calteria.cyrven.security.report

enum class SecurityTrend {

    IMPROVING,

    STABLE,

    DECLINING,

    NO_DATA
}
