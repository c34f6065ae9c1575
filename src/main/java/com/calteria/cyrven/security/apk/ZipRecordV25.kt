/*
 * Holds one ZIP entry's name, flags, method, CRC, sizes and offsets.
 */
package com.calteria.cyrven.security.apk

data class ZipRecordV25(val name: String, val flags: Int, val method: Int, val crc: Long, val compressed: Long, val size: Long, val local: Long, val dataStart: Long)
