/*
 * Serializable request naming a tenant, with an optional granted approval id.
 */
package app.host.security

import kotlinx.serialization.Serializable

/**
 * The null default lets decoded input omit grantedApprovalId entirely.
 */
@Serializable
data class ExecuteWorkItemRequest(
    val tenantId: String,
    val grantedApprovalId: String? = null,
)
