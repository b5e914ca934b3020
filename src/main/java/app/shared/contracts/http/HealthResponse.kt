/*
 * Answers a health probe with status text, app version, session id and an Instant timestamp.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HealthResponse(
    val status: String,
    val appVersion: String,
    val sessionId: String,
    val timestamp: Instant,
)
