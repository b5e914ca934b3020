package app.shared.domain

import kotlinx.serialization.Serializable

/** One page of connector records; a non-null nextCursor fetches the next page. */
@Serializable
data class ResultPage(
    val items: List<Map<String, String>> = emptyList(),
    val nextCursor: String? = null,
    val hasMore: Boolean = false,
) {
    companion object {
        /**
         * Same as the defaults: no items, no cursor, and hasMore false.
         */
        fun empty(): ResultPage = ResultPage()
    }
}
