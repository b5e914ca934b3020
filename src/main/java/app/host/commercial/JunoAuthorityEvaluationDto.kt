/*
 * Serializable evaluation result pairing an authority tier with approval, review and handoff
 * flags, plus the triggered escalation rules, low-risk reasons and a free-text rationale.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class JunoAuthorityEvaluationDto(
    val tier: JunoAuthorityTier,
    val autonomousResponsePermitted: Boolean,
    val requiresFounderApproval: Boolean,
    val requiresEzraReview: Boolean,
    val requiresRhysHandoff: Boolean,
    val requiresCalderTruth: Boolean,
    val triggeredEscalationRules: List<String>,
    val lowRiskBasis: List<String>,
    val rationale: String,
)
