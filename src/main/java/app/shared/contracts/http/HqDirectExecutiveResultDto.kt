/*
 * Returns whether a direct executive request was accepted, with an optional pane id and reason, a
 * review flag, a tenant reference and the observation instant.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqDirectExecutiveResultDto(
    val accepted: Boolean,
    val executiveId: String,
    val displayName: String,
    val paneId: String?,
    val reason: String?,
    val requiresReview: Boolean,
    val tenantRefId: String,
    val observedAt: Instant,
)
