/*
 * Holds a serializable request to continue from a predecessor run, and rejects malformed field
 * values as soon as an instance is built.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryAdmissionContinuationRequest(
    val predecessorRunId: String,
    val predecessorMissionHash: String,
    val operatorId: String,
    val authorisationRef: String,
    val authorisationSha256: String,
) {
    init {
        // Any failed check makes require throw IllegalArgumentException; both hashes must be
        // exactly 64 lowercase hex characters, so an uppercase or truncated digest is rejected.
        require(
            predecessorRunId.isNotBlank() &&
                operatorId.isNotBlank() &&
                predecessorMissionHash.matches(Regex("[0-9a-f]{64}")) &&
                authorisationSha256.matches(Regex("[0-9a-f]{64}")) &&
                authorisationRef.startsWith("Artifacts/Authority/"),
        )
    }
}
