package com.calteria.cyrven.security.homescan

import org.json.JSONObject

// Bound reference to the engine's identity check, handed to the task runner.
internal fun HomeDeepScanEngine.currentIdentityMatchesRef(): (JSONObject) -> Boolean =
    ::currentIdentityMatches
