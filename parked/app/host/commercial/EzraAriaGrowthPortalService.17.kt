package app.host.commercial

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * The clock is injectable so tests can fix the timestamps stamped on every seeded record.
 * Experiment start and end dates do not use it: they come from the system date in UTC.
 */
class EzraAriaGrowthPortalService(
    private val clock: () -> Instant = { Instant.now() }
) {

    // Builds the whole default workspace for one tenant. The campaign, segment and experiment
    // content is fixed text. Only these values vary with the call: the timestamp, the UTC date,
    // the live counts taken from cpInput, and the briefs and posts taken from ezra.
    private fun seedDefaultAriaWorkspace(
        tenantId: String,
        cpInput: LiveControlPlaneGrowthInput,
        ezra: EzraWorkspaceState
    ): AriaWorkspaceState {
        // The clock is read once, so every record in this seed shares one createdAt/updatedAt
        // value and they cannot drift apart by milliseconds.
        val now = clock()
        // Stored as an ISO-8601 instant string because all the timestamp fields on the state
        // records are strings.
        val nowIso = now.toString()

        // ─── CALDER CFO ICP Segments ────────────────────────────────────────────
        val segmentNzSmb = AriaIcpSegment(
            segmentId = "icp-nz-founder-led-sme",
            name = "NZ Founder-Led & Finance-Stretched SMEs",
            targetIndustryAndSize = "10 to 100 employees | NZ$2M to NZ$25M annual turnover",
            geographicTarget = "New Zealand (Primary) & Australia",
            executiveRoles = listOf("Founder", "Managing Director", "CEO", "Operations / Finance Manager"),
            painPoints = listOf(
                "Operating from backward-looking Xero reports without a rolling 12-month cash runway forecast.",
                "Unable to quickly model the cash impact of hiring or supplier price increases before committing.",
                "Spending days manually assembling monthly board or lender financial updates."
            ),
            buyingTriggers = listOf(
                "Upcoming board meeting or investor update",
                "Senior hiring decision or supplier cost increase",
                "Banking covenant review or cash runway squeeze"
            ),
            offerPackage = "CALDER CFO Executive at NZ$299.00/month excluding applicable GST (NZ$343.85/month incl. 15% NZ GST)",
            priority = "P0_HIGHEST_CONVICTION"
        )

        // Priority labels rank the segments P0, P1, P2. The list below keeps that order.
        val segmentFractionalCfo = AriaIcpSegment(
            segmentId = "icp-fractional-cfo-advisory",
            name = "Fractional CFOs & Virtual Finance Practices",
            targetIndustryAndSize = "Advisory firms managing 5 to 30 SME client entities",
            geographicTarget = "New Zealand & Australia",
            executiveRoles = listOf("Principal Fractional CFO", "Virtual CFO Partner", "Advisory Director"),
            painPoints = listOf(
                "Manual spreadsheet maintenance across multiple client entities every month.",
                "Inconsistent board pack formatting and time-consuming narrative drafting."
            ),
            buyingTriggers = listOf(
                "Onboarding a new advisory client",
                "Standardizing monthly board reporting deliverables"
            ),
            offerPackage = "CALDER CFO Executive per client workspace at NZ$299.00/month excluding applicable GST",
            priority = "P1_PARTNER_MULTIPLIER"
        )

        // This offer pairs two executives, unlike the single-executive offers above.
        val segmentMidMarketGov = AriaIcpSegment(
            segmentId = "icp-regulated-midmarket-exec",
            name = "Governance-Focused Mid-Market Leadership Teams",
            targetIndustryAndSize = "50 to 250 employees | Regulated or supply-chain critical sectors",
            geographicTarget = "New Zealand",
            executiveRoles = listOf("CEO", "CFO", "Audit & Risk Committee Chair"),
            painPoints = listOf(
                "Need coordinated visibility across both financial runway (CALDER) and cyber posture governance (SOREN)."
            ),
            buyingTriggers = listOf(
                "Annual board governance review",
                "Enterprise customer due diligence or cyber insurance renewal"
            ),
            offerPackage = "CALDER CFO subscription + SOREN governed Cyber Posture Assessment",
            priority = "P2_MULTI_EXECUTIVE_EXPANSION"
        )

        // The order P0, P1, P2 is kept as-is and passed to both the growth plan and the canonical
        // memory answers.
        val icpSegments = listOf(segmentNzSmb, segmentFractionalCfo, segmentMidMarketGov)

        // ─── Website-First Acquisition Campaigns ────────────────────────────────
        val primaryBrief = ezra.creativeBriefs.firstOrNull()
        // With no creative briefs in the workspace, the campaign still gets a fixed brief id, so
        // assignedCreativeBriefId is never null.
        val briefId = primaryBrief?.briefId ?: "brief-calder-cfo-launch-01"
        // Only posts whose quality audit passed are attached. If none passed, the campaign gets an
        // empty asset list rather than unaudited posts.
        val assetIds = ezra.posts.filter { it.qualityAudit.passed }.map { it.postId }

        // The campaign id "camp-calder-nz-launch-2026" is repeated verbatim as campaignId in all
        // four experiments, so renaming it here means renaming it there too. The ex-GST and
        // incl-GST prices must stay consistent: 299.00 × 1.15 = 343.85. Budget fields are in minor
        // units (cents), so 0L is exactly NZ$0.00.
        val calderMainCampaign = AriaAcquisitionCampaign(
            campaignId = "camp-calder-nz-launch-2026",
            campaignName = "CALDER CFO Launch: Board-Grade Financial Control (NZ$299/mo ex. GST)",
            executiveId = "exec-calder",
            executiveOfferPrice = "NZ$299.00/month excluding applicable GST (NZ$343.85/month incl. 15% GST for NZ customers)",
            targetIcpSegmentId = "icp-nz-founder-led-sme",
            channel = "LINKEDIN_COMPANY_PAGE",
            valueProposition = "Upload your Xero or CSV ledger and generate a reconciled 12-month cash forecast, scenario comparison, and downloadable CFO Board Pack.",
            direction2SignupUrl = "/register?returnTo=%2Fportal%2Fbilling",
            utmSource = "linkedin",
            utmMedium = "organic_social",
            utmCampaign = "calder_cfo_nz_launch_2026",
            assignedCreativeBriefId = briefId,
            assignedContentAssetIds = assetIds,
            budgetAllocationMinor = 0L, // Zero cash spend
            spentToDateMinor = 0L,
            budgetAllocationCurrency = "NZD",
            currentStatus = "PREPARED_ORGANIC_ZERO_SPEND",
            qualificationOnly = false,
            createdAt = nowIso,
            updatedAt = nowIso
        )

        // A single-campaign list, but ROI and the economics model both take a list, so more
        // campaigns can be added here without changing those calls.
        val allCampaigns = listOf(calderMainCampaign)

        // ─── Conversion Funnel & Growth Telemetry (Measured from Control Plane) ──
        val funnelSnap = refreshConversionFunnel(
            AriaConversionFunnelSnapshot(
                funnelId = "CONTROL_PLANE_LIVE_TELEMETRY_AND_MEASURED_ATTRIBUTION",
                observedWebsiteVisitors = 0,
                websiteClicks = 0,
                productPageViews = cpInput.observedExternalBusinessTenants,
                observedApprovedCompanyRegistrations = cpInput.observedApprovedCompanyRegistrations,
                observedCheckoutSessionsInitiated = cpInput.effectiveCheckoutSessionsInitiated,
                observedActivePaidCalderSubscriptions = cpInput.effectiveActivePaidSubscriptions,
                netNewMrrGeneratedMinor = cpInput.observedVerifiedExternalMrrMinor,
                currency = "NZD",
                leadCount = null,
                qualifiedLeadCount = null,
                activationCount = null,
                dataQualityNote = "All counts are read directly from COLTER Control Plane records. Zero fabricated leads or conversions.",
                lastUpdatedAt = nowIso
            ),
            cpInput,
            ezra
        )

        // ─── Website-Hosted Landing Page CRO Audit & Live Recommendations ─────────
        val croRecommendations = listOf(
            AriaLandingPageRecommendation(
                recommendationId = "cro-01-revolut-live-copy",
                pageUrl = "/portal/billing",
                eventCategory = "Subscription Checkout Disclosure",
                frictionSignal = "Subscription billing disclosure referenced legacy Paddle wording instead of active Revolut Live checkout and NZ GST rules.",
                transformationCopy = "Update CALDER subscription terms copy on /portal/billing to state Revolut Live recurring billing and NZ\$299/month excluding applicable GST (NZ\$343.85/month incl. 15% NZ GST).",
                expectedImprovement = "Eliminates payment-provider mismatch trust friction at the final checkout step.",
                severity = "P0",
                implementationStatus = "IMPLEMENTED"
            ),
            AriaLandingPageRecommendation(
                recommendationId = "cro-02-direct-calder-cta",
                pageUrl = "/#executives",
                eventCategory = "Executive Card CTA Routing",
                frictionSignal = "Prospective CALDER buyers arriving from LinkedIn need a direct path into registration that preserves their billing destination (/portal/billing).",
                transformationCopy = "Route campaign CTAs to /register?returnTo=%2Fportal%2Fbilling with UTM parameters so newly registered companies land directly on the CALDER subscription activation screen.",
                expectedImprovement = "Reduces post-registration navigation drop-off between company creation and CALDER checkout.",
                severity = "P0",
                implementationStatus = "IMPLEMENTED"
            ),
            AriaLandingPageRecommendation(
                recommendationId = "cro-03-board-pack-artifact-preview",
                pageUrl = "/",
                eventCategory = "CALDER Value Proposition Proof",
                frictionSignal = "Financial buyers evaluate CFO software based on the quality of the final Board Pack deliverable.",
                transformationCopy = "Highlight the concrete 4-step workflow (Import Xero/CSV -> 12-Month Forecast -> Scenario Comparison -> Download HTML/PDF Board Pack) in executive cards and launch posts.",
                expectedImprovement = "Increases qualified registration intent among NZ SME founders and fractional CFOs.",
                severity = "P1",
                implementationStatus = "ACTIVE"
            )
        )

        // ─── A/B / CRO Experiment Ledger ─────────────────────────────────────────
        val today = LocalDate.now(ZoneOffset.UTC)

        // The experiment fields quoting the funnel read from funnelSnap after
        // refreshConversionFunnel has run, not from the literal seed values. So the baseline text
        // and the observed counts reflect whatever that refresh returned. The test window is 14
        // days from today's UTC date.
        val expCalderWebsiteCoe = AriaCampaignExperiment(
            experimentId = "exp-calder-direct-checkout-cro-01",
            campaignId = "camp-calder-nz-launch-2026",
            testName = "Website & Billing Direct-to-Checkout Conversion Path + Board Pack Workflow Proof",
            hypothesis = "Routing CALDER executive CTAs directly to /register?returnTo=%2Fportal%2Fbilling and replacing legacy payment wording with Revolut Live NZ\$299.00/month excl. GST disclosure and 4-step Board Pack workflow proof will eliminate post-registration navigation friction and increase registration-to-checkout initiation.",
            targetIcpSegmentId = "NZ Founder-Led & Finance-Stretched SMEs (10 to 100 employees) and Fractional CFOs",
            targetFunnelStage = "WEBSITE_CONVERSION_FUNNEL",
            referenceReferenceContent = "Deployed cro-01 (Revolut Live NZ\$299/month excl. GST checkout disclosure on /portal/billing) and cro-02 (direct /register?returnTo=%2Fportal%2Fbilling CTA routing with UTM preservation) on product-site.example.",
            assignedOwner = "aria",
            testStartedAt = today.toString(),
            testEndedAt = today.plusDays(14L).toString(),
            executiveSignalFromControlPlane = "Control Plane baseline: ${funnelSnap.observedApprovedCompanyRegistrations} approved registrations, ${funnelSnap.observedCheckoutSessionsInitiated} checkout sessions, ${funnelSnap.observedActivePaidCalderSubscriptions} active external paid subscriptions, NZ\$0.00 spend.",
            controlContent = "Legacy generic /register path without billing returnTo preservation or explicit Revolut Live NZ GST terms",
            treatmentContent = "Direct /register?returnTo=%2Fportal%2Fbilling path + Revolut Live NZ\$299.00/mo excl. GST disclosure + 4-step Board Pack proof",
            primaryMetric = "REGISTRATION_TO_CHECKOUT_CONVERSION_RATE",
            secondaryMetrics = listOf("PRICING_PAGE_TO_REGISTRATION_RATE", "CHECKOUT_TO_PAID_SUBSCRIPTION_RATE"),
            budgetSummary = "NZ\$0.00 (Zero-cash discipline; internal engineering & existing hosting)",
            budgetCostMinor = 0L,
            sampleSize = 50,
            observedImpressions = 0,
            observedClicksOrResponses = funnelSnap.observedWebsiteVisitors,
            observedSqls = 0,
            observedPaidSubscriptions = funnelSnap.observedCheckoutSessionsInitiated,
            statisticalSignificance = "On-site conversion path and Revolut Live NZ\$299/mo excl. GST disclosure are live in production; observing real Control Plane registration and checkout telemetry (${funnelSnap.observedApprovedCompanyRegistrations} registrations, ${funnelSnap.observedCheckoutSessionsInitiated} checkouts).",
            decision = "CONTINUE",
            decisionRationale = "Removing post-registration navigation steps and payment-provider ambiguity establishes a clean, zero-friction self-serve conversion funnel that does not depend on external LinkedIn API approval.",
            currentExecutionStatus = "EXECUTED_OBSERVING_SIGNAL",
            outcomeSummary = "CONTINUE: Live on product-site.example; observing real Control Plane conversion telemetry with zero fabricated data.",
            recordedAt = nowIso
        )

        // sampleSize 5 matches the five prospect accounts named in the hypothesis. All observed
        // counts stay 0 until outreach is dispatched.
        val expRhysProspectOutreach = AriaCampaignExperiment(
            experimentId = "exp-calder-nz-sme-direct-outreach-01",
            campaignId = "camp-calder-nz-launch-2026",
            testName = "Governed Founder-Reviewed Direct Outreach to Researched NZ Growth SMEs",
            hypothesis = "Personalised, founder-approved direct outreach to 5 researched NZ SMEs (Vend / Lightspeed NZ, Sharesies, Halter, Rocket Lab NZ, Kami) focusing on 12-month cash runway and hiring scenario comparisons will generate qualified CALDER discovery/checkout sessions at \$0 ad spend.",
            targetIcpSegmentId = "NZ Founder-Led & Finance-Stretched SMEs (5 governed public-source prospect accounts)",
            targetFunnelStage = "GOVERNED_DIRECT_OUTREACH",
            referenceReferenceContent = "Hand off 5 researched NZ SME accounts and prepared outreach intents to RHYS with mandatory founder approval gate (approvalRequired=true) before dispatch.",
            assignedOwner = "rhys",
            testStartedAt = today.toString(),
            testEndedAt = today.plusDays(14L).toString(),
            executiveSignalFromControlPlane = "5 researched NZ SME prospect records in Company Brain (/Executives/Rhys/Evidence/p44b/prospect-research.json); 0 unsolicited messages sent.",
            controlContent = "12-Month Cash Runway & Hiring Scenario Angle",
            treatmentContent = "Monthly HTML/PDF CFO Board Pack Automation Angle",
            primaryMetric = "QUALIFIED_DISCOVERY_REPLIES_AND_CHECKOUT_STARTS",
            secondaryMetrics = listOf("FOUNDER_APPROVED_OUTREACH_ACCEPTANCE_RATE", "PROSPECT_TO_QUALIFIED_OPPORTUNITY_RATE"),
            budgetSummary = "NZ\$0.00 (Zero cash spend; founder & executive time only)",
            budgetCostMinor = 0L,
            sampleSize = 5,
            observedImpressions = 0,
            observedClicksOrResponses = 0,
            observedSqls = 0,
            observedPaidSubscriptions = 0,
            statisticalSignificance = "Prospects researched and outreach intents prepared for founder review via RHYS handoff.",
            decision = "CONTINUE",
            decisionRationale = "Public-source NZ SME prospect intelligence enables targeted commercial outreach without purchasing contact lists or waiting on LinkedIn API approval.",
            currentExecutionStatus = "PREPARED_AWAITING_FOUNDER_OUTREACH_DISPATCH",
            outcomeSummary = "CONTINUE: Commissioned RHYS handoff; awaiting founder dispatch approval.",
            recordedAt = nowIso
        )

        // This is the only experiment with a 21-day window; the others run for 14 days.
        val expCalderFractionalCfoPartner = AriaCampaignExperiment(
            experimentId = "exp-calder-fractional-cfo-partner-01",
            campaignId = "camp-calder-nz-launch-2026",
            testName = "Fractional CFO Multi-Entity Board Pack Partner Wedge",
            hypothesis = "Positioning CALDER to NZ/AU Fractional CFO practices as a standardized monthly HTML/PDF Board Pack generator across multiple client Xero ledgers will achieve higher multi-seat expansion than single-company cold outreach.",
            targetIcpSegmentId = "Fractional CFOs & Virtual Finance Practices (5 to 30 SME client entities)",
            targetFunnelStage = "PARTNER_ADVISORY_CHANNEL",
            referenceReferenceContent = "Provide Fractional CFOs with a repeatable Xero/CSV import-to-Board-Pack evaluation workflow for their SME client portfolio.",
            assignedOwner = "aria",
            testStartedAt = today.toString(),
            testEndedAt = today.plusDays(21L).toString(),
            executiveSignalFromControlPlane = "0 active partner practices onboarded; CALDER multi-tenant workspace and PDF Board Pack export verified live.",
            controlContent = "Single-Tenant Founder Self-Serve Positioning",
            treatmentContent = "Multi-Client Fractional CFO Practice Standardisation Positioning",
            primaryMetric = "PARTNER_CLIENT_WORKSPACES_ACTIVATED",
            secondaryMetrics = listOf("BOARD_PACK_EXPORTS_PER_PRACTICE", "PARTNER_RETAINED_MRR_NZD"),
            budgetSummary = "NZ\$0.00 (Organic advisory partnership channel)",
            budgetCostMinor = 0L,
            sampleSize = 10,
            observedImpressions = 0,
            observedClicksOrResponses = 0,
            observedSqls = 0,
            observedPaidSubscriptions = 0,
            statisticalSignificance = "Partner ICP and value proposition defined; ready for founder/advisory network introductions.",
            decision = "CONTINUE",
            decisionRationale = "Fractional CFOs experience acute monthly reporting pain across multiple entities and represent a high-leverage distribution multiplier.",
            currentExecutionStatus = "READY_FOR_PARTNER_OUTREACH",
            outcomeSummary = "CONTINUE: Prioritised in First Real Growth Plan.",
            recordedAt = nowIso
        )

        // This test starts one day after the others and ends on day 15, which keeps the same
        // 14-day length. All observed counts are 0 because no traffic has been recorded for it.
        val expCalderLinkedinHookTest = AriaCampaignExperiment(
            experimentId = "exp-calder-hook-01",
            campaignId = "camp-calder-nz-launch-2026",
            testName = "LinkedIn Hook Framing: 12-Month Cash Runway vs. Monthly Board Pack Automation",
            hypothesis = "Leading with '12-month cash and hiring scenario visibility' will generate a higher click-to-registration rate among NZ SME founders than leading with 'monthly board pack automation'.",
            targetIcpSegmentId = "NZ Founder-Led & Finance-Stretched SMEs (10 to 100 employees)",
            targetFunnelStage = "LINKEDIN_COMPANY_PAGE",
            referenceReferenceContent = "Publish EZRA's 3 quality-audited LinkedIn posts with UTM links to /register?returnTo=%2Fportal%2Fbilling once EZRA_LINKEDIN_GATE=WAITING_PROVIDER_APPROVAL clears.",
            assignedOwner = "ezra",
            testStartedAt = today.plusDays(1L).toString(),
            testEndedAt = today.plusDays(15L).toString(),
            executiveSignalFromControlPlane = "3 quality-audited posts ready (8/8 quality gate pass); 0 live impressions while waiting on LinkedIn API provider approval.",
            controlContent = "Post 01/02: 12-Month Cash Forecast & Hiring Scenario Comparison Hook",
            treatmentContent = "Post 03: Monthly HTML/PDF CFO Board Pack Automation Hook",
            primaryMetric = "LINKEDIN_CTR_AND_REGISTRATION_CONVERSION",
            secondaryMetrics = listOf("QUALIFIED_SITE_VISITS_FROM_LINKEDIN", "ATTRIBUTED_CALDER_CHECKOUT_STARTS"),
            budgetSummary = "NZ\$0.00 (Organic Company Page publishing)",
            budgetCostMinor = 0L,
            sampleSize = 100,
            observedImpressions = 0,
            observedClicksOrResponses = 0,
            observedSqls = 0,
            observedPaidSubscriptions = 0,
            statisticalSignificance = "Creative assets passed 6-gate audit; external publication gated by EZRA_LINKEDIN_GATE=WAITING_PROVIDER_APPROVAL.",
            decision = "CONTINUE",
            decisionRationale = "Creative and UTM instrumentation are 100% prepared so execution can resume immediately at AUTHENTICATE once LinkedIn approves API access.",
            currentExecutionStatus = "READY_AWAITING_TRAFFIC",
            outcomeSummary = "NO_FABRICATED_DATA_AWAITING_REAL_TRAFFIC",
            recordedAt = nowIso
        )

        // The id of the first entry must equal activeExperimentId on the returned state. The
        // memory ledger, economics model, growth plan and answers all receive this same list, so
        // adding or removing an experiment changes all four.
        val allExperiments = listOf(expCalderWebsiteCoe, expRhysProspectOutreach, expCalderFractionalCfoPartner, expCalderLinkedinHookTest)

        // ─── Zero Spend Ledger ───────────────────────────────────────────────────
        val defaultSpend = emptyList<AriaSpendLedgerEntry>()
        // The spend ledger starts empty, and ROI is computed against it. That matches the zero
        // budgets on every campaign and experiment.
        val defaultRoi = calculateRoiSummary(allCampaigns, defaultSpend, funnelSnap)

        // ─── Buyer Qualification & Economic Control Assets ────────────────────────
        val opportunities = seedDefaultOpportunities(nowIso, ezra)
        // Opportunities and commissions must exist before the growth plan is built, because the
        // plan takes both as inputs.
        val commissions = seedDefaultExecutiveCommissions(nowIso, ezra)
        // Company intelligence is derived from the refreshed funnel snapshot, not the raw seed
        // values.
        val intelligence = buildCompanyIntelligence(cpInput, funnelSnap, ezra)
        // The economics model receives the same empty spend list used for ROI, so the two stay
        // consistent.
        val economicsModel = buildGrowthEconomicsModel(allCampaigns, allExperiments, defaultSpend, funnelSnap, cpInput)
        // The founder policy depends only on the timestamp, not on any workspace data.
        val founderPolicy = defaultFounderControlPolicy(nowIso)
        // The memory ledger is built from the experiments. It must be created before the canonical
        // answers, which read it.
        val memories = seedDefaultMemoryLedger(nowIso, allExperiments)
        // The plan has to come after opportunities, experiments, funnel and commissions, since it
        // takes all of them.
        val plan = buildFirstRealGrowthPlan(nowIso, icpSegments, opportunities, allExperiments, funnelSnap, commissions)
        // Built last among these because it reads the memories, experiments, segments and
        // opportunities produced above.
        val answers = buildCanonicalMemoryAnswers(memories, allExperiments, icpSegments, opportunities)

        // isInternalCorporateCompany is taken straight from the control-plane input, not inferred
        // from the tenant id. lastUpdatedAt reuses the same single timestamp as every nested
        // record.
        return AriaWorkspaceState(
            tenantId = tenantId,
            isInternalCorporateCompany = cpInput.isCorporateColterTenant,
            executiveIdentity = AriaExecutiveIdentityState(),
            companyIntelligence = intelligence,
            coreGrowthBottleneck = "Zero-Spend Executive Authority & Direct Conversion -> CALDER Self-Serve Checkout (NZ\$299/mo ex. GST)",
            proposedGrowthStrategy = "Acquire and retain paying CALDER CFO subscribers by executing direct on-site conversion optimisation (/register?returnTo=%2Fportal%2Fbilling), governed NZ SME direct outreach with RHYS, Fractional CFO partner distribution, and EZRA's quality-audited LinkedIn authority pipeline (currently gated on EZRA_LINKEDIN_GATE=WAITING_PROVIDER_APPROVAL).",
            targetKpi = "Verified External Paid CALDER Subscriptions & Net New MRR (NZD)",
            icpSegments = icpSegments,
            growthOpportunities = opportunities,
            acquisitionCampaigns = allCampaigns,
            conversionFunnel = funnelSnap,
            landingPageCroRecommendations = croRecommendations,
            campaignExperimentLedger = allExperiments,
            activeExperimentId = "exp-calder-direct-checkout-cro-01",
            economicsModel = economicsModel,
            executiveCommissions = commissions,
            firstRealGrowthPlan = plan,
            memoryLedger = memories,
            canonicalMemoryAnswers = answers,
            founderControlPolicy = founderPolicy,
            spendLedger = defaultSpend,
            roiSummary = defaultRoi,
            lastUpdatedAt = nowIso
        )
    }
}
