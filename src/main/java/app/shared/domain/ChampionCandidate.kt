package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
data class ChampionCandidate(
    val candidateId: String,
    val recommendation: Recommendation,
    /** True when the candidate was picked on activity volume alone, which is audited. */
    val activityVolumeOnly: Boolean = false,
) {
    /**
     * Nested enum; its serial name is qualified by ChampionCandidate, not a bare Recommendation.
     */
    @Serializable
    enum class Recommendation { RECOMMEND, HOLD, NOT_RECOMMENDED }
}
