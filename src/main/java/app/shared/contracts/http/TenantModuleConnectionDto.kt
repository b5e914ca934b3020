/*
 * Connection of a tenant to a module and provider identity. Both status and healthStatus are typed
 * ConnectionStatusDto here, while TenantConnectionDto types its health as
 * ConnectionHealthStatusDto.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class TenantModuleConnectionDto(
    val id: String,
    val tenantId: String,
    val moduleId: String,
    val providerIdentity: String,
    val status: ConnectionStatusDto,
    val healthStatus: ConnectionStatusDto,
    val healthMessage: String? = null,
    val healthCheckedAt: Instant? = null,
    val createdAt: Instant,
    val updatedAt: Instant,
)
