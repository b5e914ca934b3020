/*
 * Search results with a nullable cursor for the next page.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class MentalThinkingSearchResponse(
    val results: List<MentalThinkingSearchResult>,
    val nextCursor: String? = null,
)
