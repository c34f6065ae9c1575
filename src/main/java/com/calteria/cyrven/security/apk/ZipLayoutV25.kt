/*
 * Holds ZIP directory offsets and sizes, the end-record bytes and the parsed entry records
 * together.
 */
package com.calteria.cyrven.security.apk

data class ZipLayoutV25(val central: Long, val centralSize: Long, val eocd: Long, val eocdBytes: ByteArray, val records: List<ZipRecordV25>)
