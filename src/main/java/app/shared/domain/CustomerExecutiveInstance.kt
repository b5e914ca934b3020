/*
 * Serializable record of one executive instance provisioned for a customer tenant: the core id and
 * version it runs, optional certificate, entitlement, subscription, mandate and autonomy links,
 * granted skills and data and integration scopes, lifecycle status, and optional expiry.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A customer's provisioned copy of an executive core, bound to its entitlement. */
@Serializable
data class CustomerExecutiveInstance(
    val instanceId: String,
    val customerId: String,
    val tenantId: String,
    val executiveCoreId: String,
    val executiveCoreVersion: Int,
    val certificateId: String? = null,
    val entitlementId: String? = null,
    val subscriptionId: String? = null,
    val mandateId: String? = null,
    val autonomyProfileId: String? = null,
    val allowedSkills: List<String> = emptyList(),
    val dataScopes: List<String> = emptyList(),
    val integrationScopes: List<String> = emptyList(),
    val companyRealityRef: String? = null,
    val status: InstanceLifecycleState,
    val createdAt: Instant,
    val expiresAt: Instant? = null,
    val traceId: String,
) {
    /**
     * lifecycleState is a getter alias of status with no backing field, so the two always match
     * and only status is serialized.
     */
    val lifecycleState: InstanceLifecycleState get() = status
}
