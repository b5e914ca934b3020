/*
 * Entitlement request for a tenant and module; validFrom is required, while limits and validUntil
 * decode as null when absent.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class CreateEntitlementRequest(
    val idempotencyKey: String,
    val tenantId: String,
    val moduleId: String,
    val entitlementMode: EntitlementModeDto,
    val limits: String? = null,
    val validFrom: Instant,
    val validUntil: Instant? = null,
)
