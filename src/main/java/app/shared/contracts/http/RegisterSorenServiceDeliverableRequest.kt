/*
 * Registers a deliverable artifact by its storage reference and SHA-256 digest.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class RegisterSorenServiceDeliverableRequest(
    val artifactId: String,
    val storageReference: String,
    val sha256: String,
)
