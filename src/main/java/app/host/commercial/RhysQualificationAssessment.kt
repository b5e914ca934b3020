/*
 * Records one qualification judgment on an opportunity as a serializable value: a verdict, text
 * assessments of each qualifying factor, and who made the evaluation and when.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * When decoding, every property except evaluatedBy must be present, and a missing evaluatedBy
 * takes its default.
 */
@Serializable
data class RhysQualificationAssessment(
    val opportunityId: String,
    val verdict: RhysQualificationVerdict,
    val problemScoreAndEvidence: String,
    val urgencyAssessment: String,
    val icpFitAssessment: String,
    val buyerAndAuthorityAssessment: String,
    val budgetAssessment: String,
    val timelineAssessment: String,
    val currentAlternative: String,
    val consequencesOfDoingNothing: String,
    val implementationConstraints: String,
    val commercialViability: String,
    val evidenceStrength: String,
    val overallRationale: String,
    val evaluatedBy: String = "rhys",
    val evaluatedAt: String,
)
