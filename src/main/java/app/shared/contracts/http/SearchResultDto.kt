/*
 * One search hit tagged with its entity type; only timestamp is optional, so every other field
 * must be present when decoding.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class SearchResultDto(
    val type: SearchEntityType,
    val id: String,
    val title: String,
    val subtitle: String,
    val scope: String,
    val timestamp: Instant? = null,
    val href: String,
)
