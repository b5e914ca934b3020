/*
 * Holds one tenant's collaboration snapshot as plain serializable data: mission fields, a
 * briefing, lead ids, counts of posts at three stages, handoff records and shared guardrail
 * strings.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Serialized keys follow the property names, so renaming a property breaks stored payloads, and a
 * new property without a default cannot be decoded from older data.
 */
@Serializable
data class ExecutiveCollaborationState(
    val tenantId: String,
    val isCorporateColterTenant: Boolean,
    val missionName: String,
    val missionStatus: String,
    val calderBriefing: CalderCommercialBriefingForGrowth,
    val ariaLeadCampaignId: String,
    val ezraLeadBriefId: String,
    val auditedReadyPostsCount: Int,
    val founderApprovedPostsCount: Int,
    val publishedPostsCount: Int,
    val handoffs: List<CrossExecutiveHandoffRecord>,
    val sharedGuardrails: List<String>,
    val lastSynchronizedAt: String
)
