package app.shared.domain

import kotlinx.serialization.Serializable

/** Whether one community capability is reused, extended or built. */
@Serializable
data class ReuseMatrixEntry(
    val capability: Capability,
    val classification: ReuseRecommendation,
    val rationale: String,
    val evidence: List<String> = emptyList(),
) {
    /**
     * A nested enum, serialized by name like the top-level ones, so renaming breaks stored
     * entries.
     */
    @Serializable
    enum class Capability { COMMUNITY_PLATFORM, FORUM, EVENTS, EDUCATION, FEEDBACK_INTAKE, MODERATION_TOOLING, ANALYTICS, MESSAGING }
}
