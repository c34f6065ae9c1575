/*
 * Pairs a scan's completion percent with a stage label, unvalidated.
 */
package com.calteria.cyrven.security.apk

data class ApkScanProgressV26(val percent: Int, val stage: String)
