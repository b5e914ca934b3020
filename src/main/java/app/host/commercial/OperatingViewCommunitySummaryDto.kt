/*
 * Carries community activity counts and highlight strings as one serializable snapshot.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Encoded field names come from these property names, so renaming one changes the format.
 */
@Serializable
data class OperatingViewCommunitySummaryDto(
    val meaningfulInteractionsCount: Int,
    val unresolvedItemsCount: Int,
    val commercialHandoffsCount: Int,
    val recentHighlights: List<String>
)
