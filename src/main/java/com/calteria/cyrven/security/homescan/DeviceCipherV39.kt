/*
 * Seals data with AES-GCM under a key fetched from the supplier on every call, binding the id as
 * additional data so that decrypting under a different id fails authentication. The output is a
 * version byte 1, the 12-byte IV, then the ciphertext with its tag.
 */
package com.calteria.cyrven.security.homescan

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class DeviceCipherV39(private val key: () -> SecretKey) {
    fun encrypt(id: String, data: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key()); check(c.iv.size == 12); c.updateAAD("Antivix/Device/39/$id".toByteArray())
        return byteArrayOf(1) + c.iv + c.doFinal(data)
    }

    fun decrypt(id: String, data: ByteArray): ByteArray {
        // The 29-byte minimum is the version byte, the 12-byte IV and the 16-byte tag of empty
        // data.
        require(data.size >= 29 && data[0] == 1.toByte())
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, data.copyOfRange(1, 13)))
        c.updateAAD("Antivix/Device/39/$id".toByteArray()); return c.doFinal(data.copyOfRange(13, data.size))
    }
}
