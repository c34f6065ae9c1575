package com.calteria.cyrven.security.behavior

/**
 * Kinds of movement incident. Stored by constant name (MovementJsonV35) and hashed into incident
 * ids (MovementAnalysisV35.incidentId), so renaming a constant orphans stored reports.
 */
enum class MovementKindV35 { PERMISSIONS, PLAIN_HTTP, BAD_ADDRESS, CLEARTEXT_AUTH, UPLOAD_CHANGE, CONNECTION_CHANGE, CORRELATED_RISK }
