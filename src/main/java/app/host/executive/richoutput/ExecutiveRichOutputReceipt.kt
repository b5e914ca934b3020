/*
 * Holds a serializable receipt summarizing one rich-output result: its status and code, plus an
 * optional dataset reference, timestamp, validation outcome, source hash, cell counts per mode,
 * unavailable-cell count, flags, mixed-mode view indices and findings.
 */
package app.host.executive.richoutput

import app.shared.contracts.http.RecommendationValidationOutcome
import app.shared.contracts.http.RichDataMode
import app.shared.contracts.http.RichDataReferenceDto
import app.shared.contracts.http.RichDataResultStatus
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * Only status and code lack defaults, so they are the only fields a decoded payload must contain;
 * asOf is read and written as an ISO-8601 string.
 */
@Serializable
data class ExecutiveRichOutputReceipt(
    val status: RichDataResultStatus,
    val code: String,
    val dataset: RichDataReferenceDto? = null,
    @Serializable(with = InstantIso8601Serializer::class)
    val asOf: Instant? = null,
    val validationOutcome: RecommendationValidationOutcome? = null,
    val sourceOutputSha256: String? = null,
    val limitations: List<String> = emptyList(),
    val cellsByMode: Map<RichDataMode, Int> = emptyMap(),
    val unavailableCells: Int = 0,
    val simulated: Boolean = false,
    val factual: Boolean = false,
    val mixedModeViews: List<Int> = emptyList(),
    val findings: List<RichOutputFinding> = emptyList(),
)
