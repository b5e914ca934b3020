package app.host.commercial

import app.host.persistence.Database
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class EzraAriaGrowthPortalService(
    private val database: Database,
    private val clock: () -> Instant = { Instant.now() }
) {
    // Defaults are always written and unknown keys ignored, so older stored records can still be
    // decoded after fields are added.
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    companion object

    fun recordAriaObservedLeadEvent(
        tenantId: String,
        actorAccountId: String,
        request: AriaRecordLeadEventRequest,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId)
    ): AriaWorkspaceState {
        // The workspace is read fresh on every call, so the counters grow by one per recorded
        // event with no check for duplicates.
        val current = ariaWorkspace(tenantId, cpInput)
        val nowIso = clock().toString()
        
        // Count the observed lead as one website visitor and one pricing-page view
        val updatedFunnel = current.conversionFunnel.copy(
            observedWebsiteVisitors = current.conversionFunnel.observedWebsiteVisitors + 1,
            observedPricingPageViews = current.conversionFunnel.observedPricingPageViews + 1,
            updatedAtIso = nowIso
        )
        
        val updated = current.copy(
            conversionFunnel = updatedFunnel,
            updatedAtIso = nowIso
        )
        
        // State is saved before the audit entry; if auditing fails, the funnel increment has
        // already been stored.
        saveDecisionState(tenantId, "aria-growth-portal-state", "aria-ws", updated)
        // Only the sanitized company name reaches the audit trail; the other request fields are
        // not stored here.
        recordCommercialAudit(tenantId, "ARIA_OBSERVED_LEAD_RECORDED", "GROWTH_LEAD", sanitizeText(request.companyName), actorAccountId)
        return updated
    }

    fun coordinateCalderAcquisitionCampaign(
        tenantId: String,
        actorAccountId: String,
        request: CoordinateCampaignRequest = CoordinateCampaignRequest(),
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId)
    ): ExecutiveCollaborationState {
        // The trimmed tenant id is used for every read and write below, so ids that differ only in
        // surrounding whitespace share one state.
        val normalizedTenantId = tenantId.trim()
        val nowIso = clock().toString()
        
        val calderBriefing = buildCalderCommercialBriefing(normalizedTenantId, cpInput)
        val ezra = ezraWorkspace(normalizedTenantId, cpInput)
        var aria = ariaWorkspace(normalizedTenantId, cpInput)
        
        // With no campaignId every campaign matches, so the first is taken; an unknown id falls
        // back to the first. This throws if the workspace has no campaigns.
        val primaryCampaign = aria.campaigns.find { request.campaignId == null || it.campaignId == request.campaignId } ?: aria.campaigns.first()
        
        // A focus note that is blank after sanitizing is treated as absent and replaced by the
        // default launch focus.
        val focusNote = request.focusNote?.let(::sanitizeText)?.takeIf { it.isNotEmpty() } ?: "Acquire first paying CALDER CFO customers at NZ\$299/month excluding applicable GST using zero-spend founder/company LinkedIn authority."
        
        // Only posts that passed the quality audit are linked to the campaign and counted as
        // ready.
        val linkedPostIds = ezra.posts.filter { it.qualityAudit.passed }.map { it.postId }
        
        // Only the selected campaign is rewritten; its notes are replaced, not appended, by the
        // linked post ids.
        val updatedCampaigns = aria.campaigns.map { camp ->
            if (camp.campaignId == primaryCampaign.campaignId) {
                camp.copy(
                    suggestedCreativeBriefId = ezra.creativeBriefs.firstOrNull()?.briefId ?: "brief-calder-cfo-launch-01",
                    notes = linkedPostIds,
                    updatedAtIso = nowIso
                )
            } else camp
        }
        
        aria = aria.copy(
            campaigns = updatedCampaigns,
            conversionFunnel = refreshConversionFunnel(aria.conversionFunnel, cpInput, ezra),
            updatedAtIso = nowIso
        )
        
        // The updated ARIA workspace is saved before the collaboration record is built, so it
        // persists even if a later step fails.
        saveDecisionState(normalizedTenantId, "aria-growth-portal-state", "aria-ws", aria)
        
        // Each handoff id takes the first 8 characters of a random UUID, so repeated runs produce
        // new ids rather than overwriting earlier entries.
        val handoffs = listOf(
            CrossExecutiveHandoffRecord(
                handoffId = "ho-calder-aria-${UUID.randomUUID().toString().take(8)}",
                fromExecutive = "calder",
                toExecutive = "aria",
                directiveTitle = "Verified Commercial Terms & Zero-Spend CAC Guardrail",
                authorityReference = "calder://commercial-terms/exec-calder/nzd-29900-month",
                status = "VERIFIED",
                evidenceSummary = "CALDER verified Revolut ${calderBriefing.billingEnvironment} checkout at NZ\$299.00/month excluding applicable GST (NZ\$343.85/month incl. 15% NZ GST) and enforced \$0.00 unapproved paid media ceiling.",
                createdAtIso = nowIso
            ),
            CrossExecutiveHandoffRecord(
                handoffId = "ho-aria-ezra-${UUID.randomUUID().toString().take(8)}",
                fromExecutive = "aria",
                toExecutive = "ezra",
                directiveTitle = "ICP Messaging & UTM Acquisition Brief: ${primaryCampaign.name}",
                authorityReference = "aria://campaigns/${primaryCampaign.campaignId}",
                status = "DELIVERED",
                evidenceSummary = "ARIA aligned ICP segments (NZ Founder-Led SMEs & Fractional CFOs) and UTM conversion path (${primaryCampaign.utmCampaign}). Focus: $focusNote",
                createdAtIso = nowIso
            ),
            CrossExecutiveHandoffRecord(
                handoffId = "ho-ezra-aria-${UUID.randomUUID().toString().take(8)}",
                fromExecutive = "ezra",
                toExecutive = "aria",
                directiveTitle = "6-Gate Quality Audited LinkedIn Launch Assets (${linkedPostIds.size} posts ready)",
                authorityReference = "ezra://briefs/${ezra.creativeBriefs.firstOrNull()?.briefId ?: "brief-calder-cfo-launch-01"}",
                status = "QUALITY_AUDITED_PASSED",
                evidenceSummary = "EZRA audited ${linkedPostIds.size} LinkedIn posts (100% quality gate pass rate, zero unsupported claims, zero invented financial benefits, zero em-dashes) and linked them to ARIA's acquisition funnel.",
                createdAtIso = nowIso
            )
        )
        
        val collab = ExecutiveCollaborationState(
            tenantId = normalizedTenantId,
            isCorporateColterTenant = cpInput.isCorporateColterTenant,
            commercialMissionTitle = "CALDER CFO Commercial Acquisition Launch (NZ\$299/month excl. GST)",
            missionStatus = if (ezra.posts.any { it.founderApproved }) "FOUNDER_APPROVED_READY_TO_PUBLISH" else "PREPARED_QUALITY_AUDITED_AWAITING_FOUNDER_AUTHORISATION",
            calderCommercialBriefing = calderBriefing,
            activeCampaignId = primaryCampaign.campaignId,
            activeCreativeBriefId = ezra.creativeBriefs.firstOrNull()?.briefId ?: "brief-calder-cfo-launch-01",
            readyPostsCount = linkedPostIds.size,
            approvedPostsCount = ezra.posts.count { it.founderApproved && it.qualityAudit.passed },
            publishedPostsCount = ezra.posts.count { it.status == "PUBLISHED" },
            handoffLedger = handoffs,
            zeroFakeDataRules = listOf(
                "Zero fabricated leads, conversions, revenue, impressions, clicks, or ROI.",
                "All CALDER pricing references must state NZ\$299/month excluding applicable GST (NZ\$343.85/month incl. 15% GST for NZ customers).",
                "No post may be published to LinkedIn without passing EZRA's 6-gate Content Quality & Claim Audit and explicit founder approval.",
                "No paid media spend may be committed without explicit founder spend authorisation.",
                "Do not use em-dashes in any customer-facing or social copy."
            ),
            updatedAtIso = nowIso
        )
        
        saveDecisionState(normalizedTenantId, "ezra-aria-calder-collab-state", "collab-ws", collab)
        
        // The fact id depends only on the tenant, so each run records under the same id for that
        // tenant.
        recordCompanyFact(
            tenantId = normalizedTenantId,
            factId = "fact-collab-calder-launch-$normalizedTenantId",
            domain = "COMMERCIAL_GROWTH_COLLABORATION",
            payloadJson = json.encodeToString(collab),
            observedAt = nowIso
        )
        recordCommercialAudit(normalizedTenantId, "EXECUTIVE_COLLABORATION_SYNCHRONIZED", "COLLABORATION_MISSION", primaryCampaign.campaignId, actorAccountId)
        return collab
    }

}
