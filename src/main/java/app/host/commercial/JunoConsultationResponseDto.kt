/*
 * Carries one consultation result as a kotlinx-serializable record, splitting the answer into
 * facts, inferences, recommendations, follow-ups and evidence references, tagged by run, tenant
 * and data mode.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * When a decoded payload omits executiveId or externalAutonomousResponse, their defaults fill in;
 * every other field must be present.
 */
@Serializable
data class JunoConsultationResponseDto(
    val runId: String,
    val executiveId: String = "juno",
    val tenantId: String,
    val dataMode: JunoDataMode,
    val question: String,
    val answer: String,
    val facts: List<String>,
    val inferences: List<String>,
    val recommendations: List<String>,
    val suggestedFollowUps: List<String>,
    val evidenceRefs: List<String>,
    val externalAutonomousResponse: String = "DISABLED",
    val generatedAt: String
)
