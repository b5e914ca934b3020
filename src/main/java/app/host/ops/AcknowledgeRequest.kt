/*
 * Serializable request naming the single notification to acknowledge by id.
 */
package app.host.ops

import kotlinx.serialization.Serializable

@Serializable
data class AcknowledgeRequest(
    val notificationId: String,
)
