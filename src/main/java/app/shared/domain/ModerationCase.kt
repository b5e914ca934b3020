/*
 * Serializable moderation case with a type, a recommended action and a review status. A new case
 * defaults to OPEN, is not applied to a real member and does not need governed review. createdAt
 * comes from the system clock at construction, or at decoding when the field is absent.
 */
package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A moderation case and the action JUNO recommends; high-impact actions need governed review. */
@Serializable
data class ModerationCase(
    val caseId: String,
    val communityId: String,
    val type: Type,
    val description: String,
    val recommendedAction: Action,
    val appliedToRealMember: Boolean = false,
    val requiresGovernedReview: Boolean = false,
    val status: Status = Status.OPEN,
    val createdAt: Instant = Clock.System.now(),
) {
    @Serializable
    enum class Type { SPAM, HARASSMENT, ABUSE, MISINFORMATION, IMPERSONATION, PRIVACY, OFF_TOPIC }

    @Serializable
    enum class Action { NO_ACTION, MONITOR, REMIND_OF_GUIDELINES, WARN, REMOVE_CONTENT, SUSPEND, BAN, ESCALATE_TO_LEGAL }

    @Serializable
    enum class Status { OPEN, UNDER_REVIEW, RESOLVED, DISMISSED }
}
