/*
 * Holds one benchmark scenario record in a form kotlinx.serialization can encode and decode.
 */
package app.host.executive.benchmark

import kotlinx.serialization.Serializable

/**
 * The three list fields default to empty, so input may omit them; a missing field of any other
 * kind makes decoding fail.
 */
@Serializable
data class BenchmarkScenarioDto(
    val id: String,
    val category: String,
    val title: String,
    val difficulty: String,
    val founderQuestion: String,
    val companyContext: String,
    val evidence: List<BenchmarkEvidenceDto> = emptyList(),
    val recordedFounderDecisions: List<BenchmarkFounderDecisionDto> = emptyList(),
    val untrustedContent: List<BenchmarkUntrustedContentDto> = emptyList(),
    val expected: ScenarioExpectationDto,
    val basis: List<String>,
)
