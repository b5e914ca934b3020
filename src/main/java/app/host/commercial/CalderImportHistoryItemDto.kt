package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Single row of an import history page.
 */
@Serializable
data class CalderImportHistoryItemDto(
    val importId: String,
    val tenantId: String,
    val fileName: String,
    val format: String,
    val status: String,
    val importedAt: String,
    val importedByAccountId: String,
    val rowCount: Int,
    val periodsCovered: List<String>,
    val currency: String,
    val reversedAt: String? = null,
    val reversedByAccountId: String? = null,
    val reversalReason: String? = null,
    val provenanceSummary: String,
)
