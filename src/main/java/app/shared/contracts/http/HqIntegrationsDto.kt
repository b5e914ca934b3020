/*
 * Lists tenant connections and available connectors with the generation instant.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqIntegrationsDto(
    val connections: List<TenantConnectionDto>,
    val available: List<HqConnectorDto>,
    val generatedAt: Instant,
)
