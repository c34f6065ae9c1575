/*
 * Lists the four possible outcomes of a security checkup evaluation.
 */
package com.calteria.cyrven.security.checkup

enum class CheckupStatus {
    PASSED,
    WARNING,
    RISK,
    NOT_ANALYZED
}
