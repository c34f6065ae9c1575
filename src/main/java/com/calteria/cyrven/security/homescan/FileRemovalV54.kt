package com.calteria.cyrven.security.homescan

/** Result of a file-removal attempt; [resolved] marks outcomes that count as done. */
enum class FileRemovalV54(val resolved: Boolean = false) {
    DELETED(resolved = true),
    ALREADY_ABSENT(resolved = true),
    /**
     * This value and those below keep resolved false, so they count as not done.
     */
    CHANGED,
    OUT_OF_SCOPE,
    ACCESS_DENIED,
    FAILED
}
