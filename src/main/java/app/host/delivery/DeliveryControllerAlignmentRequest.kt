/*
 * Carries a serializable request to designate an installed controller and checks its fields on
 * construction, so a malformed value throws IllegalArgumentException and no instance is created.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/** Request to designate an already installed controller. */
@Serializable
data class DeliveryControllerAlignmentRequest(
    val id: String,
    val operatorId: String,
    val planHash: String,
    val grantId: String,
    val authorityRef: String,
    val authoritySha256: String,
    val targetRef: String,
    val targetSha256: String,
    val expectedController: DeliveryWriterController,
    val controllerInstallationRef: String,
    val controllerInstallationSha256: String,
    val predecessorInstallationRef: String,
    val predecessorInstallationSha256: String,
    val producerInstallationRef: String,
    val producerInstallationSha256: String,
) {
    init {
        // The id must be 1 to 100 lowercase letters, digits or hyphens. Each of the six hashes
        // must be exactly 64 lowercase hex characters, so an uppercase digest fails.
        require(id.matches(Regex("[a-z0-9-]{1,100}")) &&
            authorityRef.startsWith("Artifacts/Authority/") &&
            listOf(planHash, authoritySha256, targetSha256,
                controllerInstallationSha256,
                predecessorInstallationSha256,
                producerInstallationSha256
            ).all { it.matches(Regex("[0-9a-f]{64}")) }
        )
        require(
            listOf(controllerInstallationRef, predecessorInstallationRef,
                producerInstallationRef
            ).all {
                // All three installation refs need this prefix and suffix, as in
                // "Artifacts/PublicationCandidate/x/installed-runtime.json".
                it.startsWith("Artifacts/PublicationCandidate/") &&
                    it.endsWith("/installed-runtime.json")
            }
        )
    }
}
