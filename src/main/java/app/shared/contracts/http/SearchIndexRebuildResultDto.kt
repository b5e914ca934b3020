/*
 * Reports a rebuild time as an ISO-8601 Instant and one entry per rebuilt full-text table, with
 * its source table and row count.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class SearchIndexRebuildResultDto(
    val rebuiltAt: Instant,
    val entries: List<RebuildEntry>,
) {
    @Serializable
    data class RebuildEntry(
        val ftsTable: String,
        val sourceTable: String,
        val rows: Long,
    )
}
