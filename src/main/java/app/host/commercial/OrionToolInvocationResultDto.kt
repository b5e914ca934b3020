/*
 * Holds the result of one tool run as a plain serializable record: status, summary, findings
 * sorted into facts, inferences, hypotheses and recommendations, a confidence band and score, a
 * raw payload JSON string, and evidence and source references.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * The generated serializer needs OrionDataMode and OrionConfidenceBand to be serializable too, and
 * it fills executiveId with "orion" when that field is missing from decoded input.
 */
@Serializable
data class OrionToolInvocationResultDto(
    val runId: String,
    val executiveId: String = "orion",
    val toolName: String,
    val dataMode: OrionDataMode,
    val status: String,
    val summary: String,
    val facts: List<String>,
    val inferences: List<String>,
    val hypotheses: List<String>,
    val recommendations: List<String>,
    val confidenceBand: OrionConfidenceBand,
    val confidenceScore: Double,
    val payloadJson: String,
    val evidenceRefs: List<String>,
    val sourceIds: List<String>,
    val executedAt: String
)
