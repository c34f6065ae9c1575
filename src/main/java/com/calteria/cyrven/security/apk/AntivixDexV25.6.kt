package com.calteria.cyrven.security.apk

class AntivixDexV25 {
    private fun codeExecuteModelHttpV41(
        pending: kotlin.jvm.internal.Ref.ObjectRef<Value>,
        analyzer: AntivixDexV25,
        facts: MethodFactsV25,
        index: kotlin.jvm.internal.Ref.IntRef,
        state: HashMap<Int, Value>,
        registers: Int,
        emit: Boolean,
        emittedEventsV30: HashSet<BehaviorEventV27>,
        api: Ref,
        ref: Ref,
        ids: List<Int>,
        values: List<Value>,
        receiver: Value,
        merged: Value,
        argsOnly: Value,
        site: String
    ) {
        val o = api.owner
        val n = api.name
        // The token is cleared so the body value is not tied to one allocation site.
        if (o in setOf("Lokhttp3/RequestBody;", "Lokhttp3/RequestBody\$Companion;") && n == "create") {
            pending.element =
                merged.copy(type = "Lokhttp3/RequestBody;", token = "")
        }
        if (
            o in setOf("Lokhttp3/FormBody\$Builder;", "Lokhttp3/MultipartBody\$Builder;") &&
            n in setOf("add", "addEncoded", "addPart", "addFormDataPart")
        ) {
            // The builder keeps its type and token, but its tags, origins and flow are replaced by
            // those of merged.
            val v =
                receiver.copy(
                    tags = merged.tags,
                    origins = merged.origins,
                    flow = merged.flow
                )
            // ids[0] is the receiver register. Writing it back lets later uses of the same builder
            // see the added taint.
            codeExecuteMutate(state, registers, analyzer, ids[0], v)
            pending.element = v
        }
        if (o in setOf("Lokhttp3/FormBody\$Builder;", "Lokhttp3/MultipartBody\$Builder;") && n == "build") {
            pending.element =
                receiver.copy(type = api.returns, token = "")
        }
        if (o == "Lokhttp3/HttpUrl;" && n in setOf("parse", "get")) {
            pending.element =
                merged.copy(type = api.returns)
        }
        if (o == "Lokhttp3/Request\$Builder;") {
            var v: Value? = null
            if (n == "url") {
                v =
                    receiver.copy(
                        httpTargetV29 = codeExecuteEndpoint(analyzer, index, emit, facts, emittedEventsV30, values.getOrNull(1) ?: analyzer.unknown, site, true)
                    )
            }
            if (n in setOf("post", "put", "patch", "delete")) {
                v = receiver.copy(httpBodyV29 = values.getOrNull(1)?.flow ?: emptySet())
            }
            if (n == "method") {
                // In method(name, body), the body is argument 2; index 0 is the receiver.
                v = receiver.copy(httpBodyV29 = values.getOrNull(2)?.flow ?: emptySet())
            }
            if (n in setOf("get", "head")) {
                v = receiver.copy(httpBodyV29 = emptySet())
            }
            // The Request.Builder(Request) copy constructor inherits the body and target of the
            // request it copies.
            if (n == "<init>" && values.getOrNull(1)?.type == "Lokhttp3/Request;") {
                v =
                    receiver.copy(
                        httpBodyV29 = values[1].httpBodyV29,
                        httpTargetV29 = values[1].httpTargetV29
                    )
            }
            if (v != null) {
                codeExecuteMutate(state, registers, analyzer, ids[0], v)
                pending.element = v
            }
            // build runs after the v != null check, so it never mutates the builder register. It
            // gets a fresh call-site token, for example "K@7".
            if (n == "build") {
                pending.element =
                    receiver.copy(
                        type = "Lokhttp3/Request;",
                        token = "${facts.key}@${index.element}"
                    )
            }
        }
        if (o == "Lokhttp3/Request;" && n == "newBuilder") {
            pending.element =
                receiver.copy(
                    type = "Lokhttp3/Request\$Builder;",
                    token = "${facts.key}@${index.element}"
                )
        }
        if (o == "Lokhttp3/OkHttpClient;" && n == "newCall") {
            pending.element =
                (values.getOrNull(1) ?: analyzer.unknown).copy(
                    type = "Lokhttp3/Call;",
                    token = "${facts.key}@${index.element}"
                )
        }
        // Calls whose receiver has no HTTP target emit nothing and leave pending unchanged.
        if (
            o in setOf(
                "Lokhttp3/Call;",
                "Lokhttp3/internal/connection/RealCall;",
                "Lokhttp3/RealCall;"
            ) &&
            n in setOf("execute", "enqueue") &&
            receiver.httpTargetV29.isNotEmpty()
        ) {
            // One FLOW_WRITE is emitted per body flow and target pair. An empty body emits none,
            // but execute still produces a response value.
            receiver.httpBodyV29.forEach { data ->
                receiver.httpTargetV29.forEach { target ->
                    codeExecuteEvent(
                        emit = emit,
                        analyzer = analyzer,
                        facts = facts,
                        index = index,
                        emittedEventsV30 = emittedEventsV30,
                        kind = "FLOW_WRITE",
                        source = data,
                        target = target,
                        site = ref.signature
                    )
                }
            }
            if (n == "execute") {
                pending.element =
                    codeExecuteRemote(index, emit, analyzer, facts, emittedEventsV30, receiver.httpTargetV29, site, "Lokhttp3/Response;")
            }
            // Each listener type in argument 1 is registered against every target.
            if (n == "enqueue") {
                (values.getOrNull(1)?.objectTypesV30 ?: emptySet()).forEach { listener ->
                    receiver.httpTargetV29.forEach { target ->
                        codeExecuteEvent(
                            emit = emit,
                            analyzer = analyzer,
                            facts = facts,
                            index = index,
                            emittedEventsV30 = emittedEventsV30,
                            kind = "FLOW_HTTP_REGISTER",
                            source = listener,
                            target = target,
                            site = ref.signature
                        )
                    }
                }
            }
        }
        if (o == "Lokhttp3/Response;" && n == "body") {
            pending.element =
                receiver.copy(type = "Lokhttp3/ResponseBody;", token = "")
        }
        if (o == "Lokhttp3/ResponseBody;" && n in setOf("string", "bytes", "byteStream", "charStream")) {
            pending.element =
                receiver.copy(type = api.returns, token = "")
        }
        if (
            o == "Landroid/content/BroadcastReceiver;" &&
            n in setOf("abortBroadcast", "clearAbortBroadcast")
        ) {
            codeExecuteEvent(
                emit = emit,
                analyzer = analyzer,
                facts = facts,
                index = index,
                emittedEventsV30 = emittedEventsV30,
                kind = if (n == "abortBroadcast") "FLOW_BLOCK_SMS" else "FLOW_CLEAR_SMS",
                source = "K:SMS_BROADCAST",
                target = "",
                site = ref.signature
            )
        }
        if (
            o in setOf(
                "Landroid/telephony/SmsManager;",
                "Landroid/telephony/gsm/SmsManager;"
            )
        ) {
            // The parts list inherits the text's taint and is not bound to an instance token.
            if (n == "divideMessage") {
                pending.element =
                    (values.getOrNull(1) ?: analyzer.unknown).copy(type = api.returns, token = "")
            }
            if (
                n in setOf(
                    "sendTextMessage",
                    "sendTextMessageWithoutPersisting",
                    "sendMultipartTextMessage"
                )
            ) {
                // Argument 3 is the message text, argument 1 the destination address.
                values.getOrNull(3)?.flow.orEmpty().forEach { data ->
                    val targets = values.getOrNull(1)?.flow.orEmpty()
                    // When the destination carries no flow, the message text emits no
                    // FLOW_SEND_SMS.
                    targets.forEach { target ->
                        codeExecuteEvent(
                            emit = emit,
                            analyzer = analyzer,
                            facts = facts,
                            index = index,
                            emittedEventsV30 = emittedEventsV30,
                            kind = "FLOW_SEND_SMS",
                            source = data,
                            target = target,
                            site = ref.signature
                        )
                    }
                }
            }
        }
        if (
            o == "Landroid/view/accessibility/AccessibilityNodeInfo;" &&
            n == "performAction"
        ) {
            (values.getOrNull(1)?.flow ?: emptySet()).forEach { data ->
                codeExecuteEvent(
                    emit = emit,
                    analyzer = analyzer,
                    facts = facts,
                    index = index,
                    emittedEventsV30 = emittedEventsV30,
                    kind = "FLOW_SCREEN_ACTION",
                    source = data,
                    target = "",
                    site = ref.signature
                )
            }
        }
    }

    private fun codeExecuteModelControlV41(
        analyzer: AntivixDexV25,
        pending: kotlin.jvm.internal.Ref.ObjectRef<Value>,
        facts: MethodFactsV25,
        index: kotlin.jvm.internal.Ref.IntRef,
        state: HashMap<Int, Value>,
        registers: Int,
        emit: Boolean,
        emittedEventsV30: HashSet<BehaviorEventV27>,
        api: Ref,
        ref: Ref,
        ids: List<Int>,
        values: List<Value>,
        receiver: Value,
        merged: Value,
        argsOnly: Value,
        site: String
    ) {
        val o = api.owner
        val n = api.name
        if (o == "Ljava/lang/ProcessBuilder;" && n in setOf("<init>", "command") && ids.size > 1) {
            val command = values.getOrNull(1) ?: analyzer.unknown
            val v =
                receiver.copy(
                    literal = command.literal,
                    tags = command.tags,
                    origins = command.origins,
                    flow = command.flow,
                    objectTypesV30 = emptySet()
                )
            codeExecuteMutate(state, registers, analyzer, ids[0], v)
            if (n == "command") {
                pending.element = v
            }
        }
        if (o == "Ljava/lang/ProcessBuilder;" && n == "command" && ids.size == 1) {
            pending.element =
                receiver.copy(type = api.returns, token = "", objectTypesV30 = emptySet())
        }
        if ((o == "Ljava/lang/Runtime;" && n == "exec") || (o == "Ljava/lang/ProcessBuilder;" && n == "start")) {
            val command = if (n == "exec") values.getOrNull(1) ?: analyzer.unknown else receiver
            // When bit 16 is set in tags, origins are joined with "; ". A fixed text is used when
            // there are none.
            if ((command.tags and 16) != 0) {
                codeExecuteEvent(emit, analyzer, facts, index, emittedEventsV30, "REMOTE_SHELL", command.origins.joinToString("; ").ifEmpty { "Ağ dinleyicisi girdisi" }, ref.signature)
            }
            command.flow.forEach { origin ->
                codeExecuteEvent(
                    emit = emit,
                    analyzer = analyzer,
                    facts = facts,
                    index = index,
                    emittedEventsV30 = emittedEventsV30,
                    kind = "FLOW_EXEC",
                    source = origin,
                    target = "",
                    site = ref.signature
                )
            }
        }
        if (o == "Landroid/content/ComponentName;" && n == "<init>") {
            // Without a tracked class, build the descriptor from the package and class string arguments.
            val target =
                values
                    .drop(1)
                    .firstOrNull { it.className.isNullOrEmpty().not() }
                    ?.className
                    ?: values.drop(1).lastOrNull { it.literal != null }?.literal?.let { value ->
                        val packageName = values.drop(1).firstOrNull { it.literal != null }?.literal.orEmpty()
                        // Relative names are joined to the first literal argument: package "com.a"
                        // with ".B" or with "B" both give "Lcom/a/B;". A value that already
                        // contains a dot is kept whole. With a single literal, package and value
                        // are the same string.
                        val name = if (value.startsWith('.')) "$packageName$value" else if ('.' !in value && packageName.isNotEmpty()) "$packageName.$value" else value
                        "L${name.replace('.', '/')};"
                    }
            // When nothing resolves, className becomes "" and no previous target is kept.
            codeExecuteMutate(state, registers, analyzer, ids[0], receiver.copy(className = target ?: ""))
        }
        if (
            o == "Landroid/content/pm/PackageManager;" && n == "setComponentEnabledSetting"
        ) {
            val component = values.getOrNull(1)?.component.orEmpty()
            // This local shadows the register map; in this block `state` is the integer argument.
            val state = values.getOrNull(2)?.integer
            // Only 0 to 3 produce an event: 2 and 3 map to HIDE, 0 and 1 to ENABLE. A null or any
            // other integer, or an empty component, emits nothing.
            if (component.isNotEmpty() && state in listOf(0, 1, 2, 3)) {
                codeExecuteEvent(
                    emit = emit,
                    analyzer = analyzer,
                    facts = facts,
                    index = index,
                    emittedEventsV30 = emittedEventsV30,
                    kind = if (state in listOf(2, 3)) "HIDE" else "ENABLE",
                    source = ref.signature,
                    target = component
                )
            }
        }
        if (o in socketOwnersV41 && n in setOf("on", "once") && receiver.token.isNotEmpty()) {
            val type = values.lastOrNull()?.type ?: ""
            if (type.startsWith('L')) {
                codeExecuteEvent(
                    emit = emit,
                    analyzer = analyzer,
                    facts = facts,
                    index = index,
                    emittedEventsV30 = emittedEventsV30,
                    kind = "REGISTER",
                    source = ref.signature,
                    target = type,
                    site = receiver.token
                )
            }
        }
        if (o in socketOwnersV41 && n in setOf("connect", "open") && receiver.token.isNotEmpty()) {
            codeExecuteEvent(
                emit = emit,
                analyzer = analyzer,
                facts = facts,
                index = index,
                emittedEventsV30 = emittedEventsV30,
                kind = "CONNECT",
                source = ref.signature,
                target = ref.signature,
                site = receiver.token
            )
        }
        // These methods return the same socket, so chained calls keep its token and flow.
        if (o in socketOwnersV41 && n in setOf("connect", "open", "on", "once")) {
            pending.element = receiver
        }
        // The token and flow source derive from the call site. Key "M" at index 12 gives token
        // "M@12" and flow "S:SOCKET:M@12".
        if (o == "Lio/socket/client/IO;" && n == "socket") {
            pending.element =
                Value(
                    type = "Lio/socket/client/Socket;",
                    token = "${facts.key}@${index.element}",
                    flow = setOf("S:SOCKET:${facts.key}@${index.element}")
                )
        }
        if (o == "Ljava/lang/Thread;" && n == "<init>") {
            // Only constructors whose parameters start with Runnable take the task from argument
            // 1. Other overloads record no TASK_REGISTER.
            val task = if (api.params.startsWith("Ljava/lang/Runnable;")) values.getOrNull(1) else null
            if (receiver.token.isNotEmpty() && task != null) {
                codeExecuteEvent(
                    emit = emit,
                    analyzer = analyzer,
                    facts = facts,
                    index = index,
                    emittedEventsV30 = emittedEventsV30,
                    kind = "TASK_REGISTER",
                    source = ref.signature,
                    target = task.type,
                    site = receiver.token
                )
            }
        }
        if (o == "Ljava/lang/Thread;" && n == "start" && receiver.token.isNotEmpty()) {
            codeExecuteEvent(
                emit = emit,
                analyzer = analyzer,
                facts = facts,
                index = index,
                emittedEventsV30 = emittedEventsV30,
                kind = "TASK_START",
                source = ref.signature,
                target = receiver.type,
                site = receiver.token
            )
        }
        if (
            (o == "Landroid/os/Handler;" && n in setOf("post", "postDelayed", "postAtTime")) ||
            (o in setOf("Ljava/util/concurrent/Executor;", "Ljava/util/concurrent/ExecutorService;") && n in setOf("execute", "submit"))
        ) {
            // The task is argument 1, and only object-typed tasks emit TASK_DIRECT.
            val task = values.getOrNull(1)
            if (task?.type?.startsWith('L') == true) {
                codeExecuteEvent(emit, analyzer, facts, index, emittedEventsV30, "TASK_DIRECT", ref.signature, task.type)
            }
        }
    }
}
