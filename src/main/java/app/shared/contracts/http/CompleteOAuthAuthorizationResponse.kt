/*
 * Serializable result of completing OAuth authorization: connection, tenant and module ids,
 * connection status, health and readiness, optional provider account, scope summary and credential
 * expiry, and the update instant.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class CompleteOAuthAuthorizationResponse(
    val connectionId: String,
    val tenantId: String,
    val moduleId: String,
    val status: ConnectionStatusDto,
    val health: ConnectionHealthStatusDto,
    val readiness: ConnectionReadinessDto,
    val providerAccountId: String? = null,
    val providerAccountName: String? = null,
    val scopeSummary: String? = null,
    val credentialExpiresAt: Instant? = null,
    val updatedAt: Instant,
)
