package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A commercial tenant owned by one customer. */
@Serializable
data class Tenant(
    val tenantId: String,
    val customerId: String,
    val environment: String,
    val status: TenantStatus,
    val createdAt: Instant,
    val traceId: String,
)
