package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** [healthy] only when every full-text index holds as many rows as its source table. */
@Serializable
data class SearchIndexIntegrityDto(
    val checks: List<IndexCheck>,
    val healthy: Boolean,
) {
    /**
     * One full-text table checked against its source; ftsRows 98 against sourceRows 100 keeps
     * healthy false.
     */
    @Serializable
    data class IndexCheck(
        val ftsTable: String,
        val sourceTable: String,
        val description: String,
        val ftsRows: Long,
        val sourceRows: Long,
        val ok: Boolean,
    )
}
