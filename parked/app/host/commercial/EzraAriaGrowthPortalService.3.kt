package app.host.commercial

import app.host.persistence.Database
import app.host.social.EzraSocialPlatformService
import app.host.social.SocialCreateOrUpdatePostRequest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.json.Json

class EzraAriaGrowthPortalService(
    private val database: Database,
    private val clock: () -> Instant,
    private val json: Json,
    private val socialPlatformService: EzraSocialPlatformService,
) {
    companion object

    fun updateEzraBrandGuidelines(
        tenantId: String,
        actorAccountId: String,
        request: EzraUpdateGuidelinesRequest,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId),
    ): EzraWorkspaceState {
        if (request.founderControls != null) {
            socialPlatformService.updateFounderControls(tenantId, actorAccountId, request.founderControls)
        }
        if (request.connectLinkedIn != null) {
            socialPlatformService.connectLinkedInAccount(tenantId, actorAccountId, request.connectLinkedIn)
        }
        if (request.disconnectLinkedIn == true) {
            socialPlatformService.disconnectLinkedInAccount(tenantId, actorAccountId)
        }
        if (request.createContentPlan != null) {
            socialPlatformService.createContentPlan(tenantId, actorAccountId, request.createContentPlan)
        }
        if (request.createSocialCampaign != null) {
            socialPlatformService.createSocialCampaign(tenantId, actorAccountId, request.createSocialCampaign)
        }
        if (request.registerAsset != null) {
            socialPlatformService.registerBrandAsset(tenantId, actorAccountId, request.registerAsset)
        }

        // Read after all the social actions above have run, so the workspace already reflects
        // them, and also before positioning is validated, so a social-only request returns early
        // with this fresh state.
        val current = ezraWorkspace(tenantId, cpInput)
        val cleanHeadline = sanitizeText(request.positioningHeadline)
        val cleanSummary = sanitizeText(request.positioningSummary)

        // A request that only carries social actions skips the positioning validation
        if (cleanHeadline.isEmpty() && cleanSummary.isEmpty() && (
                request.founderControls != null ||
                    request.connectLinkedIn != null ||
                    request.disconnectLinkedIn == true ||
                    request.createContentPlan != null ||
                    request.createSocialCampaign != null ||
                    request.registerAsset != null
                )
        ) {
            // The social actions have already run at this point, so returning here skips only the
            // guideline version bump, the saved state and the audit record.
            return ezraWorkspace(tenantId, cpInput)
        }
        // A request with no social actions, or with only one of headline and summary, fails here
        // after any social calls have been made; those calls are not rolled back.
        if (!(cleanHeadline.isNotEmpty() && cleanSummary.isNotEmpty())) {
            throw IllegalArgumentException("Positioning headline and summary are required")
        }

        val nowIso = clock().toString()
        // Each accepted update raises the version by exactly one, for example from 3 to 4, and the
        // audit target becomes "v4".
        val updatedGuidelines = current.guidelines.copy(
            version = current.guidelines.version + 1,
            positioningHeadline = cleanHeadline,
            positioningSummary = cleanSummary,
            voiceAttributes = request.voiceAttributes.map(::sanitizeText).filter { it.isNotEmpty() }
                .ifEmpty { current.guidelines.voiceAttributes },
            editorialRules = request.editorialRules.map(::sanitizeText).filter { it.isNotEmpty() }
                .ifEmpty { current.guidelines.editorialRules },
            updatedAt = nowIso
        )

        val updated = current.copy(
            guidelines = updatedGuidelines,
            social = socialPlatformService.loadSocialPlatformState(tenantId),
            updatedAt = nowIso
        )

        // Saved under the same executiveInstanceId and decisionIdPrefix as in
        // generateOrCreateEzraPost, so a guidelines update and a new post write to one workspace
        // record.
        saveDecisionState(
            tenantId = tenantId,
            executiveInstanceId = "ezra-brand-portal-state",
            decisionIdPrefix = "ezra-ws",
            state = updated
        )
        recordCommercialAudit(
            tenantId,
            "EZRA_BRAND_GUIDELINES_UPDATED",
            "BRAND_GUIDELINES",
            "v${updatedGuidelines.version}",
            actorAccountId
        )
        return updated
    }

    fun generateOrCreateEzraPost(
        tenantId: String,
        actorAccountId: String,
        request: EzraGeneratePostRequest,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId),
    ): EzraWorkspaceState {
        // Duplication short-circuits everything else: title, body, edit and create fields in the
        // same request are ignored and no workspace state or audit entry is written here.
        if (request.duplicateSocialPostId != null) {
            socialPlatformService.duplicateSocialPost(tenantId, actorAccountId, request.duplicateSocialPostId)
            return ezraWorkspace(tenantId, cpInput)
        }

        val current = ezraWorkspace(tenantId, cpInput)
        val nowIso = clock().toString()
        val cleanTitle = sanitizeText(request.title)
        if (cleanTitle.isEmpty()) {
            throw IllegalArgumentException("Post title is required")
        }

        // Matching is case-insensitive through Locale.ROOT; any unknown or empty angle falls back
        // to the general forecasting hook.
        val angle = request.angle.uppercase(Locale.ROOT)
        val defaultHook = when (angle) {
            "BOARD_PACK_AUTOMATION" -> "Preparing monthly board financial packs should not pull founders and finance leads away from operating the business."
            "SCENARIO_MODELING" -> "Every hiring plan or supplier cost change alters your 12-month cash runway. Test those scenarios before committing capital."
            else -> "Most growing businesses do not lack accounting records. They lack a forward-looking 12-month cash forecast and scenario view."
        }

        val defaultBody = """
            $defaultHook

            CALDER, NORVANE's digital Chief Financial Officer, connects to your Xero export or CSV transaction ledger to deliver:
            1. Reconciled revenue and operating expense baselines.
            2. Rolling 12-month cash flow and operating margin forecasts.
            3. Side-by-side hiring, revenue, and cost scenario comparisons.
            4. Downloadable HTML and PDF CFO Board Packs for leadership and directors.

            CALDER is commercially available now at NZ$299/month excluding applicable GST (NZ$343.85/month including 15% GST for New Zealand customers).

            #Norvane #CalderCFO #CashFlowForecasting #NZBusiness
        """.trimIndent()

        // A draft that is null or only whitespace falls back to the generated body; a non-blank
        // draft is trimmed.
        val bodyText = request.customBodyDraft?.trim()?.takeIf { it.isNotEmpty() } ?: defaultBody

        val targetUrl = "https://www.norvane.example/register?returnTo=%2Fportal%2Fbilling&utm_source=linkedin&utm_medium=organic_social&utm_campaign=calder_cfo_nz_launch_2026"

        // The audit is computed before the edit branch, but the edit path never uses it.
        val audit = auditContentQuality(cleanTitle, bodyText, defaultHook, targetUrl)

        // Edits go only to the social layer; the workspace posts list is not changed and no audit
        // entry is recorded for an edit.
        if (request.editSocialPostId != null) {
            // Apply edits directly to the existing post in the Social layer
            socialPlatformService.updateSocialPost(
                tenantId = tenantId,
                actorAccountId = actorAccountId,
                postId = request.editSocialPostId,
                request = SocialCreateOrUpdatePostRequest(
                    campaignId = request.campaignId,
                    contentTheme = request.contentTheme,
                    format = request.format,
                    title = cleanTitle,
                    hookCopy = defaultHook,
                    bodyCopy = bodyText,
                    targetUrl = targetUrl,
                    assetIds = request.assetIds,
                    claims = request.claims,
                    evidenceRefs = request.evidenceRefs
                )
            )
            return ezraWorkspace(tenantId, cpInput)
        }

        // Create post in Social Layer Directly
        val socialStateAfterCreate = socialPlatformService.createSocialPost(
            tenantId = tenantId,
            actorAccountId = actorAccountId,
            request = SocialCreateOrUpdatePostRequest(
                campaignId = request.campaignId,
                contentTheme = request.contentTheme,
                format = request.format,
                title = cleanTitle,
                hookCopy = defaultHook,
                bodyCopy = bodyText,
                targetUrl = targetUrl,
                assetIds = request.assetIds,
                claims = request.claims,
                evidenceRefs = request.evidenceRefs
            )
        )
        // This takes the first post in the returned state as the new one, which holds only if the
        // social layer lists newest first. If the list is empty, a random id is used: the first 10
        // characters of a UUID string, for example "3f2a9c1e-4".
        val newSocialPost = socialStateAfterCreate.posts.firstOrNull()
        val postId = newSocialPost?.postId ?: "post-${UUID.randomUUID().toString().take(10)}"
        // A blank scheduled date defaults to two days after today's UTC date; it is taken from the
        // system clock, not the injected clock.
        val scheduledDate = request.scheduledForDate.trim().ifEmpty { LocalDate.now(ZoneOffset.UTC).plusDays(2L).toString() }
        val campaignId = request.campaignId ?: "camp-calder-nz-launch-2026"
        val briefId = request.briefId ?: "brief-calder-cfo-launch-01"

        val mappedPost = EzraSocialPostItem(
            postId = postId,
            campaignId = campaignId,
            briefId = briefId,
            platform = "LINKEDIN_COMPANY_PAGE",
            hookTitle = cleanTitle,
            linkedinHeaderHook = defaultHook,
            bodyCopyDraft = bodyText,
            ctaText = "Start with CALDER CFO at NZ$299/month excluding applicable GST",
            linkUrl = targetUrl,
            scheduledDate = scheduledDate,
            approvalStatus = if (audit.passed) "QUALITY_AUDITED_READY" else "BLOCKED_BY_QUALITY_GATE",
            audit = audit,
            analyticsTracked = false,
            createdAt = nowIso,
            updatedAt = nowIso
        )

        // The new post is placed first, so posts stay newest-first; performance learnings are
        // recomputed from the full list.
        val updatedPosts = listOf(mappedPost) + current.posts
        val updated = current.copy(
            posts = updatedPosts,
            performanceLearnings = synthesizePerformanceLearnings(updatedPosts),
            social = socialPlatformService.loadSocialPlatformState(tenantId),
            updatedAt = nowIso
        )

        saveDecisionState(
            tenantId = tenantId,
            executiveInstanceId = "ezra-brand-portal-state",
            decisionIdPrefix = "ezra-ws",
            state = updated
        )
        recordCommercialAudit(tenantId, "EZRA_POST_CREATED", "SOCIAL_POST", postId, actorAccountId)
        return updated
    }

}
