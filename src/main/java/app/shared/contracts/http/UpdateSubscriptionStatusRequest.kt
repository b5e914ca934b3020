package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class UpdateSubscriptionStatusRequest(
    val tenantId: String,
    val subscriptionId: String,
    val status: SubscriptionStatusDto,
    val idempotencyKey: String,
    val periodStart: Instant? = null,
    val periodEnd: Instant? = null,
    val externalBillingRef: String? = null,
)
