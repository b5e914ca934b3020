package app.host.commercial

import app.host.persistence.Database
import app.host.social.EzraSocialPlatformService
import app.host.social.SocialApproveOrWithholdPostRequest
import app.host.social.SocialPostState
import app.host.social.SocialSchedulePostRequest
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json

class EzraAriaGrowthPortalService(
    private val database: Database,
    private val clock: () -> Instant,
    internal val json: Json,
    private val socialPlatformService: EzraSocialPlatformService
) {

    companion object

    fun createEzraCreativeBrief(
        tenantId: String,
        actorAccountId: String,
        request: EzraCreateBriefRequest,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId)
    ): EzraWorkspaceState {
        val current = ezraWorkspace(tenantId, cpInput)
        val ts = clock().toString()
        // Ten characters of a UUID string are the first eight hex digits, a hyphen and one more
        // digit, giving ids such as brief-1a2b3c4d-5.
        val id = "brief-" + UUID.randomUUID().toString().take(10)

        val sanitizedPrompt = sanitizeText(request.campaignName)
        val sanitizedObjective = sanitizeText(request.objective)
        val sanitizedSegment = sanitizeText(request.targetIcpSegment)
        val sanitizedValue = sanitizeText(request.coreValueProposition)

        val newBrief = EzraCreativeBrief(
            briefId = id,
            campaignName = sanitizedPrompt,
            objective = sanitizedObjective,
            targetIcpSegment = sanitizedSegment,
            coreValueProposition = sanitizedValue,
            offerStructure = "CALDER CFO Executive at NZ\$299.00/month excluding applicable GST (NZ\$343.85/month incl. 15% GST for NZ customers)",
            approvedProofPoints = current.guidelines.approvedProofPoints,
            prohibitedPatterns = current.guidelines.prohibitedPatterns,
            approvedAssetDeliverables = listOf(
                "3 quality-audited LinkedIn company page posts",
                "UTM-tagged registration & billing conversion links",
                "CFO Board Pack workflow spotlight"
            ),
            coordinatedWithAriaCampaignId = request.coordinatedWithAriaCampaignId ?: "camp-calder-nz-launch-2026",
            status = "ACTIVE_GOVERNED_BRIEF",
            createdAt = ts,
            updatedAt = ts
        )

        val updated = current.copy(
            creativeBriefs = listOf(newBrief) + current.creativeBriefs,
            updatedAt = ts
        )

        // The workspace is saved before the audit record, so an audit failure leaves the brief
        // already persisted.
        saveDecisionState(tenantId, "ezra-brand-portal-state", "ezra-ws", updated)
        recordCommercialAudit(tenantId, "EZRA_BRIEF_CREATED", "CREATIVE_BRIEF", id, actorAccountId)
        return updated
    }

    /**
     * Serialised so two approvals for the same tenant cannot read the same workspace and overwrite
     * each other's post change when saving.
     */
    @Synchronized
    fun approveEzraPost(
        tenantId: String,
        actorAccountId: String,
        postId: String,
        request: EzraApprovePostRequest,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId)
    ): EzraWorkspaceState {
        // Branches are tried in a fixed order and the first match wins, so a request that sets
        // several action fields only performs the earliest one; for example provider plus
        // scheduleAt applies just the provider approval.
        if (request.provider != null || request.approveAllChannels) {
            // An explicit decision label takes precedence; otherwise the approved flag maps to
            // APPROVE or WITHHOLD.
            val decision = request.decision ?: if (request.approved) "APPROVE" else "WITHHOLD"
            socialPlatformService.approveOrWithholdPost(
                tenantId,
                actorAccountId,
                postId,
                SocialApproveOrWithholdPostRequest(decision, request.notes, request.provider, request.approveAllChannels)
            )
            return ezraWorkspace(tenantId, cpInput)
        }

        if (request.ingestComment != null) {
            socialPlatformService.ingestCommentAndRecommendReply(tenantId, actorAccountId, postId, request.ingestComment)
            return ezraWorkspace(tenantId, cpInput)
        }

        if (request.approveCommentId != null) {
            socialPlatformService.approveCommentReply(tenantId, actorAccountId, request.approveCommentId, request.approved)
            return ezraWorkspace(tenantId, cpInput)
        }

        if (request.submitQualityReview) {
            socialPlatformService.submitPostForQualityReview(tenantId, actorAccountId, postId)
            return ezraWorkspace(tenantId, cpInput)
        }

        if (request.cancelSchedule) {
            // An empty notes string falls back to a default reason so the cancellation always
            // carries one.
            val reason = request.notes.ifEmpty { "Cancelled by Founder" }
            socialPlatformService.cancelScheduledPost(tenantId, actorAccountId, postId, reason)
            return ezraWorkspace(tenantId, cpInput)
        }

        if (request.scheduleAt != null) {
            socialPlatformService.schedulePost(
                tenantId,
                actorAccountId,
                postId,
                SocialSchedulePostRequest(request.scheduleAt, request.timezone)
            )
            return ezraWorkspace(tenantId, cpInput)
        }

        val current = ezraWorkspace(tenantId, cpInput)
        val socialPost = current.socialPlatform?.posts?.find { it.postId == postId }
        if (socialPost != null) {
            // Platform failures are ignored here; the workspace record is still updated below.
            runCatching {
                if (socialPost.state == SocialPostState.DRAFT || socialPost.state == SocialPostState.WITHHELD) {
                    socialPlatformService.submitPostForQualityReview(tenantId, actorAccountId, postId)
                }
                val decisionLabel = request.decision ?: if (request.approved) "APPROVE" else "WITHHOLD"
                socialPlatformService.approveOrWithholdPost(
                    tenantId,
                    actorAccountId,
                    postId,
                    SocialApproveOrWithholdPostRequest(
                        decision = decisionLabel,
                        notes = request.notes
                    )
                )
            }
        }

        val post = current.posts.find { it.postId == postId }
        // A post known only to the social platform is not an error: the platform decision above
        // was already attempted, so the refreshed workspace is returned instead of throwing.
        if (post == null) {
            if (socialPost != null) {
                return ezraWorkspace(tenantId, cpInput)
            }
            throw IllegalArgumentException("Post $postId not found")
        }

        // Only an approval is checked against the quality gate; a withdrawal (approved = false) is
        // always allowed, even for a post that failed its audit.
        if (request.approved && !post.qualityAudit.passed) {
            throw IllegalStateException(
                "Post $postId cannot be approved while blocked by EZRA's Content Quality Gate: " +
                    post.qualityAudit.blockingIssues.joinToString("; ")
            )
        }

        val ts = clock().toString()
        val updatedPost = post.copy(
            approved = request.approved,
            approvedBy = if (request.approved) actorAccountId else null,
            approvedAt = if (request.approved) ts else null,
            status = if (post.status == "PUBLICATION_UNCONFIRMED") {
                post.status
            } else if (post.publishedAt != null) {
                "PUBLISHED"
            } else if (request.approved) {
                "FOUNDER_APPROVED"
            } else if (post.qualityAudit.passed) {
                "QUALITY_AUDITED_READY"
            } else {
                "BLOCKED_BY_QUALITY_GATE"
            },
            updatedAt = ts
        )

        val updatedPosts = current.posts.map { if (it.postId == postId) updatedPost else it }

        val updated = current.copy(
            posts = updatedPosts,
            performanceLearnings = synthesizePerformanceLearnings(updatedPosts),
            socialPlatform = socialPlatformService.loadSocialPlatformState(tenantId),
            updatedAt = ts
        )

        saveDecisionState(tenantId, "ezra-brand-portal-state", "ezra-ws", updated)
        recordCommercialAudit(tenantId, if (request.approved) "EZRA_POST_FOUNDER_APPROVED" else "EZRA_POST_APPROVAL_WITHDRAWN", "SOCIAL_POST", postId, actorAccountId)
        return updated
    }

}
