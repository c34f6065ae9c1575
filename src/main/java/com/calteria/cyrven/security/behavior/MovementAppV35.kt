/*
 * Holds one app's identity, package, uid, version, permission sets and group names, plus a derived
 * uniqueness flag.
 */
package com.calteria.cyrven.security.behavior

data class MovementAppV35(
    val identity: String,
    val packageName: String,
    val name: String,
    val uid: Int,
    val version: Long,
    val requested: Set<String> = emptySet(),
    val granted: Set<String> = emptySet(),
    val groupNames: List<String> = emptyList(),
) {
    /**
     * This is true only when there is at most one group name and the package is non-empty; two
     * group names give false.
     */
    val unique: Boolean get() = groupNames.size <= 1 && packageName.isNotEmpty()
}
