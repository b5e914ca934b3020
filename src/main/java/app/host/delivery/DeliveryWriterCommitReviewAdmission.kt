/*
 * Carries a serializable review admission whose init block checks digest formats, so each
 * instance, built directly or decoded, holds well-formed hashes and a positive signer pid.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryWriterCommitReviewAdmission(
    val requestRef: String,
    val requestSha256: String,
    val reviewRef: String,
    val reviewSha256: String,
    val operatorId: String,
    val reviewerAgentId: String,
    val reviewerRole: WorkerRole,
    val verdict: String,
    val sourceHead: String,
    val sourceHashes: Map<String, String>,
    val evidenceRef: String,
    val evidenceSha256: String,
    val signerPid: Long,
    val admittedAt: String,
    val signature: String? = null,
) {
    init {
        // matches needs the whole string to fit, so uppercase hex or padding fails with
        // IllegalArgumentException.
        require(Regex("[0-9a-f]{64}").matches(requestSha256))
        require(Regex("[0-9a-f]{64}").matches(reviewSha256))
        require(Regex("[0-9a-f]{40}").matches(sourceHead))
        require(Regex("[0-9a-f]{64}").matches(evidenceSha256))
        require(sourceHashes.isNotEmpty())
        // The emptiness check above matters because all is true on an empty map.
        require(sourceHashes.values.all { Regex("[0-9a-f]{64}").matches(it) })
        require(signerPid > 0L)
    }
}
