package app.host.commercial

import java.time.Instant

class EzraAriaGrowthPortalService(
    private val clock: () -> Instant = { Instant.now() },
) {

    // ── Company intelligence ───────────────────────────────────────

    private fun buildCompanyIntelligence(
        cpInput: LiveControlPlaneGrowthInput,
        funnel: AriaConversionFunnelSnapshot,
        brand: EzraWorkspaceState,
    ): AriaCompanyIntelligence {
        // Every item built in this run shares this single timestamp. It comes from the injected
        // clock, so tests can pin it.
        val nowIso = clock().toString()
        // The excluding-GST and including-GST strings are written out by hand and are not derived
        // from cpInput. 299.00 × 1.15 = 343.85. If the price or the GST rate changes, both strings
        // have to be updated together.
        val nzPrice = "NZ\$299.00/month excluding applicable GST"
        val nzTotal = "NZ\$343.85/month including 15% GST for New Zealand domestic customers"
        // Each product is passed positionally: id, slug, display title, status, pricing text,
        // billing channel and capabilities. The order has to match the
        // AriaCompanyProductIntelligence constructor.
        val products = listOf(
            AriaCompanyProductIntelligence(
                "exec-calder",
                "calder",
                "CALDER | Chief Financial Officer (COMPLETE_FROZEN)",
                "COMMERCIALLY_LIVE_REVOLUT_FROZEN",
                "$nzPrice ($nzTotal)",
                "${cpInput.billingProvider} (${cpInput.billingEnvironment})",
                listOf(
                    "Xero export & CSV transaction import and reconciliation",
                    "12-month baseline cash flow and operating margin forecast",
                    "Hiring, revenue shift, and cost-reduction scenario comparisons",
                    "Grounded AI CFO consultation backed by imported ledger rows",
                    "Downloadable HTML and PDF CFO Board Packs",
                ),
            ),
            AriaCompanyProductIntelligence(
                "soren-assessments",
                "soren",
                "SOREN | Chief Information Security Officer",
                "COMMERCIALLY_AVAILABLE_GOVERNED_ORDERS",
                "Tiered fixed-scope Cyber Posture Assessments and vCISO retainers (NZD, excluding applicable GST)",
                "GOVERNED_ORDER_INVOICING",
                listOf(
                    "Multi-framework cyber posture assessment (NIST CSF 2.0, Essential Eight, NZISM, ISO 27001, CIS v8)",
                    "Evidence collection, applicability scoping, and board-ready CISO reporting",
                ),
            ),
            AriaCompanyProductIntelligence(
                "exec-ezra",
                "ezra",
                "EZRA | Chief Brand Officer",
                "ENGINEERING_READY_EXTERNAL_PROVIDER_BLOCKED (EZRA_LINKEDIN_GATE=${brand.linkedInIntegration.externalProviderGate})",
                "Internal COLTER Executive (Brand, Narrative, Editorial, Social Publishing)",
                "INTERNAL_EXECUTIVE",
                listOf(
                    "6-gate Content Quality & Claim Audit (8/8 deterministic & independent review pass at SHA da18c1c7ab3b3cd4c2fc6053c3f2d01a0df4ee7e)",
                    "Brand guidelines, creative briefs, and LinkedIn Company Page publishing pipeline",
                ),
            ),
        )
        // At least five qualified targets: the five researched NZ SME prospects.
        val targetedPaidSubscribers = maxOf(5, funnel.observedApprovedCompanyRegistrations)
        // Turns the minor-unit figure into major units with two decimals, so 29900 becomes
        // "299.00". String.format uses the default locale, so under some locales the decimal
        // separator is a comma rather than a point.
        val verifiedMrr = String.format("%.2f", funnel.observedVerifiedExternalMrrMinor / 100.0)
        // Every observed funnel count appears alongside the five researched prospects. This way
        // the floored target count can always be traced back to its inputs.
        val targetedPaidSubscribersEvidence = "Observed ${funnel.observedExternalBusinessTenants} external business tenant(s), ${funnel.observedApprovedCompanyRegistrations} approved registration(s), ${funnel.observedCheckoutSessionsInitiated} checkout session(s), and ${funnel.observedActivePaidCalderSubscriptions} active external paid CALDER subscription(s) (verified MRR: NZ\$$verifiedMrr); plus 5 governed NZ SME prospect profiles researched for founder-reviewed outreach."
        // The arguments are positional: name, tagline, summary, products, current paid
        // subscribers, target, evidence, proof points, goals, source references and timestamp. The
        // observed paid count and the floored target are kept as separate values.
        return AriaCompanyIntelligence(
            "COLTER LIMITED",
            "Digital Executive Infrastructure for Commercial Financial Control and Cyber Governance",
            "COLTER equips founder-led SMEs, CFOs, and advisory practices with accountable digital executives that turn Xero and CSV financial exports into reconciled 12-month cash forecasts, scenario comparisons, and downloadable CFO Board Packs.",
            products,
            funnel.observedActivePaidCalderSubscriptions,
            targetedPaidSubscribers,
            targetedPaidSubscribersEvidence,
            brand.guidelines.approvedProofPoints,
            listOf(
                "Acquire first external paying CALDER CFO subscribers at NZ\$299.00/month excluding applicable GST with zero unapproved paid media spend.",
                "Convert high-intent website visitors via direct /register?returnTo=%2Fportal%2Fbilling routing and transparent Revolut Live checkout disclosure.",
                "Establish fractional CFO and virtual finance practice partner distribution across New Zealand and Australia.",
                "Activate EZRA LinkedIn Company Page organic acquisition immediately upon LinkedIn API provider approval (EZRA_LINKEDIN_GATE=WAITING_PROVIDER_APPROVAL).",
            ),
            listOf(
                "CONTROL_PLANE_LIVE_TELEMETRY",
                "/Company/Growth/Acquisition/CALDER-CFO-Commercial-Acquisition-Launch.md",
                "/Executives/Rhys/Evidence/p44b/prospect-research.json",
                "calder://commercial-terms/exec-calder/nzd-29900-month",
            ),
            nowIso,
        )
    }

    // Totals recorded spend and experiment cost, then derives CAC, payback,
    // pipeline value and a per-channel breakout from the observed funnel.
    private fun buildGrowthEconomicsModel(
        campaigns: List<AriaAcquisitionCampaign>,
        experiments: List<AriaCampaignExperiment>,
        spendLedger: List<AriaSpendLedgerEntry>,
        funnel: AriaConversionFunnelSnapshot,
        cpInput: LiveControlPlaneGrowthInput,
    ): AriaGrowthEconomicsModel {
        // Recorded spend and experiment cost are totalled separately and stay in minor units. Both
        // totals are 0 when their lists are empty.
        val totalSpend = spendLedger.sumOf { it.amountMinor }
        val totalExperimentCost = experiments.sumOf { it.costMinor }
        val paidCustomers = funnel.observedActivePaidCalderSubscriptions
        val mrrMinor = funnel.observedVerifiedExternalMrrMinor
        // CAC is blank unless there is at least one paid customer and some recorded spend. This
        // avoids dividing by zero and avoids reporting a CAC of zero when nothing was spent. The
        // division is integer division in minor units, so 100000 spread over 3 customers gives
        // 33333 and the remainder is dropped.
        val cacMinor: Long? = if (paidCustomers > 0 && totalSpend > 0L) totalSpend / paidCustomers else null
        // Months of the NZ$299.00 subscription needed to recover CAC, rounded to two decimals.
        val paybackMonths: Double? =
            if (cacMinor != null && cacMinor > 0L) Math.round(cacMinor / 29900.0 * 100.0) / 100.0 else null
        // This applies the same floor of five as targetedPaidSubscribers in the company
        // intelligence, so the pipeline is never modelled on fewer than five qualified accounts.
        // For example, 2 approved registrations still count as 5.
        val qualifiedCount = maxOf(funnel.observedApprovedCompanyRegistrations, 5)
        // Annual pipeline is qualified accounts × monthly price in minor units × 12. With 5
        // accounts at 29900 that gives 5 × 29900 × 12 = 1,794,000 minor units (NZ$17,940.00). If
        // the price is an Int, Kotlin promotes it to Long through the 12L factor, but
        // qualifiedCount × price is multiplied first.
        val annualizedPipelineMinor = qualifiedCount * cpInput.primaryOfferPriceAmountMinor * 12L

        // The website channel reports the observed funnel. The other two channels report zero
        // activity. Only the LinkedIn channel carries campaign budget and total ledger spend, so
        // all recorded spend is attributed to it.
        val channelItems = listOf(
            AriaChannelEconomicsItem(
                "WEBSITE_DIRECT_AND_CRO_FUNNEL",
                0L,
                0L,
                funnel.observedWebsiteVisitors,
                funnel.observedApprovedCompanyRegistrations,
                paidCustomers,
                mrrMinor,
                if (paidCustomers > 0) 0L else null,
                "Highest immediate marginal value: zero cash outlay, live today without external provider blockers, directly improves registration-to-checkout conversion for every subsequent channel.",
            ),
            AriaChannelEconomicsItem(
                "FOUNDER_LED_AND_GOVERNED_DIRECT_OUTREACH",
                0L,
                0L,
                0,
                0,
                0,
                0L,
                null,
                "High near-term marginal value: 5 NZ SME accounts researched with public evidence; zero cash cost; requires founder review before RHYS dispatch.",
            ),
            AriaChannelEconomicsItem(
                "LINKEDIN_COMPANY_PAGE_ORGANIC",
                campaigns.sumOf { it.allocatedBudgetMinor },
                totalSpend,
                0,
                0,
                0,
                0L,
                null,
                "3 quality-audited posts prepared by EZRA at NZ\$0.00 spend; marginal execution currently gated by EZRA_LINKEDIN_GATE=WAITING_PROVIDER_APPROVAL.",
            ),
        )

        // This list gives the reasons the economics are incomplete, and it is never empty because
        // the attribution note is always added.
        val missingInputs = buildList {
            // A visitor count below 100 marks conversion rates as too small a sample to rely on.
            // The rates are still passed through as they are.
            if (funnel.observedWebsiteVisitors < 100) {
                add("Top-of-funnel website visitor sample size (<100 visitors) is currently insufficient to compute statistically significant visitor-to-registration conversion rates.")
            }
            // This check only looks at paid customers. If there are paid customers but spend is
            // zero, CAC stays null and no note is added here.
            if (paidCustomers == 0) {
                add("Realized Customer Acquisition Cost (CAC) and payback months require at least 1 settled external paid subscription and non-zero attributed acquisition spend.")
            }
            add("Channel-level multi-touch attribution requires live UTM click stream volume from LinkedIn (currently waiting on EZRA_LINKEDIN_GATE=WAITING_PROVIDER_APPROVAL) or direct founder outreach responses.")
        }

        // The arguments are positional and mix precomputed rates taken straight from the funnel
        // with values computed above. Keep the order in line with the AriaGrowthEconomicsModel
        // constructor.
        return AriaGrowthEconomicsModel(
            "calder",
            cpInput.primaryOfferCurrency,
            cpInput.primaryOfferPriceAmountMinor,
            cpInput.nzTotalInclGstAmountMinor,
            totalSpend,
            totalExperimentCost,
            cacMinor,
            funnel.visitorToRegistrationRatePct,
            funnel.registrationToCheckoutRatePct,
            funnel.checkoutToPaidRatePct,
            qualifiedCount,
            annualizedPipelineMinor,
            mrrMinor,
            paybackMonths,
            channelItems,
            "Under COLTER's zero-cash discipline (\$0.00 unapproved spend ceiling), marginal return is maximised by executing on-site conversion optimisation (cro-01, cro-02, cro-03) and founder-reviewed direct outreach to the 5 researched NZ SME accounts while LinkedIn API approval is pending.",
            missingInputs,
            "Canonical unit price verified with CALDER: NZ\$299.00/month excl. GST (NZ\$3,588.00 annualized ACV excl. GST per single-entity seat). Zero economics figures are invented; missing conversion denominators are explicitly surfaced.",
        )
    }

    // Builds the fixed starting set of five opportunities ranked 1 to 5, all stamped with the same
    // nowIso. Each has zero estimated ARR and zero cash budget, so they add nothing to the
    // economics totals.
    private fun seedDefaultOpportunities(
        nowIso: String,
        ezraState: EzraWorkspaceState,
    ): List<AriaGrowthOpportunity> {
        // The LinkedIn entry builds its status and required systems from the live gate value. That
        // means its status string changes whenever the gate changes. The other four statuses are
        // fixed.
        return listOf(
            AriaGrowthOpportunity(
                id = "opp-website-direct-checkout-cro",
                title = "Website & Billing Direct-to-Checkout Conversion Funnel + Board Pack Proof",
                channel = "WEBSITE_CONVERSION",
                targetAudience = "icp-nz-founder-led-sme (High-intent visitors on growth-portal.example and /portal/billing)",
                conversionThesis = "Routing executive CTAs directly to /register?returnTo=%2Fportal%2Fbilling with Revolut Live NZ\$299/month excl. GST disclosure and concrete 4-step Board Pack proof will eliminate post-registration drop-off and increase registration-to-checkout initiation.",
                evidenceRefs = listOf(
                    "cro-01-revolut-live-copy and cro-02-direct-calder-cta implemented on live web app",
                    "Control Plane Revolut Live checkout verified at NZ\$299.00/month excl. GST",
                ),
                expectedOutcome = "Qualitative: High conversion lift on all inbound traffic; establishes clean self-serve checkout baseline without external API dependencies.",
                budgetAllocation = "NZ\$0.00 (Zero cash spend; internal engineering & existing hosting)",
                estimatedMonthlyArrMinor = 0L,
                riskLevel = "LOW (Implemented & active on growth-portal.example)",
                expectedPayback = "Immediate on every visitor session (14-day review cycle)",
                requiredExternalSystems = listOf("COLTER Control Plane registration & Revolut Live billing telemetry"),
                blockers = "Low traffic volume until outbound/social distribution scales.",
                measurementPlan = "REGISTRATION_TO_CHECKOUT_CONVERSION_RATE and CHECKOUT_TO_PAID_SUBSCRIPTION_RATE",
                priorityRank = 1,
                status = "ACTIVE_EXECUTING",
                createdAt = nowIso,
            ),
            AriaGrowthOpportunity(
                id = "opp-governed-nz-sme-direct-outreach",
                title = "Targeted Founder-Reviewed Direct Outreach to Qualified NZ Growth SMEs",
                channel = "DIRECT_OUTREACH",
                targetAudience = "icp-nz-founder-led-sme (5 researched NZ accounts: Vend / Lightspeed NZ, Sharesies, Halter, Rocket Lab NZ, Kami)",
                conversionThesis = "Personalised, founder-approved outreach referencing concrete 12-month cash runway and scenario comparison needs will convert researched NZ finance leaders into CALDER discovery/checkout sessions without waiting for LinkedIn API approval.",
                evidenceRefs = listOf(
                    "/Executives/Rhys/Evidence/p44b/prospect-research.json (5 public-source researched NZ companies)",
                    "OutreachIntentBuilder & PreparedMessageService ready with approvalRequired=true",
                ),
                expectedOutcome = "Qualitative: High commercial signal from decision-makers at NZ\$299.00/month excl. GST per converted seat; zero ad spend.",
                budgetAllocation = "NZ\$0.00 (Zero cash spend; founder & executive time only)",
                estimatedMonthlyArrMinor = 0L,
                riskLevel = "LOW_MEDIUM (Prospects researched; messages prepared for founder review)",
                expectedPayback = "7 to 14 days from founder dispatch",
                requiredExternalSystems = listOf("RHYS sales handoff execution", "Explicit founder approval per outreach message"),
                blockers = "Requires strict adherence to anti-spam and founder-approval guardrails.",
                measurementPlan = "QUALIFIED_DISCOVERY_REPLIES_AND_CALDER_CHECKOUT_STARTS",
                priorityRank = 2,
                status = "READY_FOR_EXECUTION",
                createdAt = nowIso,
            ),
            AriaGrowthOpportunity(
                id = "opp-fractional-cfo-partner-channel",
                title = "Fractional CFO & Virtual Finance Practice Multi-Entity Partner Programme",
                channel = "PARTNERSHIPS",
                targetAudience = "icp-fractional-cfo-advisory (NZ & AU Fractional CFO practices managing 5 to 30 SME clients)",
                conversionThesis = "Positioning CALDER as a standardised monthly Board Pack and 12-month scenario engine for fractional CFOs will unlock multi-entity distribution where one partner brings multiple NZ\$299/month client workspaces.",
                evidenceRefs = listOf(
                    "ICP-001 & icp-fractional-cfo-advisory pain point analysis: manual spreadsheet assembly across multiple client entities",
                    "CALDER supports instant Xero/CSV import and downloadable HTML/PDF Board Packs",
                ),
                expectedOutcome = "Qualitative: High leverage multiplier (multiple client workspaces per partner relationship).",
                budgetAllocation = "NZ\$0.00 (Organic partner development)",
                estimatedMonthlyArrMinor = 0L,
                riskLevel = "MEDIUM",
                expectedPayback = "14 to 30 days",
                requiredExternalSystems = listOf("CALDER multi-tenant workspace provisioning", "RHYS partner onboarding conversation"),
                blockers = "Partner sales cycle can be longer than single-founder self-serve checkout.",
                measurementPlan = "ACTIVE_PARTNER_PRACTICES_AND_CLIENT_WORKSPACES_PROVISIONED",
                priorityRank = 3,
                status = "PRIORITISED_NEXT",
                createdAt = nowIso,
            ),
            AriaGrowthOpportunity(
                id = "opp-assessment-led-cfo-ciso-funnel",
                title = "Cash Runway Diagnostic & Governed Cyber Posture Assessment Entry Funnel",
                channel = "ASSESSMENT_PRODUCT",
                targetAudience = "icp-regulated-midmarket-exec & icp-nz-founder-led-sme",
                conversionThesis = "Offering a structured Xero/CSV cash-runway diagnostic alongside SOREN's governed Cyber Posture Assessment creates a high-trust board governance wedge that converts into recurring CALDER subscriptions.",
                evidenceRefs = listOf(
                    "CALDER deterministic reconciliation + SOREN multi-framework assessment capabilities live in repo",
                ),
                expectedOutcome = "Qualitative: Medium-High ACV expansion across Finance (CALDER) and Security (SOREN).",
                budgetAllocation = "NZ\$0.00",
                estimatedMonthlyArrMinor = 0L,
                riskLevel = "MEDIUM",
                expectedPayback = "14 to 21 days",
                requiredExternalSystems = listOf("CALDER ledger import workspace", "SOREN governed assessment order flow"),
                blockers = "Requires clear positioning so buyers understand immediate self-serve CALDER checkout vs. scoped assessment.",
                measurementPlan = "DIAGNOSTIC_IMPORTS_TO_PAID_CALDER_CONVERSION_RATE",
                priorityRank = 4,
                status = "PRIORITISED_BACKLOG",
                createdAt = nowIso,
            ),
            AriaGrowthOpportunity(
                id = "opp-company-linkedin-organic-launch",
                title = "COLTER Company Page & Founder-Led LinkedIn Authority Campaign",
                channel = "COMPANY_AND_FOUNDER_LINKEDIN",
                targetAudience = "icp-nz-founder-led-sme & icp-fractional-cfo-advisory",
                conversionThesis = "Publishing EZRA's 3 quality-audited LinkedIn posts highlighting 12-month cash forecasting, hiring scenario modeling, and CFO Board Packs with UTM links to /register?returnTo=%2Fportal%2Fbilling will drive qualified organic registrations at \$0 ad spend.",
                evidenceRefs = listOf(
                    "EZRA quality gate 8/8 PASS at commit da18c1c7ab3b3cd4c2fc6053c3f2d01a0df4ee7e",
                    "3 launch posts audited and linked to camp-calder-nz-launch-2026",
                ),
                expectedOutcome = "Qualitative: High brand authority and organic inbound funnel once LinkedIn API access is approved.",
                budgetAllocation = "NZ\$0.00 (Zero paid media spend)",
                estimatedMonthlyArrMinor = 0L,
                riskLevel = "LOW (Creative & UTM instrumentation complete)",
                expectedPayback = "7 days post-publication once provider gate clears",
                requiredExternalSystems = listOf("EZRA_LINKEDIN_GATE=${ezraState.linkedInIntegration.externalProviderGate}", "Founder approval of first post"),
                blockers = "Externally gated on LinkedIn API provider approval (w_organization_social).",
                measurementPlan = "LINKEDIN_QUALIFIED_SITE_VISITS_AND_REGISTRATIONS",
                priorityRank = 5,
                status = "EXTERNAL_PROVIDER_BLOCKED_${ezraState.linkedInIntegration.externalProviderGate}",
                createdAt = nowIso,
            ),
        )
    }
}
