/*
 * One page of result items, with an optional next cursor; hasMore defaults to false.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class ResultPageDto(
    val items: List<ResultItemDto>,
    val nextCursor: String? = null,
    val hasMore: Boolean = false,
)
