/*
 * Serializable reply to a consult question, splitting the answer into facts, inferences and
 * recommendations, with evidence references and suggested actions.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * The first three fields have defaults, so callers and decoded input may leave them out; every
 * other field is required.
 */
@Serializable
data class RhysConsultResponse(
    val executiveId: String = "rhys",
    val executiveName: String = "RHYS",
    val executiveTitle: String = "Chief Revenue Officer",
    val tenantId: String,
    val dataMode: RhysDataMode,
    val question: String,
    val headline: String,
    val facts: List<String>,
    val inferences: List<String>,
    val recommendations: List<String>,
    val formattedReply: String,
    val evidenceRefs: List<String>,
    val suggestedActions: List<RhysNextBestAction>,
    val respondedAt: String
)
