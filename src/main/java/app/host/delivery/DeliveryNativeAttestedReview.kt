package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Serializable record that ties a reviewer's evidence and worker proposal to a plan hash, grant,
 * starting commit and contribution digest; an instance cannot be constructed unless the init
 * checks pass.
 */
@Serializable
data class DeliveryNativeAttestedReview(
    val schemaVersion: Int = 1,
    val planHash: String,
    val grantId: String,
    val startingCommit: String,
    val contributionSha256: String,
    val reviewerAgentId: String,
    val evidenceRef: String,
    val evidenceSha256: String,
    val sourceHashes: Map<String, String>,
    val proposal: DeliveryWorkerProposal,
    val validationArtifacts: Map<String, String> = emptyMap(),
) {
    init {
        // require throws IllegalArgumentException if any check fails: schemaVersion must be 1,
        // DeliveryNativeWriterWorker.reviewInputRef must accept evidenceRef, and sourceHashes
        // needs 1 to 12 entries. An empty validationArtifacts passes, because all on an empty
        // collection is true.
        require(
            schemaVersion == 1 &&
                listOf(planHash, contributionSha256, evidenceSha256).all {
                    // matches needs the whole string to fit, so a digest must be exactly 64
                    // lowercase hex characters and uppercase is rejected. The same holds for
                    // startingCommit at 40 and for the lowercase UUID shape of reviewerAgentId.
                    Regex("[0-9a-f]{64}").matches(it)
                } &&
                Regex("[0-9a-f]{40}").matches(startingCommit) &&
                Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}").matches(reviewerAgentId) &&
                DeliveryNativeWriterWorker.reviewInputRef(evidenceRef) &&
                sourceHashes.size in 1..12 &&
                sourceHashes.values.all { Regex("[0-9a-f]{64}").matches(it) } &&
                validationArtifacts.values.all { Regex("[0-9a-f]{64}").matches(it) }
        )
    }
}
