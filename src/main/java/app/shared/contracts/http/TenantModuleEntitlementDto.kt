/*
 * A tenant's entitlement to one module, with mode and status; limits is an optional string,
 * validFrom is required and validUntil is optional.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class TenantModuleEntitlementDto(
    val id: String,
    val tenantId: String,
    val moduleId: String,
    val mode: EntitlementModeDto,
    val status: EntitlementStatusDto,
    val limits: String? = null,
    val validFrom: Instant,
    val validUntil: Instant? = null,
    val createdAt: Instant,
    val updatedAt: Instant,
)
