/*
 * Serializable runtime instance record with manifest version and status; stoppedAt is null by
 * default.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ExecutiveInstance(
    val id: String,
    val manifestVersion: Int,
    val status: ExecutiveStatus,
    val startedAt: Instant,
    val updatedAt: Instant,
    val stoppedAt: Instant? = null,
)
