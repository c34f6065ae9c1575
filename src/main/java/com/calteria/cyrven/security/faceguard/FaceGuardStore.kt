/*
 * Keeps one face template on disk, encrypted under an AES key held in the Android Keystore. Saving
 * checks the inputs, encodes them with FaceGuardTemplateCodec, encrypts them with AES-GCM and
 * writes the IV length, the IV and the ciphertext through AtomicFile. Loading reverses those steps
 * and turns any failure into null, so hasTemplate is true only when the stored file decrypts and
 * decodes.
 */
package com.calteria.cyrven.security.faceguard

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class FaceGuardStore(context: Context) {
    data class FaceGuardTemplate(
        val embeddings: List<FloatArray>,
        val threshold: Float,
        val createdAt: Long,
        val embeddingDimension: Int,
        val descriptorVersion: Int = VERSION,
        val poseYaws: List<Float> = emptyList(),
        val posePitches: List<Float> = emptyList(),
    )

    private val appContext = context.applicationContext
    private val file = File(appContext.filesDir, TEMPLATE_FILE_NAME)
    /**
     * These files are never read; they are deleted after each committed save and by clear.
     */
    private val legacyFiles = listOf(
        "antivix_face_guard_v10.bin",
        "antivix_face_guard_v15.bin",
        "antivix_face_guard_v16.bin",
    ).map { File(appContext.filesDir, it) }

    fun hasTemplate(): Boolean = loadTemplate() != null

    fun saveTemplate(
        embeddings: List<FloatArray>,
        threshold: Float,
        poseYaws: List<Float>,
        posePitches: List<Float>,
    ) {
        // Each embedding needs one yaw and one pitch, both finite and within -30 to 30, and there
        // must be 9 to 12 embeddings of 5664 values each. first() cannot fail here because the
        // size check runs before it. Any failed check throws IllegalArgumentException before
        // anything is encrypted or written.
        require(poseYaws.size == embeddings.size && posePitches.size == embeddings.size)
        require(poseYaws.all { it.isFinite() && it in -30f..30f })
        require(posePitches.all { it.isFinite() && it in -30f..30f })
        require(embeddings.size in 9..12)
        val dim = embeddings.first().size
        require(dim == 5664)
        require(embeddings.all { FaceGuardLocalFeatures.valid(it) })
        require(threshold in 0.83f..0.9f)
        val plaintext = FaceGuardTemplateCodec.encode(
            FaceGuardTemplate(
                embeddings,
                threshold,
                System.currentTimeMillis(),
                dim,
                VERSION,
                poseYaws,
                posePitches,
            ),
        )
        // The cipher is set up without parameters, so it picks its own IV, as the key's
        // randomized-encryption setting requires, and the IV is read back from cipher.iv. For
        // example, a 12-byte IV and a 1000-byte body give a 4 + 12 + 1000 = 1016-byte payload.
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, getOrCreateKey()) }
        val body = cipher.doFinal(plaintext)
        // Layout: IV length (little endian int), IV, ciphertext with GCM tag
        val payload = ByteBuffer.allocate(4 + cipher.iv.size + body.size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(cipher.iv.size)
            .put(cipher.iv)
            .put(body)
            .array()
        val atomicFile = AtomicFile(file)
        // committed is set only after finishWrite succeeds; otherwise finally calls failWrite, so
        // the previous file stays in place. The plaintext is zeroed either way.
        var committed = false
        val stream = atomicFile.startWrite()
        try {
            stream.write(payload)
            atomicFile.finishWrite(stream)
            committed = true
            legacyFiles.forEach { runCatching { it.delete() } }
        } finally {
            if (!committed) atomicFile.failWrite(stream)
            plaintext.fill(0)
        }
    }

    fun loadTemplate(): FaceGuardTemplate? {
        // AtomicFile can read from the .bak copy, so a load is tried when either file exists.
        if (!file.exists() && !File(file.path + ".bak").exists()) return null
        return runCatching {
            val bytes = AtomicFile(file).readFully()
            // A bad length, a missing key or a failed GCM tag check throws inside runCatching and
            // yields null. The IV must be 12 to 32 bytes and leave at least one byte after it.
            require(bytes.size in 32..400000)
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val ivLength = buffer.int
            require(ivLength in 12..32 && buffer.remaining() > ivLength)
            val iv = ByteArray(ivLength).also(buffer::get)
            val encrypted = ByteArray(buffer.remaining()).also(buffer::get)
            val cipher = Cipher.getInstance(TRANSFORMATION).apply {
                init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(128, iv))
            }
            val plaintext = cipher.doFinal(encrypted)
            try {
                FaceGuardTemplateCodec.decode(plaintext)
            } finally {
                plaintext.fill(0)
            }
        }.getOrNull()
    }

    fun clear() {
        runCatching { AtomicFile(file).delete() }
        legacyFiles.forEach { runCatching { it.delete() } }
    }

    /**
     * Reuses the key under KEY_ALIAS or creates a GCM, no-padding key; with a new key, files
     * written earlier fail to decrypt and load as null.
     */
    private fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER)
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }

    companion object {
        private const val TEMPLATE_FILE_NAME = "antivix_face_guard_v16_2.bin"
        private const val KEY_ALIAS = "antivix_face_guard_aes_v16_2"
        private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val MAX_TEMPLATES = 12
        private const val MAGIC = 0x41564645
        private const val VERSION = 360
    }
}
