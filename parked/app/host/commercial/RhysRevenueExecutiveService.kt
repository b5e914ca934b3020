package app.host.commercial

import app.host.executive.RhysManifest
import app.host.executive.RhysOperatingContract
import app.host.persistence.Database
import kotlinx.serialization.json.Json
import java.time.Instant
import java.util.UUID
import kotlin.math.max

class RhysRevenueExecutiveService(
    private val database: Database,
    private val clock: () -> Instant = { Instant.now() },
) {
    // Unknown keys are ignored so stored JSON with extra fields still decodes. Defaults are
    // encoded so every field appears in the output.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    val operatingContract: RhysOperatingContract = RhysManifest.operatingContract

    // Prices are in minor units, e.g. 450_000 is NZ$4,500. The ninth field is the price raised by
    // the percentage in the eighth: 450_000 × 1.15 = 517_500, and 29_900 × 1.15 = 34_385. Changing
    // a price means updating both fields.
    val offerCatalogue: List<RhysCommercialOfferDefinition> = listOf(
        RhysCommercialOfferDefinition(
            "soren-ai-cyber-posture-assessment",
            "SOREN AI Cyber Posture Assessment",
            "CYBERSECURITY_ASSESSMENT",
            "FIXED_ENGAGEMENT",
            450_000L, // NZ$4,500
            "NZD",
            "ONE_OFF",
            15,
            517_500L,
            "NZ & ANZ mid-market and enterprise organisations requiring board-ready cyber posture, identity, and AI governance baselines.",
            "Eliminates blind spots across Microsoft 365, Entra ID, cloud infrastructure, and operational security controls.",
            "Evidence-backed cybersecurity posture assessment with prioritized remediation roadmap delivered through the governed Customer Portal.",
            "Fixed-scope initial diagnostic engagement (ideal wedge for new enterprise accounts such as Acme Group).",
            "SOREN Remediation Hardening Engagement + ongoing SOREN & CALDER monthly AI Executive subscriptions.",
            listOf("Provisioned customer tenant", "Security stakeholder sponsor"),
            0.0,
        ),
        RhysCommercialOfferDefinition(
            "soren-365-tenant-security-hardening",
            "SOREN Microsoft 365 & Entra Hardening Engagement",
            "STANDALONE_SECURITY_SERVICE",
            "FIXED_ENGAGEMENT",
            650_000L, // NZ$6,500
            "NZD",
            "ONE_OFF",
            15,
            747_500L,
            "Organisations that have completed a SOREN Cyber Posture Assessment and need hands-on control remediation.",
            "Closes critical conditional access, privileged identity, and tenant configuration findings identified during assessment.",
            "Turnkey security remediation with verified deliverable artifacts and before/after posture proof.",
            "Post-assessment follow-on commercial proposal within 7 days of report delivery.",
            "Transition into ongoing SOREN CSO + CALDER CFO + RHYS CRO executive subscriptions.",
            listOf("Completed SOREN Cyber Posture Assessment or equivalent baseline"),
            0.0,
        ),
        RhysCommercialOfferDefinition(
            "exec-calder",
            "CALDER - Chief Financial Officer Executive",
            "AI_EXECUTIVE_SUBSCRIPTION",
            "FOUNDING_EXECUTIVE",
            29_900L, // NZ$299/month
            "NZD",
            "MONTH",
            15,
            34_385L,
            "Founder-led and mid-market companies needing continuous cash flow, runway, Xero/CSV ledger analysis, and board packs.",
            "Replaces fragmented spreadsheet cash forecasting with deterministic 12-month runway modelling and board-ready financial packs.",
            "Governed AI CFO at NZ\$299/month excl. GST with live Xero/CSV ingestion, scenario modelling, and board pack generation.",
            "Direct self-serve or founder-guided subscription activation.",
            "Add RHYS (CRO), EZRA (CBO), ARIA (CGO), and SOREN (CSO) executive seats.",
            listOf("Active customer workspace"),
            0.0,
        ),
        RhysCommercialOfferDefinition(
            "exec-rhys",
            "RHYS - Chief Revenue Officer Executive",
            "AI_EXECUTIVE_SUBSCRIPTION",
            "FOUNDING_EXECUTIVE",
            29_900L,
            "NZD",
            "MONTH",
            15,
            34_385L,
            "B2B commercial teams and founders requiring disciplined pipeline qualification, deal risk detection, proposal governance, and truthful revenue forecasting.",
            "Prevents stalled opportunities, single-threaded deals, unpriced proposals, and conflation of pipeline with recognized revenue.",
            "Governed AI CRO at NZ\$299/month excl. GST delivering continuous risk scanning, ranked next-best-actions, and deal desk discipline.",
            "Paired with CALDER CFO or deployed as primary commercial operating cockpit.",
            "Expand to ARIA (Growth), EZRA (Brand), and full COLTER Executive Suite.",
            listOf("Active customer workspace"),
            0.0,
        ),
        RhysCommercialOfferDefinition(
            "exec-soren",
            "SOREN - Chief Security Officer Executive",
            "AI_EXECUTIVE_SUBSCRIPTION",
            "FOUNDING_EXECUTIVE",
            29_900L,
            "NZD",
            "MONTH",
            15,
            34_385L,
            "Security-conscious mid-market and enterprise tenants wanting continuous posture oversight after an initial assessment.",
            "Maintains continuous visibility over security controls, vulnerability remediation, and compliance drift between annual audits.",
            "Governed AI CSO at NZ\$299/month excl. GST with 13 specialized security sub-agents and continuous posture governance.",
            "Natural recurring subscription attachment to every SOREN Cyber Posture Assessment.",
            "Expand to full COLTER Executive Suite.",
            listOf("Active customer workspace"),
            0.0,
        ),
        RhysCommercialOfferDefinition(
            "exec-ezra",
            "EZRA - Chief Brand Officer Executive",
            "AI_EXECUTIVE_SUBSCRIPTION",
            "FOUNDING_EXECUTIVE",
            29_900L,
            "NZD",
            "MONTH",
            15,
            34_385L,
            "Companies building authoritative market positioning with governed editorial quality and founder-approved brand communications.",
            "Eliminates unverified claims, inconsistent terminology, and ungoverned brand publishing.",
            "Governed AI CBO at NZ\$299/month excl. GST with 6-gate claim auditing and structured campaign briefs.",
            "Bundled with ARIA Chief Growth Officer for commercial acquisition launches.",
            "Full COLTER Executive Suite.",
            listOf("Active customer workspace"),
            0.0,
        ),
        RhysCommercialOfferDefinition(
            "exec-aria",
            "ARIA - Chief Growth Officer Executive",
            "AI_EXECUTIVE_SUBSCRIPTION",
            "FOUNDING_EXECUTIVE",
            29_900L,
            "NZD",
            "MONTH",
            15,
            34_385L,
            "B2B companies running disciplined acquisition funnels, ICP experiments, and ROI-tracked demand generation.",
            "Connects top-of-funnel acquisition experiments directly to verified checkout and pipeline outcomes.",
            "Governed AI CGO at NZ\$299/month excl. GST with truthful funnel attribution and zero-fabricated-metric guardrails.",
            "Bundled with EZRA and RHYS for end-to-end demand-to-close execution.",
            "Full COLTER Executive Suite.",
            listOf("Active customer workspace"),
            0.0,
        ),
        RhysCommercialOfferDefinition(
            "colter-full-executive-suite-enterprise",
            "COLTER Full 9-Executive Enterprise Suite",
            "ENTERPRISE_SUITE",
            "ENTERPRISE_CONTRACT",
            249_000L, // NZ$2,490/month
            "NZD",
            "MONTH",
            15,
            286_350L,
            "Established mid-market and enterprise organisations adopting the complete 9-executive COLTER operating system.",
            "Unifies strategy (COLTER, ORION), finance (CALDER), revenue (RHYS, ARIA, EZRA), delivery (AXIOM, JUNO), and security (SOREN) under one governed tenant.",
            "All 9 AI Executives + dedicated tenant governance, seat licensing, and quarterly executive reviews at NZ\$2,490/month excl. GST.",
            "Enterprise expansion after initial assessment or single-executive proof of value.",
            "Multi-subsidiary seat pools and custom standalone service retainers.",
            listOf("Executive sponsor", "Founder commercial approval"),
            0.0,
        ),
    )

    // Matching trims the key and ignores case. An unknown or blank key never fails: it falls back
    // to "exec-calder", which is in the catalogue, so first() here always finds a match.
    fun offerByKey(offerKey: String): RhysCommercialOfferDefinition =
        offerCatalogue.firstOrNull { it.offerKey.equals(offerKey.trim(), ignoreCase = true) }
            ?: offerCatalogue.first { it.offerKey == "exec-calder" }

    // The whole seed, recompute, load and persist sequence runs under this instance's lock. Two
    // calls on the same service cannot interleave seeding or run recording. Separate service
    // instances are not covered by the lock.
    @Synchronized
    fun workspace(
        tenantId: String,
        dataMode: RhysDataMode,
        actorId: String,
        correlationId: String,
    ): RhysRevenueWorkspaceState {
        // Validation comes first, so an invalid tenant id stops the call before any records are
        // seeded or written.
        val normalizedTenant = requireValidTenant(tenantId)
        val startedMs = System.currentTimeMillis()
        // The clock is read once, and every record written in this call shares that timestamp.
        // Duration is measured with System.currentTimeMillis instead, so an injected clock does
        // not affect it.
        val nowIso = clock().toString()

        // Seed baseline commercial context records for the tenant
        ensureBaselineCommercialContext(normalizedTenant, nowIso)

        // Recompute signals and next actions
        recomputeSignalsAndActionsInternal(normalizedTenant, dataMode, actorId, nowIso)

        // Load and enforce data mode classification filters
        val allAccounts = loadAccounts(normalizedTenant)
        // Counted over every account before mode filtering, so the figure is the same in LIVE and
        // SANDBOX. Only accounts are counted here, not contacts, leads or other records.
        val excludedSyntheticCount = allAccounts.count { it.dataClassification == RhysDataClassification.SYNTHETIC_TEST }

        // Every collection goes through the same mode filter. The forecast, funnel and brief are
        // built only from these visible lists, which keeps excluded records out of them.
        val visibleAccounts = filterByMode(allAccounts, dataMode) { it.dataClassification }
        val visibleContacts = filterByMode(loadContacts(normalizedTenant), dataMode) { it.dataClassification }
        val visibleLeads = filterByMode(loadLeads(normalizedTenant), dataMode) { it.dataClassification }
        val visibleOpportunities = filterByMode(loadOpportunities(normalizedTenant), dataMode) { it.dataClassification }
        val visibleProposals = filterByMode(loadProposals(normalizedTenant), dataMode) { it.dataClassification }
        val visibleSignals = filterByMode(loadSignals(normalizedTenant), dataMode) { it.dataClassification }
        // Lower rank comes first. Within a rank, the higher priorityScore wins.
        val visibleActions = filterByMode(loadActions(normalizedTenant), dataMode) { it.dataClassification }
            .sortedWith(compareBy<RhysNextBestAction> { it.rank }.thenByDescending { it.priorityScore })

        // Stage history limited to visible opportunities
        val stageHistory = loadStageHistory(normalizedTenant).filter { history ->
            visibleOpportunities.any { it.opportunityId == history.opportunityId }
        }

        // Compute and persist a forecast snapshot
        val forecast = computeAndPersistForecastSnapshot(
            normalizedTenant, dataMode, visibleAccounts, visibleOpportunities, visibleSignals, nowIso,
        )

        // The funnel is built from visible opportunities only, so its counts change with the data
        // mode.
        val funnel = buildConversionFunnel(visibleOpportunities)

        // Generate executive brief for ECL group (using visible filtered data)
        val eclBrief = buildEclGroupReadinessBrief(
            normalizedTenant, visibleAccounts, visibleContacts, visibleOpportunities, visibleProposals, nowIso,
        )

        // Record governed run evaluation
        val durationMs = max(1L, System.currentTimeMillis() - startedMs)
        var recentRuns = loadExecutiveRuns(normalizedTenant, 15)
        // A run is recorded when the tenant has none yet, or when the caller is anyone other than
        // "system" or "portal-chat". Automated refreshes from those two actors therefore add no
        // history once a first run exists, and only show the runs already stored.
        if (recentRuns.isEmpty() || actorId !in setOf("system", "portal-chat")) {
            // The run id is the first 8 characters of a random UUID. It is short for display and
            // not guaranteed unique.
            val plannedRunId = "run-${UUID.randomUUID().toString().take(8)}"
            val approvalReqs = visibleActions.count { it.approvalRequired }
            val run = RhysExecutiveRunRecord(
                runId = plannedRunId,
                tenantId = normalizedTenant,
                triggerType = "WORKSPACE_EVALUATION",
                dataMode = dataMode,
                accountCount = visibleAccounts.size,
                opportunityCount = visibleOpportunities.size,
                signalCount = visibleSignals.size,
                actionCount = visibleActions.size,
                approvalRequiredCount = approvalReqs,
                runOutcome = "SUCCEEDED",
                durationMs = durationMs,
                correlationId = correlationId,
                actorId = if (actorId.isBlank()) "founder" else actorId,
                summary = "Evaluated RHYS commercial workspace (${visibleAccounts.size} accounts, ${visibleOpportunities.size} opportunities, ${visibleSignals.size} signals)",
                createdAt = nowIso,
                completedAt = nowIso,
            )
            saveExecutiveRun(run)
            // Reload after saving so the new run shows up in observability. The list holds at most
            // 15 runs, so totalSuccessfulRuns counts only the recent ones and tops out at 15, not
            // the lifetime total.
            recentRuns = loadExecutiveRuns(normalizedTenant, 15)
        }

        // Each field uses the first loaded run and falls back to this call's own values when no
        // run exists, so the result is always fully populated.
        val observability = RhysExecutiveObservability(
            executiveId = "rhys",
            healthStatus = "ACTIVE_READY",
            lastRunAt = recentRuns.firstOrNull()?.completedAt ?: nowIso,
            lastRunTriggerType = recentRuns.firstOrNull()?.triggerType ?: "WORKSPACE_INSPECTION",
            lastRunOutcome = recentRuns.firstOrNull()?.runOutcome ?: "SUCCEEDED",
            lastDurationMs = recentRuns.firstOrNull()?.durationMs ?: durationMs,
            correlationId = recentRuns.firstOrNull()?.correlationId ?: correlationId,
            totalSuccessfulRuns = recentRuns.size,
            recentRuns = recentRuns,
        )

        // The LIVE message states the excluded count. The SANDBOX message warns that its figures
        // are not recognized revenue.
        val boundaryMsg = if (dataMode == RhysDataMode.LIVE) {
            "LIVE MODE ENFORCED: Only verified customer and commercial records are included. Synthetic, benchmark, demo, and test fixtures ($excludedSyntheticCount excluded) are strictly isolated from live metrics and forecasts."
        } else {
            "SANDBOX MODE: Includes synthetic/scenario records alongside live records for commercial simulation. Do not treat sandbox figures as recognized revenue."
        }

        return RhysRevenueWorkspaceState(
            tenantId = normalizedTenant,
            dataMode = dataMode,
            dataModeBoundary = boundaryMsg,
            excludedSyntheticCount = excludedSyntheticCount,
            operatingContract = operatingContract,
            offerCatalogue = offerCatalogue,
            eclGroupBrief = eclBrief,
            accounts = visibleAccounts,
            contacts = visibleContacts,
            leads = visibleLeads,
            opportunities = visibleOpportunities,
            stageHistory = stageHistory,
            proposals = visibleProposals,
            signals = visibleSignals,
            actions = visibleActions,
            forecast = forecast,
            conversionFunnel = funnel,
            observability = observability,
            reviewedAt = nowIso,
        )
    }

    companion object {
        const val ACME_GROUP_TENANT_ID = "tnt-276ae49a56a663f4"
        const val ACME_GROUP_ACCOUNT_ID = "acct-acme-group"
        const val COLTER_CORPORATE_TENANT_ID = "tnt-011d565e0eb01f95"

        // Corporate tenant ids and markers of synthetic records
        private val corporateTenantIds = setOf("colter", "colter-hq", "tnt-colter-limited", COLTER_CORPORATE_TENANT_ID)
        /**
         * All markers are lower case, including the multi-word ones with spaces.
         */
        private val syntheticMarkers = listOf(
            "synthetic", "benchmark_fixture", "controlled_benchmark", "testing limited", "acme test", "demo corp",
            "sandbox", "fixture", "fake", "sample customer", "mock",
        )
    }
}
