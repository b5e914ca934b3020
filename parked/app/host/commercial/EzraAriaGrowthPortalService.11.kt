package app.host.commercial

// This file shows part 11 of 18 of the EzraAriaGrowthPortalService class. It holds the
// consultation-context builders for the EZRA and ARIA assistants, plus the helpers they
// use for gate summaries, text cleanup and the default control-plane input.
//
// Members used here but declared in other parts:
//   fun ezraWorkspace(tenantId: String, cpInput: LiveControlPlaneGrowthInput): EzraWorkspaceState
//   fun ariaWorkspace(tenantId: String, cpInput: LiveControlPlaneGrowthInput): AriaWorkspaceState
//   fun collaborationState(tenantId: String, cpInput: LiveControlPlaneGrowthInput): ExecutiveCollaborationState
//   fun queryAriaMemory(tenantId: String, question: String, cpInput: LiveControlPlaneGrowthInput): AriaMemoryQueryAnswer
//   private fun icpSegmentLabel(it: AriaIcpSegment): CharSequence
//   private fun opportunityLabel(it: AriaGrowthOpportunity): CharSequence
class EzraAriaGrowthPortalService {

    /**
     * Returns the pair (system context, deterministic fallback). The workspace and collaboration
     * state are each read once, and both strings come from the same snapshot.
     */
    fun buildEzraConsultationContext(
        tenantId: String,
        userPrompt: String,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId)
    ): Pair<String, String> {
        val ezra = ezraWorkspace(tenantId, cpInput)
        val collab = collaborationState(tenantId, cpInput)

        // A post counts once per condition, so one post can be passing, approved and published at
        // the same time. These three counts are not a partition of posts.size.
        val passingPosts = ezra.posts.count { it.qualityAudit.passed }
        val approvedPosts = ezra.posts.count { it.founderApproved }
        val publishedPosts = ezra.posts.count { it.status == "PUBLISHED" }

        // Prices are stated both excluding and including GST. 299.00 × 1.15 = 343.85, so a change
        // to either figure or the rate has to be made in both, and in the fallback text as well.
        val systemContext = """
            You are EZRA, Chief Brand Officer for KESTRANE.
            Respond in plain, direct executive English. Never use em-dashes or double-hyphens (--).
            Ground every statement in verified KESTRANE facts:
            - Primary commercial offer: CALDER CFO Executive at NZ$299.00/month excluding applicable GST (NZ$343.85/month including 15% GST for New Zealand customers), billed via Revolut ${collab.calderBriefing.billingEnvironment}.
            - Verified CALDER capabilities: Xero & CSV financial imports, reconciliation, 12-month cash & margin forecasts, scenario comparisons, grounded AI CFO consultation, and HTML/PDF Board Packs.
            - Brand quality state: ${ezra.posts.size} campaign posts in workspace ($passingPosts passing all 6 quality gates, $approvedPosts founder-approved, $publishedPosts published).
            - LinkedIn Company Page integration: ${ezra.linkedInIntegration.companyPageUrl} (${ezra.linkedInIntegration.organizationUrn}), status=${ezra.linkedInIntegration.connectionStatus}.
            - Never invent financial savings percentages, fake customer testimonials, or unverified ROI claims.
        """.trimIndent()

        // This text is built only from workspace state and never reads userPrompt, so the same
        // tenant and input always give the same reply.
        val deterministicFallback = buildString {
            append("EZRA Brand & Editorial Assessment: ")
            append("Our positioning for KESTRANE centres on verifiable executive outputs rather than generic AI promises. ")
            append("For the CALDER CFO launch (NZ$299.00/month excluding applicable GST; NZ$343.85/month including 15% GST for NZ customers), ")
            append("we have $passingPosts LinkedIn campaign posts that have passed all 6 Content Quality & Claim Audit gates ")
            append("(zero unsupported claims, zero invented financial benefits, zero unsafe tax/legal recommendations, and zero em-dashes). ")
            append("LinkedIn Company Page integration targets ${ezra.linkedInIntegration.companyPageUrl} (${ezra.linkedInIntegration.organizationUrn}) ")
            append("with current status ${ezra.linkedInIntegration.connectionStatus}. ")
            // With zero approved posts, the text points to approval and OAuth as next steps. Any
            // positive count instead reports posts ready to publish.
            if (approvedPosts == 0) {
                append("Next step: review and approve the audited launch posts in the EZRA workspace, and complete LinkedIn OAuth token authorisation when ready to publish.")
            } else {
                append("We have $approvedPosts founder-approved post(s) ready for authorised LinkedIn publication.")
            }
        }

        return Pair(systemContext, deterministicFallback)
    }

    /**
     * Returns the pair (system context, deterministic fallback). The same snapshot of workspace,
     * collaboration and memory state feeds both strings.
     */
    fun buildAriaConsultationContext(
        tenantId: String,
        userPrompt: String,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId)
    ): Pair<String, String> {
        val aria = ariaWorkspace(tenantId, cpInput)
        val collab = collaborationState(tenantId, cpInput)
        val funnel = aria.conversionFunnel
        // The first campaign is taken as primary. With no campaigns, the context falls back to
        // fixed name and status text, and the two strings here use different default names.
        val primaryCampaign = aria.campaigns.firstOrNull()
        // The raw user prompt is the memory query, so the same answer feeds both the system
        // context and the memory fallback.
        val memoryAnswer = queryAriaMemory(tenantId, userPrompt, cpInput)

        val systemContext = """
            You are ARIA, Chief Growth Officer for KESTRANE.
            Respond in plain, direct executive English. Never use em-dashes or double-hyphens (--).
            Never fabricate leads, conversions, website traffic, marketing performance, or ROI.
            Ground every statement in verified commercial telemetry:
            - Primary acquisition offer: CALDER CFO Executive at NZ$299.00/month excluding applicable GST (NZ$343.85/month including 15% GST for New Zealand customers) via Revolut ${collab.calderBriefing.billingEnvironment}.
            - Active acquisition campaign: ${primaryCampaign?.name ?: "CALDER CFO NZ Launch"} (status: ${primaryCampaign?.status ?: "PREPARED"}).
            - Target ICP segments: ${aria.icpSegments.joinToString("; ") { icpSegmentLabel(it) }}.
            - Prioritised opportunities: ${aria.opportunities.take(4).joinToString("; ") { opportunityLabel(it) }}.
            - Active real experiment: ${aria.activeRealExperimentId ?: "exp-calder-direct-checkout-cro-01"} (${aria.experiments.size} total experiments tracked).
            - Truthful Control Plane funnel telemetry: ${funnel.observedExternalBusinessTenants} external business tenants, ${funnel.observedApprovedCompanyRegistrations} approved company registrations, ${funnel.observedCheckoutSessionsInitiated} checkout sessions initiated, ${funnel.observedActivePaidCalderSubscriptions} active external paid CALDER subscriptions, verified external MRR = NZ$${"%.2f".format(funnel.observedVerifiedExternalMrrMinor / 100.0)}.
            - Recorded acquisition spend: NZ$${"%.2f".format(aria.roiSummary.totalRecordedSpendMinor / 100.0)} (${aria.roiSummary.roiStatusSummary}).
            - Executive memory match for prompt: ${memoryAnswer.answer}
        """.trimIndent()

        val promptLower = userPrompt.lowercase()
        // These phrase checks are case-insensitive because the prompt was lowercased first. Any
        // one match sends the reply straight to the memory answer, so a new phrase here changes
        // which fallback users see.
        val isCanonicalMemoryQuestion = promptLower.contains("what growth experiments") ||
            promptLower.contains("experiments have we run") ||
            promptLower.contains("what worked") ||
            promptLower.contains("what failed") ||
            promptLower.contains("learned about cfos") ||
            promptLower.contains("investing in this channel") ||
            promptLower.contains("why are we investing")

        // The memory branch repeats only memoryAnswer.answer, with no pricing or funnel figures.
        // The other branch builds the full assessment from workspace and Control Plane state.
        val deterministicFallback = if (isCanonicalMemoryQuestion) {
            buildString {
                append("ARIA Chief Growth Officer Memory & Assessment: ")
                append(memoryAnswer.answer)
            }
        } else {
            buildString {
                append("ARIA Growth & Acquisition Assessment: ")
                append("Our P0 commercial growth mission is acquiring paying customers for CALDER CFO at NZ$299.00/month excluding applicable GST ")
                append("(NZ$343.85/month including 15% GST for New Zealand customers) with zero unapproved paid media spend. ")
                append("We have segmented ${aria.icpSegments.size} high-intent ICPs led by ${aria.icpSegments.firstOrNull()?.name ?: "NZ Founder-Led SMEs"}, ")
                append("prioritised ${aria.opportunities.size} growth opportunities, and executed our first real conversion experiment ")
                append("(${aria.activeRealExperimentId ?: "exp-calder-direct-checkout-cro-01"}). ")
                append("We also coordinated the '${primaryCampaign?.name ?: "CALDER CFO Launch"}' campaign with EZRA ")
                append("(${collab.auditedReadyPostsCount} quality-audited LinkedIn assets linked; EZRA_LINKEDIN_GATE=${missionEzraGateSummary(collab, tenantId, cpInput)}). ")
                append("Live Control Plane conversion telemetry records ${funnel.observedExternalBusinessTenants} external business tenant(s), ")
                append("${funnel.observedApprovedCompanyRegistrations} approved registration(s), ")
                append("${funnel.observedCheckoutSessionsInitiated} checkout session(s), and ")
                append("${funnel.observedActivePaidCalderSubscriptions} active external paid CALDER subscription(s) ")
                // Minor units are divided by 100 and shown with two decimals, so 29900 renders as
                // "299.00" and 0 as "0.00".
                append("(verified external MRR: NZ$${"%.2f".format(funnel.observedVerifiedExternalMrrMinor / 100.0)}; ")
                append("recorded ad spend: NZ$${"%.2f".format(aria.roiSummary.totalRecordedSpendMinor / 100.0)}). ")
                append("Top conversion priority: execute the ${aria.landingPageRecommendations.size} landing-page CRO recommendations ")
                append("and convert qualified NZ SME accounts.")
            }
        }

        return Pair(systemContext, deterministicFallback)
    }

    /**
     * The result comes only from a fresh ezraWorkspace read of the LinkedIn integration gate, so
     * it can differ from the state in the collab snapshot.
     */
    private fun missionEzraGateSummary(
        state: ExecutiveCollaborationState,
        tenantId: String,
        cpInput: LiveControlPlaneGrowthInput
    ): String {
        // Deterministic gate summary relays EZRA LinkedIn workspace integration gate
        return ezraWorkspace(tenantId, cpInput).linkedInIntegration.externalProviderGate
    }

    /**
     * The input flag is true only for these two exact tenant ids. The match is case-sensitive, and
     * every other tenant gets false.
     */
    private fun defaultCpInput(tenantId: String) =
        LiveControlPlaneGrowthInput(tenantId == "tnt-colter-limited" || tenantId == "tnt-b9e9a4452ebc4733")

    /**
     * Replacement order matters: en dashes become hyphens before the "--" pass, so "a––b" turns
     * into "a--b" and then "a, b". An em dash becomes ", ", so "x — y" comes out as "x ,  y".
     * Trimming runs last so that leading or trailing replacements are stripped too.
     */
    private fun sanitizeText(input: String): String {
        return input
            .replace("—", ", ")
            .replace("–", "-")
            .replace("--", ", ")
            .trim()
    }
}
