/*
 * Returns the search results for a query together with a separate total count.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class GlobalSearchResponse(
    val query: String,
    val results: List<SearchResultDto>,
    val total: Int,
)
