/*
 * Serializable record of a worker, source commit, hash and artifact maps, creation time and
 * optional signature.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Signature defaults to null, so input lacking it still decodes.
 */
@Serializable
data class DeliveryNativeFinalReviewRequest(
    val admissionSha256: String,
    val worker: DeliveryNativeWriterIdentity,
    val sourceCommit: String,
    val sourceHashes: Map<String, String>,
    val validationArtifacts: Map<String, String>,
    val createdAt: String,
    val signature: String? = null,
)
