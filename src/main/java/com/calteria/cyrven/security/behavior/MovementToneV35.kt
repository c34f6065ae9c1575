package com.calteria.cyrven.security.behavior

/**
 * ATTENTION asks the user to look, CHANGE records a change, BLOCKED means the connection was stopped.
 */
enum class MovementToneV35 { ATTENTION, CHANGE, BLOCKED }
