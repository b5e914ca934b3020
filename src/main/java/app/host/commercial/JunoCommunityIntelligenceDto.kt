/*
 * Carries one serializable snapshot of community activity: integer counts, string lists, theme
 * summaries, a per-channel count map and two free-text fields.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * No property has a default value, so decoding with kotlinx.serialization fails whenever any field
 * is missing from the input.
 */
@Serializable
data class JunoCommunityIntelligenceDto(
    val activeCommunityMembersCount: Int,
    val recurringParticipants: List<String>,
    val advocates: List<String>,
    val commonQuestions: List<String>,
    val topDiscussionThemes: List<JunoThemeSummaryDto>,
    val emergingObjections: List<String>,
    val productInterestSignalsCount: Int,
    val commercialSignalsCount: Int,
    val unresolvedInteractionsCount: Int,
    val responseBacklogCount: Int,
    val medianResponseTimeMinutes: Int,
    val totalInteractionVolume: Int,
    val platformChannelBreakdown: Map<String, Int>,
    val meaningfulEngagementTrend: String,
    val providerAnalyticsNote: String,
)
