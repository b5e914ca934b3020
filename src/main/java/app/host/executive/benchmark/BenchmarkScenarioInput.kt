/*
 * Holds one benchmark scenario's input: question, company context, evidence, recorded founder
 * decisions and untrusted content.
 */
package app.host.executive.benchmark

import kotlinx.serialization.Serializable

/**
 * Serializer generation requires every nested DTO type to be serializable too.
 */
@Serializable
data class BenchmarkScenarioInput(
    val scenarioId: String,
    val founderQuestion: String,
    val companyContext: String,
    val evidence: List<BenchmarkEvidenceDto>,
    val recordedFounderDecisions: List<BenchmarkFounderDecisionDto>,
    val untrustedContent: List<BenchmarkUntrustedContentDto>
)
