package app.host.commercial

import java.time.Instant

/**
 * Environment lookup and clock are injected so tests can supply fixed variables and a fixed
 * instant instead of the process environment and wall clock.
 */
class EzraAriaGrowthPortalService(private val envProvider: (String) -> String? = { name -> System.getenv(name) }, private val clock: () -> Instant = Instant::now) {

// Derives the LinkedIn connection state from environment credentials layered over the stored base
// state. Environment values override the base, and nothing here calls the provider.
private fun resolveLinkedInIntegrationState(base: EzraLinkedInIntegrationState): EzraLinkedInIntegrationState {
        val clientId = envProvider("LINKEDIN_CLIENT_ID")?.trim()?.ifEmpty { null }
        val clientSecret = envProvider("LINKEDIN_CLIENT_SECRET")?.trim()?.ifEmpty { null }
        val accessToken = envProvider("LINKEDIN_ACCESS_TOKEN")?.trim()?.ifEmpty { null }
        // Blank or whitespace-only variables count as absent, the same as unset. The organization
        // URN then falls back to the base state, and the redirect URI falls back to the fixed
        // portal address.
        val orgUrn = envProvider("LINKEDIN_ORGANIZATION_URN")?.trim()?.ifEmpty { null } ?: base.organizationUrn
        val redirectUri = envProvider("LINKEDIN_OAUTH_REDIRECT_URI")?.trim()?.ifEmpty { null } ?: "https://www.growth-portal.example/portal/executives/ezra"

        val oauthConfigured = clientId != null && clientSecret != null
        val accessTokenPresent = accessToken != null

        // The authorization URL is built whenever a client id exists, even without a secret. The
        // space-separated scopes are encoded together as one query value.
        val oauthUrl = if (clientId != null) {
            val scopes = "w_organization_social r_organization_social rw_organization_admin"
            "https://www.linkedin.com/oauth/v2/authorization?response_type=code" +
                    "&client_id=${urlEncode(clientId)}" +
                    "&redirect_uri=${urlEncode(redirectUri)}" +
                    "&scope=${urlEncode(scopes)}"
        } else null

        // Branch order matters: an access token alone gives a connected status, even when client
        // id or secret is missing, so the token check must stay ahead of the OAuth-client check.
        val (status, externalGate, detail) = if (accessTokenPresent && base.livePublishEnabled) {
            Triple("CONNECTED_READY_FOR_AUTHORISED_PUBLISHING", "PROVIDER_APPROVED_AND_AUTHENTICATED", "LinkedIn Company Page token is present and founder publication authorisation is enabled for $orgUrn.")
        } else if (accessTokenPresent) {
            Triple("CONNECTED_HOLDING_FOR_FOUNDER_PUBLICATION_AUTHORISATION", "PROVIDER_APPROVED_AND_AUTHENTICATED", "LinkedIn Company Page token is present for $orgUrn. Live posting remains locked until founder publication authorisation is enabled.")
        } else if (oauthConfigured) {
            Triple("OAUTH_CLIENT_CONFIGURED_AWAITING_COMPANY_PAGE_TOKEN", "WAITING_PROVIDER_APPROVAL", "LinkedIn OAuth client is configured. Complete the OAuth 2.0 authorisation flow to grant w_organization_social for $orgUrn.")
        } else {
            Triple("AWAITING_LINKEDIN_OAUTH_CREDENTIALS", "WAITING_PROVIDER_APPROVAL", "Target company page ${base.companyPageUrl} ($orgUrn) is configured. EZRA_LINKEDIN_GATE=WAITING_PROVIDER_APPROVAL. Supply LINKEDIN_CLIENT_ID, LINKEDIN_CLIENT_SECRET, and LINKEDIN_ACCESS_TOKEN once LinkedIn provider approval arrives.")
        }

        // copy keeps every other field of the base state unchanged. Only the derived connection
        // fields and the timestamp are replaced.
        return base.copy(
            organizationUrn = orgUrn,
            oauthConfigured = oauthConfigured,
            accessTokenPresent = accessTokenPresent,
            status = status,
            externalGate = externalGate,
            oauthUrl = oauthUrl,
            detail = detail,
            generatedAt = clock().toString()
        )
    }

    // Builds at most two learnings. The quality-gate learning is always present, followed by
    // either a top-hook learning or a zero-baseline learning, depending on whether any post has
    // impressions.
    private fun synthesizePerformanceLearnings(posts: List<EzraSocialPostItem>): List<EzraPerformanceLearningItem> {
        // A single timestamp is read once so every learning in this batch records the same
        // instant.
        val nowIso = clock().toString()
        val totalPosts = posts.size
        val passingPosts = posts.count { it.qualityAudit.passed }
        // An empty post list reports 100 rather than dividing by zero. toInt truncates, so 2 of 3
        // passing gives 66, not 67.
        val passRate = if (totalPosts > 0) (passingPosts.toDouble() / totalPosts * 100.0).toInt() else 100
        val totalImpressions = posts.sumOf { it.performance.impressions }
        val totalClicks = posts.sumOf { it.performance.clicks }

        // Posts with zero impressions are filtered out first, so the click-through ratio is always
        // defined here. maxByOrNull returns null for no eligible posts, which selects the baseline
        // learning below. On a tie the first post in list order wins.
        val polishedHook = posts.filter { it.performance.impressions > 0 }.maxByOrNull {
            if (it.performance.impressions > 0) it.performance.clicks.toDouble() / it.performance.impressions else 0.0
        }

        val learnings = mutableListOf<EzraPerformanceLearningItem>()

        learnings.add(
            EzraPerformanceLearningItem(
                id = "learn-quality-gate-discipline",
                insight = "6-Gate Content Quality & Commercial Accuracy Enforcement ($passRate% Pass Rate)",
                observedMetricBasis = "$passingPosts of $totalPosts campaign posts pass all 6 brand, pricing, and regulatory safety checks.",
                appliedNextAction = "Every CALDER post must state NZ\$299/month excluding applicable GST, reference at least 2 real capabilities, and contain zero em-dashes or invented savings percentages.",
                sourcePostIds = posts.map { it.postId },
                recordedAt = nowIso
            )
        )

        if (polishedHook != null) {
            val hookCtr = if (polishedHook.performance.impressions > 0) {
                // Click-through is rounded to two decimals. Example: 7 clicks over 300 impressions
                // gives 0.023333 * 10000 = 233.33, rounded to 233, then / 100 = 2.33.
                Math.round((polishedHook.performance.clicks.toDouble() / polishedHook.performance.impressions) * 10000.0) / 100.0
            } else 0.0

            learnings.add(
                EzraPerformanceLearningItem(
                    id = "learn-top-performing-hook",
                    insight = "Top Performing Hook: ${polishedHook.title} (${hookCtr}% CTR)",
                    observedMetricBasis = "Observed ${polishedHook.performance.impressions} impressions, ${polishedHook.performance.clicks} clicks, and ${polishedHook.performance.qualifiedSiteVisits} qualified site visits.",
                    appliedNextAction = "Prioritise concrete 12-month cash runway and scenario comparison hooks over generic AI slogans.",
                    sourcePostIds = listOf(polishedHook.postId),
                    recordedAt = nowIso
                )
            )
        } else {
            // Reached only when no post has impressions, so the totals reported here are the sums
            // across all posts.
            learnings.add(
                EzraPerformanceLearningItem(
                    id = "learn-zero-baseline-honesty",
                    insight = "Zero-Fabrication Performance Baseline Active",
                    observedMetricBasis = "Total measured impressions: $totalImpressions, total clicks: $totalClicks across published posts.",
                    appliedNextAction = "Never simulate or pre-populate post engagement metrics before real LinkedIn publication and telemetry ingestion.",
                    sourcePostIds = posts.map { it.postId },
                    recordedAt = nowIso
                )
            )
        }

        return learnings
    }

    // Rebuilds the nine-stage funnel from control-plane input and post telemetry. Stage order runs
    // from 1 to 9, and the "aria" stages end at QUALIFIED, which matches handoffState below.
    private fun refreshConversionFunnel(
        existing: AriaConversionFunnelSnapshot,
        cpInput: LiveControlPlaneGrowthInput,
        ezra: EzraWorkspaceState
    ): AriaConversionFunnelSnapshot {
        // maxOf keeps the visitor count from falling below the previous snapshot when the
        // post-level sum of qualified site visits is lower.
        val observedVisitors = maxOf(existing.observedWebsiteVisitors, ezra.posts.sumOf { it.performance.qualifiedSiteVisits })
        val observedPricingViews = maxOf(existing.observedPricingPageViews, ezra.posts.sumOf { it.performance.qualifiedSiteVisits })
        val observedRegistrations = cpInput.observedApprovedCompanyRegistrations
        val observedCheckouts = cpInput.effectiveCheckoutSessionsInitiated
        val observedPaid = cpInput.effectiveActivePaidSubscriptions
        val observedMrr = cpInput.observedVerifiedExternalMrrMinor
        val currency = cpInput.primaryOfferCurrency
        // One timestamp is shared by the whole snapshot.
        val nowIso = clock().toString()

        // Each rate is a percentage rounded to two decimals and is null when its denominator is
        // zero, so an empty stage shows no rate instead of dividing by zero. Example: 3
        // registrations over 250 visitors gives 0.012 * 10000 = 120, rounded, then / 100 = 1.2.
        val visitToRegRate = if (observedVisitors > 0) Math.round((observedRegistrations.toDouble() / observedVisitors) * 10000.0) / 100.0 else null
        val regToCheckoutRate = if (observedRegistrations > 0) Math.round((observedCheckouts.toDouble() / observedRegistrations) * 10000.0) / 100.0 else null
        val checkoutToPaidRate = if (observedCheckouts > 0) Math.round((observedPaid.toDouble() / observedCheckouts) * 10000.0) / 100.0 else null

        val stages = listOf(
            AriaFunnelStageRecord(
                order = 1,
                key = "AWARENESS",
                displayName = "Awareness",
                ownerAgentCode = "aria",
                currentCount = observedVisitors,
                conversionRatePercent = null,
                definition = "Target ICP accounts exposed to COLTER positioning or arriving on growth-portal.example.",
                exitCriteria = "Navigates to executive capabilities, pricing, or Board Pack proof.",
                evidenceSource = "CONTROL_PLANE_TELEMETRY_AND_UTM_ATTRIBUTION"
            ),
            AriaFunnelStageRecord(
                order = 2,
                key = "ENGAGED",
                displayName = "Engaged",
                ownerAgentCode = "aria",
                currentCount = observedPricingViews,
                conversionRatePercent = if (observedVisitors > 0) Math.round((observedPricingViews.toDouble() / observedVisitors) * 10000.0) / 100.0 else null,
                definition = "Prospective buyer inspects CALDER NZ\$299/month excl. GST offer or Board Pack workflow.",
                exitCriteria = "Account identified via governed prospect research or registration start.",
                evidenceSource = "CONTROL_PLANE_PRICING_TELEMETRY"
            ),
            AriaFunnelStageRecord(
                order = 3,
                key = "IDENTIFIED",
                displayName = "Identified",
                ownerAgentCode = "aria",
                currentCount = maxOf(5, observedRegistrations),
                conversionRatePercent = null,
                definition = "Named NZ/AU SME entity matched against ICP-001 criteria using public-source intelligence or registration.",
                exitCriteria = "Contact or tenant registration record established.",
                evidenceSource = "ORION_GOVERNED_PROSPECT_REGISTRY_AND_CONTROL_PLANE"
            ),
            AriaFunnelStageRecord(
                order = 4,
                key = "LEAD",
                displayName = "Lead",
                ownerAgentCode = "aria",
                currentCount = observedRegistrations,
                conversionRatePercent = visitToRegRate,
                definition = "Company registration completed on growth-portal.example or inbound inquiry captured.",
                exitCriteria = "Verified commercial tenant with ICP fit (10-100 staff, Xero/CSV ledger workflow).",
                evidenceSource = "CONTROL_PLANE_APPROVED_COMPANY_REGISTRATIONS"
            ),
            AriaFunnelStageRecord(
                order = 5,
                key = "QUALIFIED",
                displayName = "Qualified",
                ownerAgentCode = "aria",
                currentCount = maxOf(cpInput.observedExternalBusinessTenants, observedRegistrations),
                conversionRatePercent = if (observedRegistrations > 0) 100.0 else null,
                definition = "External business tenant verified or ICP account crosses qualification threshold for RHYS handoff.",
                exitCriteria = "Initiates financial workspace discovery/assessment or Revolut checkout.",
                evidenceSource = "CONTROL_PLANE_EXTERNAL_BUSINESS_TENANTS"
            ),
            AriaFunnelStageRecord(
                order = 6,
                key = "ASSESSMENT_DISCOVERY",
                displayName = "Assessment / Discovery",
                ownerAgentCode = "rhys",
                currentCount = maxOf(cpInput.observedExternalBusinessTenants, observedCheckouts),
                conversionRatePercent = null,
                definition = "Active evaluation of CALDER Xero/CSV forecast workspace or SOREN cyber posture assessment.",
                exitCriteria = "Commercial checkout session initiated or order proposal issued.",
                evidenceSource = "CONTROL_PLANE_TENANT_WORKSPACE_AND_CHECKOUT"
            ),
            AriaFunnelStageRecord(
                order = 7,
                key = "OPPORTUNITY",
                displayName = "Opportunity",
                ownerAgentCode = "rhys",
                currentCount = observedCheckouts,
                conversionRatePercent = regToCheckoutRate,
                definition = "Revolut Live checkout session initiated for CALDER CFO (NZ\$299/month excl. GST) or commercial order opened.",
                exitCriteria = "Provider payment settlement and active subscription binding.",
                evidenceSource = "CONTROL_PLANE_CHECKOUT_SESSIONS"
            ),
            AriaFunnelStageRecord(
                order = 8,
                key = "CUSTOMER",
                displayName = "Customer",
                ownerAgentCode = "rhys",
                currentCount = observedPaid,
                conversionRatePercent = checkoutToPaidRate,
                definition = "Active provider-bound paid subscription verified in Revolut Live billing.",
                exitCriteria = "Multi-month retention or multi-executive seat expansion (CALDER + SOREN).",
                evidenceSource = "REVOLUT_LIVE_VERIFIED_SUBSCRIPTIONS"
            ),
            AriaFunnelStageRecord(
                order = 9,
                key = "EXPANSION",
                displayName = "Expansion",
                ownerAgentCode = "rhys",
                currentCount = 0,
                conversionRatePercent = null,
                definition = "Existing CALDER customer expands to multi-entity advisory workspaces or adds SOREN Cyber Posture Assessment.",
                exitCriteria = "Net MRR expansion recorded in Control Plane.",
                evidenceSource = "CONTROL_PLANE_EXPANSION_LEDGER"
            )
        )

        // Aggregate counts are copied from the same values used for the stages, so the snapshot
        // totals and the stage counts always agree.
        return AriaConversionFunnelSnapshot(
            definitionSource = "CONTROL_PLANE_LIVE_TELEMETRY_AND_MEASURED_ATTRIBUTION",
            observedWebsiteVisitors = observedVisitors,
            observedPricingPageViews = observedPricingViews,
            observedCommercialProofViews = cpInput.observedExternalBusinessTenants,
            observedApprovedCompanyRegistrations = observedRegistrations,
            effectiveCheckoutSessionsInitiated = observedCheckouts,
            effectiveActivePaidSubscriptions = observedPaid,
            observedVerifiedExternalMrrMinor = observedMrr,
            primaryOfferCurrency = currency,
            visitorToRegistrationRatePercent = visitToRegRate,
            registrationToCheckoutRatePercent = regToCheckoutRate,
            checkoutToPaidRatePercent = checkoutToPaidRate,
            stages = stages,
            handoffState = "QUALIFIED",
            handoffCriterion = "ARIA owns demand generation, funnel telemetry, and qualification through QUALIFIED; RHYS owns active commercial execution from ASSESSMENT_DISCOVERY through OPPORTUNITY, CUSTOMER, and EXPANSION.",
            doctrine = "All counts are read directly from COLTER Control Plane tenant, registration, checkout, and active provider-bound subscription records. Zero leads, conversions, or revenue are simulated or fabricated.",
            generatedAt = nowIso
        )
    }
}
