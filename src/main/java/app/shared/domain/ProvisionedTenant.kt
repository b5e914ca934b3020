package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** An application tenant bound to one Entra tenant. */
@Serializable
data class ProvisionedTenant(
    val tenantId: String,
    val displayName: String,
    val entraTenantId: String,
    val createdAt: Instant,
    val status: ProvisionedTenantStatus,
)
