/*
 * Serializable readiness answer for a connection, with an optional reason defaulting to null.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class ConnectionReadinessResponse(
    val connectionId: String,
    val readiness: ConnectionReadinessDto,
    val reason: String? = null,
)
