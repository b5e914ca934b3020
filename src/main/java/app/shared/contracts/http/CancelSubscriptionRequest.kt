/*
 * Subscription cancellation body with idempotency key, tenant and subscription; cancelAtPeriodEnd
 * defaults to false.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class CancelSubscriptionRequest(
    val idempotencyKey: String,
    val tenantId: String,
    val subscriptionId: String,
    val cancelAtPeriodEnd: Boolean = false,
)
