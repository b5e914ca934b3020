/*
 * Serializable payload holding a schema version, a foundation request string and a list of
 * per-item scopes.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryPriorEvidenceRequest(
    val schemaVersion: Int,
    val foundationRequest: String,
    val items: List<DeliveryPriorEvidenceScope>,
)
