package app.shared.domain

import kotlinx.serialization.Serializable

/**
 * Plain data: causeExternalExecution defaults to false, and nothing in this class rejects true.
 */
@Serializable
data class CommunityDecision(
    val decisionId: String,
    val type: Type,
    val outcome: Outcome,
    /** A decision that would cause external execution is rejected fail-closed. */
    val causeExternalExecution: Boolean = false,
) {
    @Serializable
    enum class Type { PROGRAMME, MODERATION, ROUTING, RECOGNITION, COMMUNICATION, POLICY }

    @Serializable
    enum class Outcome { APPROVED, REJECTED, DEFERRED, ESCALATED }
}
