package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * [derived] are the displayed-row sums the query asked for, with their modes in [derivedModes];
 * [calculations] are the validated calculation receipts behind KNOWN calculated cells.
 */
@Serializable
data class RichDataResultDto(
    val status: RichDataResultStatus,
    val code: String,
    val accessibleText: String,
    val dataset: RichDataReferenceDto? = null,
    val asOf: Instant? = null,
    val timeZone: String? = null,
    val columns: List<RichDataColumnDto> = emptyList(),
    val rows: List<RichDataResultRowDto> = emptyList(),
    val totalMatches: Int = 0,
    val displayedRows: Int = 0,
    val derived: List<RecommendationCalculationResultDto> = emptyList(),
    val derivedModes: Map<String, RichDataMode> = emptyMap(),
    val csv: String = "",
    val evidence: List<RecommendationEvidenceDto> = emptyList(),
    val calculations: List<RecommendationCalculationResultDto> = emptyList(),
)
