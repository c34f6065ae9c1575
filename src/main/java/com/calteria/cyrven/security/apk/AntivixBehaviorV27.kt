/*
 * Scans an app's per-method facts for combinations of behaviour that together count as evidence of
 * remote control, private-data theft, launcher hiding or ransomware, and returns one proof per
 * matched pattern. evaluate seeds a work queue with the lifecycle entry methods and constructors
 * of manifest components, then follows resolved calls to collect every reachable method and its
 * behaviour events. It repeats that walk while connected network callbacks, registered callables
 * or started runnables add new roots. It then runs the flow solver over the final reachable set
 * and combines flow effects, behaviour events and manifest facts into proofs. The top-level
 * resolver maps a call key to the nearest class in the hierarchy that declares it, memoising both
 * hits and misses.
 */
package com.calteria.cyrven.security.apk

import java.util.ArrayDeque

internal object AntivixBehaviorV27 {
    /**
     * Method names treated as framework-invoked entry points. Matching uses only the text before
     * '(', so any parameter list counts.
     */
    private val entries = setOf(
        "onCreate", "onStart", "onResume", "onStartCommand", "onReceive", "onBind",
        "onServiceConnected", "onAccessibilityEvent", "attachBaseContext", "onHandleIntent", "onStartJob"
    )

    /**
     * facts is keyed as 'Owner->name(params)ret', and hierarchyV28 maps a class to its superclass,
     * where a missing or empty entry ends a walk. budget.check() runs inside each loop, so the
     * budget is consulted throughout a long scan.
     */
    fun evaluate(facts: Map<String, MethodFactsV25>, manifest: ManifestV25, budget: ScanBudgetV25, hierarchyV28: Map<String, String> = emptyMap()): List<ApkBehaviorProofV27> {
        val reachable = HashSet<String>()
        val roots = HashSet<String>()
        val queue = ArrayDeque<String>()
        // Method keys grouped by owner class, built once so that entry and callback lookups don't
        // scan every fact.
        val methodsByOwner = HashMap<String, MutableList<String>>()
        facts.forEachHeaderV42 { k, o, _, _ ->
            budget.check()
            if (k.startsWith("L")) methodsByOwner.getOrPut(o) { mutableListOf() }.add(k)
        }
        val resolveMethodV28 = EvaluateFlowsResolver(EvaluateResolvedMethods(), facts, hierarchyV28)

        for (component in manifest.componentsV27) {
            val ancestors = HashSet<String>()
            val signatures = HashSet<String>()
            var owner = component
            // Walks from the component up through its superclasses. ancestors stops cycles, and
            // signatures keeps only the most-derived method for each signature. For example, if
            // both a component and its parent declare onCreate(Landroid/os/Bundle;)V, only the
            // component's version becomes a root.
            while (owner.isNotEmpty() && ancestors.add(owner)) {
                methodsByOwner[owner].orEmpty().forEach { k ->
                    val sig = k.substringAfter("->")
                    if (sig.substringBefore('(') in entries && signatures.add(sig)) { queue += k; roots += k }
                }
                owner = hierarchyV28[owner].orEmpty()
            }
            // The component's no-argument constructor is also a root, because the component must
            // be instantiated before its entry methods run.
            facts.factV42("$component-><init>()V")?.let { queue += it.key; roots += it.key }
        }
        val connectedBindings = HashSet<String>()
        val activeHttpOwners = HashSet<String>()
        val activeCallbackKeys = HashSet<String>()
        val initedOwners = HashSet<String>()
        val runnableOwners = HashSet<String>()
        val startedBindings = HashSet<String>()
        val directRunnableOwners = HashSet<String>()
        val behavior = mutableListOf<BehaviorEventV27>()
        val httpRegistrations = mutableListOf<Pair<String, String>>()
        val taskRegistrations = mutableListOf<Pair<String, String>>()
        val registrations = mutableListOf<Pair<String, String>>()
        // Repeats until no activated callback or task adds new roots.
        while (true) {
        // Breadth-first walk. reachable deduplicates keys, so each method's behaviour events are
        // recorded only once even if the method is queued many times.
        while (queue.isNotEmpty()) {
            budget.check()
            val key = queue.removeFirst()
            if (!reachable.add(key)) continue
            val fact = facts.factV42(key) ?: continue
            behavior += fact.behaviorV27
            var staticOwner = fact.owner
            // The first time a method of a class is reached, the static initialisers of that class
            // and its superclasses are queued. initedOwners limits this to once per class across
            // all rounds.
            while (staticOwner.isNotEmpty() && initedOwners.add(staticOwner)) {
                facts.factV42("$staticOwner-><clinit>()V")?.let { clinit -> queue += clinit.key; roots += clinit.key }
                staticOwner = hierarchyV28[staticOwner].orEmpty()
            }
            fact.calls.forEach { call ->
                resolveMethodV28(call)?.let { queue += it }
            }
            // Records the links the fixed-point step below needs: bindings that connected, pending
            // registrations, and runnable owners started directly or through a task start. A
            // TASK_START whose target is plain Thread adds no runnable owner.
            fact.behaviorV27.forEach {
                if (it.kind == "CONNECT" && it.binding.isNotEmpty()) connectedBindings += it.binding
                if (it.kind == "REGISTER") registrations += it.binding to it.target
                if (it.kind == "HTTP_REGISTER") httpRegistrations += it.binding to it.target
                if (it.kind == "TASK_REGISTER") taskRegistrations += it.binding to it.target
                if (it.kind == "TASK_START") {
                    startedBindings += it.binding
                    if (it.target != "Ljava/lang/Thread;") directRunnableOwners += it.target
                }
                if (it.kind == "TASK_DIRECT") directRunnableOwners += it.target
            }
        }
        // Set when this round adds any root. The outer loop ends after the first round that adds
        // none.
        var changed = false
        // A network registration counts only if its binding was also seen connecting. Its
        // onResponse is resolved through the hierarchy and queued once, guarded by
        // activeCallbackKeys.
        httpRegistrations.forEach { (binding, owner) ->
            if (binding !in connectedBindings) return@forEach
            resolveMethodV28("$owner->onResponse(Lokhttp3/Call;Lokhttp3/Response;)V")?.let {
                if (activeCallbackKeys.add(it)) {
                    queue += it; roots += it; activeHttpOwners += owner; changed = true
                }
            }
        }
        // For REGISTER pairs whose binding connected, every call(...) method along the owner's
        // superclass chain becomes a root, most-derived first per signature. Adding the owner to
        // activeHttpOwners also stops the same owner from being processed again in later rounds.
        registrations.forEach { (binding, owner) ->
            if (binding !in connectedBindings || !activeHttpOwners.add(owner)) return@forEach
            val lineage = HashSet<String>()
            val lineageSignatures = HashSet<String>()
            var callbackOwner = owner
            while (callbackOwner.isNotEmpty() && lineage.add(callbackOwner)) {
                methodsByOwner[callbackOwner].orEmpty().forEach { methodKey ->
                    budget.check()
                    val sig = methodKey.substringAfter("->")
                    if (sig.startsWith("call(") && lineageSignatures.add(sig)) {
                        queue += methodKey; roots += methodKey; activeCallbackKeys += methodKey; changed = true
                    }
                }
                callbackOwner = hierarchyV28[callbackOwner].orEmpty()
            }
        }
        // A registered task's owner is treated as runnable only if the same binding was started.
        taskRegistrations.forEach { (binding, owner) -> if (binding in startedBindings) directRunnableOwners += owner }
        // runnableOwners stops an owner's run() from being queued again in later rounds.
        directRunnableOwners.forEach { owner ->
            if (!runnableOwners.add(owner)) return@forEach
            resolveMethodV28("$owner->run()V")?.let { run -> queue += run; roots += run; changed = true }
        }
        // Flow-derived HTTP registrations need the flow solver. The owner is the text after 'K:Y:'
        // in the effect data, and a synthetic HTTP_REGISTER event is added so that later proofs
        // can cite it.
        if (behavior.any { it.kind == "FLOW_HTTP_REGISTER" }) {
            AntivixFlowV28.solve(facts, reachable, roots, activeCallbackKeys, connectedBindings, budget, resolveMethodV28)
                .filter { it.kind == "FLOW_HTTP_REGISTER" }.forEach { r ->
                    val owner = r.data.substringAfter("K:Y:")
                    resolveMethodV28("$owner->onResponse(Lokhttp3/Call;Lokhttp3/Response;)V")?.let { k ->
                        if (activeCallbackKeys.add(k)) { queue += k; roots += k; activeHttpOwners += owner; changed = true; behavior += BehaviorEventV27("HTTP_REGISTER", r.destination, k, r.sink, r.entryV28) }
                    }
                }
        }
        if (!changed) break
        }
        // All methods transitively callable from any activated callback. The exfiltration check
        // below requires a private-data event to occur inside this closure.
        val callbackClosure = HashSet<String>()
        val callbackWork = ArrayDeque(activeCallbackKeys)
        while (callbackWork.isNotEmpty()) {
            budget.check()
            val key = callbackWork.removeFirst()
            if (!callbackClosure.add(key)) continue
            facts.factV42(key)?.calls?.forEach { resolveMethodV28(it)?.let(callbackWork::add) }
        }
        val hiddenTargets = behavior.filter { it.kind == "HIDE" }.map { it.target }.toSet()
        val enabledTargets = behavior.filter { it.kind == "ENABLE" }.map { it.target }.toSet()
        // True only if at least one launcher exists and every launcher is hidden and never
        // re-enabled. An app with no launcher is handled by backgroundOnly instead.
        val stealthLaunchers = manifest.launchersV27.isNotEmpty() && manifest.launchersV27.all { it in hiddenTargets && it !in enabledTargets }
        // Solved again after the fixed point, so that flows cover the final reachable set, roots
        // and callbacks.
        val flows = AntivixFlowV28.solve(
            facts, reachable, roots, activeCallbackKeys, connectedBindings, budget,
            resolveMethodV28
        )
        val proofs = mutableListOf<ApkBehaviorProofV27>()
        behavior.filter { it.kind == "REMOTE_SHELL" }.let { shell ->
            if (stealthLaunchers && shell.isNotEmpty()) proofs += evaluateProof(
                "NETWORK_SHELL_STEALTH",
                "Gizlenen uzaktan komut çalıştırma kodu",
                "Ağdan alınan veri sistem komutuna aktarılıyor ve uygulamanın tüm açılış simgeleri devre dışı bırakılıyor.",
                shell.take(2) + behavior.filter { it.kind == "HIDE" }.take(2)
            )
        }
        // The flow-based shell proof is added only when no direct REMOTE_SHELL event exists, so
        // the NETWORK_SHELL_STEALTH id isn't emitted twice.
        flows.filter { it.kind == "FLOW_EXEC" }.let { shell ->
            if (stealthLaunchers && behavior.none { it.kind == "REMOTE_SHELL" } && shell.isNotEmpty()) proofs += evaluateProof(
                "NETWORK_SHELL_STEALTH",
                "Gizlenen uzaktan komut çalıştırma kodu",
                "Ağ girdisi, çağrılan yardımcı metotların gerçek parametre ve dönüş ilişkileri üzerinden sistem komutuna aktarılıyor; tüm açılış simgeleri gizleniyor.",
                shell.take(2).map(::evaluateFlowEvidence) + behavior.filter { it.kind == "HIDE" }.take(2)
            )
        }
        // A PRIVATE_ event qualifies when its site text contains a space, a closure method key and
        // '@', and its binding is either empty or among the connected bindings.
        val exfiltration = behavior.filter { it.kind.startsWith("PRIVATE_") && callbackClosure.any { key -> (" $key@") in it.site } && (it.binding.isEmpty() || it.binding in connectedBindings) }
        // Requires at least two distinct PRIVATE_ kinds, so a single type of data repeated many
        // times does not qualify.
        if (stealthLaunchers && exfiltration.map { it.kind }.distinct().size >= 2 && activeHttpOwners.isNotEmpty()) proofs += evaluateProof(
            "REMOTE_SPYWARE", "Gizlenen uzaktan veri toplama kodu", "Bağlanan ağ dinleyicisinin çağrı zincirinde en az iki özel veri türünün dışarı aktarımı ve açılış simgelerinin gizlenmesi bulundu.", exfiltration.distinctBy { it.kind }.take(4) + behavior.filter { it.kind in setOf("REGISTER", "CONNECT", "HIDE") }.take(3)
        )
        // The data category is the segment between 'S:' and the next ':'. For example,
        // 'S:SMS:body' gives SMS. Only these four categories count as private writes.
        val flowWrites = flows.filter { it.kind == "FLOW_WRITE" && it.data.substringAfter("S:").substringBefore(':') in setOf("SMS", "CONTACTS", "CALLS", "SCREEN") }
        // True when there is no launcher but at least one component, so the app has no entry point
        // a user can open.
        val backgroundOnly = manifest.launchersV27.isEmpty() && manifest.componentsV27.isNotEmpty()
        flows.filter { it.kind == "FLOW_EXEC" }.let { shell ->
            if (backgroundOnly && shell.isNotEmpty()) proofs += evaluateProof(
                "BACKGROUND_REMOTE_COMMAND",
                "Arka planda uzaktan sistem komutu",
                "Açılabilir bir uygulama simgesi yok; erişilebilir kod ağ girdisini sistem komutuna aktarıyor.",
                shell.take(2).map(::evaluateFlowEvidence)
            )
        }
        // Groups active-callback writes by entry and takes the first entry with at least two
        // distinct categories, so that both writes come from one callback rather than from
        // separate ones.
        val flowExfiltration = flowWrites.filter { it.entryV28 in activeCallbackKeys }.groupBy { it.entryV28 }.values.firstOrNull { it.map { e -> e.data.substringAfter("S:").substringBefore(':') }.distinct().size >= 2 }.orEmpty()
        if (backgroundOnly && flowExfiltration.map { it.data.substringAfter("S:").substringBefore(':') }.distinct().size >= 2) proofs += evaluateProof(
            "BACKGROUND_REMOTE_SPYWARE", "Arka planda uzaktan özel veri toplama", "Açılabilir bir uygulama simgesi yok; etkin bir ağ geri çağrısı en az iki özel veri türünü ağ çıkışına aktarıyor.",
            flowExfiltration.distinctBy { it.data.substringAfter("S:").substringBefore(':') }.take(4).map(::evaluateFlowEvidence) + behavior.filter { it.kind in setOf("REGISTER", "HTTP_REGISTER", "CONNECT") }.take(2)
        )
        // Entries that block the SMS broadcast but never also clear it.
        val sweepOwners = flows.filter { it.kind == "FLOW_BLOCK_SMS" }.map { it.entryV28 }.toSet() - flows.filter { it.kind == "FLOW_CLEAR_SMS" }.map { it.entryV28 }.toSet()
        // Applies only when the app lacks the SMS role but still listens for incoming SMS.
        if (!manifest.smsRole && "android.provider.Telephony.SMS_RECEIVED" in manifest.actions) {
            flowWrites.filter { it.data.startsWith("S:SMS:") && it.entryV28 in sweepOwners }.let { smsExfiltration ->
                if (smsExfiltration.isNotEmpty()) proofs += evaluateProof(
                    "SMS_INTERCEPTION_EXFILTRATION", "SMS içeriğini aktarırken yayını engelleme",
                    "SMS alıcı kodunda mesaj içeriği ağ çıkışına taşınıyor ve aynı çağrı zinciri mesaj yayınına engelleme çağrısı yapıyor. Varsayılan SMS bileşeni bildirimi bulunmadı; çağrının Android sürümünde etkili olduğu çalıştırılarak doğrulanmadı.",
                    smsExfiltration.take(2).map(::evaluateFlowEvidence) + flows.filter { it.kind == "FLOW_BLOCK_SMS" && it.entryV28 in sweepOwners }.take(1).map(::evaluateFlowEvidence)
                )
            }
        }
        // Takes the first SMS-sending entry that also writes at least two distinct categories.
        // Evidence is limited to that entry's send and writes.
        flows.filter { it.kind == "FLOW_SEND_SMS" }.let { sends ->
            sends.map { it.entryV28 }.distinct().firstOrNull { owner ->
                flowWrites.filter { it.entryV28 == owner }.map { it.data.substringAfter("S:").substringBefore(':') }.distinct().size >= 2
            }?.let { sourceOwner ->
                proofs += evaluateProof("REMOTE_SMS_DATA_THEFT", "Uzaktan SMS denetimi ve özel veri aktarımı", "Aynı kod girişinde ağ verisi hem SMS alıcısını hem mesajını belirliyor; en az iki özel veri türü de ağ çıkışına taşınıyor.",
                    sends.filter { it.entryV28 == sourceOwner }.take(1).map(::evaluateFlowEvidence) + flowWrites.filter { it.entryV28 == sourceOwner }.distinctBy { it.data.substringAfter("S:").substringBefore(':') }.take(4).map(::evaluateFlowEvidence))
            }
        }
        val screenActions = flows.filter { it.kind == "FLOW_SCREEN_ACTION" }
        // A screen write counts only when the same entry also performs a screen action.
        val screenWrites = flowWrites.filter { it.data.startsWith("S:SCREEN:") && screenActions.any { action -> action.entryV28 == it.entryV28 } }
        if ((stealthLaunchers || backgroundOnly) && screenWrites.isNotEmpty()) proofs += evaluateProof(
            "COVERT_REMOTE_SCREEN_CONTROL", "Gizli uzaktan ekran kontrolü ve içerik aktarımı",
            "Ağ girdisi erişilebilirlik eylemine taşınıyor; aynı kod girişinde ekran içeriği ağ çıkışına aktarılıyor ve açılış simgesi gizli veya yok.",
            screenActions.filter { action -> screenWrites.any { it.entryV28 == action.entryV28 } }.take(1).map(::evaluateFlowEvidence) + screenWrites.take(2).map(::evaluateFlowEvidence) +
                behavior.filter { it.kind == "HIDE" }.take(1))
        val sendSms = flows.filter { it.kind == "FLOW_SEND_SMS" }
        // Any network-driven SMS send qualifies here, whether the launchers are hidden or absent.
        if ((stealthLaunchers || backgroundOnly) && sendSms.isNotEmpty()) proofs += evaluateProof(
            "REMOTE_SMS_CONTROL", "Uzaktan yönetilen gizli SMS gönderimi",
            "Ağ girdisi hem gönderilecek SMS içeriğine hem de alıcı numarasına aktarılıyor; uygulamanın açılış simgesi gizli veya yok.",
            sendSms.take(2).map(::evaluateFlowEvidence) + behavior.filter { it.kind == "HIDE" }.take(1)
        )
        // Finds the first exec entry that also writes at least two categories. The lambda returns
        // false for every entry when launchers are hidden, so the proof is never added in that
        // case.
        flows.filter { it.kind == "FLOW_EXEC" }.map { it.entryV28 }.distinct().firstOrNull { owner ->
            if (stealthLaunchers) return@firstOrNull false
            flowWrites.filter { it.entryV28 == owner }.map { it.data.substringAfter("S:").substringBefore(':') }.distinct().size >= 2
        }?.let { owner ->
            proofs += evaluateProof("REMOTE_CONTROL_DATA_THEFT", "Uzaktan komut ve özel veri aktarımı", "Aynı başlangıç veya ağ geri çağrısı, ağdan gelen veriyi sistem komutuna taşıyor ve en az iki özel veri türünü ağ çıkışına aktarıyor.",
                flows.filter { it.entryV28 == owner && it.kind == "FLOW_EXEC" }.take(1).map(::evaluateFlowEvidence) + flowWrites.filter { it.entryV28 == owner }.distinctBy { it.data.substringAfter("S:").substringBefore(':') }.take(4).map(::evaluateFlowEvidence))
        }

        // Counts categories across all entries rather than within one callback, and is suppressed
        // when REMOTE_SPYWARE has already been added.
        if (stealthLaunchers && flowWrites.map { it.data.substringAfter("S:").substringBefore(':') }.distinct().size >= 2 && proofs.none { it.id == "REMOTE_SPYWARE" }) proofs += evaluateProof(
            "COVERT_DATA_EXFILTRATION", "Gizlenen özel veri aktarımı", "En az iki özel veri türü çağrılan kod üzerinden ağ çıkışına taşınıyor ve uygulamanın tüm açılış simgeleri devre dışı bırakılıyor.",
            flowWrites.distinctBy { it.data.substringAfter("S:").substringBefore(':') }.take(4).map(::evaluateFlowEvidence) + behavior.filter { it.kind == "HIDE" }.take(2)
        )

        // An encrypted write qualifies only if a DELETE with the same origin and binding has a
        // larger number after the last '@' in its site. For example, a write at '@12' matches a
        // delete at '@15'. A site whose number cannot be parsed never matches.
        val encrypted = behavior.filter { it.kind == "ENCRYPT_WRITE" }.filter { write -> behavior.any { del -> del.kind == "DELETE" && del.origin == write.origin && del.binding == write.binding && del.site.substringAfterLast('@').toIntOrNull()?.let { i -> write.site.substringAfterLast('@').toIntOrNull()?.let { i > it } } == true } }
        val ransomUi = behavior.filter { it.kind == "RANSOM_UI" }
        if (encrypted.isNotEmpty() && ransomUi.isNotEmpty()) proofs += evaluateProof("RANSOMWARE_CODE", "Dosya kaybına yol açan fidye kodu", "Dosya verisi şifreleme modunda dönüştürülüp yazılıyor, aynı kaynak dosya siliniyor ve ekrana ödeme isteyen bir şifreleme mesajı aktarılıyor.", encrypted.take(2) + behavior.filter { w -> w.kind == "DELETE" && encrypted.any { it.origin == w.origin && it.binding == w.binding } }.take(2) + ransomUi.take(1))
        return proofs
    }

    /**
     * Drops the first two colon-separated segments of data and destination, so 'S:SMS:body'
     * becomes 'body'. The network-output suffix is appended only when a destination exists.
     */
    private fun evaluateFlowEvidence(effect: AntivixFlowV28.Effect) = BehaviorEventV27(
        effect.kind, effect.data.substringAfter(':').substringAfter(':') + if (effect.destination.isEmpty()) "" else " | Ağ çıkışı: " + effect.destination.substringAfter(':').substringAfter(':'), effect.api, effect.sink, effect.destination.substringAfter(':').substringAfter(':')
    )

    /**
     * Evidence is each distinct event's 'origin → target' line followed by its site. The list is
     * deduplicated again after flattening, so a site shared by several events appears only once.
     */
    private fun evaluateProof(id: String, title: String, reason: String, selected: List<BehaviorEventV27>) =
        ApkBehaviorProofV27(id, title, reason, selected.distinct().flatMap { listOf("${it.origin} → ${it.target}", it.site) }.distinct())
}

// Walks up the class hierarchy to the declaring class; <init> and <clinit> are only looked up on the owner itself.
internal fun resolveMethodV28(
    methodMemo: EvaluateResolvedMethods,
    facts: Map<String, MethodFactsV25>,
    hierarchyV28: Map<String, String>,
    key: String,
): String? {
    // Unresolvable keys are memoised as an empty string, so a cached miss differs from "not yet
    // looked up".
    methodMemo[key]?.let { return it.ifEmpty { null } }
    // For example, the key 'LB;->run()V', where LB extends LA and only 'LA;->run()V' is in facts,
    // resolves to 'LA;->run()V' after one step up the hierarchy.
    var owner = key.substringBefore("->")
    val signature = key.substringAfter("->")
    val visited = HashSet<String>()
    // visited stops the walk if the hierarchy map contains a cycle.
    while (owner.isNotEmpty() && visited.add(owner)) {
        val candidate = "$owner->$signature"
        if (facts.containsKey(candidate)) {
            // The memo is stored under the requested key, so later lookups of the same subclass
            // key skip the walk.
            methodMemo[key] = candidate
            return candidate
        }
        if (signature.startsWith("<")) break
        owner = hierarchyV28[owner].orEmpty()
    }
    methodMemo[key] = ""
    return null
}
