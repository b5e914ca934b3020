/*
 * Defines a controlled community objective, with isRealObjective defaulting to false. Its
 * Lifecycle enum is also used by CommunityRealObjective.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A controlled (non-real) JUNO community objective; real objectives use [CommunityRealObjective]. */
@Serializable
data class CommunityObjective(
    val objectiveId: String,
    val type: Type,
    val lifecycleStage: Lifecycle,
    val isRealObjective: Boolean = false,
    val createdAt: Instant,
) {
    @Serializable
    enum class Type { COMMUNITY_STRATEGY, COMMUNITY_HEALTH, FEEDBACK_SYNTHESIS, ADVOCACY, EDUCATION, TRUST_SAFETY }

    /**
     * Only the values are listed here; no transition rules are defined on this enum.
     */
    @Serializable
    enum class Lifecycle { RECEIVED, CLASSIFIED, PLANNED, IN_PROGRESS, COMPLETED, BLOCKED, CANCELLED }
}
