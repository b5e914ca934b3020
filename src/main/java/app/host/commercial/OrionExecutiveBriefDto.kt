package app.host.commercial

import kotlinx.serialization.Serializable

/** Structured Orion executive brief. */
@Serializable
data class OrionExecutiveBriefDto(
    val briefId: String,
    val canonicalCode: String,
    val cadence: String,
    val periodLabel: String,
    val headline: String,
    val whatChanged: List<String>,
    val whatMatters: List<String>,
    val topOpportunities: List<String>,
    val topThreats: List<String>,
    val recommendedActions: List<String>,
    val founderDecisionsRequired: List<String>,
    val keyUnknowns: List<String>,
    val confidenceBand: OrionConfidenceBand,
    val evidenceRefs: List<String>,
    val obsidianPath: String,
    val generatedAt: String,
)
