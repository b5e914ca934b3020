/*
 * A tenant's subscription: plan, offer and bundle ids are each optional, startsAt is required, and
 * the trial and period bounds are optional Instants. cancelAtPeriodEnd defaults to false; metadata
 * and externalBillingRef are optional strings.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class TenantSubscriptionDto(
    val id: String,
    val tenantId: String,
    val planId: String? = null,
    val offerId: String? = null,
    val bundleId: String? = null,
    val status: SubscriptionStatusDto,
    val startsAt: Instant,
    val trialEndsAt: Instant? = null,
    val currentPeriodStart: Instant? = null,
    val currentPeriodEnd: Instant? = null,
    val cancelAtPeriodEnd: Boolean = false,
    val cancelledAt: Instant? = null,
    val externalBillingRef: String? = null,
    val metadata: String? = null,
    val createdAt: Instant,
    val updatedAt: Instant,
)
