/*
 * Full view of one tenant's provider connection. status, healthStatus and readiness are three
 * separate enum fields, and health and readiness each have an optional text field beside them
 * (healthMessage, readinessReason). environment defaults to PRODUCTION and reauthorizationRequired
 * to false when omitted. Of the timestamps, only createdAt and updatedAt are required.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class TenantConnectionDto(
    val id: String,
    val tenantId: String,
    val moduleId: String,
    val providerIdentity: String,
    val authType: AuthTypeDto,
    val environment: ProviderEnvironmentDto = ProviderEnvironmentDto.PRODUCTION,
    val displayName: String,
    val executionMode: ConnectionExecutionModeDto,
    val status: ConnectionStatusDto,
    val healthStatus: ConnectionHealthStatusDto,
    val healthMessage: String? = null,
    val lastTestedAt: Instant? = null,
    val readiness: ConnectionReadinessDto,
    val readinessReason: String? = null,
    val providerAccountId: String? = null,
    val providerAccountName: String? = null,
    val scopeSummary: String? = null,
    val credentialExpiresAt: Instant? = null,
    val reauthorizationRequired: Boolean = false,
    val lastConnectedAt: Instant? = null,
    val lastSuccessfulAt: Instant? = null,
    val lastErrorCode: String? = null,
    val createdAt: Instant,
    val updatedAt: Instant,
)
