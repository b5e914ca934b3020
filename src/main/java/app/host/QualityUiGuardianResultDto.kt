/*
 * Holds one serializable result of several UI checks as status strings, plus the tested viewport
 * names, the mid-word break count and select pixel measurements.
 */
package app.host

import kotlinx.serialization.Serializable

/**
 * Lets kotlinx.serialization encode and decode instances through a generated serializer.
 */
@Serializable
data class QualityUiGuardianResultDto(
    val viewportMatrixStatus: String,
    val viewportsTested: List<String>,
    val wordIntegrityStatus: String,
    val midWordBreakViolations: Int,
    val selectChevronClearanceStatus: String,
    val selectMinHeightPx: Int,
    val selectRightPaddingPx: Int,
    val actionMenuCheckStatus: String,
    val accessibilityCheckStatus: String,
)
