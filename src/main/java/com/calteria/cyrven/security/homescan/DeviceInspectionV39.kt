/*
 * Lists the inspection levels a scanned item can reach.
 */
package com.calteria.cyrven.security.homescan

enum class DeviceInspectionV39 { COMPLETE, PARTIAL, HASH_ONLY, UNREADABLE, EXCLUDED }
