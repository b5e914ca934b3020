package app.host.commercial

// Seeds the default executive commission records and the memory ledger entries, and
// builds the first real growth plan from funnel telemetry and the supplied lists.
object EzraAriaGrowthPortalService {
    /**
     * These ids are lowercase here and are uppercased only when the commission ledger lines are
     * rendered.
     */
    private const val ARIA_EXECUTIVE_ID = "aria"
    private const val EZRA_EXECUTIVE_ID = "ezra"
    private const val RHYS_EXECUTIVE_ID = "rhys"
    private const val JUNO_EXECUTIVE_ID = "juno"
    private const val CALDER_EXECUTIVE_ID = "calder"

    /**
     * Only ezraState's LinkedIn gate is read; everything else in these records is fixed text.
     */
    private fun seedDefaultExecutiveCommissions(
        now: String,
        ezraState: EzraWorkspaceState
    ): List<AriaExecutiveCommissionRecord> {
        // The four records are rebuilt on every call with the same commission ids, so a caller
        // that persists them has to treat those ids as keys or it will store duplicates. Created
        // and updated timestamps both start at the same supplied time.
        return listOf(
            AriaExecutiveCommissionRecord(
                commissionId = "comm-aria-ezra-calder-launch",
                fromExecutiveId = ARIA_EXECUTIVE_ID,
                toExecutiveId = EZRA_EXECUTIVE_ID,
                targetSpecialistRole = "EZRA | Chief Brand Officer",
                directive = "Create and quality-audit a LinkedIn acquisition campaign for NZ CFOs and Founder-Led SMEs (10-100 staff) around CALDER's 12-month cash forecasting, scenario modeling, and downloadable CFO Board Packs at NZ\$299/month excluding applicable GST.",
                handoffBoundary = "ARIA owns campaign objective and UTM funnel measurement; EZRA owns brand narrative, 6-gate claim audit, and LinkedIn publication.",
                deliverableExpected = "Creative brief + 3 quality-audited LinkedIn posts routed to /register?returnTo=%2Fportal%2Fbilling.",
                forbiddenScope = "ARIA does not write final brand copy or bypass EZRA's 6-gate audit; EZRA does not own funnel conversion measurement.",
                linkedOpportunityId = "opp-company-linkedin-organic-launch",
                linkedExperimentId = "exp-calder-hook-01",
                status = "DELIVERED_HOLDING_AT_${ezraState.linkedInIntegration.externalProviderGate}",
                deliveryNotes = "EZRA delivered brief-calder-cfo-launch-01 and 3 quality-audited posts (100% pass rate). Live API publishing is frozen at EZRA_LINKEDIN_GATE=${ezraState.linkedInIntegration.externalProviderGate}.",
                createdAtIso = now,
                updatedAtIso = now
            ),
            AriaExecutiveCommissionRecord(
                commissionId = "comm-aria-calder-economics-check",
                fromExecutiveId = ARIA_EXECUTIVE_ID,
                toExecutiveId = CALDER_EXECUTIVE_ID,
                targetSpecialistRole = "CALDER | Chief Financial Officer",
                directive = "Verify commercial unit economics, GST disclosure rules, and paid acquisition spend guardrails for the CALDER CFO acquisition plan.",
                handoffBoundary = "ARIA requires canonical financial truth from CALDER before running acquisition experiments.",
                deliverableExpected = "Verified commercial pricing terms (NZ\$299.00/month excl. GST; NZ\$343.85/month incl. 15% NZ GST) and CAC ceiling policy.",
                forbiddenScope = "CALDER owns financial truth, budgets, and unit economics; ARIA never invents financial figures or modifies pricing.",
                linkedOpportunityId = "opp-website-direct-checkout-cro",
                linkedExperimentId = "exp-calder-direct-checkout-cro-01",
                status = "VERIFIED_BY_CALDER",
                deliveryNotes = "CALDER confirmed Revolut Live checkout at NZ\$299.00/month excl. GST, enforced the NZ\$0.00 unapproved paid media ceiling, and validated payback calculation formulas.",
                createdAtIso = now,
                updatedAtIso = now
            ),
            AriaExecutiveCommissionRecord(
                commissionId = "comm-aria-rhys-qualified-handoff",
                fromExecutiveId = ARIA_EXECUTIVE_ID,
                toExecutiveId = RHYS_EXECUTIVE_ID,
                targetSpecialistRole = "RHYS | Chief Revenue Officer",
                directive = "Accept commercial handoff for the 5 governed NZ SME accounts (Vend / Lightspeed NZ, Sharesies, Halter, Rocket Lab NZ, Kami) and any self-serve registrants crossing the QUALIFIED funnel stage.",
                handoffBoundary = "ARIA identified and segmented ICP-fit accounts; RHYS owns active sales conversations, outreach preparation, and deal progression.",
                deliverableExpected = "Founder-reviewable outreach preparation and pipeline progression from ASSESSMENT_DISCOVERY to CUSTOMER.",
                forbiddenScope = "ARIA produces and qualifies demand up to QUALIFIED; RHYS converts commercial opportunities into paying customers.",
                linkedOpportunityId = "opp-governed-nz-sme-direct-outreach",
                linkedExperimentId = "exp-calder-direct-checkout-cro-01",
                status = "HANDOFF_CONTRACT_ACTIVE",
                deliveryNotes = "RHYS registered the 5 governed NZ SME prospect profiles and outreach intent rules (approvalRequired=true before any external send).",
                createdAtIso = now,
                updatedAtIso = now
            ),
            AriaExecutiveCommissionRecord(
                commissionId = "comm-aria-juno-community-stewardship",
                fromExecutiveId = ARIA_EXECUTIVE_ID,
                toExecutiveId = JUNO_EXECUTIVE_ID,
                targetSpecialistRole = "JUNO | Chief Community Officer",
                directive = "Prepare community relationship stewardship for repeat-engaging NZ founders, CFOs, and fractional finance leads interacting with COLTER content.",
                handoffBoundary = "When prospects engage repeatedly across social or community touchpoints, JUNO owns ongoing conversation and advocacy.",
                deliverableExpected = "Governed community reply and relationship nurturing protocol aligned with COLTER editorial rules.",
                forbiddenScope = "JUNO owns audience interaction, replies, and community relationships; ARIA measures cohort progression into the acquisition funnel.",
                linkedOpportunityId = "opp-fractional-cfo-partner-channel",
                linkedExperimentId = null,
                status = "HANDOFF_CONTRACT_ACTIVE",
                deliveryNotes = "JUNO collaboration interface contract verified; ready to steward repeat-engaging CFO and founder conversations without duplicating ARIA or RHYS.",
                createdAtIso = now,
                updatedAtIso = now
            )
        )
    }

    /**
     * The opportunities parameter is never read here. Segment and experiment ids keep the order of
     * the input lists, so callers set the priority by the order they pass in. Empty lists give
     * empty id lists rather than an error.
     */
    private fun buildFirstRealGrowthPlan(
        now: String,
        segments: List<AriaIcpSegment>,
        opportunities: List<AriaGrowthOpportunity>,
        experiments: List<AriaCampaignExperiment>,
        funnel: AriaConversionFunnelSnapshot,
        commissions: List<AriaExecutiveCommissionRecord>
    ): AriaGrowthPlan {
        // The four counts are placed into the summary as they stand, with no pluralisation, so
        // "(s)" is kept in the text so that zero, one or many all read correctly.
        val externalTenants = funnel.observedExternalBusinessTenants
        val registrations = funnel.observedApprovedCompanyRegistrations
        val checkouts = funnel.observedCheckoutSessionsInitiated
        val activePaid = funnel.observedActivePaidCalderSubscriptions
        // Minor units are assumed to be cents, so a stored 29900 becomes 299.0 and is shown as
        // NZ$299.00 through the "%.2f" format below. Integer division is avoided by dividing by
        // 100.0, so 12345 gives 123.45 rather than 123.
        val mrrNzd = funnel.observedVerifiedExternalMrrMinor / 100.0

        // Only the counts and MRR come from telemetry; the price, GST figures, audit pass rate and
        // gate value are fixed text. A change to pricing or to the real LinkedIn gate state will
        // not show up here unless this text is edited too.
        val telemetrySummary = "CALDER CFO is commercially live on Revolut at NZ\$299.00/month excluding applicable GST " +
            "(NZ\$343.85/month incl. 15% NZ GST) and frozen as engineering-complete. Control Plane telemetry currently records " +
            "$externalTenants external business tenant(s), $registrations approved company registration(s), " +
            "$checkouts checkout session(s), and $activePaid active external paid subscription(s) (verified MRR: NZ\$${"%.2f".format(mrrNzd)}). " +
            "EZRA's LinkedIn campaign creative is 100% quality-audited (8/8 pass) and waiting on external LinkedIn API approval (EZRA_LINKEDIN_GATE=WAITING_PROVIDER_APPROVAL)."

        val planTitle = "COLTER First Real Chief Growth Officer Plan: Zero-Spend CALDER CFO Acquisition & Funnel Conversion"
        val planId = "plan-colter-cgo-q4-2026"

        // Three experiment and opportunity ids are named in this prose as well as in the
        // commission records: exp-calder-direct-checkout-cro-01 appears in the text, and the RHYS
        // handoff and partner channel match the outreach and partner opportunities. Renaming them
        // needs edits in every place they appear.
        val executiveSummary = "Because LinkedIn API publishing is gated on external provider approval, ARIA's immediate high-leverage growth path is " +
            "(1) executing the on-site Direct-to-Checkout & Board Pack Proof conversion experiment (exp-calder-direct-checkout-cro-01) so growth-site.example " +
            "converts high-intent visitors without friction, (2) handing off the 5 researched NZ SME accounts to RHYS for founder-approved direct outreach, " +
            "and (3) opening the Fractional CFO partner multiplier channel."

        return AriaGrowthPlan(
            planId = planId,
            title = planTitle,
            targetMonth = 1,
            constraintSnapshot = telemetrySummary,
            prioritizedSegmentIds = segments.map { it.segmentId },
            highestLeverageAction = executiveSummary,
            prioritizedExperimentIds = experiments.map { it.experimentId },
            calderDashboardNorthStar = listOf(
                "North Star: Verified External Paid CALDER Subscriptions & Net New MRR (NZD) in Control Plane",
                "Primary Funnel Metric: Registration-to-Checkout Initiation Rate (/register?returnTo=%2Fportal%2Fbilling)",
                "Outbound Signal Metric: Founder-approved outreach reply & discovery workspace activation rate",
                "Efficiency Guardrail: Unapproved Paid Media Spend = NZ\$0.00"
            ),
            founderNeedsFromCompanyBrain = listOf(
                "COLTER Control Plane live registration and Revolut Live subscription webhook telemetry (ACTIVE)",
                "Founder review and approval before dispatching any prepared direct outreach messages via RHYS (ACTIVE GATE)",
                "External LinkedIn API provider approval for w_organization_social (EZRA_LINKEDIN_GATE=WAITING_PROVIDER_APPROVAL)"
            ),
            commissionLedger = commissions.map { "${it.fromExecutiveId.uppercase()} -> ${it.toExecutiveId.uppercase()}: ${it.directive}" },
            budgetGuardrails = listOf(
                "Paid media budget: NZ\$0.00 (strict zero-cash discipline until founder explicitly authorises spend).",
                "Product unit revenue: NZ\$299.00/month excluding applicable GST per active CALDER subscription.",
                "Infrastructure cost: $0 incremental SaaS spend; runs entirely on existing COLTER Control Plane and Company Brain."
            ),
            confidenceLimits = listOf(
                "Live external website visitor volume is currently below the 100-session threshold required for statistically significant A/B variant winner declaration.",
                "Realized CAC and payback period cannot be numerically finalised until the first external paid conversion settles in Revolut Live.",
                "Automated LinkedIn impression and click telemetry is pending LinkedIn API provider approval."
            ),
            operatorNextActionQueue = listOf(
                "1. Keep exp-calder-direct-checkout-cro-01 active on growth-site.example (/register?returnTo=%2Fportal%2Fbilling + Revolut Live NZ\$299/mo excl. GST disclosure + 4-step Board Pack workflow proof).",
                "2. Review and dispatch founder-approved direct outreach to the 5 governed NZ SME prospects via RHYS.",
                "3. Onboard initial NZ Fractional CFO / virtual finance advisory partner for multi-entity CALDER workspace evaluation.",
                "4. Upon LinkedIn provider approval (EZRA_LINKEDIN_GATE), resume EZRA from AUTHENTICATE -> VERIFY COLTER COMPANY PAGE AUTHORITY -> FOUNDER APPROVE FIRST POST -> LIVE PUBLISH."
            ),
            generatedAtIso = now
        )
    }

    /**
     * The experiments parameter is not read; the source artifacts are fixed URIs.
     */
    private fun seedDefaultMemoryLedger(now: String, experiments: List<AriaCampaignExperiment>): List<AriaMemoryLearningEntry> {
        // Each entry is stamped with the same supplied time, so ordering by captured time does not
        // separate them; the list order is the only order.
        return listOf(
            AriaMemoryLearningEntry(
                learningId = "mem-strategy-zero-cash-authority",
                learningType = "STRATEGY",
                topic = "Zero-Cash Executive Authority & Direct Self-Serve Checkout",
                insight = "Prioritise Non-Blocked Conversion & Direct Channels While LinkedIn Gate Waits",
                evidence = "When an external channel provider gate (EZRA_LINKEDIN_GATE=WAITING_PROVIDER_APPROVAL) blocks automated social publishing, growth momentum must shift immediately to owned conversion surfaces (/register?returnTo=%2Fportal%2Fbilling) and founder-approved direct outreach rather than stalling.",
                sourceArtifacts = listOf("aria://plans/plan-colter-cgo-q4-2026", "aria://experiments/exp-calder-direct-checkout-cro-01"),
                decision = "Elevated Website Direct-to-Checkout CRO to Experiment #1 (EXECUTED_OBSERVING_SIGNAL) and NZ SME direct outreach to Experiment #2.",
                capturedAtIso = now
            ),
            AriaMemoryLearningEntry(
                learningId = "mem-exp-direct-checkout-cro-01",
                learningType = "EXPERIMENT_RESULT",
                topic = "Direct-to-Checkout Routing & Revolut Live Pricing Disclosure",
                insight = "First Real Experiment Executed: Direct Billing Return Path + Board Pack Workflow Proof",
                evidence = "Executed cro-01 (Revolut Live NZ\$299/mo excl. GST disclosure on /portal/billing) and cro-02 " +
                    "(direct /register?returnTo=%2Fportal%2Fbilling CTA routing). Baseline verified at 0 external paid subscriptions " +
                    "and NZ\$0.00 spend. Decision: CONTINUE observing live Control Plane registrations while activating cro-03 Board Pack preview.",
                sourceArtifacts = listOf(
                    "aria://experiments/exp-calder-direct-checkout-cro-01",
                    "aria://recommendations/cro-01-revolut-live-copy",
                    "aria://recommendations/cro-02-direct-calder-cta"
                ),
                decision = "Decision=CONTINUE. All inbound campaign links now preserve the /portal/billing destination across authentication.",
                capturedAtIso = now
            ),
            AriaMemoryLearningEntry(
                learningId = "mem-failed-idea-legacy-checkout-copy",
                learningType = "FAILED_IDEA",
                topic = "Legacy Payment Wording & Generic AI Slogans",
                insight = "Failed Approach Stopped: Legacy Checkout Wording, \$2 Test Price, and Unverified ROI Hype",
                evidence = "Legacy Paddle references, \$2 sandbox test pricing, and generic 'AI saves X%' claims create immediate trust failure " +
                    "with NZ CFOs and fail EZRA's 6-gate audit.",
                sourceArtifacts = listOf("aria://recommendations/cro-01-revolut-live-copy", "ezra://audit/6-gate-commercial-claim-audit"),
                decision = "Decision=STOP. Replaced with exact Revolut Live NZ\$299.00/month excl. GST terms and concrete 4-step Xero/CSV to Board Pack proof.",
                futureRule = "Never deploy acquisition copy that omits GST treatment, references legacy payment providers, or claims unverified percentage cost savings.",
                capturedAtIso = now
            ),
            AriaMemoryLearningEntry(
                learningId = "mem-icp-cfo-board-pack-proof",
                learningType = "ICP_LEARNING",
                topic = "NZ CFO & Founder-Led SME Buying Behavior",
                insight = "What We Have Learned About CFOs and Finance-Stretched Founders",
                evidence = "CFOs and finance-stretched SME founders do not buy vague 'AI agent' promises. They buy auditability (every number tracing " +
                    "to imported Xero/CSV ledger rows), forward 12-month cash runway visibility before hiring or supplier commitments, and board-ready " +
                    "HTML/PDF outputs at a transparent monthly price (NZ\$299.00/month excl. GST).",
                sourceArtifacts = listOf(
                    "/Company/Growth/Acquisition/CALDER-CFO-Commercial-Acquisition-Launch.md",
                    "/Executives/Rhys/Evidence/p44b/prospect-research.json"
                ),
                decision = "Anchored all ARIA acquisition hooks and landing page recommendations on the 4-step ledger-to-Board-Pack workflow.",
                capturedAtIso = now
            ),
            AriaMemoryLearningEntry(
                learningId = "mem-channel-investment-rationale",
                learningType = "CHANNEL_OBSERVATION",
                topic = "Channel Selection & Zero-Cash Capital Allocation",
                insight = "Why We Invest in Owned Website CRO, Governed Direct Outreach, and Organic LinkedIn Authority",
                evidence = "These channels require NZ\$0.00 cash outlay, reach high-intent NZ SME decision-makers and Fractional CFO multipliers " +
                    "directly, and compound with our existing Control Plane checkout infrastructure.",
                sourceArtifacts = listOf(
                    "aria://opportunities/opp-website-direct-checkout-cro",
                    "aria://opportunities/opp-governed-nz-sme-direct-outreach",
                    "aria://opportunities/opp-fractional-cfo-partner-channel"
                ),
                decision = "Maintains \$0.00 unapproved paid media spend ceiling while building repeatable conversion infrastructure.",
                capturedAtIso = now
            )
        )
    }
}
