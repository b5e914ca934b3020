/*
 * Holds one tool run's outcome in a serializable form, keeping facts, inferences and
 * recommendations apart, with the tool's payload carried as a JSON string.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing executiveId falls back to "juno", while every other field must be
 * present.
 */
@Serializable
data class JunoToolInvocationResultDto(
    val runId: String,
    val executiveId: String = "juno",
    val toolName: String,
    val dataMode: JunoDataMode,
    val status: String,
    val summary: String,
    val facts: List<String>,
    val inferences: List<String>,
    val recommendations: List<String>,
    val payloadJson: String,
    val evidenceRefs: List<String>,
    val executedAt: String,
)
