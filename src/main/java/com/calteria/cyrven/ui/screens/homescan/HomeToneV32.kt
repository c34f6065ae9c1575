/*
 * Four tones, declared in order CLEAR, NOTICE, CAUTION, then DANGER.
 */
package com.calteria.cyrven.ui.screens.homescan

enum class HomeToneV32 {
    CLEAR,
    NOTICE,
    CAUTION,
    DANGER
}
