/*
 * Serializable record of one reviewer's verdict, findings and response, plus source hashes and
 * validation artifacts, which default to empty.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryNativeAttestedReviewEvidence(
    val reviewerAgentId: String,
    val role: WorkerRole,
    val verdict: String,
    val findings: List<String>,
    val sourceHashes: Map<String, String>,
    val actualResponse: String,
    val validationArtifacts: Map<String, String> = emptyMap()
)
