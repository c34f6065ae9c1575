/*
 * A three-state visibility value that MovementWindowV35.comparable compares.
 */
package com.calteria.cyrven.security.behavior

enum class VisibilityV35 { VISIBLE, NOT_VISIBLE, UNKNOWN }
