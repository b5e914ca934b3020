package app.shared.domain

import kotlinx.serialization.Serializable

/** The tenant scope a domain operation runs under, derived at the boundary. */
@Serializable
data class TenantContext(
    val tenantId: String,
    val customerId: String,
    val environment: String,
)
