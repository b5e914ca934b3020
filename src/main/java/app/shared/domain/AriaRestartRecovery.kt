package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
data class AriaRestartRecovery(
    val durableStatePreserved: Boolean,
    val objectivesRestored: Int,
    val metricsRestored: Int,
    val funnelsRestored: Int,
    val hypothesesRestored: Int,
    val experimentsRestored: Int,
    val resultsRestored: Int,
    val decisionsRestored: Int,
    val lessonsRestored: Int,
    val risksRestored: Int,
    val realObjectivesRestored: Int,
)
