package com.calteria.cyrven.security.apk

object AntivixDexV25 {
    private data class Ref(val owner: String, val name: String, val params: String, val returns: String, val scope: String, val definedV29: Boolean = false) {
        /**
         * For example, owner "La/B;", name "run", params "I" and returns "V" give
         * "La/B;->run(I)V".
         */
        val signature = "$owner->$name($params)$returns"
        /**
         * Scope is prefixed, so one signature in two scopes yields two distinct keys.
         */
        val key = "$scope$signature"
    }

    /**
     * Every field has a default, so Value() carries no known facts.
     */
    private data class Value(
        val literal: String? = null,
        val tags: Int = 0,
        val handle: Ref? = null,
        val type: String = "",
        val token: String = "",
        val integer: Int? = null,
        val origins: Set<String> = emptySet(),
        val flow: Set<String> = emptySet(),
        val file: String = "",
        val component: String = "",
        val className: String = "",
        val httpBodyV29: Set<String> = emptySet(),
        val httpTargetV29: Set<String> = emptySet(),
        val literalTokensV30: Set<String> = emptySet(),
        val objectTypesV30: Set<String> = emptySet(),
        val possibleNetworkV30: Boolean = false,
    )
}
