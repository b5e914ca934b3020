/*
 * Serializable health-check result for one connection: health status, optional message, readiness,
 * and the instant it was checked.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class CheckHealthResponse(
    val connectionId: String,
    val health: ConnectionHealthStatusDto,
    val healthMessage: String?,
    val readiness: ConnectionReadinessDto,
    val checkedAt: Instant,
)
