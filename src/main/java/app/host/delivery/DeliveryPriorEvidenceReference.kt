/*
 * Serializable record pairing an item and card with an artifact path and their hash strings.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryPriorEvidenceReference(
    val itemId: String,
    val cardId: String,
    val cardHash: String,
    val artifactPath: String,
    val artifactSha256: String,
)
