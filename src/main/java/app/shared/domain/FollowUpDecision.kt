/*
 * Serializable follow-up plan for one reply scenario; requiredWait is free text, unlike
 * FollowUpBranch's integer waitDays, and operator review is a separate flag.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
data class FollowUpDecision(
    val scenario: FollowUpScenario,
    val recommendedAction: String,
    val authorityClass: FollowUpAuthorityClass,
    val proposedMessage: String,
    val requiredWait: String,
    val stopCondition: String,
    val maxFollowUpCount: Int,
    val requiresOperatorReview: Boolean,
    val traceId: String,
)
