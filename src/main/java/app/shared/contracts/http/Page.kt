package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** One page of items; nextCursor fetches the following page and is null on the last one. */
@Serializable
data class Page<T>(
    val items: List<T>,
    val nextCursor: String? = null,
)
