package com.calteria.cyrven.security.apk

internal class AntivixDexV25 {

    /**
     * Builds a fresh source value. Only the given tags, site and category are kept, so no earlier
     * taint carries over. For category "FILE" and site "s" the flow entry is "S:FILE:s".
     */
    private fun codeExecuteModelSourcesV41Source(
        api: Ref,
        site: String,
        tags: Int,
        category: String
    ): Value {
        return Value(
            tags = tags,
            returns = api.returns,
            origins = setOf(site),
            flow = setOf("S:"+category+":"+site)
        )
    }

    /**
     * Models common library calls on the taint state. ids[0] and values[0] are the receiver, and
     * index 1 is the first argument. Results meant for the return register go into pending; calls
     * that change an object in place rewrite its register through codeExecuteMutate.
     */
    private fun codeExecuteModelStreamsV41(
        pending: kotlin.jvm.internal.Ref.ObjectRef<Value>,
        f: MethodFactsV25,
        p: kotlin.jvm.internal.Ref.IntRef,
        scanner: AntivixDexV25,
        registers: Int,
        state: HashMap<Int, Value>,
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

        // Applies only when the stream already carries tags or flow; an untainted stream adds
        // nothing.
        if (o in setOf("Ljava/io/InputStream;", "Ljava/io/FileInputStream;", "Ljava/io/BufferedInputStream;",
                "Ljava/io/DataInputStream;") && n in setOf("read", "readAllBytes", "readUTF") &&
            (receiver.tags != 0 || receiver.flow.isNotEmpty())) {
            // A read with a buffer argument puts its data in that buffer, so the taint goes to the
            // ids[1] register instead of the return. With no ids at all, nothing is changed.
            if (n == "read" && ids.size != 1) {
                if (ids.size > 1)
                    codeExecuteMutate(
                        state,
                        registers,
                        scanner,
                        ids[1],
                        codeExecuteReg(
                            registers,
                            scanner,
                            state,
                            ids[1]
                        ).copy(
                            tags = receiver.tags,
                            origins = receiver.origins,
                            flow = receiver.flow,
                            file = receiver.file
                        )
                    )
            } else pending.element =
                receiver.copy(returns = api.returns, token = "")
        }
        if (o in setOf("Ljava/io/BufferedReader;", "Ljava/io/Reader;") &&
            n in setOf("readLine", "read")) pending.element =
            receiver.copy(returns = api.returns, token = "")
        if (o == "Ljava/lang/String;" && n == "<init>" && ids.size > 1)
            codeExecuteMutate(
                state,
                registers,
                scanner,
                ids[0],
                receiver.copy(
                    tags = argsOnly.tags,
                    origins = argsOnly.origins,
                    flow = argsOnly.flow,
                    literalTokensV30 = values.getOrNull(1)?.literalTokensV30 ?: emptySet()
                )
            )
        // Wrapping a stream or writer passes on the taint and file of the wrapped argument.
        if (n == "<init>" && o in setOf("Ljava/io/InputStreamReader;", "Ljava/io/BufferedReader;",
                "Ljava/io/BufferedInputStream;", "Ljava/io/DataInputStream;",
                "Ljava/io/BufferedOutputStream;", "Ljava/io/DataOutputStream;",
                "Ljava/io/OutputStreamWriter;", "Ljava/io/PrintWriter;", "Ljava/io/PrintStream;"))
            codeExecuteMutate(
                state,
                registers,
                scanner,
                ids[0],
                receiver.copy(
                    tags = argsOnly.tags,
                    origins = argsOnly.origins,
                    flow = argsOnly.flow,
                    file = argsOnly.file,
                    possibleNetworkV30 = argsOnly.possibleNetworkV30
                )
            )
        if (o == "Ljava/io/File;" && n == "<init>")
            codeExecuteMutate(
                state,
                registers,
                scanner,
                ids[0],
                receiver.copy(file = receiver.token)
            )
        // Opening a file stream starts a new FILE source with tag 128 and takes the path from the
        // first argument.
        if (o == "Ljava/io/FileInputStream;" && n == "<init>")
            codeExecuteMutate(
                state,
                registers,
                scanner,
                ids[0],
                receiver.copy(
                    tags = 128,
                    origins = setOf(site),
                    flow = setOf("S:FILE:$site"),
                    file = values.getOrNull(1)?.file ?: ""
                )
            )
        if (o == "Ljava/io/FileOutputStream;" && n == "<init>")
            codeExecuteMutate(
                state,
                registers,
                scanner,
                ids[0],
                receiver.copy(file = values.getOrNull(1)?.file ?: "")
            )
        // The token ties this cipher to its method key and the position in p, so later init and
        // doFinal calls on the same object can be matched to it.
        if (o == "Ljavax/crypto/Cipher;" && n == "getInstance")
            pending.element =
                Value(
                    token = "${f.key}@${p.element}",
                    returns = o
                )
        // Stores the mode argument on the cipher register; the doFinal/update branch below reads
        // it back as receiver.integer.
        if (o == "Ljavax/crypto/Cipher;" && n == "init")
            codeExecuteMutate(
                state,
                registers,
                scanner,
                ids[0],
                receiver.copy(integer = values.getOrNull(1)?.integer)
            )
        if (o == "Ljavax/crypto/Cipher;" && n in setOf("doFinal", "update"))
            pending.element =
                argsOnly.copy(
                    // a cipher initialised with mode 1 (encrypt) adds tag 256
                    tags = argsOnly.tags or
                        if (receiver.integer == 1) 256 else 0,
                    origins = argsOnly.origins + site,
                    flow = argsOnly.flow
                )
        if (o in stringOwnersV41 && n in stringMethodsV41)
            pending.element =
                merged.copy(
                    returns = api.returns,
                    token = if (n == "append")
                        receiver.token
                    else
                        ""
                )
        // Replaces only literalTokensV30 of whatever pending already holds, so it must stay after
        // the string-method branch above. If either side is not an exact literal, the tokens are
        // cleared.
        if (o == "Ljava/lang/String;" && n == "concat") {
            val left = scanner.exactLiteralV30(receiver)
            val right = values.getOrNull(1)?.let { scanner.exactLiteralV30(it) }
            pending.element = pending.element.copy(
                literalTokensV30 =
                    if (left != null && right != null)
                        setOf("K:L:"+left+right)
                    else
                        emptySet()
            )
        }
        if (o == "Ljava/lang/String;" && n == "substring") {
            val text = scanner.exactLiteralV30(receiver)
            val begin = values.getOrNull(1)?.integer
            // The one-argument form runs to the end of the text. For "hello" with begin 1 and end
            // 3 the token is "K:L:el"; any index out of range clears the tokens.
            val end = if (values.size > 2) values[2].integer else text?.length
            val changed =
                if (
                    text != null &&
                    begin != null &&
                    end != null &&
                    begin >= 0 &&
                    end >= begin &&
                    end <= text.length
                )
                    text.substring(begin, end)
                else
                    null
            pending.element = pending.element.copy(
                literalTokensV30 =
                    if (changed != null)
                        setOf("K:L:"+changed)
                    else
                        emptySet()
            )
        }
        if (o in setOf("Ljava/lang/StringBuilder;", "Ljava/lang/StringBuffer;") &&
            n in setOf("append", "<init>")) {
            val argument = values.getOrNull(1)
            val before = if (n == "<init>")
                ""
            else
                scanner.exactLiteralV30(receiver)
            val value = argument?.let { scanner.exactLiteralV30(it) }
            // With no argument the builder text stays as it was. For append, "ab" plus "c" gives
            // "K:L:abc".
            val text = if (argument == null)
                before
            else if (before != null && value != null)
                before + value
            else
                null
            val tokens = if (text != null)
                setOf("K:L:"+text)
            else if (n == "<init>" && api.params in setOf("Ljava/lang/String;", "Ljava/lang/CharSequence;"))
                argument?.literalTokensV30 ?: emptySet()
            else if (n == "append" && before == "")
                argument?.literalTokensV30 ?: emptySet()
            else
                emptySet()
            val updated = receiver.copy(
                literal = merged.literal,
                tags = merged.tags,
                origins = merged.origins,
                flow = merged.flow,
                literalTokensV30 = tokens
            )
            // The builder is changed in place, so its register is always updated. Only append
            // returns the builder; a constructor sets no return value.
            codeExecuteMutate(state, registers, scanner, ids[0], updated)
            if (n == "append")
                pending.element = updated
        }
        // Encoding or decoding changes the text, so the literal tokens are dropped while the taint
        // is kept.
        if (o == "Landroid/util/Base64;" &&
            n in setOf("encode", "encodeToString", "decode"))
            pending.element =
                merged.copy(returns = api.returns, token = "", literalTokensV30 = emptySet())
        if (o in setOf("Lorg/json/JSONObject;", "Lorg/json/JSONArray;") &&
            n in setOf("put", "append", "<init>")) {
            val updated = receiver.copy(tags = merged.tags, origins = merged.origins, flow = merged.flow)
            codeExecuteMutate(state, registers, scanner, ids[0], updated)
            if (n != "<init>")
                pending.element = updated
        }
        if (o in setOf("Lorg/json/JSONObject;", "Lorg/json/JSONArray;") &&
            n == "toString")
            pending.element =
                receiver.copy(returns = "Ljava/lang/String;", token = "", literalTokensV30 = emptySet())
        if (o in setOf("Lorg/json/JSONObject;", "Lorg/json/JSONArray;") &&
            n in setOf(
                "get", "opt", "getString", "optString", "getJSONObject", "optJSONObject",
                "getJSONArray", "optJSONArray", "getInt", "optInt", "getLong", "optLong",
                "getBoolean", "optBoolean"
            ))
            pending.element =
                receiver.copy(returns = api.returns, token = "")
        if (o in collectionOwnersV29) {
            if (n in setOf("add", "addAll", "put", "putAll", "<init>"))
                codeExecuteMutate(
                    state,
                    registers,
                    scanner,
                    ids[0],
                    receiver.copy(tags = merged.tags, origins = merged.origins, flow = merged.flow)
                )
            // Clearing a collection drops all taint it gathered.
            if (n == "clear")
                codeExecuteMutate(
                    state,
                    registers,
                    scanner,
                    ids[0],
                    receiver.copy(tags = 0, origins = emptySet(), flow = emptySet())
                )
            if (n in setOf("get", "toArray", "toString", "iterator", "next", "values"))
                pending.element =
                    receiver.copy(returns = api.returns, token = "", literalTokensV30 = emptySet())
        }
        if (o in setOf("Ljava/lang/Integer;", "Ljava/lang/Long;", "Ljava/lang/Double;", "Ljava/lang/Float;") &&
            n in setOf("toString", "valueOf", "parseInt", "parseLong", "parseDouble", "parseFloat"))
            pending.element =
                merged.copy(returns = api.returns, token = "")
    }

    companion object {
        private val stringOwnersV41: Set<String>

        private val stringMethodsV41: Set<String>

        private val collectionOwnersV29: Set<String>
    }
}
