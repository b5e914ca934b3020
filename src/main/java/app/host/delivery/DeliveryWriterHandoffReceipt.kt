/*
 * Serializable record of a writer handoff acknowledgement, keeping the request with its SHA-256
 * digest, the original grant, the receiver's identity, a string snapshot and challenge values.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Unless given, phase is ACKNOWLEDGED and commit time, resume time and signature are null.
 */
@Serializable
data class DeliveryWriterHandoffReceipt(
    val requestRef: String,
    val request: DeliveryWriterHandoffRequest,
    val requestSha256: String,
    val originalGrant: DeliveryWriterGrant,
    val receiver: DeliveryNativeWriterIdentity,
    val snapshot: Map<String, String>,
    val recipientClaimId: String,
    val connectionNonce: String,
    val challengeSha256: String,
    val acknowledgedAt: String,
    val phase: String = "ACKNOWLEDGED",
    val committedAt: String? = null,
    val resumedAt: String? = null,
    val signature: String? = null
)
