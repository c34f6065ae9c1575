/*
 * Computes inter-method data flows from per-method facts. It builds a Body for each reachable
 * method from its FLOW_ events and plain call list. A worklist loop then recomputes each method's
 * Summary (returned values per channel, plus effects with resolved data and destinations) and
 * requeues callers until no summary changes. Values are symbolic tokens: "C:" is a call result,
 * "D:" a local definition, "P:" a parameter, and "O:" a deferred definition written by
 * tokenForDefinitionV30 and read by decodeDefinitionV30. Finally, effects reaching each root are
 * tagged with that root and kept only if their data and destination pass the source and sink
 * rules.
 */
package com.calteria.cyrven.security.apk

import java.net.URI
import java.util.ArrayDeque
import java.util.Locale

internal object AntivixFlowV28 {
    /**
     * Event kinds that become Effects in a Body; the other FLOW_ kinds act as arguments, calls,
     * returns or definitions.
     */
    private val effectKinds = setOf(
        "FLOW_WRITE",
        "FLOW_EXEC",
        "FLOW_SEND_SMS",
        "FLOW_SCREEN_ACTION",
        "FLOW_BLOCK_SMS",
        "FLOW_CLEAR_SMS",
        "FLOW_HTTP_REGISTER",
    )

    /**
     * Event kinds grouped by target into Body.definitions, which "D:" tokens look up.
     */
    private val definitionKinds = setOf(
        "FLOW_ENDPOINT",
        "FLOW_HTTP_ENDPOINT",
        "FLOW_SOCKET_ENDPOINT",
        "FLOW_URI_SOURCE",
        "FLOW_REMOTE_SOURCE",
    )

    /**
     * data and destination hold tokens until resolved. sink comes from the event site and api from
     * its binding. entryV28 stays empty until the root stage sets it.
     */
    internal data class Effect(
        val kind: String,
        val data: String,
        val destination: String,
        val sink: String,
        val api: String,
        val entryV28: String = "",
    )

    /**
     * Compared with equals after each recomputation; any difference requeues callers.
     */
    internal data class Summary(
        val returns: Map<String, Set<String>> = emptyMap(),
        val effects: Set<Effect> = emptySet(),
    )

    /**
     * id is the FLOW_CALL binding, or empty for calls taken only from the plain call list, which
     * carry no arguments. arguments maps parameter binding to origin tokens.
     */
    private data class Call(
        val id: String,
        val method: String,
        val arguments: Map<String, Set<String>>,
    )

    private data class Definition(
        val kind: String,
        val input: String,
        val site: String,
    )

    /**
     * Built once per method and reused on every worklist visit; summaries are the only part that
     * changes.
     */
    private data class Body(
        val returns: Map<String, Set<String>>,
        val effects: Set<Effect>,
        val calls: List<Call>,
        val definitions: Map<String, List<Definition>>,
    ) {
        // Used by "C:" lookups; associateBy keeps the last call per id, so all empty-id calls
        // collapse to one entry.
        val byId = calls.associateBy { it.id }
    }

    /**
     * Returns root-tagged effects without duplicates. budget.check runs throughout, so a tight
     * budget can cut the analysis off partway.
     */
    fun solve(
        facts: Map<String, MethodFactsV25>,
        reachable: Set<String>,
        roots: Set<String>,
        remoteCallbacks: Set<String>,
        connected: Set<String>,
        budget: ScanBudgetV25,
        resolveMethodV28: (String) -> String? = { key -> key.takeIf(facts::containsKey) },
    ): List<Effect> {
        val bodies = HashMap<String, Body>()
        // Reverse call edges: when a callee's summary changes, every method listed here is
        // requeued.
        val callers = HashMap<String, MutableSet<String>>()

        for (key in reachable) {
            budget.check()
            val fact = facts.factV42(key) ?: continue
            val events = fact.behaviorV27.filter { it.kind.startsWith("FLOW_") }
            // A FLOW_ARG's target is the binding of the call it feeds, and its binding names the
            // parameter, as the lookup below shows.
            val arguments = events.filter { it.kind == "FLOW_ARG" }.groupBy { it.target }
            val calls = events.filter { it.kind == "FLOW_CALL" }.mapNotNull { event ->
                val target = resolveMethodV28(event.target) ?: return@mapNotNull null
                // Calls into unreachable or unresolvable methods are dropped and contribute
                // nothing.
                if (target !in reachable) return@mapNotNull null
                callers.getOrPut(target) { HashSet() }.add(key)
                Call(
                    id = event.binding,
                    method = target,
                    arguments = arguments[event.binding].orEmpty()
                        .groupBy { it.binding }
                        .mapValues { (_, values) -> values.map { it.origin }.toSet() },
                )
            }.toMutableList()
            // Stops a method already reached through FLOW_CALL from also getting an argumentless
            // duplicate call.
            val explicitCalls = calls.mapTo(HashSet()) { it.method }
            fact.calls.forEach { rawTarget ->
                val target = resolveMethodV28(rawTarget) ?: return@forEach
                if (target !in reachable || target in explicitCalls) return@forEach
                callers.getOrPut(target) { HashSet() }.add(key)
                // With no arguments, any callee effect whose token rests on a "P:" substitutes to
                // an empty set, so only parameter-independent effects propagate through such
                // calls.
                calls.add(Call("", target, emptyMap()))
            }
            // Methods with neither events nor calls get no Body and so never get a summary.
            if (events.isEmpty() && calls.isEmpty()) continue
            bodies[key] = Body(
                returns = events.filter { it.kind == "FLOW_RETURN" }
                    .groupBy { it.binding.ifEmpty { "F" } }
                    .mapValues { (_, values) -> values.map { it.origin }.toSet() },
                effects = events.filter { it.kind in effectKinds }
                    .map { Effect(it.kind, it.origin, it.target, it.site, it.binding) }
                    .toSet(),
                calls = calls,
                definitions = events.filter { it.kind in definitionKinds }
                    .groupBy { it.target }
                    .mapValues { (_, values) -> values.map { Definition(it.kind, it.origin, it.binding) } },
            )
        }

        // Recompute method summaries and requeue callers until no summary changes.
        val summaries = HashMap<String, Summary>()
        // queued mirrors queue so a method waits at most once.
        val queue = ArrayDeque<String>()
        val queued = HashSet<String>()
        fun enqueue(key: String) {
            if (queued.add(key)) queue.add(key)
        }
        bodies.keys.forEach(::enqueue)

        while (queue.isNotEmpty()) {
            budget.check()
            val key = queue.removeFirst()
            // Removed before processing, so a method that calls itself can be requeued by its own
            // summary change.
            queued.remove(key)
            val body = bodies[key] ?: continue
            val byId = body.byId
            // Memo and cycle guard are rebuilt on every visit, because callee summaries may have
            // changed since the last one.
            val memo = HashMap<String, Set<String>>()
            val resolving = HashSet<String>()

            // Expands call results ("C:") and local definitions ("D:") into concrete values.
            fun resolve(token: String): Set<String> {
                if (!token.startsWith("C:") && !token.startsWith("D:")) return setOf(token)
                memo[token]?.let { return it }
                // Re-entering a token that is still being resolved yields an empty set, so cyclic
                // definitions terminate.
                if (!resolving.add(token)) return emptySet()
                val result = if (token.startsWith("C:")) {
                    // Example: "C:7:R" gives call id "C:7" and channel "R"; "C:7" alone uses
                    // channel "F".
                    val parts = token.split(':', limit = 3)
                    val call = byId[parts.take(2).joinToString(":")]
                    val channel = parts.getOrNull(2) ?: "F"

                    // Maps a callee's returned value back into this caller's arguments.
                    fun actual(value: String): Set<String> {
                        // Maps a callee return into this caller. A "P:" token becomes the caller's
                        // argument tokens, resolved here. An "O:" token is unwrapped, its inner
                        // token mapped, and the definition re-evaluated. Any other token passes
                        // through unchanged.
                        if (call == null) return emptySet()
                        if (value.startsWith("P:")) {
                            return call.arguments[value.substringAfter(':')].orEmpty()
                                .flatMap { resolve(it) }
                                .toSet()
                        }
                        val definition = decodeDefinitionV30(value) ?: return setOf(value)
                        return actual(definition.second)
                            .mapNotNull { evaluateDefinitionV30(definition.first, it, connected) }
                            .toSet()
                    }

                    if (call == null) {
                        emptySet()
                    } else {
                        // A callee with no summary yet contributes nothing for now; once its
                        // summary appears, this method is requeued through callers.
                        summaries[call.method]?.returns?.get(channel).orEmpty()
                            .flatMap { actual(it) }
                            .toSet()
                    }
                } else {
                    // A "D:" token resolves each definition's input and keeps only evaluations
                    // that do not return null.
                    body.definitions[token].orEmpty().flatMap { definition ->
                        resolve(definition.input).mapNotNull { evaluateDefinitionV30(definition, it, connected) }
                    }.toSet()
                }
                resolving.remove(token)
                memo[token] = result
                return result
            }

            val effects = HashSet<Effect>()
            // Does the same mapping as actual, but for a callee's effects against the given call
            // site.
            fun substitute(token: String, call: Call): Set<String> {
                if (token.startsWith("P:")) {
                    return call.arguments[token.substringAfter(':')].orEmpty()
                        .flatMap { resolve(it) }
                        .toSet()
                }
                val definition = decodeDefinitionV30(token) ?: return setOf(token)
                return substitute(definition.second, call)
                    .mapNotNull { evaluateDefinitionV30(definition.first, it, connected) }
                    .toSet()
            }

            body.effects.forEach { effect ->
                val destinations = when {
                    // An empty destination stays as one empty value, so the effect is still
                    // emitted once per data value.
                    effect.destination.isEmpty() -> setOf("")
                    else -> resolve(effect.destination)
                }
                // Emits the cross product: 2 data values and 3 destinations give 6 effects.
                resolve(effect.data).forEach { data ->
                    destinations.forEach { destination ->
                        effects.add(effect.copy(data = data, destination = destination))
                    }
                }
            }

            // Pulls callee effects into this method, keeping kind, sink and api and substituting
            // parameter tokens with this call's arguments.
            body.calls.forEach { call ->
                summaries[call.method]?.effects.orEmpty().forEach { effect ->
                    budget.check()
                    val destinations = if (effect.destination.isEmpty()) {
                        setOf("")
                    } else {
                        substitute(effect.destination, call)
                    }
                    substitute(effect.data, call).forEach { data ->
                        destinations.forEach { destination ->
                            effects.add(effect.copy(data = data, destination = destination))
                        }
                    }
                }
            }

            // Returns are resolved in this method's context; unresolved "P:" and "O:" tokens stay
            // symbolic for callers to substitute.
            val nextReturns = body.returns.mapValues { (_, values) ->
                values.flatMap { resolve(it) }.toSet()
            }
            val next = Summary(nextReturns, effects)
            // Only a real change propagates; an unchanged summary ends this branch of the
            // worklist.
            if (next != summaries[key]) {
                summaries[key] = next
                callers[key].orEmpty().forEach(::enqueue)
            }
        }

        val result = LinkedHashSet<Effect>()
        roots.forEach { root ->
            budget.check()
            summaries[root]?.effects.orEmpty().forEach { effect ->
                val entered = effect.copy(entryV28 = root)
                // An HTTP registration is kept only in this exact data and destination shape; no
                // later branch matches FLOW_HTTP_REGISTER, so all others are dropped.
                if (
                    entered.kind == "FLOW_HTTP_REGISTER" &&
                    entered.data.startsWith("K:Y:") &&
                    entered.destination.startsWith("S:NET:")
                ) {
                    result.add(entered)
                    return@forEach
                }
                // Example: a root "A->onResponse(x)" checks "P:2"; any other root checks "P:1".
                // Without "->", the whole root string is tested.
                val remoteParameter = if (root.substringAfter("->").startsWith("onResponse(")) "P:2" else "P:1"
                // Relabels only when the data is exactly that parameter token and the root is a
                // remote callback.
                val sourceAdjusted = if (root in remoteCallbacks && entered.data == remoteParameter) {
                    entered.copy(data = "S:REMOTE:Connected callback $root")
                } else {
                    entered
                }
                // SMS blocking or clearing from "K:SMS_BROADCAST" is kept without any
                // remote-source check.
                if (
                    sourceAdjusted.kind in setOf("FLOW_BLOCK_SMS", "FLOW_CLEAR_SMS") &&
                    sourceAdjusted.data == "K:SMS_BROADCAST"
                ) {
                    result.add(sourceAdjusted)
                    return@forEach
                }
                // Every remaining kind needs data that resolved to an "S:" source.
                val isRemote = sourceAdjusted.data.startsWith("S:")
                if (!isRemote) return@forEach
                when (sourceAdjusted.kind) {
                    "FLOW_EXEC" -> if (sourceAdjusted.data.startsWith("S:REMOTE:")) result.add(sourceAdjusted)
                    "FLOW_SCREEN_ACTION" -> if (sourceAdjusted.data.startsWith("S:REMOTE:")) result.add(sourceAdjusted)
                    "FLOW_SEND_SMS" -> {
                        // The destination gets the same callback relabeling as the data above.
                        val destination = if (
                            root in remoteCallbacks &&
                            sourceAdjusted.destination == remoteParameter
                        ) {
                            "S:REMOTE:Connected callback $root"
                        } else {
                            sourceAdjusted.destination
                        }
                        if (destination.startsWith("S:REMOTE:")) {
                            result.add(sourceAdjusted.copy(destination = destination))
                        }
                    }
                    "FLOW_WRITE" -> {
                        // && binds tighter than ||, so any "S:NET:" destination is accepted, while
                        // "S:SOCKET:" needs its host in connected.
                        if (
                            sourceAdjusted.destination.startsWith("S:NET:") ||
                            sourceAdjusted.destination.startsWith("S:SOCKET:") &&
                            sourceAdjusted.destination.substringAfter("S:SOCKET:") in connected
                        )
                            result.add(sourceAdjusted)
                    }
                }
            }
        }
        return result.toList()
    }

    private fun evaluateDefinitionV30(definition: Definition, input: String, connected: Set<String>): String? {
        // Inputs still bound to a parameter or deferred definition are wrapped for callers to
        // finish.
        if (input.startsWith("P:") || input.startsWith("O:")) return tokenForDefinitionV30(definition, input)
        return when (definition.kind) {
            "FLOW_URI_SOURCE" -> input.takeIf { it.startsWith("K:L:") }
                ?.substringAfter("K:L:")
                ?.let(::privateUriV30)
                ?.let { "S:$it:${definition.site}" }
            "FLOW_HTTP_ENDPOINT", "FLOW_ENDPOINT" -> input.takeIf { it.startsWith("K:L:") }
                ?.substringAfter("K:L:")
                ?.takeIf { networkUrlV30(it, definition.kind == "FLOW_HTTP_ENDPOINT") }
                ?.let { "S:NET:${definition.site} | $it" }
            "FLOW_SOCKET_ENDPOINT" -> input.takeIf { it.startsWith("K:L:") }
                ?.substringAfter("K:L:")
                ?.takeIf(::socketHostV30)
                ?.let { "S:NET:${definition.site} | $it" }
            "FLOW_REMOTE_SOURCE" -> input
                .takeIf {
                    // Same precedence as in solve: "S:NET:" always qualifies, "S:SOCKET:" only for
                    // connected hosts.
                    it.startsWith("S:NET:") ||
                        it.startsWith("S:SOCKET:") &&
                        connected.contains(it.substringAfter("S:SOCKET:"))
                }
                ?.let { "S:REMOTE:${definition.site} | Ağ kaynağı: ${it.substringAfter("S:NET:")}" }
            else -> null
        }
    }

    // Defers a definition on a not yet bound value as "O:<len>:<kind><len>:<site><input>".
    private fun tokenForDefinitionV30(definition: Definition, input: String): String? {
        // Endpoint and URI kinds defer only "P:" tokens ending ":L"; remote sources defer "P:"
        // tokens ending ":T" or an "O:" wrapping an endpoint kind.
        val valid = when {
            input.startsWith("P:") -> when (definition.kind) {
                "FLOW_SOCKET_ENDPOINT",
                "FLOW_HTTP_ENDPOINT",
                "FLOW_ENDPOINT",
                "FLOW_URI_SOURCE" -> input.endsWith(":L")
                "FLOW_REMOTE_SOURCE" -> input.endsWith(":T")
                else -> false
            }
            input.startsWith("O:") -> definition.kind == "FLOW_REMOTE_SOURCE" &&
                decodeDefinitionV30(input)?.first?.kind in setOf(
                    "FLOW_SOCKET_ENDPOINT",
                    "FLOW_HTTP_ENDPOINT",
                    "FLOW_ENDPOINT",
                )
            else -> false
        }
        // Example: kind "FLOW_ENDPOINT" (13 chars), site "s1", input "P:0:L" gives
        // "O:13:FLOW_ENDPOINT2:s1P:0:L".
        return if (!valid) null else "O:${definition.kind.length}:${definition.kind}${definition.site.length}:${definition.site}$input"
    }

    private fun decodeDefinitionV30(token: String): Pair<Definition, String>? {
        if (!token.startsWith("O:")) return null
        // Reads length-prefixed fields in order; position is shared by both read calls.
        var position = 2
        fun read(): String? {
            val separator = token.indexOf(':', position)
            // Catches both a missing colon (-1) and a colon before the current position.
            if (separator < position) return null
            val size = token.substring(position, separator).toIntOrNull() ?: return null
            position = separator + 1
            // Rejects negative lengths and lengths that would run past the end of the token.
            if (size !in 0..token.length - position) return null
            return token.substring(position, position + size).also { position += size }
        }
        val kind = read() ?: return null
        val site = read() ?: return null
        // The remainder is the wrapped inner token, possibly another "O:". Decoding the example
        // above gives FLOW_ENDPOINT, "s1" and "P:0:L".
        return Definition(kind, "", site) to token.substring(position)
    }

    internal fun networkUrlV30(value: String, httpOnly: Boolean = false): Boolean =
        try {
            val uri = URI(value)
            val schemes = if (httpOnly) setOf("http", "https") else setOf("http", "https", "ftp")
            // Needs a non-empty host, so relative, opaque and host-less URIs return false.
            uri.scheme?.lowercase(Locale.ROOT) in schemes && !uri.host.isNullOrEmpty()
        } catch (e: Exception) {
            false
        }

    internal fun privateUriV30(value: String): String? = when {
        value.lowercase(Locale.ROOT).let {
            it == "content://sms" || it.startsWith("content://sms/")
        } -> "SMS"
        value.lowercase(Locale.ROOT).let {
            it == "content://com.android.contacts" || it.startsWith("content://com.android.contacts/")
        } -> "CONTACTS"
        value.lowercase(Locale.ROOT).let {
            it == "content://call_log" || it.startsWith("content://call_log/")
        } -> "CALLS"
        else -> null
    }

    internal fun socketHostV30(value: String): Boolean {
        // Rejects whitespace and any path, query or fragment characters.
        if (value.isEmpty() || value.any { it.isWhitespace() || it in "/\\?#" }) return false
        return try {
            // A colon-bearing value not already bracketed is parsed as an IPv6 literal, e.g. "::1"
            // becomes "[::1]".
            val authority = if (value.contains(':') && !value.startsWith('[')) "[$value]" else value
            // Parse errors and a null host both count as not a socket host.
            URI("http://$authority").host != null
        } catch (e: Exception) {
            false
        }
    }
}
