/*
 * Turns per-method capability facts and manifest flags into scored static findings for an APK. A
 * first pass takes the union of every method's capability mask and marks which correlation rules
 * could match anywhere, holding them as pending. A second pass adds single-method data-path
 * findings. For each method whose depth-3 callee mask could still satisfy a pending rule, it
 * collects a bounded callee neighbourhood and confirms rules against that neighbourhood's combined
 * capabilities. Confirming a rule removes it from pending, so each id is reported once and the
 * first confirming cone supplies its evidence.
 */
package com.calteria.cyrven.security.apk

import java.util.ArrayDeque
import java.util.EnumSet
import java.util.HashSet
import java.util.LinkedHashMap

object AntivixRulesV25 {
    fun evaluate(
        facts: Map<String, MethodFactsV25>,
        manifest: ManifestV25?,
        hiddenDex: Boolean,
        nativeCommands: Boolean,
        opaquePayload: Boolean,
        budget: ScanBudgetV25,
    ): List<ApkStaticRuleV25> {
        // A missing manifest is replaced by a default-constructed one, so the manifest-dependent
        // conditions below are tested against its default permissions and flags instead of
        // failing.
        val m = manifest ?: ManifestV25()
        val out = LinkedHashMap<String, ApkStaticRuleV25>()
        // Possible cross-method correlations stay candidates until a bounded
        // callee neighbourhood proves them.
        val pendingCorrelation = HashSet<String>()
        val smsPermissions = setOf("android.permission.READ_SMS", "android.permission.RECEIVE_SMS",
            "android.permission.SEND_SMS")
        val storagePermissions = setOf("android.permission.MANAGE_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE")
        // High impact means accessibility, device admin or any SMS permission; the
        // privileged-payload and native-control rules need it.
        val highImpact = m.accessibility || m.deviceAdmin ||
            m.permissions.any { it in smsPermissions }
        val hasSms = m.permissions.any { it in smsPermissions }

        // Union of the capability bits of all methods. It only decides which
        // correlation rules can possibly match; the proof below is per call cone.
        val allCaps = EnumSet.noneOf(CapV25::class.java)
        var ransomAnywhere = false
        var counted = 0
        facts.forEachHeaderV42 { _, _, mask, ransom ->
            if ((++counted and 0xff) == 0) budget.check()
            // Bit i of the mask maps to the i-th capability in enum order, which matches the
            // ordinal shift used in upper().
            CapV25.entries.forEachIndexed { index, cap ->
                if ((1 shl index) and mask != 0) allCaps.add(cap)
            }
            ransomAnywhere = ransomAnywhere || ransom
            if ((counted and 0xff) == 0) {
                // The header pass reports the first 10% of progress; for example, 512 of 1024
                // methods gives 512 * 0.10 / 1024 = 0.05.
                budget.progressV26?.fraction(counted * 0.10 / maxOf(1, facts.size))
            }
        }
        fun has(vararg caps: CapV25): Boolean = caps.all { it in allCaps }
        // Each candidate here needs its capabilities somewhere in the app plus its manifest
        // conditions; only candidates registered here are looked for in call cones later.
        possible(pendingCorrelation, "CONCEALED_SMS_PATH",
            has(CapV25.SMS_TO_NETWORK, CapV25.SMS_HIDE) && hasSms && !m.smsRole)
        possible(pendingCorrelation, "PRIVILEGED_COMMAND", CapV25.ROOT_COMMAND in allCaps)
        possible(pendingCorrelation, "PRIVILEGED_PAYLOAD",
            has(CapV25.DYNAMIC, CapV25.CRYPTO, CapV25.NETWORK) && highImpact)
        possible(pendingCorrelation, "SMS_DIVERSION",
            has(CapV25.SMS_READ, CapV25.SMS_SEND, CapV25.SMS_HIDE, CapV25.NETWORK) &&
                hasSms && !m.smsRole)
        possible(pendingCorrelation, "SCREEN_CONTROL",
            has(CapV25.ACCESS_READ, CapV25.ACCESS_ACTION, CapV25.NETWORK) &&
                m.accessibility && "android.permission.SYSTEM_ALERT_WINDOW" in m.permissions)
        // The ransom-text condition here is app-wide; the confirmation step requires the text
        // inside the same cone.
        possible(pendingCorrelation, "RANSOM_PATTERN",
            has(CapV25.CRYPTO, CapV25.FILE_DELETE, CapV25.FILE_WRITE) &&
                ransomAnywhere && m.permissions.any { it in storagePermissions })
        possible(pendingCorrelation, "HIDDEN_CODE",
            hiddenDex && CapV25.DYNAMIC in allCaps &&
                (CapV25.NETWORK in allCaps || CapV25.CRYPTO in allCaps))
        possible(pendingCorrelation, "NATIVE_CONTROL",
            nativeCommands && has(CapV25.NATIVE, CapV25.NETWORK) && highImpact)
        possible(pendingCorrelation, "OPAQUE_PAYLOAD", opaquePayload && has(CapV25.DYNAMIC, CapV25.CRYPTO))

        // This is the same set object, so ids removed by add() disappear from later iterations'
        // checks.
        val pending = pendingCorrelation
        val upperCache = AntivixDepthMemoV43(facts)
        // The ransom flag uses the bit just above the highest capability bit, so it never overlaps
        // a capability in the masks built by upper().
        val ransomBit = 1 shl CapV25.entries.size
        var evaluated = 0
        for (f in facts.factValuesV42()) {
            budget.check()
            if ((++evaluated and 0xff) == 0) {
                // The second pass covers progress from 0.10 to 1.0; for example, 256 of 1024
                // methods gives 0.10 + 256 * 0.90 / 1024 = 0.325.
                budget.progressV26?.fraction(0.10 + evaluated * 0.90 /
                    maxOf(1, facts.size))
            }
            // Data-path rules need source and network in the same method.
            if (CapV25.SMS_TO_NETWORK in f.caps && hasSms) add(out, pendingCorrelation, "SMS_DATA_PATH", "Mesaj gizliliği riski",
                if (CapV25.UNRESOLVED_NETWORK in f.caps)
                    "Mesaj verisi, hedefi çözümlenemeyen bir bağlantı çıkışına veriliyor. Ağ aktarımı mı yerel işlem mi olduğu doğrulanmadı."
                else
                    "Mesaj içeriğinden ağ çıkışına uzanan bir kod ilişkisi bulundu. Yedekleme gibi meşru amaçları da olabilir.",
                72, f.evidence + f.key)
            if (CapV25.SCREEN_TO_NETWORK in f.caps && m.accessibility)
                add(out, pendingCorrelation, "SCREEN_DATA_PATH", "Ekran içeriği aktarımı",
                    if (CapV25.UNRESOLVED_NETWORK in f.caps)
                        "Ekran metni, hedefi çözümlenemeyen bir bağlantı çıkışına veriliyor. Ağ aktarımı doğrulanmadı."
                    else
                        "Ekrandan okunan metin ağ çıkışına bağlanabiliyor. Uygulamanın amacını ve gizlilik tercihlerini gözden geçirin.",
                    72, f.evidence + f.key)
            if (CapV25.CONTACTS_TO_NETWORK in f.caps && "android.permission.READ_CONTACTS" in m.permissions)
                add(out, pendingCorrelation, "CONTACTS_DATA_PATH", "Kişi bilgisi aktarımı",
                    if (CapV25.UNRESOLVED_NETWORK in f.caps)
                        "Kişi verisi, hedefi çözümlenemeyen bir bağlantı çıkışına veriliyor. Ağ aktarımı doğrulanmadı."
                    else
                        "Kişi bilgilerinin ağ çıkışına aktarılabileceğini gösteren kod ilişkisi bulundu.",
                    72, f.evidence + f.key)
            // Once every candidate is confirmed, only the per-method data-path rules above still
            // run.
            if (pending.isEmpty()) continue
            // Skip methods whose callee cone cannot satisfy any pending correlation.
            if (!canCorrelate(pending, ransomBit, upper(budget, upperCache, facts, ransomBit, f.key, 3)))
                continue
            // Collect the bounded callee neighbourhood (depth 3, at most 48 methods).
            val related = LinkedHashMap<String, MethodFactsV25>()
            val queue = ArrayDeque<Pair<String, Int>>()
            queue.add(f.key to 0)
            // The search ends when the queue drains or 48 distinct methods are collected,
            // whichever comes first.
            bfs@ while (queue.isNotEmpty() && related.size < 48) {
                val (key, depth) = queue.removeFirst()
                // Call targets absent from the facts map are dropped, and a key already collected
                // is skipped on dequeue, so the same key may be queued more than once.
                val current = facts.factV42(key) ?: continue
                if (key in related) continue
                related[key] = current
                // Callees are only expanded from depths 0 to 2, so collected methods sit at most
                // three calls from the starting method.
                if (depth < 3) for ((index, target) in current.calls.withIndex()) {
                    if (((index + 1) and 0xff) == 0) budget.check()
                    if (target in facts) {
                        // A queue of 256 entries ends the whole search, not just this method's
                        // callees; the methods collected so far still form the cone.
                        if (queue.size >= 256) break@bfs
                        queue.add(target to depth + 1)
                    }
                }
            }
            // The cone's capabilities are the union over all collected methods, so a rule can
            // match across different methods in the cone.
            val relCaps = EnumSet.noneOf(CapV25::class.java)
            related.values.forEach { relCaps.addAll(it.caps) }
            // A candidate survives only if the capabilities are in the same
            // bounded call cone.
            if ("CONCEALED_SMS_PATH" in pending && CapV25.SMS_TO_NETWORK in relCaps && CapV25.SMS_HIDE in relCaps && hasSms && !m.smsRole)
                add(out, pendingCorrelation, "CONCEALED_SMS_PATH", "Mesaj gizleme ve aktarım", if (CapV25.UNRESOLVED_NETWORK in relCaps)
                    "Mesaj verisi bir bağlantı çıkışına veriliyor ve mesaj yayınına müdahale çağrısı bulunuyor. Bağlantının ağ hedefi doğrulanmadı; bu bir inceleme bulgusudur."
                else
                    "Ağ çıkışına bağlı mesaj okuma kodu, mesaj yayınını durdurma veya silme işleviyle birlikte bulundu.", 86, relatedEvidence(related))
            if ("PRIVILEGED_COMMAND" in pending && CapV25.ROOT_COMMAND in relCaps)
                add(out, pendingCorrelation, "PRIVILEGED_COMMAND", "Yüksek yetkili komut",
                    "Kodda root veya uygulama kurulum komutu kullanımı bulundu. Bu işlev tek başına zararlı yazılım kanıtı değildir.", 55, relatedEvidence(related))
            if ("PRIVILEGED_PAYLOAD" in pending && listOf(CapV25.DYNAMIC, CapV25.CRYPTO, CapV25.NETWORK).all { it in relCaps } && highImpact)
                add(out, pendingCorrelation, "PRIVILEGED_PAYLOAD", "Gizlenen kod riski",
                    "Ağ, şifreleme ve yeni kod yükleme çağrıları güçlü cihaz yetkileriyle birlikte kullanılıyor. Ek inceleme gerekiyor.", 82, relatedEvidence(related))
            if ("SMS_DIVERSION" in pending && listOf(CapV25.SMS_READ, CapV25.SMS_SEND,
                    CapV25.SMS_HIDE, CapV25.NETWORK).all { it in relCaps } &&
                hasSms && !m.smsRole)
                add(out, pendingCorrelation, "SMS_DIVERSION", "Mesaj yönlendirme riski",
                    "Birbiriyle ilişkili kodda mesaj okuma, gönderme, gizleme ve ağ erişimi birlikte bulundu.", 82, relatedEvidence(related))
            if ("SCREEN_CONTROL" in pending && listOf(CapV25.ACCESS_READ, CapV25.ACCESS_ACTION, CapV25.NETWORK).all { it in relCaps } &&
                m.accessibility && "android.permission.SYSTEM_ALERT_WINDOW" in m.permissions)
                add(out, pendingCorrelation, "SCREEN_CONTROL", "Ekran denetimi riski",
                    "Ekran metni okuma, otomatik işlem ve ağ çağrıları ekran üstü gösterim yetkisiyle birlikte kullanılıyor.", 72, relatedEvidence(related))
            // Unlike the app-wide registration, the ransom text must appear in a method inside
            // this cone.
            if ("RANSOM_PATTERN" in pending && listOf(CapV25.CRYPTO, CapV25.FILE_DELETE, CapV25.FILE_WRITE).all { it in relCaps } &&
                related.values.any { it.ransomWords } && m.permissions.any { it in storagePermissions })
                add(out, pendingCorrelation, "RANSOM_PATTERN", "Dosyaları kilitleme riski",
                    "Şifreleme, dosya yazma ve silme çağrıları fidye içerikli metinle aynı kod ilişkisi içinde bulundu.", 88, relatedEvidence(related))
            if ("HIDDEN_CODE" in pending && hiddenDex && CapV25.DYNAMIC in relCaps && (CapV25.NETWORK in relCaps || CapV25.CRYPTO in relCaps))
                add(out, pendingCorrelation, "HIDDEN_CODE", "Gömülü kod yükleme", "Standart kod dosyaları dışında DEX bulundu; ilişkili kod bunu yükleyebilecek işlevler içeriyor.", 72, relatedEvidence(related))
            if ("NATIVE_CONTROL" in pending && nativeCommands && CapV25.NATIVE in relCaps && CapV25.NETWORK in relCaps && highImpact)
                add(out, pendingCorrelation, "NATIVE_CONTROL", "Native komut riski", "Yüklenen native kütüphanede komut işlevleri var; ağ ve güçlü yetkilerle birlikte ek inceleme gerekiyor.", 72, relatedEvidence(related))
            if ("OPAQUE_PAYLOAD" in pending && opaquePayload && CapV25.DYNAMIC in relCaps && CapV25.CRYPTO in relCaps)
                add(out, pendingCorrelation, "OPAQUE_PAYLOAD", "Kapalı kod içeriği", "Kod yükleme ve şifre çözme işlevleri ile içeriği çözümlenemeyen bir veri bölümü birlikte bulundu.", 72, relatedEvidence(related))
        }
        // Manifest-only findings are added after the method loop, so they come last in the output
        // and carry no code evidence.
        if (m.debuggable) add(out, pendingCorrelation, "DEBUG_BUILD", "Hata ayıklama açık", "Bu APK hata ayıklamaya açık hazırlanmış. Bu ayar tek başına zararlı yazılım anlamına gelmez.", 30, emptyList())
        if (m.cleartext) add(out, pendingCorrelation, "CLEARTEXT", "Şifresiz bağlantıya izin", "Uygulama şifresiz ağ bağlantılarına izin veriyor.", 30, emptyList())
        // The output keeps insertion order: data-path and correlation findings in the order first
        // confirmed, then manifest findings.
        return out.values.toList()
    }

    private fun add(
        out: LinkedHashMap<String, ApkStaticRuleV25>,
        pendingCorrelation: HashSet<String>,
        id: String,
        title: String,
        text: String,
        score: Int,
        evidence: List<String>
    ) {
        // The first finding for an id wins, so later cones never replace its text or evidence;
        // evidence is deduplicated and cut to eight entries.
        if (!out.containsKey(id)) out[id] = ApkStaticRuleV25(id, title, text, score, evidence.distinct().take(8))
        // Removal happens even when the id was already recorded or never pending; both cases leave
        // the set unchanged.
        pendingCorrelation.remove(id)
    }

    private fun possible(
        pendingCorrelation: HashSet<String>,
        id: String,
        condition: Boolean,
    ) {
        // A false condition leaves the set as it was; it never removes an id.
        if (condition) pendingCorrelation.add(id)
    }

    /**
     * Returns an upper-bound mask: the method's capability bits, plus the ransom bit if it has
     * ransom words, combined with the masks of known callees down to the given depth. Results are
     * memoised per key and depth. Depth falls by one on each call, so recursion ends even for
     * cyclic calls. For example, if A calls B and depth is 1, the result is A's bits combined with
     * B's own bits. An unknown key yields 0.
     */
    private fun upper(
        budget: ScanBudgetV25,
        upperCache: AntivixDepthMemoV43,
        facts: Map<String, MethodFactsV25>,
        ransomBit: Int,
        key: String,
        depth: Int,
    ): Int {
        budget.check()
        upperCache.get(key, depth)?.let { return it }
        val method = facts.factV42(key) ?: return 0
        var mask = if (method.ransomWords) ransomBit else 0
        method.caps.forEach { mask = mask or (1 shl it.ordinal) }
        if (depth > 0) for (callee in method.calls) {
            budget.check()
            if (callee in facts) mask = mask or upper(
                budget, upperCache, facts, ransomBit, callee, depth - 1)
        }
        // The cache is keyed by depth as well, because one method reached at different depths
        // covers different numbers of callee levels.
        upperCache.set(key, depth, mask)
        return mask
    }

    /**
     * Passing no capabilities returns true, since all() over an empty array holds.
     */
    private fun canCorrelateAll(mask: Int, vararg caps: CapV25): Boolean =
        caps.all { (mask and (1 shl it.ordinal)) != 0 }

    /**
     * Returns true as soon as one pending id has all its required bits in the mask. Only
     * capability and ransom bits are checked here; the manifest conditions were already settled
     * when the ids became pending. For example, pending PRIVILEGED_COMMAND and a mask containing
     * the root-command bit gives true.
     */
    private fun canCorrelate(
        pendingCorrelation: HashSet<String>,
        ransomBit: Int,
        mask: Int,
    ): Boolean {
        pending@ for (id in pendingCorrelation) {
            when (id) {
                "CONCEALED_SMS_PATH" -> if (!canCorrelateAll(mask, CapV25.SMS_TO_NETWORK,
                        CapV25.SMS_HIDE)) continue@pending
                "PRIVILEGED_COMMAND" -> if (!canCorrelateAll(mask, CapV25.ROOT_COMMAND))
                    continue@pending
                "SMS_DIVERSION" -> if (!canCorrelateAll(mask, CapV25.SMS_READ,
                        CapV25.SMS_SEND, CapV25.SMS_HIDE, CapV25.NETWORK)) continue@pending
                "OPAQUE_PAYLOAD" -> if (!canCorrelateAll(mask, CapV25.DYNAMIC, CapV25.CRYPTO))
                    continue@pending
                "RANSOM_PATTERN" -> if (!canCorrelateAll(mask, CapV25.CRYPTO,
                        CapV25.FILE_DELETE, CapV25.FILE_WRITE) ||
                    (mask and ransomBit) == 0) continue@pending
                "PRIVILEGED_PAYLOAD" -> if (!canCorrelateAll(mask, CapV25.DYNAMIC,
                        CapV25.CRYPTO, CapV25.NETWORK)) continue@pending
                "SCREEN_CONTROL" -> if (!canCorrelateAll(mask, CapV25.ACCESS_READ,
                        CapV25.ACCESS_ACTION, CapV25.NETWORK)) continue@pending
                "HIDDEN_CODE" -> if (!canCorrelateAll(mask, CapV25.DYNAMIC) ||
                    (!canCorrelateAll(mask, CapV25.NETWORK) &&
                        !canCorrelateAll(mask, CapV25.CRYPTO))) continue@pending
                "NATIVE_CONTROL" -> if (!canCorrelateAll(mask, CapV25.NATIVE,
                        CapV25.NETWORK)) continue@pending
            }
            return true
        }
        // No pending id can be satisfied, so the caller skips building this method's cone.
        return false
    }

    /**
     * Evidence follows the search order of the cone, with duplicates removed and only the first
     * eight kept.
     */
    private fun relatedEvidence(related: Map<String, MethodFactsV25>): List<String> =
        related.values.flatMap { it.evidence }.distinct().take(8)
}
