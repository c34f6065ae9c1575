/*
 * Lists the file categories that a device scan can assign.
 */
package com.calteria.cyrven.security.homescan

enum class DeviceFileKindV39 { APK, ZIP, PDF, SCRIPT, ELF, DEX, CLASS, OLE, MEDIA, OTHER }
