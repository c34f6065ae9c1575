/*
 * Describes the analyzed item; MIME type and size are optional and default to null.
 */
package com.calteria.cyrven.domain.model

data class AnalysisTarget(
    val name: String,
    val mimeType: String? = null,
    val sizeBytes: Long? = null
)
