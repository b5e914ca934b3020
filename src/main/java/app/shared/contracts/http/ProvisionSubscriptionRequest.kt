package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Pins exactly one of planId/offerId/bundleId; moduleId is only the fallback when none resolves. */
@Serializable
data class ProvisionSubscriptionRequest(
    val tenantId: String,
    val provisioningKind: EntitlementSourceTypeDto,
    val idempotencyKey: String,
    val planId: String? = null,
    val offerId: String? = null,
    val bundleId: String? = null,
    val moduleId: String? = null,
    val periodStart: Instant? = null,
    val periodEnd: Instant? = null,
    val trialEndsAt: Instant? = null,
    val externalBillingRef: String? = null,
    val metadata: String? = null,
    val limits: String? = null,
)
