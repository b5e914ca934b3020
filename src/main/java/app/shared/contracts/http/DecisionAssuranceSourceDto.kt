/*
 * Evidence source keyed by evidenceId, with type, version and an ISO-8601 Instant timestamp.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class DecisionAssuranceSourceDto(
    val evidenceId: String,
    val sourceType: String,
    val sourceVersion: String,
    val sourceTimestamp: Instant,
)
