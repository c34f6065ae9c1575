/*
 * Defines the fixed built-in signatures that LocalThreatDatabase always places ahead of any extra
 * signatures in its snapshot. Each entry identifies one sample by a single SHA-256 hash and
 * carries HIGH confidence and a risk score of 100. Because the built-in entries come first, they
 * win the database's deduplication when an extra signature has the same key.
 */
package com.calteria.cyrven.security.threat

internal object BuiltinThreatSeed {

    private const val MALWARE_BAZAAR = "MalwareBazaar"

    /**
     * Each signatureId is the source prefix, the family name and the first eight hex digits of the
     * sample hash in uppercase; one entry is marked XAPK instead of APK.
     */
    val signatures: List<ThreatSignature> = listOf(
        ThreatSignature(
            threatName = "Android.Trojan.Cerberus",
            sha256 = setOf("25bf855a1211003061517243f9b648072410208663d3084c73458a11d57fa1a0"),
            confidence = DetectionConfidence.HIGH,
            riskScore = 100,
            signatureId = "MB-CERBERUS-25BF855A",
            malwareFamily = "Cerberus",
            source = MALWARE_BAZAAR,
            sourceUrl = "https://bazaar.abuse.ch/sample/25bf855a1211003061517243f9b648072410208663d3084c73458a11d57fa1a0/",
            artifactType = "APK"
        ),
        ThreatSignature(
            threatName = "Android.Trojan.Joker",
            sha256 = setOf("51a609fd998464fa8a7b21d3760890c1c4466b9da6c4a9c15a17dec2ff99d455"),
            confidence = DetectionConfidence.HIGH,
            riskScore = 100,
            signatureId = "MB-JOKER-51A609FD",
            malwareFamily = "Joker",
            source = MALWARE_BAZAAR,
            sourceUrl = "https://bazaar.abuse.ch/sample/51a609fd998464fa8a7b21d3760890c1c4466b9da6c4a9c15a17dec2ff99d455/",
            artifactType = "APK"
        ),
        ThreatSignature(
            threatName = "Android.Trojan.SAgnt / Joker",
            sha256 = setOf("0df24a2c830b1d175d0f317c32f4433fc5ae0f3ba7ebdfc073312087f23f25f4"),
            confidence = DetectionConfidence.HIGH,
            riskScore = 100,
            signatureId = "MB-JOKER-0DF24A2C",
            malwareFamily = "Joker",
            source = MALWARE_BAZAAR,
            sourceUrl = "https://bazaar.abuse.ch/sample/0df24a2c830b1d175d0f317c32f4433fc5ae0f3ba7ebdfc073312087f23f25f4/",
            artifactType = "XAPK"
        )
    )
}
