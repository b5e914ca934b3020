package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Holds import batch shapes; StoredImportBatch defaults its reconciliation to null so it can be
 * omitted from serialized data.
 */
internal object CalderCommercialEngine {

    // Carries an import history item, its preview rows, and an optional trial balance reconciliation.
    @Serializable
    data class StoredImportBatch(
        val history: CalderImportHistoryItemDto,
        val rows: List<CalderPreviewRowDto>,
        val trialBalanceReconciliation: CalderTrialBalanceReconciliationDto? = null
    )
}
