package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A tenant's subscription to one executive; it is paid only once payment evidence is verified. */
@Serializable
data class SubscriptionRecord(
    val subscriptionId: String,
    val tenantId: String,
    val executiveId: String,
    val plan: String,
    val status: SubscriptionStatus,
    val paymentEvidence: PaymentEvidence? = null,
    val createdAt: Instant,
    val updatedAt: Instant,
    val traceId: String,
)
