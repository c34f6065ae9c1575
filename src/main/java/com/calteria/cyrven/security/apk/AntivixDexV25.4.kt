package com.calteria.cyrven.security.apk

internal class AntivixDexV25(
    private val path: String
) {
    /**
     * Shared sentinel for any register with no tracked value. Reads of absent registers return it,
     * and storing a value equal to it deletes the entry instead, so the map only holds registers
     * that carry information.
     */
    private val unknown = Value()

    private fun reg(n: Int, registers: Int, state: HashMap<Int, Value>): Value {
        // An out-of-range register index aborts the scan of this file with ScanProblemV25 instead
        // of being ignored.
        if (n !in 0 until registers) throw ScanProblemV25("$path: DEX register konumu geçersiz.")
        return state[n] ?: unknown
    }

    private fun put(n: Int, v: Value, registers: Int, state: HashMap<Int, Value>) {
        if (n !in 0 until registers) throw ScanProblemV25("$path: DEX register konumu geçersiz.")
        // Storing a value equal to unknown removes the key, so a later reg() call still yields
        // unknown through the fallback.
        if (v == unknown) state.remove(n) else state[n] = v
    }

    // Writes the new value to every register that shares the same object token.
    private fun mutate(
        state: HashMap<Int, Value>,
        registers: Int,
        id: Int,
        v: Value
    ) {
        // An empty token means the value has no object identity, so only register id itself is
        // overwritten.
        val token = reg(id, registers, state).token
        if (token.isNotEmpty()) {
            // Negative keys skip put(), because its 0 until registers check would throw for them;
            // they are written directly.
            state.keys
                .filter { state[it]?.token == token }
                .forEach { victim ->
                    if (victim < 0) state[victim] = v else put(victim, v, registers, state)
                }
        }
        // This runs after the alias loop so id always receives v, even when its token was empty.
        put(id, v, registers, state)
    }

    private fun event(
        emit: Boolean,
        f: MethodFactsV25,
        kind: String,
        origin: String,
        target: String,
        offset: Int,
        binding: String = "",
        emittedEventsV30: HashSet<BehaviorEventV27>
    ) {
        if (!emit) return
        val event = BehaviorEventV27(kind, origin, target, "$path: ${f.key}@$offset", binding)
        // The shared set drops repeats across calls. Only the first identical event is appended to
        // f.behaviorV27.
        if (emittedEventsV30.add(event)) f.behaviorV27.add(event)
    }

    private fun endpoint(
        value: Value,
        offset: Int,
        emit: Boolean,
        f: MethodFactsV25,
        site: String,
        httpOnly: Boolean,
        emittedEventsV30: HashSet<BehaviorEventV27>
    ): Set<String> {
        // A fully known URL yields a static "S:NET:" target only if networkUrlV30 accepts it. A
        // known URL that is rejected yields no target at all.
        exactLiteralV30(value)?.let { url ->
            return if (AntivixFlowV28.networkUrlV30(url, httpOnly)) {
                setOf("S:NET:$site | $url")
            } else {
                emptySet()
            }
        }
        if (value.literalTokensV30.isEmpty()) return emptySet()
        // A partially known value gets a per-offset dynamic symbol, e.g. offset 12 gives "D:12:T",
        // plus one event for each literal fragment.
        val symbol = "D:$offset:T"
        value.literalTokensV30.forEach { text ->
            event(
                emit,
                f,
                if (httpOnly) "FLOW_HTTP_ENDPOINT" else "FLOW_ENDPOINT",
                text,
                symbol,
                offset,
                site,
                emittedEventsV30
            )
        }
        return setOf(symbol)
    }

    private fun socketEndpoint(
        value: Value,
        offset: Int,
        emit: Boolean,
        f: MethodFactsV25,
        site: String,
        emittedEventsV30: HashSet<BehaviorEventV27>
    ): Set<String> {
        exactLiteralV30(value)?.let { host ->
            return if (AntivixFlowV28.socketHostV30(host)) {
                setOf("S:NET:$site | $host")
            } else {
                emptySet()
            }
        }
        if (value.literalTokensV30.isEmpty()) return emptySet()
        val symbol = "D:$offset:T"
        value.literalTokensV30.forEach { text ->
            event(emit, f, "FLOW_SOCKET_ENDPOINT", text, symbol, offset, site, emittedEventsV30)
        }
        return setOf(symbol)
    }

    private fun remote(
        targets: Set<String>,
        offset: Int,
        emit: Boolean,
        f: MethodFactsV25,
        site: String,
        type: String,
        emittedEventsV30: HashSet<BehaviorEventV27>
    ): Value {
        // With no targets the stream is untainted and keeps only its type.
        if (targets.isEmpty()) return Value(type = type)
        val symbol = "D:$offset:R"
        targets.forEach { target ->
            event(emit, f, "FLOW_REMOTE_SOURCE", target, symbol, offset, site, emittedEventsV30)
        }
        // The network tag and private source are set only when every target is static. A single
        // "D:" target clears both.
        val network = targets.all { it.startsWith("S:NET:") }
        return Value(
            tags = if (network) 16 else 0,
            type = type,
            privateSources = if (network) setOf(site) else emptySet(),
            txIds = setOf(symbol)
        )
    }

    private fun modelSourcesV41(
        api: Ref,
        ref: Ref,
        pending: Value?,
        emit: Boolean,
        f: MethodFactsV25,
        emittedEventsV30: HashSet<BehaviorEventV27>,
        params: List<Int>,
        pc: IntArray,
        registers: Int,
        state: HashMap<Int, Value>,
        values: List<Value>,
        target: Value,
        invokeState: Value,
        targetOnly: Value,
        site: String
    ): Value? {
        // This starts as the pending value, which is returned unchanged when no rule matches.
        // Constructor rules update the receiver register through mutate() rather than current.
        var current = pending
        val owner = api.owner
        val name = api.name
        if (
            owner == "Landroid/content/ContentResolver;" &&
            name == "query"
        ) {
            // The default is an untainted cursor, even when the URI is unknown.
            current = Value(type = api.returns)
            val uri = values.getOrElse(1) { unknown }
            val exactUri = exactLiteralV30(uri)
            val tag = when (exactUri?.let { AntivixFlowV28.privateUriV30(it) }) {
                "SMS" -> 1
                "CONTACTS" -> 4
                "CALLS" -> 32
                else -> 0
            }
            if (tag != 0) {
                val category = when (tag) {
                    1 -> "SMS"
                    4 -> "CONTACTS"
                    else -> "CALLS"
                }
                current = source(api, site, tag, category)
            } else if (uri.literalTokensV30.isNotEmpty()) {
                // A non-constant URI with literal fragments becomes a dynamic "D:<pc>:U"
                // transaction, not a category source.
                val token = "D:${pc[0]}:U"
                uri.literalTokensV30.forEach { literal ->
                    event(emit, f, "FLOW_URI_SOURCE", literal, token, pc[0], site, emittedEventsV30)
                }
                current = Value(type = api.returns, txIds = setOf(token))
            }
        }
        when {
            owner == "Landroid/database/Cursor;" && name in setOf(
                "getString",
                "getBlob"
            ) -> {
                // The string read from the cursor inherits the cursor's taint. Its token is
                // cleared so later mutations of the cursor do not reach it.
                current = target.copy(
                    type = api.returns,
                    token = ""
                )
            }

            owner == "Landroid/telephony/SmsMessage;" && name in setOf(
                "getMessageBody",
                "getDisplayMessageBody"
            ) ->
                current = source(api, site, 1, "SMS")

            owner == "Landroid/view/accessibility/AccessibilityNodeInfo;" &&
                name in setOf("getText", "getContentDescription") ->
                current = source(api, site, 2, "SCREEN")

            owner == "Landroid/view/accessibility/AccessibilityEvent;" &&
                name in setOf("getText", "getContentDescription") ->
                current = source(api, site, 2, "SCREEN")

            owner == "Landroid/location/Location;" &&
                name in setOf("getLatitude", "getLongitude") ->
                current = source(api, site, 64, "LOCATION")

            // values[0] is the receiver, so constructor arguments start at index 1.
            owner == "Ljava/net/URL;" && name == "<init>" -> {
                // Rebuilds the URL from literal parts where the constructor takes them separately.
                val source = when (api.params) {
                    "Ljava/lang/String;" -> values.getOrElse(1) { unknown }
                    "Ljava/net/URL;Ljava/lang/String;" -> values.getOrElse(2) { unknown }
                    "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;",
                    "Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;" -> {
                        val protocol = values.getOrNull(1)?.let(::exactLiteralV30)
                        val host = values.getOrNull(2)?.let(::exactLiteralV30)
                        val file = values.lastOrNull()?.let(::exactLiteralV30)
                        val port = if (api.params.contains(";I")) {
                            values.getOrNull(3)?.integer?.let { ":$it" } ?: ""
                        } else {
                            ""
                        }
                        // The URL is rebuilt only if protocol, host and file are all exact;
                        // otherwise the target stays unknown.
                        if (
                            protocol != null &&
                            host != null &&
                            file != null
                        ) {
                            val url = "$protocol://$host$port$file"
                            Value(
                                text = url,
                                literalTokensV30 = setOf("K:L:$url")
                            )
                        } else {
                            unknown
                        }
                    }
                    else -> unknown
                }
                mutate(
                    state,
                    registers,
                    params[0],
                    target.copy(
                        httpTargetV29 = endpoint(
                            source,
                            pc[0],
                            emit,
                            f,
                            site,
                            false,
                            emittedEventsV30
                        ),
                        literalTokensV30 = source.literalTokensV30
                    )
                )
            }

            owner == "Ljava/net/URL;" && name == "openConnection" ->
                current = target.copy(type = api.returns, token = f.key + "@" + pc[0])

            owner == "Ljava/net/URI;" &&
                name in setOf("create", "<init>") -> {
                // create is static, so its string is values[0]. For the constructor, values[0] is
                // the receiver.
                val source = values.getOrElse(if (name == "create") 0 else 1) {
                    unknown
                }
                if (name == "create") {
                    current = source.copy(type = api.returns)
                } else {
                    mutate(
                        state,
                        registers,
                        params[0],
                        target.copy(literalTokensV30 = source.literalTokensV30)
                    )
                }
            }

            owner == "Ljava/net/URI;" && name == "toURL" ->
                current = target.copy(
                    type = api.returns,
                    token = f.key + "@" + pc[0],
                    httpTargetV29 = endpoint(
                        target,
                        pc[0],
                        emit,
                        f,
                        site,
                        false,
                        emittedEventsV30
                    )
                )

            owner == "Ljava/net/InetAddress;" && name == "getByName" ->
                current = Value(
                    type = api.returns,
                    httpTargetV29 = socketEndpoint(
                        values.firstOrNull() ?: unknown,
                        pc[0],
                        emit,
                        f,
                        site,
                        emittedEventsV30
                    )
                )

            owner in setOf("Ljava/net/Socket;", "Ljava/net/InetSocketAddress;") &&
                name == "<init>" && api.params.startsWith("Ljava/lang/String;I") -> {
                val port = values.getOrNull(2)?.integer
                // A constant port outside 0..65535 yields no endpoint. A port that is not a
                // constant (null) is still accepted.
                val socketTarget = if (port == null || port in 0..65535) {
                    socketEndpoint(
                        values.getOrElse(1) { unknown },
                        pc[0],
                        emit,
                        f,
                        site,
                        emittedEventsV30
                    )
                } else {
                    emptySet()
                }
                mutate(
                    state,
                    registers,
                    params[0],
                    target.copy(httpTargetV29 = socketTarget)
                )
            }

            owner in setOf("Ljava/net/Socket;", "Ljava/net/InetSocketAddress;") &&
                name == "<init>" && api.params.startsWith("Ljava/net/InetAddress;I") -> {
                val port = values.getOrNull(2)?.integer
                val socketTarget = if (port == null || port in 0..65535) {
                    // The InetAddress argument already carries the endpoints set by getByName.
                    values.getOrNull(1)?.httpTargetV29 ?: emptySet()
                } else {
                    emptySet()
                }
                mutate(
                    state,
                    registers,
                    params[0],
                    target.copy(httpTargetV29 = socketTarget)
                )
            }

            owner in setOf("Ljava/net/Socket;", "Ljavax/net/ssl/SSLSocket;") &&
                name == "connect" ->
                mutate(
                    state,
                    registers,
                    params[0],
                    target.copy(
                        httpTargetV29 = values.getOrNull(1)?.httpTargetV29 ?: emptySet()
                    )
                )

            // close clears endpoints on all aliases, so later streams from this socket report no
            // remote source.
            owner in setOf("Ljava/net/Socket;", "Ljavax/net/ssl/SSLSocket;") &&
                name == "close" ->
                mutate(
                    state,
                    registers,
                    params[0],
                    target.copy(httpTargetV29 = emptySet())
                )

            owner in networkOwnersV30 && name in setOf("getInputStream", "openStream") ->
                current = remote(
                    target.httpTargetV29,
                    pc[0],
                    emit,
                    f,
                    site,
                    "Ljava/io/InputStream;",
                    emittedEventsV30
                )

            owner in networkOwnersV30 && name == "getOutputStream" -> {
                // The output stream is tagged 8 when any target is static network. privateFile is
                // set when any target is a "P:", "C:" or "D:" symbol.
                val network = target.httpTargetV29.any { it.startsWith("S:NET:") }
                current = Value(
                    tags = if (network) 8 else 0,
                    type = api.returns,
                    txIds = target.httpTargetV29,
                    privateFile = target.httpTargetV29.any { endpoint ->
                        endpoint.startsWith("P:") ||
                            endpoint.startsWith("C:") || endpoint.startsWith("D:")
                    }
                )
            }

        }
        return current
    }
}
