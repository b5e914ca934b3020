/*
 * Reduced connection view without the tenant id, messages, account details or most timestamps.
 * Unlike in TenantConnectionDto, environment and reauthorizationRequired have no defaults here, so
 * both must be present when decoding.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class TenantConnectionSummaryDto(
    val id: String,
    val moduleId: String,
    val providerIdentity: String,
    val displayName: String,
    val authType: AuthTypeDto,
    val environment: ProviderEnvironmentDto,
    val executionMode: ConnectionExecutionModeDto,
    val status: ConnectionStatusDto,
    val healthStatus: ConnectionHealthStatusDto,
    val readiness: ConnectionReadinessDto,
    val reauthorizationRequired: Boolean,
    val updatedAt: Instant,
)
