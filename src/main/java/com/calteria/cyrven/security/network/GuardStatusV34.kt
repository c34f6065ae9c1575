/*
 * Possible guard states: off, starting, on, error or paused.
 */
package com.calteria.cyrven.security.network

enum class GuardStatusV34 { OFF, STARTING, ON, ERROR, PAUSED }
