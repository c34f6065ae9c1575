/*
 * One app by package, uid and system flag, with its rule and groupSize.
 */
package com.calteria.cyrven.security.network

data class NetworkAppV34(
    val packageName: String,
    val name: String,
    val uid: Int,
    val system: Boolean,
    val rule: RuleV34 = RuleV34(),
    val groupSize: Int = 1
)
