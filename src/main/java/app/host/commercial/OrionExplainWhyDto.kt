/*
 * Holds one serializable explanation of a subject: what is happening and why, evidence references
 * for and against, confidence with rationale, assumptions, unknowns and a suggested next step.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization plugin generates this class's serializer, so OrionConfidenceBand must
 * be serializable too; generatedAt stays a plain string and is not parsed as a time.
 */
@Serializable
data class OrionExplainWhyDto(
    val explainWhyId: String,
    val subjectId: String,
    val subjectTitle: String,
    val whatIsHappening: String,
    val whyItIsHappening: String,
    val supportingEvidenceRefs: List<String>,
    val contradictingEvidenceRefs: List<String>,
    val confidenceBand: OrionConfidenceBand,
    val confidenceScore: Double,
    val confidenceRationale: String,
    val assumptions: List<String>,
    val unknowns: List<String>,
    val whatColterShouldDoNext: String,
    val whatWouldChangeThisView: String,
    val generatedAt: String
)
