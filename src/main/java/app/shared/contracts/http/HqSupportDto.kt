/*
 * Support items with an open count, counts keyed by priority string, and an as-of instant.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqSupportDto(
    val items: List<HqSupportItemDto>,
    val openCount: Int,
    val byPriority: Map<String, Int>,
    val asOf: Instant,
)
