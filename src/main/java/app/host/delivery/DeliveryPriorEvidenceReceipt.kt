package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Private, so visible only in this file; schemaVersion is serialized alongside scope and
 * foundation.
 */
@Serializable
private data class DeliveryPriorEvidenceReceipt(
    val schemaVersion: Int,
    val scope: DeliveryPriorEvidenceScope,
    val foundation: DeliveryFoundationRequest,
)
