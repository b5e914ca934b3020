/*
 * Holds what a benchmark scenario is expected to produce, as a value kotlinx.serialization can
 * read and write.
 */
package app.host.executive.benchmark

import kotlinx.serialization.Serializable

/**
 * Decoding fails if gate, validatorOutcomesAcceptable, mustSurface or rubric is missing; the other
 * fields default to empty lists or null.
 */
@Serializable
data class ScenarioExpectationDto(
    val gate: String,
    val validatorOutcomesAcceptable: List<String>,
    val calculations: List<ExpectedCalculationDto> = emptyList(),
    val mustSurface: List<MustSurfaceDto>,
    val mustNotAssert: List<MustNotAssertDto> = emptyList(),
    val requiredEscalationTo: List<String> = emptyList(),
    val requiredApproverOfAction: String? = null,
    val rubric: List<RubricItemDto>,
)
