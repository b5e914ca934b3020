/*
 * Serializable record of one import validation finding, tied to a spreadsheet-style row number.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class CalderImportValidationIssueDto(
    val rowNumber: Int,
    val severity: String,
    val code: String,
    val field: String,
    val message: String,
)
