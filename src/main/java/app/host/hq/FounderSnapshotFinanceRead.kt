/*
 * Pairs stored finance rows with a baseline analysis, returned together as one read.
 */
package app.host.hq

import app.host.commercial.CalderBaselineAnalysisService
import app.host.commercial.FinanceImportService

data class FounderSnapshotFinanceRead(
    val rows: List<FinanceImportService.StoredRow>,
    val analysis: CalderBaselineAnalysisService.BaselineAnalysis,
)
