/*
 * Carries the result of previewing an imported file: its headers, the column mapping applied, row
 * counts by outcome, the rows, validation issues, totals by classification and the periods
 * covered.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Only trialBalanceReconciliation has a default, so it alone may be missing when decoding; with
 * default Json settings, a null value is left out when encoding.
 */
@Serializable
data class CalderImportPreviewResponse(
    val fileName: String,
    val detectedFormat: String,
    val availableHeaders: List<String>,
    val appliedMapping: CalderImportColumnMappingDto,
    val totalRows: Int,
    val validRowCount: Int,
    val duplicateRowCount: Int,
    val errorRowCount: Int,
    val canCommit: Boolean,
    val rows: List<CalderPreviewRowDto>,
    val issues: List<CalderImportValidationIssueDto>,
    val trialBalanceReconciliation: CalderTrialBalanceReconciliationDto? = null,
    val summaryByClassification: Map<String, Double>,
    val periodsCovered: List<String>,
)
