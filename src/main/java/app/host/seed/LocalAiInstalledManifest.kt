/*
 * Serializable record describing one installed model file: identity, version, quantization, size,
 * SHA-256 digest, timestamps and source URL.
 */
package app.host.seed

import kotlinx.serialization.Serializable

/**
 * Only schemaVersion has a default, so decoding fails if any other field is missing.
 */
@Serializable
data class LocalAiInstalledManifest(
    val schemaVersion: Int = 1,
    val modelId: String,
    val displayName: String,
    val modelVersion: String,
    val quantization: String,
    val bytes: Long,
    val sha256: String,
    val fileLastModifiedMillis: Long,
    val verifiedAtMillis: Long,
    val sourceUrl: String,
)
