/*
 * Serializable input for a commercial authorization evaluation: tenant, actor, account, requested
 * resource, correlation id, operation eligibility, the required entitlement, and an optional
 * connection requirement defaulting to null.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class CommercialAuthorizationEvaluateRequest(
    val tenantId: String,
    val actorId: String,
    val requestedResource: String,
    val correlationId: String,
    val accountId: String,
    val operationEligible: Boolean,
    val entitlement: CommercialAuthorizationEntitlementRequirement,
    val connection: CommercialAuthorizationIntegrationRequirement? = null,
)
