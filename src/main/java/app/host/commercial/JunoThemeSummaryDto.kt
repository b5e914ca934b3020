package app.host.commercial

import kotlinx.serialization.Serializable

/** Summary of one theme: its topic, interaction count, category, representative questions and evidence ids. */
@Serializable
data class JunoThemeSummaryDto(
    val themeId: String,
    val topic: String,
    val interactionCount: Int,
    val category: String,
    val representativeQuestions: List<String>,
    val evidenceIds: List<String>,
)
