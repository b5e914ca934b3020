/*
 * Work items for the work view and the instant they were generated.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqWorkDto(
    val workItems: List<HqWorkItemDto>,
    val generatedAt: Instant,
)
