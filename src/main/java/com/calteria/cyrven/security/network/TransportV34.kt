/*
 * How the device is connected, with OFFLINE for no connection.
 */
package com.calteria.cyrven.security.network

enum class TransportV34 { WIFI, MOBILE, OTHER, OFFLINE }
