package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A tenant's right to run one executive, valid in [validFrom, validUntil) while ACTIVE. */
@Serializable
data class ExecutiveEntitlement(
    val entitlementId: String,
    val tenantId: String,
    val executiveId: String,
    val environment: String,
    val validFrom: Instant,
    val validUntil: Instant,
    val cycleStatus: SubscriptionStatus,
    val renewalCount: Int = 1,
    val skillSet: List<String> = emptyList(),
    val usageLimits: Map<String, Long> = emptyMap(),
    val actionClasses: List<String> = emptyList(),
    val customerPlan: String,
    val status: EntitlementStatus,
    val suspendedReason: String? = null,
    val revokedReason: String? = null,
    val createdAt: Instant,
    val traceId: String,
)
