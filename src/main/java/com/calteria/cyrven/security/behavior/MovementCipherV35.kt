/*
 * Seals and opens records with AES-GCM, binding each record to its id as associated data, so
 * decryption succeeds only with the same id and key.
 */
package com.calteria.cyrven.security.behavior

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class MovementCipherV35(private val key: () -> SecretKey) {

    // Record layout: 1 format byte, 12-byte IV, then ciphertext with 16-byte GCM tag.
    fun encrypt(id: String, payload: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key())
        require(cipher.iv.size == 12)
        val aad = "Antivix/35/$id".toByteArray(Charsets.UTF_8)
        cipher.updateAAD(aad)
        return byteArrayOf(1) + cipher.iv + cipher.doFinal(payload)
    }

    fun decrypt(id: String, record: ByteArray): ByteArray {
        // 29 is 1 + 12 + 16, the size of an empty payload's record; a shorter record or another
        // format byte throws IllegalArgumentException.
        require(record.size >= 29 && record[0] == 1.toByte())
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, record.copyOfRange(1, 13)))
        cipher.updateAAD("Antivix/35/$id".toByteArray(Charsets.UTF_8))
        // A changed record, id or key fails the tag check and throws AEADBadTagException.
        return cipher.doFinal(record.copyOfRange(13, record.size))
    }
}
