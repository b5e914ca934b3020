package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Internal to the delivery module; schemaVersion is serialized alongside scope and
 * foundation.
 */
@Serializable
internal data class DeliveryPriorEvidenceReceipt(
    val schemaVersion: Int,
    val scope: DeliveryPriorEvidenceScope,
    val foundation: DeliveryFoundationRequest,
)
