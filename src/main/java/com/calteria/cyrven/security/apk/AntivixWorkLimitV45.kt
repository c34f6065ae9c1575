package com.calteria.cyrven.security.apk

/**
 * A work or time budget ran out: the item is reported as limited rather than failed.
 */
class AntivixWorkLimitV45(message: String) : ScanProblemV25(message)
