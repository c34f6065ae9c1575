/*
 * Serializes face templates to a fixed little-endian byte layout and parses them back. It reads
 * three descriptor versions but writes only the current one. encode checks the template, then
 * writes a 28-byte header (magic, version, createdAt, threshold, count, dimension). After the
 * header, for each embedding, it writes the yaw, the pitch and the descriptor floats. decode
 * checks the same header fields against ranges that depend on the version and requires the
 * remaining length to match exactly. It then reads each embedding, converting legacy descriptors
 * through FaceGuardLocalFeatures.
 */
package com.calteria.cyrven.security.faceguard

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

object FaceGuardTemplateCodec {
    private const val MAGIC = 0x41564645
    private const val LEGACY_DESCRIPTOR_VERSION = 162
    private const val PREVIOUS_DESCRIPTOR_VERSION = 170
    private const val DESCRIPTOR_VERSION = 360
    private const val DESCRIPTOR_DIMENSION = 5664
    private const val LEGACY_DESCRIPTOR_DIMENSION = 2048

    /**
     * Both angles must lie within ±30 inclusive; NaN fails the comparison and is rejected.
     */
    private fun Float.isPose() = abs(this) <= 30f

    fun encode(template: FaceGuardStore.FaceGuardTemplate): ByteArray {
        require(template.descriptorVersion == DESCRIPTOR_VERSION)
        require(template.embeddingDimension == DESCRIPTOR_DIMENSION)
        require(template.embeddings.size in 9..12)
        require(template.embeddings.all { FaceGuardLocalFeatures.valid(it) })
        require(template.threshold in 0.83f..0.90f)
        require(template.poseYaws.size == template.embeddings.size)
        require(template.posePitches.size == template.embeddings.size)
        require(template.poseYaws.all { it.isPose() } && template.posePitches.all { it.isPose() })
        // Each embedding carries two extra floats (yaw, pitch) ahead of its descriptor, so 9
        // embeddings need 28 + 9 × 5666 × 4 = 204,004 bytes.
        val payloadWordsPerEmbedding = template.embeddingDimension + 2
        val size = 28 + template.embeddings.size * payloadWordsPerEmbedding * Int.SIZE_BYTES
        val buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(MAGIC); buffer.putInt(template.descriptorVersion); buffer.putLong(template.createdAt)
        buffer.putFloat(template.threshold); buffer.putInt(template.embeddings.size); buffer.putInt(template.embeddingDimension)
        template.embeddings.forEachIndexed { index, vector ->
            buffer.putFloat(template.poseYaws[index])
            buffer.putFloat(template.posePitches[index])
            vector.forEach { buffer.putFloat(it) }
        }
        return buffer.array()
    }

    fun decode(plain: ByteArray): FaceGuardStore.FaceGuardTemplate {
        // The 400,000-byte cap bounds the input before parsing; a full current template of 12
        // embeddings needs 28 + 12 × 5666 × 4 = 271,996 bytes.
        require(plain.size in 28..400_000)
        val input = ByteBuffer.wrap(plain).order(ByteOrder.LITTLE_ENDIAN)
        require(input.int == MAGIC)
        val version = input.int
        require(version in setOf(DESCRIPTOR_VERSION, PREVIOUS_DESCRIPTOR_VERSION, LEGACY_DESCRIPTOR_VERSION))
        val createdAt = input.long
        val threshold = input.float
        // Legacy templates use a higher threshold range; it is checked here even though the
        // returned template replaces it below.
        if (version == LEGACY_DESCRIPTOR_VERSION) {
            require(threshold in 0.90f..0.97f)
        } else {
            require(threshold in 0.83f..0.90f)
        }
        val count = input.int
        // Only the current version requires at least 9 embeddings; older versions accept 6.
        val min = if (version >= DESCRIPTOR_VERSION) 9 else 6
        require(count in min..12)
        val dimension = input.int
        val expectedDimension = if (version == LEGACY_DESCRIPTOR_VERSION) {
            LEGACY_DESCRIPTOR_DIMENSION
        } else {
            DESCRIPTOR_DIMENSION
        }
        require(dimension == expectedDimension)
        val metadataWords = if (version >= DESCRIPTOR_VERSION) 2 else 0
        // An exact length match rejects truncated or trailing data before any vector is read; for
        // example, a legacy template with 6 embeddings must carry 6 × 2048 × 4 = 49,152 bytes
        // after the header.
        require(input.remaining() == count * (dimension + metadataWords) * Int.SIZE_BYTES)
        val storedEmbeddings = ArrayList<FloatArray>(count)
        val yaws = ArrayList<Float>(count)
        val pitches = ArrayList<Float>(count)
        repeat(count) {
            // Pose floats come before each vector, matching encode; older versions leave yaws and
            // pitches empty.
            if (version >= DESCRIPTOR_VERSION) {
                val yaw = input.float; val pitch = input.float; require(yaw.isPose() && pitch.isPose()); yaws += yaw; pitches += pitch
            }
            val vector = FloatArray(dimension) { input.float }
            // Legacy vectors are checked in their stored form and then converted, while the
            // returned template is labelled with the current dimension for every version.
            if (version == LEGACY_DESCRIPTOR_VERSION) {
                require(FaceGuardLocalFeatures.validLegacyDescriptor(vector))
                storedEmbeddings += FaceGuardLocalFeatures.fromLegacyDescriptor(vector)
            } else {
                require(FaceGuardLocalFeatures.valid(vector))
                storedEmbeddings += vector
            }
        }
        return FaceGuardStore.FaceGuardTemplate(
            embeddings = storedEmbeddings,
            // Converted legacy descriptors use a fixed threshold.
            threshold = if (version == LEGACY_DESCRIPTOR_VERSION) 0.75f else threshold,
            createdAt = createdAt,
            embeddingDimension = DESCRIPTOR_DIMENSION,
            descriptorVersion = version,
            poseYaws = yaws,
            posePitches = pitches,
        )
    }
}
