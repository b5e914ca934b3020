/*
 * Holds one delivery decision as a serializable record: the question, its options with a
 * recommendation and its risk, plus optional outcome fields and git, pull request and Trello
 * action links.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Because the trailing nullable fields default to null, kotlinx.serialization treats them as
 * optional when decoding; every field without a default must be present.
 */
@Serializable
data class DeliveryDecision(
    val id: String,
    val itemId: String,
    val decisionRequired: String,
    val whyNow: String,
    val options: List<String>,
    val recommendedOption: String,
    val recommendationReason: String,
    val evidence: List<String>,
    val risk: String,
    val itemsUnlocked: List<String>,
    val effectIfDeferred: String,
    val requestedBy: String,
    val decidedBy: String? = null,
    val selectedOption: String? = null,
    val consumedBy: String? = null,
    val approvalId: String? = null,
    val missionId: String? = null,
    val runId: String? = null,
    val gitAction: DeliveryGitActionApproval? = null,
    val pullRequestAction: DeliveryPullRequestApproval? = null,
    val trelloAction: DeliveryTrelloApproval? = null,
)
