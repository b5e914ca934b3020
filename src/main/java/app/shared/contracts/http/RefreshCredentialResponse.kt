/*
 * Connection health after a credential refresh, with an optional new expiry and the time of the
 * update.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class RefreshCredentialResponse(
    val connectionId: String,
    val health: ConnectionHealthStatusDto,
    val credentialExpiresAt: Instant? = null,
    val updatedAt: Instant,
)
