/*
 * Serializable decision record holding question, options, choice and rationale; chosenOption,
 * objectiveId and confidenceBps may be null, and lists default to empty.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

/** A company-level decision recorded by the coordinating executive. */
@Serializable
data class ExecutiveDecision(
    val decisionId: String,
    val objectiveId: String? = null,
    val type: CompanyDecisionType,
    val question: String,
    val options: List<String> = emptyList(),
    val chosenOption: String? = null,
    val rationale: String,
    val participants: List<String> = emptyList(),
    val evidence: List<String> = emptyList(),
    val contributorId: String,
    val decision: CompanyDecisionOutcome,
    val confidenceBps: Int? = null,
    val dissentingExecutives: List<String> = emptyList(),
    val traceId: String,
) {
    /**
     * Alias of contributorId; getter only, not serialized.
     */
    val decidedBy: String get() = contributorId
    /**
     * Alias of decision, the outcome enum; not serialized.
     */
    val outcome: CompanyDecisionOutcome get() = decision
}
