/*
 * Keeps a per-tenant commercial workspace of accounts, contacts, leads, opportunities and
 * proposals in relational tables, and derives risk signals, ranked next actions, forecast
 * snapshots and text answers from them. Each mutating entry point validates the tenant, stores its
 * record, writes an audit row and then reruns the deterministic scan, so stored signals and
 * actions track the latest records; updateActionStatus writes and audits but does not rescan.
 * Reads go through workspace, which seeds baseline records for corporate tenants, rescans, filters
 * by data mode, stores a forecast snapshot and may record a run. Tools and consultations work from
 * that snapshot, and most public methods are @Synchronized on the instance.
 */
package app.host.commercial

import app.host.executive.RhysManifest
import app.host.executive.RhysOperatingContract
import app.host.persistence.Database
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID
import kotlin.math.max
import kotlin.math.roundToLong

class RhysRevenueExecutiveService(
    private val database: Database,
    private val clock: () -> Instant = { Instant.now() },
) {
    // Shared codec for every payload_json column: ignoreUnknownKeys lets rows that carry extra
    // fields still decode into the current classes, and encodeDefaults writes properties that hold
    // their default values, so each stored row carries every field instead of relying on defaults
    // at read time.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    // Read once from RhysManifest at construction. invokeTool checks the lowercased tool name
    // against its boundedTools before dispatching, and workspace returns this same object in every
    // state snapshot.
    val operatingContract: RhysOperatingContract = RhysManifest.operatingContract

    // Constant catalogue of eight offers held in memory, not in the store. Money values are minor
    // units, as formatMinorNzd divides by 100, so 450_000L prints as NZ$4,500. Order matters:
    // offerByKey falls back to one key in this list, and the outreach action text quotes
    // offerCatalogue.first(). In every entry the amount after the 15 is 15% above the first
    // amount, for example 450,000 × 1.15 = 517,500 and 29,900 × 1.15 = 34,385.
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

    // Matching trims the key and ignores case, so ' EXEC-RHYS ' finds the entry keyed exec-rhys. A
    // blank or unknown key does not fail: it falls back to the default entry named on the next
    // line, so callers always get an offer, and records that store offer.offerKey carry that
    // default key instead of the unknown input.
    fun offerByKey(offerKey: String): RhysCommercialOfferDefinition =
        offerCatalogue.firstOrNull { it.offerKey.equals(offerKey.trim(), ignoreCase = true) }
            ?: offerCatalogue.first { it.offerKey == "exec-calder" }

    // Builds the full read model for one tenant. The order is required: seeding comes first so
    // corporate tenants have baseline records before the scan, the scan rewrites signals and
    // actions before they are loaded, and the mode filter runs afterwards because the scan itself
    // reads every record regardless of classification. It also stores a forecast snapshot and,
    // depending on the actor, an executive run, so even this read has write side effects.
    @Synchronized
    fun workspace(
        tenantId: String,
        dataMode: RhysDataMode,
        actorId: String,
        correlationId: String,
    ): RhysRevenueWorkspaceState {
        // Trims and length-checks the tenant id; the trimmed value, not the raw argument, is used
        // for every query and record below.
        val normalizedTenant = requireValidTenant(tenantId)
        // Wall-clock start for the run duration, taken separately from clock() so the duration
        // reflects real elapsed time even when the clock is injected.
        val startedMs = System.currentTimeMillis()
        // One timestamp shared by seeding, the scan, the forecast and the returned state, so every
        // record touched in this call carries the same updatedAt or detectedAt value.
        val nowIso = clock().toString()

        // Seed baseline commercial context records for the tenant
        ensureBaselineCommercialContext(normalizedTenant, nowIso)

        // Recompute signals and next actions
        recomputeSignalsAndActionsInternal(normalizedTenant, dataMode, actorId, nowIso)

        // Load and enforce data mode classification filters
        val allAccounts = loadAccounts(normalizedTenant)
        // Counted from all accounts before mode filtering and only for accounts marked
        // SYNTHETIC_TEST, so the number is also produced in SANDBOX mode and does not include
        // synthetic contacts, leads, opportunities or proposals.
        val excludedSyntheticCount = allAccounts.count { it.dataClassification == RhysDataClassification.SYNTHETIC_TEST }

        // In LIVE mode only records classified LIVE survive; SANDBOX returns every record
        // unchanged. Each record type is filtered on its own classification, so a LIVE contact on
        // a synthetic account still appears in LIVE mode while its account does not.
        val visibleAccounts = filterByMode(allAccounts, dataMode) { it.dataClassification }
        val visibleContacts = filterByMode(loadContacts(normalizedTenant), dataMode) { it.dataClassification }
        val visibleLeads = filterByMode(loadLeads(normalizedTenant), dataMode) { it.dataClassification }
        val visibleOpportunities = filterByMode(loadOpportunities(normalizedTenant), dataMode) { it.dataClassification }
        val visibleProposals = filterByMode(loadProposals(normalizedTenant), dataMode) { it.dataClassification }
        // Signals were just rewritten by the scan, so this is the current set; each signal carries
        // the classification of the account, lead, opportunity or proposal that raised it, which
        // decides whether LIVE mode shows it.
        val visibleSignals = filterByMode(loadSignals(normalizedTenant), dataMode) { it.dataClassification }
        // Scan ranks are renumbered 1..n per tenant, so priorityRank normally decides the order
        // alone and the descending revenue impact only breaks ties if two stored actions share a
        // rank.
        val visibleActions = filterByMode(loadActions(normalizedTenant), dataMode) { it.dataClassification }
            .sortedWith(compareBy<RhysNextBestAction> { it.priorityRank }.thenByDescending { it.expectedRevenueImpactMinor })

        // Stage history limited to visible opportunities
        val stageHistory = loadStageHistory(normalizedTenant).filter { history ->
            visibleOpportunities.any { it.opportunityId == history.opportunityId }
        }

        // Compute and persist a forecast snapshot
        val forecast = computeAndPersistForecastSnapshot(
            normalizedTenant, dataMode, visibleAccounts, visibleOpportunities, visibleSignals, nowIso,
        )

        // Stage history above keeps only transitions of visible opportunities, so LIVE mode hides
        // the history of synthetic deals; the forecast above is computed from the same filtered
        // lists and stored on every call. The funnel then summarises those opportunities stage by
        // stage.
        val funnel = buildConversionFunnel(visibleOpportunities)

        // Generate executive brief for ECL group (using visible filtered data)
        val eclBrief = buildEclGroupReadinessBrief(
            normalizedTenant, visibleAccounts, visibleContacts, visibleOpportunities, visibleProposals, nowIso,
        )

        // Record governed run evaluation
        val durationMs = max(1L, System.currentTimeMillis() - startedMs)
        // Newest 15 runs first, because loadExecutiveRuns orders by started_at descending;
        // firstOrNull below therefore means the latest run.
        var recentRuns = loadExecutiveRuns(normalizedTenant, 15)
        // A WORKSPACE_EVALUATION run is written when the tenant has no runs yet, or when the actor
        // is anything other than 'system' or 'portal-chat'. Repeated portal-chat reads therefore
        // add no evaluation rows after the first, while every call by another actor adds one.
        if (recentRuns.isEmpty() || actorId !in setOf("system", "portal-chat")) {
            // Run ids use the first eight characters of a random UUID.
            val plannedRunId = "run-${UUID.randomUUID().toString().take(8)}"
            // Counts visible actions whose approvalRequired is set, whatever their current status,
            // so approved, completed and dismissed actions are included.
            val approvalReqs = visibleActions.count { it.approvalRequired }
            val run = RhysExecutiveRunRecord(
                runId = plannedRunId,
                tenantId = normalizedTenant,
                triggerType = "WORKSPACE_EVALUATION",
                dataMode = dataMode,
                accountsAnalysed = visibleAccounts.size,
                opportunitiesAnalysed = visibleOpportunities.size,
                signalsGenerated = visibleSignals.size,
                recommendationsProduced = visibleActions.size,
                approvalsRequested = approvalReqs,
                runOutcome = "SUCCEEDED",
                durationMs = durationMs,
                correlationId = correlationId,
                actorId = if (actorId.isBlank()) "founder" else actorId,
                summary = "Evaluated RHYS commercial workspace (${visibleAccounts.size} accounts, ${visibleOpportunities.size} opportunities, ${visibleSignals.size} signals)",
                startedAt = nowIso,
                completedAt = nowIso,
            )
            // Stored before observability is built so the new run is counted in totalRunsRecorded
            // and becomes the latest run.
            saveExecutiveRun(run)
            // Reloaded rather than prepended so the list keeps the store's started_at order and
            // the 15-row cap.
            recentRuns = loadExecutiveRuns(normalizedTenant, 15)
        }

        // Describes the latest stored run; the elvis fallbacks use this call's values only when
        // the reload returns no rows. totalRunsRecorded is the size of the capped list, so it
        // never exceeds 15 however many runs exist.
        val observability = RhysExecutiveObservability(
            executiveId = "rhys",
            status = "ACTIVE_READY",
            lastRunAt = recentRuns.firstOrNull()?.completedAt ?: nowIso,
            lastTriggerType = recentRuns.firstOrNull()?.triggerType ?: "WORKSPACE_INSPECTION",
            lastRunOutcome = recentRuns.firstOrNull()?.runOutcome ?: "SUCCEEDED",
            lastDurationMs = recentRuns.firstOrNull()?.durationMs ?: durationMs,
            lastCorrelationId = recentRuns.firstOrNull()?.correlationId ?: correlationId,
            totalRunsRecorded = recentRuns.size,
            recentRuns = recentRuns,
        )

        // The LIVE text quotes the synthetic-account count; the SANDBOX text does not, although
        // excludedSyntheticRecordsCount is still set in the returned state.
        val boundaryMsg = if (dataMode == RhysDataMode.LIVE) {
            "LIVE MODE ENFORCED: Only verified customer and commercial records are included. Synthetic, benchmark, demo, and test fixtures ($excludedSyntheticCount excluded) are strictly isolated from live metrics and forecasts."
        } else {
            "SANDBOX MODE: Includes synthetic/scenario records alongside live records for commercial simulation. Do not treat sandbox figures as recognized revenue."
        }

        // Lists are already mode-filtered; offerCatalogue and operatingContract are the same
        // shared instances for every tenant.
        return RhysRevenueWorkspaceState(
            tenantId = normalizedTenant,
            dataMode = dataMode,
            liveDataGuarantee = boundaryMsg,
            excludedSyntheticRecordsCount = excludedSyntheticCount,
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
            nextBestActions = visibleActions,
            forecast = forecast,
            conversionFunnel = funnel,
            observability = observability,
            updatedAt = nowIso,
        )
    }

    // Static helpers usable without an instance, so tenant and classification rules can be applied
    // the same way outside the service.
    companion object {
        /**
         * This constant and ECL_TENANT_ID hold the same string; the seeding and brief code below
         * compares against string literals equal to these constants rather than referencing them.
         */
        const val ACME_GROUP_TENANT_ID = "tnt-276ae49a56a663f4"
        /**
         * Equals the seed account id that ensureBaselineCommercialContext, consultRhys and
         * buildEclGroupReadinessBrief write as literals.
         */
        const val ACME_GROUP_ACCOUNT_ID = "acct-acme-group"
        /**
         * Also listed in corporateTenantIds, so isCorporateOrEclTenant accepts it.
         */
        const val COLTER_CORPORATE_TENANT_ID = "tnt-011d565e0eb01f95"

        // Corporate tenant ids and markers of synthetic records
        private val corporateTenantIds = setOf("colter", "colter-hq", "tnt-colter-limited", COLTER_CORPORATE_TENANT_ID)
        /**
         * Markers are lowercase because classifyDataRecord lowercases the scanned text, and they
         * match as plain substrings of the joined fields, not as whole words; a name containing
         * 'Sandbox' anywhere is flagged.
         */
        private val syntheticMarkers = listOf(
            "synthetic", "benchmark_fixture", "controlled_benchmark", "testing limited", "acme test", "demo corp",
            "sandbox", "fixture", "fake", "sample customer", "mock",
        )

        /**
         * Seeding in ensureBaselineCommercialContext runs only for tenants that pass
         * isCorporateOrEclTenant, which checks this id alongside the corporate set.
         */
        const val ECL_TENANT_ID: String = "tnt-276ae49a56a663f4"

        /**
         * Trims and lowercases before comparing, so case and surrounding spaces are ignored; every
         * id in the set and ECL_TENANT_ID is already lowercase, so exact comparison after
         * normalising is enough.
         */
        fun isCorporateOrEclTenant(tenantId: String): Boolean {
            val normalized = tenantId.trim().lowercase()
            return normalized in corporateTenantIds || normalized == ECL_TENANT_ID
        }

        /**
         * Precedence: an explicit SYNTHETIC_TEST always wins; otherwise any marker in the joined
         * lowercase text forces SYNTHETIC_TEST, even over an explicit LIVE; otherwise the explicit
         * value is kept and null becomes LIVE. Example: explicit LIVE with legal name 'Mock
         * Industries' yields SYNTHETIC_TEST, while explicit null with 'Harbour Ltd' yields LIVE.
         * Null fields are skipped, so a call with no explicit value and only null fields returns
         * LIVE.
         */
        fun classifyDataRecord(explicit: RhysDataClassification?, vararg textFields: String?): RhysDataClassification {
            if (explicit == RhysDataClassification.SYNTHETIC_TEST) return RhysDataClassification.SYNTHETIC_TEST
            val scanned = textFields.filterNotNull().joinToString(" ").lowercase()
            val looksSynthetic = syntheticMarkers.any { marker -> scanned.contains(marker) }
            return if (looksSynthetic) RhysDataClassification.SYNTHETIC_TEST else explicit ?: RhysDataClassification.LIVE
        }
    }

    /**
     * Creates or updates an account for the tenant. Blank request fields get defaults, the
     * account is saved, an audit event is recorded and signals and actions are recomputed.
     */
    @Synchronized
    fun upsertAccount(
        tenantId: String,
        request: RhysCreateAccountRequest,
        actorId: String,
        correlationId: String = "rhys-acct-${UUID.randomUUID()}"
    ): RhysCommercialAccount {
        // Tenant validation comes before any read, so a bad tenant id fails with INVALID_TENANT
        // (400) without touching the store.
        val safeTenant = requireValidTenant(tenantId)
        val safeName = request.legalName.trim()
        // Blank after trimming is rejected, so '   ' fails here and never reaches classification
        // or the insert.
        if (safeName.isBlank()) {
            throw RhysRevenueValidationException("VALIDATION_ERROR", "Account legalName must not be blank")
        }
        // Single timestamp for updatedAt, the audit row and the rescan; createdAt also takes it
        // when the account is new.
        val now = clock().toString()

        // A supplied id turns the call into an update of that id; null, empty or whitespace-only
        // ids get a new 'acct-' id from eight UUID characters, so each such call creates a
        // separate account.
        val accountId = request.accountId?.trim().takeIf { !it.isNullOrEmpty() } ?: "acct-${UUID.randomUUID().toString().take(8)}"
        // Searched only among this tenant's rows, and used to keep the original createdAt on
        // update.
        val existing = loadAccounts(safeTenant).firstOrNull { it.accountId == accountId }
        // saveAccount enforces the same rule at the store: its conditional upsert refuses an id
        // owned by another tenant and throws TENANT_ISOLATION_VIOLATION with status 403.
        if (existing != null && existing.tenantId != safeTenant) {
            throw RhysRevenueValidationException("TENANT_ISOLATION_VIOLATION", "Cross-tenant account mutation denied", 403)
        }

        // Every field is rebuilt from the request, so an update replaces all values rather than
        // merging: blank strings fall back to literal defaults, scores clamp to 0..100 (140
        // becomes 100) and money fields floor at 0 (-500 becomes 0). Classification scans the
        // legal name, display name, footprint and customer id, so a marker in any of them marks
        // the account SYNTHETIC_TEST.
        val account = RhysCommercialAccount(
            accountId = accountId,
            tenantId = safeTenant,
            customerId = request.customerId?.trim().takeIf { !it.isNullOrEmpty() },
            legalName = safeName,
            displayName = request.displayName.trim().ifEmpty { safeName },
            segment = request.segment.trim().ifEmpty { "MID_MARKET" },
            industry = request.industry.trim().ifEmpty { "Enterprise Technology & Operations" },
            country = request.country.trim().ifEmpty { "New Zealand" },
            website = request.website?.trim()?.takeIf { it.isNotEmpty() },
            accountStatus = request.accountStatus.trim().ifEmpty { "ACTIVE_PROSPECT" },
            icpFitScore = request.icpFitScore.coerceIn(0, 100),
            readinessScore = request.readinessScore.coerceIn(0, 100),
            relationshipWarmth = request.relationshipWarmth.trim().ifEmpty { "WARM" },
            currentFootprintSummary = request.currentFootprintSummary.trim(),
            hasCompletedAssessment = request.hasCompletedAssessment,
            activeExecutiveSubscriptions = request.activeExecutiveSubscriptions,
            contractRenewalDate = request.contractRenewalDate?.trim()?.takeIf { it.isNotEmpty() },
            contractedArrMinor = request.contractedArrMinor.coerceAtLeast(0),
            invoicedRevenueMinor = request.invoicedRevenueMinor.coerceAtLeast(0),
            collectedRevenueMinor = request.collectedRevenueMinor.coerceAtLeast(0),
            expansionPotentialMinor = request.expansionPotentialMinor.coerceAtLeast(0),
            currency = request.currency.trim().ifEmpty { "NZD" },
            ownerId = actorId.ifBlank { "founder" },
            dataClassification = classifyDataRecord(request.dataClassification, safeName, request.displayName, request.currentFootprintSummary, request.customerId),
            sourceRef = "host://rhys/account/$accountId",
            createdAt = existing?.createdAt ?: now,
            updatedAt = now
        )

        // If another tenant owns the id this throws, and the audit row and rescan below are
        // skipped.
        saveAccount(account)
        // Written after the save, so an audit row exists only for stored accounts; mapOf keeps
        // insertion order, which keeps the payload JSON, and so the hash input, in a stable field
        // order.
        recordAudit(
            tenantId = safeTenant,
            eventType = "RHYS_ACCOUNT_UPSERTED",
            aggregateType = "RHYS_ACCOUNT",
            aggregateId = account.accountId,
            payload = mapOf("accountId" to account.accountId, "legalName" to account.legalName, "dataClassification" to account.dataClassification.name, "actorId" to actorId, "correlationId" to correlationId),
            nowIso = now
        )
        // Rescans with LIVE as the mode; the scan reads every record regardless, so signals and
        // actions for both classifications are regenerated.
        recomputeSignalsAndActionsInternal(safeTenant, RhysDataMode.LIVE, actorId, now)
        // Returns the object as built, including the computed classification, rather than
        // re-reading it from the store.
        return account
    }

    // Adds a contact to an existing account of the tenant; each call mints a new contact id, so
    // contacts are never updated through this path.
    @Synchronized
    fun addStakeholder(tenantId: String, request: RhysCreateStakeholderRequest, actorId: String): RhysStakeholderContact {
        val safeTenant = requireValidTenant(tenantId)
        val fullName = request.fullName.trim()
        if (fullName.isEmpty()) throw RhysRevenueValidationException("VALIDATION_ERROR", "Stakeholder fullName must not be blank")
        val nowIso = clock().toString()
        // Seeding runs before the account lookup so, for corporate tenants, the seed account can
        // be targeted on the very first call.
        ensureBaselineCommercialContext(safeTenant, nowIso)

        // The lookup covers only this tenant's accounts, so an id from another tenant fails as
        // ACCOUNT_NOT_FOUND (404) instead of attaching across tenants.
        val account = loadAccounts(safeTenant).firstOrNull { it.accountId == request.accountId.trim() }
            ?: throw RhysRevenueValidationException("ACCOUNT_NOT_FOUND", "Account ${request.accountId} not found in tenant $safeTenant", 404)
        // Without an explicit value the contact inherits the account's classification; a
        // SYNTHETIC_TEST account therefore yields synthetic contacts, because that value wins in
        // classifyDataRecord.
        val resolvedClassification = request.dataClassification ?: account.dataClassification
        // The account's legal name is scanned too, so a marker in the account name flags the
        // contact even when the request says LIVE.
        val classification = classifyDataRecord(resolvedClassification, fullName, request.email, account.legalName)

        // lastContactedAt defaults to now when absent. That matters to the scan: any contact with
        // a non-blank lastContactedAt stops the high-readiness uncontacted signal for its account,
        // so adding one stakeholder clears that signal on the next rescan.
        val contact = RhysStakeholderContact(
            contactId = "cnt-${UUID.randomUUID().toString().take(8)}",
            tenantId = safeTenant,
            accountId = account.accountId,
            fullName = fullName,
            title = request.title.trim().ifEmpty { "Executive Stakeholder" },
            email = request.email?.trim()?.takeIf { it.isNotEmpty() },
            stakeholderRole = request.stakeholderRole,
            influenceLevel = request.influenceLevel.trim().ifEmpty { "HIGH" },
            engagementStatus = request.engagementStatus.trim().ifEmpty { "ACTIVE" },
            lastContactedAt = request.lastContactedAt?.trim()?.takeIf { it.isNotEmpty() } ?: nowIso,
            notes = request.notes.trim(),
            dataClassification = classification,
            createdAt = nowIso,
            updatedAt = nowIso
        )
        // Stored as an upsert keyed by the new contact id.
        saveContact(contact)
        // The audit payload records the role by enum name and leaves out the contact's name and
        // email.
        recordAudit(safeTenant, "RHYS_STAKEHOLDER_ADDED", "RHYS_CONTACT", contact.contactId, mapOf(
            "contactId" to contact.contactId, "accountId" to contact.accountId,
            "role" to contact.stakeholderRole.name, "actorId" to actorId
        ), nowIso)
        // Rescan picks up the new contact for stakeholder-count rules such as single-threaded
        // deals and the economic-buyer check.
        recomputeSignalsAndActionsInternal(safeTenant, RhysDataMode.LIVE, actorId, nowIso)
        return contact
    }

    // ── Inbound Lead Creation ─────────────────────────────────────────────────

    @Synchronized
    fun createLead(tenantId: String, request: RhysCreateLeadRequest, actorId: String): RhysInboundLead {
        // Validated tenant id used for the lead, its audit row and the rescan.
        val safeTenant = requireValidTenant(tenantId)
        val companyName = request.companyName.trim()
        // Checked before the offer lookup and classification, so a blank company name fails fast
        // with VALIDATION_ERROR.
        if (companyName.isEmpty()) throw RhysRevenueValidationException("VALIDATION_ERROR", "Lead companyName must not be blank")
        val nowIso = clock().toString()
        // Unknown or blank offer keys resolve to the default offer, and the resolved key is what
        // the lead stores.
        val offer = offerByKey(request.recommendedOfferKey)
        // Scans company name, contact name and intent text for synthetic markers.
        val classification = classifyDataRecord(request.dataClassification, companyName, request.contactName, request.intentSignal)

        // Leads start OPEN with a fresh id and a score clamped to 0..100. The scan raises a MEDIUM
        // signal for OPEN leads scoring 75 or more that have no converted opportunity id; a
        // requested 120 becomes 100 and qualifies.
        val lead = RhysInboundLead(
            leadId = "lead-${UUID.randomUUID().toString().take(8)}",
            tenantId = safeTenant,
            accountId = request.accountId?.trim()?.takeIf { it.isNotEmpty() },
            companyName = companyName,
            contactName = request.contactName.trim().ifEmpty { "Primary Contact" },
            contactEmail = request.contactEmail?.trim()?.takeIf { it.isNotEmpty() },
            sourceChannel = request.sourceChannel.trim().ifEmpty { "DIRECT_INBOUND" },
            intentSignal = request.intentSignal.trim().ifEmpty { "Inbound commercial inquiry" },
            recommendedOfferKey = offer.offerKey,
            qualificationScore = request.qualificationScore.coerceIn(0, 100),
            status = "OPEN",
            dataClassification = classification,
            capturedAt = nowIso,
            updatedAt = nowIso
        )
        saveLead(lead)
        recordAudit(safeTenant, "RHYS_LEAD_CREATED", "RHYS_LEAD", lead.leadId, mapOf(
            "leadId" to lead.leadId, "companyName" to lead.companyName,
            "recommendedOfferKey" to lead.recommendedOfferKey, "actorId" to actorId
        ), nowIso)
        // The rescan adds a signal for a qualifying lead but no next action.
        recomputeSignalsAndActionsInternal(safeTenant, RhysDataMode.LIVE, actorId, nowIso)
        return lead
    }

    // Checks the input, resolves the account, offer and contacts, builds the opportunity,
    // records its first stage transition and writes an audit entry.
    @Synchronized
    fun createOpportunity(
        tenantId: String,
        request: RhysCreateOpportunityRequest,
        actorId: String,
    ): RhysOpportunity {
        // Trimmed tenant id used for every lookup and record in this call.
        val t = requireValidTenant(tenantId)
        val name = request.name.trim()
        // Blank names fail before seeding or any store access.
        if (name.isEmpty()) {
            throw RhysRevenueValidationException("VALIDATION_ERROR", "Opportunity name must not be blank")
        }
        val now = clock().toString()
        // Seeding before the account lookup lets corporate tenants target the seed account
        // immediately.
        ensureBaselineCommercialContext(t, now)
        val accounts = loadAccounts(t)
        // The account must belong to this tenant; otherwise ACCOUNT_NOT_FOUND with status 404.
        val account = accounts.find { it.accountId == request.accountId.trim() }
            ?: throw RhysRevenueValidationException("ACCOUNT_NOT_FOUND", "Account ${request.accountId} not found in tenant $t", 404)
        // Resolves the offer with the default fallback; its price, currency, billing interval and
        // display name feed the opportunity.
        val offer = offerByKey(request.recommendedOfferKey)
        // An explicit amount overrides the offer price and negatives floor at 0. Example: no
        // amount with a 29,900 offer gives 29,900; an explicit -100 gives 0.
        val amountMinor = maxOf(0L, request.amountMinor ?: offer.standardPriceMinor)
        // Probability comes only from the stage's default, so callers cannot set it directly.
        val probabilityPct = request.stage.defaultProbabilityPct
        // Weighted value rounds to the nearest minor unit: 650,000 at 55% is 357,500; 29,900 at
        // 25% is 7,475.
        val weightedMinor = (amountMinor.toDouble() * probabilityPct / 100.0).roundToLong()
        // Contacts are matched by account, not by opportunity, so every opportunity on an account
        // shares the same stakeholder count.
        val contacts = loadContacts(t).filter { it.accountId == account.accountId }
        // Without an explicit contact, fall back to the first matching stakeholder of the account.
        val ebContactId = request.economicBuyerContactId?.takeIf(String::isNotBlank)
            ?: contacts.find { it.stakeholderRole == RhysStakeholderRole.ECONOMIC_BUYER ||
                it.stakeholderRole == RhysStakeholderRole.DECISION_MAKER }?.contactId
        // Without an explicit champion, the first CHAMPION contact of the account is used, or null
        // when there is none.
        val championContactId = request.championContactId?.takeIf(String::isNotBlank)
            ?: contacts.find { it.stakeholderRole == RhysStakeholderRole.CHAMPION }?.contactId
        // Inherits the account's classification when the request has none; the opportunity name
        // and account legal name are both scanned for markers.
        val classification = classifyDataRecord(
            request.dataClassification ?: account.dataClassification,
            *arrayOf(name, account.legalName),
        )
        // A caller-supplied id overwrites an existing opportunity of the same tenant with entirely
        // new values; an id held by another tenant makes saveOpportunity throw.
        val oppId = request.opportunityId?.trim()?.takeIf(String::isNotEmpty) ?: "opp-${UUID.randomUUID().toString().take(8)}"
        // A supplied stageEnteredAt backdates the stage; it feeds the risk score below and the
        // scan's stalled check.
        val stageEnteredAt = request.stageEnteredAt?.trim()?.takeIf(String::isNotEmpty) ?: now
        val lastActivityAt = request.lastActivityAt?.trim()?.takeIf(String::isNotEmpty) ?: now
        // Blank next steps become null, which counts as missing for both scores and raises a
        // MISSING_NEXT_STEP signal on rescan.
        val nextStep = request.nextStep?.trim()?.takeIf(String::isNotEmpty)
        // Example: ICP 92 and readiness 85 give round(36.8 + 21.25) = 58; two contacts add 18, a
        // buyer 10 and a next step 7, totalling 93.
        val qualScore = computeQualificationScore(
            account,
            contacts.size,
            ebContactId != null,
            nextStep != null,
            request.stage,
        )
        // Example: Discovery Active or later, no buyer, one contact, no next step and a stage
        // entered 20 days ago gives 15 + 25 + 20 + 15 + 25 = 100.
        val riskScore = computeOpportunityRiskScore(request.stage, ebContactId != null, contacts.size, nextStep != null, stageEnteredAt, now)
        // Momentum halves risk with integer division and clamps to 10..100: risk 35 gives 100 - 17
        // = 83; risk 100 gives 50.
        val momentumScore = (100 - (riskScore / 2)).coerceIn(10, 100)
        // The default close date is 30 days from Instant.now cut to its first ten characters, the
        // yyyy-MM-dd part of an ISO instant. Evidence refs link the account and offer used.
        val opp = RhysOpportunity(
            opportunityId = oppId,
            tenantId = t,
            accountId = account.accountId,
            accountName = account.displayName,
            name = name,
            stage = request.stage,
            recommendedOfferKey = offer.offerKey,
            recommendedOfferName = offer.displayName,
            pricingTier = offer.pricingTier,
            amountMinor = amountMinor,
            currency = request.currency.trim().ifEmpty { offer.currency },
            billingInterval = request.billingInterval?.trim()?.ifEmpty { offer.billingInterval } ?: offer.billingInterval,
            probabilityPct = probabilityPct,
            weightedAmountMinor = weightedMinor,
            expectedCloseDate = request.expectedCloseDate?.trim()?.takeIf(String::isNotEmpty)
                ?: Instant.now().plus(30L, ChronoUnit.DAYS).toString().substring(0, 10),
            qualificationScore = qualScore,
            riskScore = riskScore,
            momentumScore = momentumScore,
            nextStep = nextStep,
            nextStepDueAt = request.nextStepDueAt?.trim()?.takeIf(String::isNotEmpty),
            ownerId = actorId.ifBlank { "founder" },
            economicBuyerContactId = ebContactId,
            championContactId = championContactId,
            stageEnteredAt = stageEnteredAt,
            lastActivityAt = lastActivityAt,
            evidenceRefs = listOf("account:${account.accountId}", "offer:${offer.offerKey}"),
            dataClassification = classification,
            createdAt = now,
            updatedAt = now,
        )
        // Stored first so the history and audit rows reference an opportunity that exists; a
        // cross-tenant id throws here before either is written.
        saveOpportunity(opp)
        val transId = "tr-${UUID.randomUUID().toString().take(8)}"
        // The first history row has a null fromStage, stored as SQL NULL and read back as null by
        // loadStageHistory.
        saveStageTransition(
            RhysStageTransitionRecord(
                transitionId = transId,
                tenantId = t,
                opportunityId = opp.opportunityId,
                fromStage = null,
                toStage = opp.stage,
                actorId = opp.ownerId,
                reason = "Initial opportunity creation in stage ${opp.stage.name}",
                criteriaVerified = opp.stage.entryCriteria,
                transitionedAt = now,
            ),
        )
        // The amount is sent as a string because the audit payload is a map of strings.
        recordAudit(t, "RHYS_OPPORTUNITY_CREATED", "RHYS_OPPORTUNITY", opp.opportunityId,
            mapOf("opportunityId" to opp.opportunityId, "accountId" to opp.accountId,
                  "stage" to opp.stage.name, "amountMinor" to opp.amountMinor.toString(), "actorId" to actorId), now)
        // Rescan lets the new deal raise its own stage, next-step and coverage signals before the
        // method returns.
        recomputeSignalsAndActionsInternal(t, RhysDataMode.LIVE, actorId, now)
        return opp
    }

    // Moves an opportunity to a new stage, recomputes probability, weighted value and scores, and
    // writes one history row, one audit row and a rescan.
    @Synchronized
    fun transitionOpportunityStage(tenantId: String, opportunityId: String, request: RhysTransitionStageRequest, actorId: String): RhysOpportunity {
        val normalizedTenant = requireValidTenant(tenantId)
        val nowIso = clock().toString()
        // Looked up before the request checks, so an unknown id returns 404 even when the reason
        // is blank.
        val existing = loadOpportunities(normalizedTenant).firstOrNull { it.opportunityId == opportunityId.trim() }
            ?: throw RhysRevenueValidationException("OPPORTUNITY_NOT_FOUND", "Opportunity $opportunityId not found in tenant $normalizedTenant", 404)

        // Every transition needs a non-blank reason; it is stored on the history row and, for
        // closed target stages, may become the win/loss reason.
        if (request.reason.isBlank()) throw RhysRevenueValidationException("VALIDATION_ERROR", "Stage transition reason is required")
        // LOST needs a structured winLossReason; WON does not.
        if (request.toStage == RhysPipelineStage.LOST && request.winLossReason.isNullOrBlank()) {
            throw RhysRevenueValidationException("LOSS_REASON_REQUIRED", "Transitioning to LOST requires a structured winLossReason")
        }

        // Open stages may not move forward more than two steps at once
        if (!request.toStage.isClosed && !existing.stage.isClosed) {
            // Only forward jumps are limited: moving from orderIndex 1 to 4 gives distance 3 and
            // is refused, while any backward move has a negative distance and passes. Moves into
            // or out of a closed stage skip this check.
            val distance = request.toStage.orderIndex - existing.stage.orderIndex
            if (distance > 2) throw RhysRevenueValidationException("INVALID_STAGE_TRANSITION", "Cannot jump directly from ${existing.stage} to ${request.toStage} without intermediate pipeline governance")
        }

        // Cannot advance to WON directly from early stages
        if (request.toStage == RhysPipelineStage.WON) {
            // WON is accepted only from NEGOTIATION, COMMITTED or WON itself, so a LOST
            // opportunity cannot go straight to WON.
            val validSourceStages = setOf(RhysPipelineStage.NEGOTIATION, RhysPipelineStage.COMMITTED, RhysPipelineStage.WON)
            if (existing.stage !in validSourceStages) {
                throw RhysRevenueValidationException("INVALID_STAGE_TRANSITION", "Cannot transition directly from ${existing.stage} to WON before Negotiation or Committed stage")
            }
        }

        // The account may be absent from the tenant's rows; in that case the qualification score
        // is kept from before.
        val account = loadAccounts(normalizedTenant).find { it.accountId == existing.accountId }
        val contacts = loadContacts(normalizedTenant).filter { it.accountId == existing.accountId }

        // Probability and weighted value always reset to the target stage's default, replacing any
        // earlier value.
        val newProbability = request.toStage.defaultProbabilityPct
        val amount = existing.amountMinor
        val newWeighted = (amount.toDouble() * newProbability / 100.0).roundToLong()
        // A blank next step in the request keeps the existing one rather than clearing it.
        val finalNextStep = request.nextStep?.trim()?.takeIf { it.isNotEmpty() } ?: existing.nextStep

        val qualScore = if (account != null) {
            computeQualificationScore(account, contacts.size, existing.economicBuyerContactId != null, finalNextStep != null, request.toStage)
        } else {
            existing.qualificationScore
        }

        // Both timestamps are nowIso, so the 14-day stage-age term adds nothing; the stage clock
        // restarts at this transition anyway.
        val riskScore = computeOpportunityRiskScore(
            request.toStage, existing.economicBuyerContactId != null, contacts.size, finalNextStep != null, nowIso, nowIso
        )
        // Same momentum formula as creation: risk 60 gives 70.
        val healthScore = (100 - (riskScore / 2)).coerceIn(10, 100)

        val resolvedNextStepDueAt = request.nextStepDueAt?.trim()?.takeIf { it.isNotEmpty() } ?: existing.nextStepDueAt
        // Win/loss reason precedence: an explicit request value, then the free-text reason when
        // the target stage is closed, then the existing value; moving back to an open stage keeps
        // the old reason.
        val resolvedWinLossReason = request.winLossReason?.trim()?.takeIf { it.isNotEmpty() }
            ?: if (request.toStage.isClosed) request.reason.trim() else existing.winLossReason
        // Competitor and lesson keep their old values unless new non-blank ones are sent.
        val resolvedCompetitor = request.competitor?.trim()?.takeIf { it.isNotEmpty() } ?: existing.competitor
        val resolvedLessonLearned = request.lessonLearned?.trim()?.takeIf { it.isNotEmpty() } ?: existing.lessonLearned

        // stageEnteredAt and lastActivityAt reset to now, so the scan's stalled counters start
        // from zero after any transition, including one to the same stage.
        val updatedOpp = existing.copy(
            stage = request.toStage,
            probabilityPct = newProbability,
            weightedAmountMinor = newWeighted,
            qualificationScore = qualScore,
            riskScore = riskScore,
            momentumScore = healthScore,
            nextStep = finalNextStep,
            nextStepDueAt = resolvedNextStepDueAt,
            winLossReason = resolvedWinLossReason,
            competitor = resolvedCompetitor,
            lessonLearned = resolvedLessonLearned,
            stageEnteredAt = nowIso,
            lastActivityAt = nowIso,
            updatedAt = nowIso
        )

        // Saved before the history and audit rows; if this throws, neither is written.
        saveOpportunity(updatedOpp)

        val recordId = "tr-${UUID.randomUUID().toString().take(8)}"
        val actor = actorId.takeIf { it.isNotBlank() } ?: "founder"
        // Records the trimmed reason and the target stage's entry criteria; the actor defaults to
        // 'founder' when blank, while the audit row below stores the raw actorId.
        saveStageTransition(RhysStageTransitionRecord(recordId, normalizedTenant, updatedOpp.opportunityId, existing.stage, updatedOpp.stage, actor, request.reason.trim(), updatedOpp.stage.entryCriteria, nowIso))

        recordAudit(normalizedTenant, "RHYS_OPPORTUNITY_STAGE_TRANSITIONED", "RHYS_OPPORTUNITY", updatedOpp.opportunityId, mapOf("opportunityId" to updatedOpp.opportunityId, "fromStage" to existing.stage.name, "toStage" to updatedOpp.stage.name, "reason" to request.reason.trim(), "actorId" to actorId), nowIso)

        // Rescan after the save so stage-dependent rules, such as the unpriced-proposal check from
        // Offer Shaping onward, see the new stage.
        recomputeSignalsAndActionsInternal(normalizedTenant, RhysDataMode.LIVE, actorId, nowIso)

        return updatedOpp
    }

    // Creates a DRAFT proposal priced from an opportunity and an offer; it never sends or approves
    // anything, and every draft it creates is marked approvalRequired.
    @Synchronized
    fun draftProposal(tenantId: String, request: RhysDraftProposalRequest, actorId: String): RhysProposal {
        val tid = requireValidTenant(tenantId)
        val now = clock().toString()
        // Seeding first makes the seed opportunity available to draft against on a corporate
        // tenant's first call.
        ensureBaselineCommercialContext(tid, now)

        // Only this tenant's opportunities are searched; missing ids give 404.
        val opp = loadOpportunities(tid).firstOrNull { it.opportunityId == request.opportunityId.trim() }
            ?: throw RhysRevenueValidationException(
                "OPPORTUNITY_NOT_FOUND",
                "Opportunity ${request.opportunityId} not found in tenant $tid",
                404
            )

        // An explicit offer key wins, otherwise the opportunity's stored key is used, and either
        // falls back to the default offer when unknown.
        val offer = offerByKey(request.offerKey ?: opp.recommendedOfferKey)
        // Subtotal defaults to the opportunity amount and floors at 0.
        val subtotalMinor = max(0L, request.subtotalMinor ?: opp.amountMinor)
        // Discount clamps to 0..100, so a requested 120% becomes 100% and a zero total rather than
        // a negative one.
        val discountPct = request.discountPct.coerceIn(0.0, 100.0)
        val discountFactor = (100.0 - discountPct) / 100.0
        // Worked example: subtotal 650,000 with 10% discount gives 585,000 excl. GST; at the
        // offer's 15% rate GST is 87,750 and the total 672,750. Each step rounds to the nearest
        // minor unit.
        val totalExclGstMinor = (subtotalMinor * discountFactor).roundToLong()
        val gstMinor = (totalExclGstMinor.toDouble() * offer.nzGstRatePct / 100.0).roundToLong()
        val totalInclGstMinor = totalExclGstMinor + gstMinor

        // Validity clamps to 1..180 days from clock(): 0 becomes 1 and 365 becomes 180.
        val expiresAt = clock().plus(request.expiresInDays.toLong().coerceIn(1L, 180L), ChronoUnit.DAYS).toString()
        // Every new draft needs approval before it can be sent, whatever its discount.
        val approvalRequired = true
        // Currency and billing interval come from the offer, not the opportunity; classification
        // is copied from the opportunity, so a synthetic deal yields a synthetic proposal. Blank
        // title, scope or terms fall back to generated text.
        val proposal = RhysProposal(
            proposalId = "prop-${UUID.randomUUID().toString().take(8)}",
            tenantId = tid,
            accountId = opp.accountId,
            accountName = opp.accountName,
            opportunityId = opp.opportunityId,
            opportunityName = opp.name,
            title = request.title?.trim()?.ifEmpty { null }
                ?: "${opp.accountName} - ${offer.displayName} Commercial Proposal",
            offerKey = offer.offerKey,
            offerName = offer.displayName,
            pricingTier = offer.pricingTier,
            status = RhysProposalStatus.DRAFT,
            subtotalMinor = subtotalMinor,
            discountPct = discountPct,
            totalExclGstMinor = totalExclGstMinor,
            gstMinor = gstMinor,
            totalInclGstMinor = totalInclGstMinor,
            currency = offer.currency,
            billingInterval = offer.billingInterval,
            scopeSummary = request.scopeSummary?.trim()?.ifEmpty { null }
                ?: "${offer.valueProposition} Entry motion: ${offer.entryMotion}",
            commercialTerms = request.commercialTerms?.trim()?.ifEmpty { null }
                ?: buildDefaultCommercialTerms(offer, totalExclGstMinor, gstMinor, totalInclGstMinor, discountPct),
            approvalRequired = approvalRequired,
            approvedBy = null,
            approvedAt = null,
            sentAt = null,
            expiresAt = expiresAt,
            dataClassification = opp.dataClassification,
            createdBy = actorId.ifBlank { "rhys" },
            createdAt = now,
            updatedAt = now
        )

        // Stored under a fresh id, so each call adds a new proposal rather than replacing one.
        saveProposal(proposal)
        recordAudit(
            tid,
            "RHYS_PROPOSAL_DRAFTED",
            "RHYS_PROPOSAL",
            proposal.proposalId,
            mapOf(
                "proposalId" to proposal.proposalId,
                "opportunityId" to proposal.opportunityId,
                "offerKey" to proposal.offerKey,
                "totalExclGstMinor" to proposal.totalExclGstMinor.toString(),
                "discountPct" to proposal.discountPct.toString(),
                "status" to proposal.status.name,
                "actorId" to actorId
            ),
            now
        )
        // The rescan lets a non-zero discount raise the pricing-exception signal and action, and
        // lets the opportunity count as priced for the unpriced-proposal check.
        recomputeSignalsAndActionsInternal(tid, RhysDataMode.LIVE, actorId, now)
        return proposal
    }

    // Changes a proposal's status, requiring founder approval for outward-facing statuses and for
    // any change on a discounted proposal.
    @Synchronized
    fun updateProposalStatus(
        tenantId: String,
        proposalId: String,
        request: RhysUpdateProposalStatusRequest,
        actorId: String
    ): RhysProposal {
        val tid = requireValidTenant(tenantId)
        val now = clock().toString()
        // Only this tenant's proposals are searched; missing ids give 404.
        val current = loadProposals(tid).firstOrNull { it.proposalId == proposalId.trim() }
            ?: throw RhysRevenueValidationException(
                "PROPOSAL_NOT_FOUND",
                "Proposal $proposalId not found in tenant $tid",
                404
            )

        // Approval is required for APPROVED_TO_SEND, SENT or ACCEPTED, and for any status change
        // when the discount is above zero. Example: a 5% proposal moving back to DRAFT still needs
        // approval; a 0% proposal moving to DRAFT does not.
        val founderApprovalRequired = request.status in setOf(
            RhysProposalStatus.APPROVED_TO_SEND,
            RhysProposalStatus.SENT,
            RhysProposalStatus.ACCEPTED
        ) || current.discountPct > 0.0

        // Satisfied either by the flag on this request or by an earlier approval stored in
        // approvedBy, so one approval covers later transitions.
        if (founderApprovalRequired && !request.founderApproved && current.approvedBy == null) {
            throw RhysRevenueValidationException(
                "FOUNDER_APPROVAL_REQUIRED",
                "Proposal ${current.proposalId} cannot transition to ${request.status} " +
                    "without explicit Founder/Operator approval (discount=${current.discountPct}%).",
                403
            )
        }

        // approvedBy takes the current actor on each approved request, while approvedAt and sentAt
        // keep their first values. Once approval passes, any target status is accepted.
        val updated = current.copy(
            status = request.status,
            approvedBy = if (request.founderApproved) actorId.ifBlank { "founder" } else current.approvedBy,
            approvedAt = if (request.founderApproved && current.approvedAt == null) now else current.approvedAt,
            sentAt = if (request.status == RhysProposalStatus.SENT && current.sentAt == null) now else current.sentAt,
            updatedAt = now
        )
        // Replaces the stored payload for the same proposal id.
        saveProposal(updated)
        recordAudit(
            tid,
            "RHYS_PROPOSAL_STATUS_UPDATED",
            "RHYS_PROPOSAL",
            updated.proposalId,
            mapOf(
                "proposalId" to updated.proposalId,
                "fromStatus" to current.status.name,
                "toStatus" to updated.status.name,
                "founderApproved" to request.founderApproved.toString(),
                "actorId" to actorId
            ),
            now
        )
        // Once approvedBy is set, the rescan no longer raises the discount signal for this
        // proposal, and its pricing-review action drops out of the regenerated list.
        recomputeSignalsAndActionsInternal(tid, RhysDataMode.LIVE, actorId, now)
        return updated
    }

    // Edits one stored next action's status and approval fields; unlike the other mutators it does
    // not trigger a rescan.
    @Synchronized
    fun updateActionStatus(
        tenantId: String,
        actionId: String,
        request: RhysUpdateActionStatusRequest,
        actorId: String
    ): RhysNextBestAction {
        val tid = requireValidTenant(tenantId)
        val now = clock().toString()
        // Only this tenant's stored actions are searched; ids are the deterministic ones built by
        // the scan.
        val current = loadActions(tid).firstOrNull { it.actionId == actionId.trim() }
            ?: throw RhysRevenueValidationException(
                "ACTION_NOT_FOUND",
                "Action $actionId not found in tenant $tid",
                404
            )

        // Case and surrounding spaces are ignored: ' in_progress ' becomes IN_PROGRESS. Any other
        // value is rejected with VALIDATION_ERROR.
        val normalizedStatus = request.status.trim().uppercase(Locale.ROOT)
        if (normalizedStatus !in setOf("OPEN", "IN_PROGRESS", "COMPLETED", "DISMISSED")) {
            throw RhysRevenueValidationException("VALIDATION_ERROR", "Invalid action status: $normalizedStatus")
        }
        // Only completion is gated: an approval-required action may move to IN_PROGRESS or
        // DISMISSED without approval, but COMPLETED needs the request flag or an earlier approver.
        if (normalizedStatus == "COMPLETED" && current.approvalRequired && !request.founderApproved && current.approvedBy == null) {
            throw RhysRevenueValidationException(
                "FOUNDER_APPROVAL_REQUIRED",
                "Action ${current.actionId} requires explicit Founder/Operator approval before completion.",
                403
            )
        }

        // The first matching branch wins, so a DISMISSED request carrying founderApproved records
        // APPROVED, not REJECTED.
        val updated = current.copy(
            status = normalizedStatus,
            approvalStatus = when {
                request.founderApproved -> "APPROVED"
                current.approvedBy != null -> "APPROVED"
                normalizedStatus == "DISMISSED" && current.approvalRequired -> "REJECTED"
                else -> current.approvalStatus
            },
            approvedBy = if (request.founderApproved) actorId.ifBlank { "founder" } else current.approvedBy,
            updatedAt = now
        )
        // Saved by action id. The next rescan keeps this status and approvedBy, and the
        // approvalStatus of approval-gated actions, only while the rule that produced the action
        // still fires; when it stops firing, the delete-and-replace removes the action.
        saveAction(updated)
        // Audit records the resulting status and approval state, not the previous ones.
        recordAudit(
            tid,
            "RHYS_NEXT_BEST_ACTION_UPDATED",
            "RHYS_ACTION",
            updated.actionId,
            mapOf(
                "actionId" to updated.actionId,
                "status" to updated.status,
                "approvalStatus" to updated.approvalStatus,
                "actorId" to actorId
            ),
            now
        )
        // Returned without a rescan, so other actions keep their current ranks.
        return updated
    }

    // Invokes one bounded tool: validates the tenant and tool name, runs the matching tool,
    // saves the run record and writes an audit entry.
    @Synchronized
    fun invokeTool(
        tenantId: String,
        request: RhysToolInvocationRequest,
        actorId: String,
        correlationId: String = "rhys-tool-${UUID.randomUUID()}",
    ): RhysToolInvocationResult {
        // Validated tenant used for the workspace, the run record and the audit row.
        val safeTenant = requireValidTenant(tenantId)
        // Lowercased before the catalogue check, so 'RHYS.Risk.Scan' is accepted when the
        // catalogue lists the lowercase name.
        val toolName = request.toolName.trim().lowercase()
        // Registration in the operating contract is checked first; a registered name missing from
        // the dispatch below fails later with UNSUPPORTED_TOOL instead.
        if (toolName !in operatingContract.boundedTools) {
            throw RhysRevenueValidationException(
                "UNREGISTERED_RHYS_TOOL",
                "Tool '${request.toolName}' is not in RHYS's bounded tool catalogue: ${operatingContract.boundedTools.joinToString()}",
                400,
            )
        }

        // The duration covers building the workspace as well as running the tool.
        val startTimeMs = System.currentTimeMillis()
        val nowIso = clock().toString()
        // A full workspace build, including seeding, rescan, forecast snapshot and possibly an
        // evaluation run, precedes every tool; the monitor is re-entered on the same thread.
        val ws = workspace(safeTenant, request.dataMode, actorId, correlationId)
        // Used both as executedAt for the tool and as completedAt for the run, so the stored
        // completion time is taken before the tool runs.
        val completedIso = clock().toString()

        // Each branch reads the prepared snapshot only, except the proposal tool, which calls
        // draftProposal and so writes a proposal, an audit row and a rescan.
        val result = when (toolName) {
            "rhys.pipeline.summary" -> executePipelineSummaryTool(ws, completedIso)
            "rhys.opportunity.inspect" -> executeOpportunityInspectTool(ws, request.opportunityId, completedIso)
            "rhys.opportunity.qualify" -> executeOpportunityQualifyTool(ws, request.opportunityId, completedIso)
            "rhys.opportunity.stage.recommend" -> executeStageRecommendTool(ws, request.opportunityId, completedIso)
            "rhys.followup.plan" -> executeFollowupPlanTool(ws, request.opportunityId, request.accountId, completedIso)
            "rhys.proposal.draft" -> executeProposalDraftTool(safeTenant, ws, request, actorId, completedIso)
            "rhys.risk.scan" -> executeRiskScanTool(ws, completedIso)
            "rhys.account.commercial.brief" -> executeAccountBriefTool(ws, request.accountId, completedIso)
            "rhys.winloss.analyse" -> executeWinLossAnalyseTool(ws, completedIso)
            "rhys.forecast.explain" -> executeForecastExplainTool(ws, completedIso)
            "rhys.expansion.identify" -> executeExpansionIdentifyTool(ws, completedIso)
            else -> throw RhysRevenueValidationException("UNSUPPORTED_TOOL", "Unsupported tool: $toolName")
        }

        // At least 1 ms, so fast runs never record a zero duration.
        val durationMs = kotlin.math.max(1L, System.currentTimeMillis() - startTimeMs)
        // Uses the tool's own runId, so the run record and the audit aggregate share one id;
        // counts describe the snapshot taken before the tool ran.
        saveExecutiveRun(
            RhysExecutiveRunRecord(
                runId = result.runId,
                tenantId = safeTenant,
                triggerType = "TOOL:${toolName}",
                dataMode = request.dataMode,
                accountsAnalysed = ws.accounts.size,
                opportunitiesAnalysed = ws.opportunities.size,
                signalsGenerated = ws.signals.size,
                recommendationsProduced = result.recommendations.size,
                approvalsRequested = if (result.approvalRequired) 1 else 0,
                runOutcome = "SUCCEEDED",
                durationMs = durationMs,
                correlationId = correlationId,
                actorId = actorId.ifBlank { "founder" },
                summary = result.headline,
                startedAt = nowIso,
                completedAt = completedIso,
            ),
        )
        // Audit time is the same completion timestamp stored on the run.
        recordAudit(
            tenantId = safeTenant,
            eventType = "RHYS_TOOL_EXECUTED",
            aggregateType = "RHYS_TOOL",
            aggregateId = result.runId,
            payload = mapOf(
                "toolName" to toolName,
                "runId" to result.runId,
                "dataMode" to request.dataMode.name,
                "actorId" to actorId,
                "correlationId" to correlationId,
            ),
            nowIso = completedIso,
        )
        // The caller receives the tool result unchanged; the run and audit rows are already stored
        // by this point.
        return result
    }

    // Answers a free-text consultation from the tenant's revenue workspace and records the run.
@Synchronized
    fun consultRhys(tenantId: String, request: RhysConsultRequest, actorId: String, correlationId: String = "rhys-corr-${UUID.randomUUID().toString().take(8)}"): RhysConsultResponse {
        // Validated tenant used for the workspace and the consultation run.
        val normalizedTenant = requireValidTenant(tenantId)
        val question = request.question.trim()
        // A blank question fails before any workspace build, so no rescan or run is recorded.
        if (question.isEmpty()) throw RhysRevenueValidationException("VALIDATION_ERROR", "Consultation question must not be blank")
        
        // Wall-clock start for the run duration, independent of clock().
        val startedAt = System.currentTimeMillis()
        val startedIso = clock().toString()
        // Builds the same snapshot workspace returns, so the answer only sees records visible in
        // the requested mode.
        val ws = workspace(normalizedTenant, request.dataMode, actorId, correlationId)
        // Lowercased once for all keyword checks, which are plain substring tests.
        val qLower = question.lowercase()
        
        // Identify target context
        val targetAccount = request.accountId?.let { accId -> ws.accounts.find { account -> account.accountId == accId } }
            ?: if (qLower.contains("acme")) ws.accounts.find { account -> account.accountId == "acct-acme-group" || account.displayName.lowercase().contains("acme") } else null
            
        // Target opportunity order: explicit id, then the first opportunity of the target account,
        // then the first open opportunity. The target account resolved just above comes from an
        // explicit id or, when the question contains the keyword checked there, the seed account
        // or one whose display name contains it.
        val targetOpportunity = request.opportunityId?.let { oppId -> ws.opportunities.find { opp -> opp.opportunityId == oppId } }
            ?: targetAccount?.let { acct -> ws.opportunities.find { opp -> opp.accountId == acct.accountId } }
            ?: ws.opportunities.firstOrNull { opportunity -> !opportunity.stage.isClosed }

        // Open pipeline is decided by stage alone.
        val openOpportunities = ws.opportunities.filter { !it.stage.isClosed }
        // Signal and action filters compare against the literal 'OPEN' status, so actions moved to
        // IN_PROGRESS are left out of recommendations and suggestions.
        val openSignals = ws.signals.filter { it.status == "OPEN" }
        val openActions = ws.nextBestActions.filter { it.status == "OPEN" }
        
        // Facts, inferences and recommendations are collected separately and rendered as three
        // sections in this order.
        val factLines = mutableListOf<String>()
        val inferenceLines = mutableListOf<String>()
        val recommendationLines = mutableListOf<String>()
        // mutableSetOf gives a LinkedHashSet, so duplicate evidence references collapse while
        // first-seen order is kept for the rendered list.
        val refs = mutableSetOf<String>()
        
        // Baseline fact summary
        factLines.add("Data Mode: ${ws.dataMode.name} (${ws.excludedSyntheticRecordsCount} synthetic/test records excluded from live view).")
        // Money figures come from the stored forecast and are formatted by formatMinorNzd.
        factLines.add("Verified Contracted Revenue: ${formatMinorNzd(ws.forecast.verifiedContractedRevenueMinor)} | Invoiced: ${formatMinorNzd(ws.forecast.invoicedRevenueMinor)} | Collected: ${formatMinorNzd(ws.forecast.collectedRevenueMinor)}.")
        factLines.add("Active Pipeline: ${openOpportunities.size} open opportunity(ies) totalling ${formatMinorNzd(ws.forecast.unweightedPipelineMinor)} unweighted (${formatMinorNzd(ws.forecast.weightedPipelineMinor)} probability-weighted, ${formatMinorNzd(ws.forecast.committedPipelineMinor)} committed).")
        // The forecast snapshot is always the first evidence reference.
        refs.add("forecast:${ws.forecast.snapshotId}")

        // Every branch below assigns the title, including the fallback.
        var answerTitle = ""
        
        // Intent responder based on keywords or targeted context
        when {
            // Branches are tested in order and the first match wins, so 'risk on the proposal'
            // goes to the risk branch and never reaches the proposal branch.
            qLower.contains("acme") || targetAccount?.accountId == "acct-acme-group" -> {
                answerTitle = "Acme Group Commercial Readiness & Next-Best-Action Brief"
                // Reuses the prepared readiness brief, appending its facts, inferences and actions
                // verbatim.
                val acmeBrief = ws.eclGroupBrief
                factLines.addAll(acmeBrief.verifiedCommercialFacts)
                inferenceLines.addAll(acmeBrief.strategicInferences)
                recommendationLines.addAll(acmeBrief.recommendedNextActions)
                refs.add("account:${acmeBrief.accountId}")
            }
            // Any of three keywords selects the risk diagnosis.
            qLower.contains("stalled") || qLower.contains("risk") || qLower.contains("bottleneck") -> {
                answerTitle = "Pipeline Bottleneck, Stall & Revenue Risk Diagnosis"
                // Only five signal types count as stall signals; discount, renewal, expiry and
                // champion signals are left out here.
                val stallSignals = openSignals.filter { 
                    it.signalType == RhysRevenueSignalType.STALLED_OPPORTUNITY ||
                    it.signalType == RhysRevenueSignalType.MISSING_NEXT_STEP ||
                    it.signalType == RhysRevenueSignalType.NO_ECONOMIC_BUYER_IDENTIFIED ||
                    it.signalType == RhysRevenueSignalType.SINGLE_THREADED_DEAL ||
                    it.signalType == RhysRevenueSignalType.ASSESSMENT_COMPLETE_NO_FOLLOWUP_OFFER
                }
                // With no stall signals, the fact reports all open signals and the inference is a
                // literal caution.
                if (stallSignals.isEmpty()) {
                    factLines.add("Open revenue risk signals: ${openSignals.size} total across ${openOpportunities.size} active opportunities.")
                    inferenceLines.add("No critical stall signals are currently firing, but maintaining explicit next-step dates and multi-threading remains essential.")
                } else {
                    stallSignals.forEach { sig ->
                        factLines.add("[${sig.signalType.name} | ${sig.severity.name}] ${sig.title}: ${sig.summary}")
                        refs.add("signal:${sig.signalId}")
                        sig.evidenceRefs.forEach { evRef -> refs.add(evRef) }
                    }
                    // Lists each distinct signal type once, with the forecast's at-risk total.
                    inferenceLines.add("Primary conversion bottlenecks are driven by ${stallSignals.map { sign -> sign.signalType.name }.distinct().joinToString(", ")} affecting ${formatMinorNzd(ws.forecast.atRiskRevenueMinor)} in active pipeline.")
                }
                // Provide actionable recommendations
                openActions.take(3).forEach { act ->
                    recommendationLines.add("[Rank #${act.priorityRank} | ${act.urgency.name}] ${act.title} - ${act.suggestedMessageOrStep} (Owner: ${act.recommendedOwner}, Approval required: ${act.approvalRequired})")
                    // Top three open actions in workspace order, that is by priorityRank.
                    refs.add("action:${act.actionId}")
                }
            }
            // Proposal, quote or draft keywords select the offer summary.
            qLower.contains("proposal") || qLower.contains("quote") || qLower.contains("draft") -> {
                answerTitle = "Proposal & Commercial Offer Readiness Summary"
                // Without a target opportunity the branch reports only counts of stored proposals.
                if (targetOpportunity != null) {
                    // Looked up by the opportunity's stored key; unknown keys show the default
                    // offer.
                    val offer = offerByKey(targetOpportunity.recommendedOfferKey)
                    factLines.add("Target Opportunity: ${targetOpportunity.name} (${targetOpportunity.opportunityId}) for ${targetOpportunity.accountName} at stage ${targetOpportunity.stage.displayLabel}, valued at ${formatMinorNzd(targetOpportunity.amountMinor)} (${offer.displayName}).")
                    refs.add("opportunity:${targetOpportunity.opportunityId}")
                    
                    // Proposals are matched by opportunity id, across all statuses.
                    val existingProposals = ws.proposals.filter { it.opportunityId == targetOpportunity.opportunityId }
                    if (existingProposals.isEmpty()) {
                        factLines.add("No proposal has been drafted yet for ${targetOpportunity.opportunityId}.")
                    } else {
                        existingProposals.forEach { prop ->
                            factLines.add("Proposal ${prop.proposalId}: status=${prop.status.name}, totalExclGst=${formatMinorNzd(prop.totalExclGstMinor)}, discount=${prop.discountPct}%, approvalRequired=${prop.approvalRequired}.")
                            refs.add("proposal:${prop.proposalId}")
                        }
                    }
                    // Quotes the offer's standard price, not the opportunity amount, so a custom
                    // amount and the quoted list price can differ.
                    inferenceLines.add("Standard offer ${offer.displayName} is priced at ${formatMinorNzd(offer.standardPriceMinor)}/${offer.billingInterval.lowercase()} excl. GST (${formatMinorNzd(offer.nzPriceInclGstMinor)} incl. 15% NZ GST). Any discount > 0% or external send requires Founder approval.")
                    recommendationLines.add("Prepare internal DRAFT proposal for ${targetOpportunity.name} using canonical ${offer.offerKey} pricing and submit for Founder approval before sending.")
                } else {
                    // Counts only DRAFT and SENT explicitly; other statuses are part of the total
                    // only.
                    factLines.add("Proposals on record: ${ws.proposals.size} (${ws.proposals.count { it.status == RhysProposalStatus.DRAFT }} draft, ${ws.proposals.count { it.status == RhysProposalStatus.SENT }} sent).")
                    inferenceLines.add("Select an active opportunity to generate a tailored proposal summary grounded in canonical COLTER pricing.")
                    recommendationLines.add("Create or select a qualified opportunity before drafting a customer proposal.")
                }
            }
            // Expansion, upsell, cross-sell or renewal keywords select this branch.
            qLower.contains("expansion") || qLower.contains("upsell") || qLower.contains("cross-sell") || qLower.contains("renewal") -> {
                answerTitle = "Account Expansion & Post-Assessment Conversion Analysis"
                // Same eligibility rule as the expansion tool: completed assessment, any active
                // subscription or positive expansion potential.
                val expansionAccounts = ws.accounts.filter { it.hasCompletedAssessment || it.activeExecutiveSubscriptions.isNotEmpty() || (it.expansionPotentialMinor > 0) }
                if (expansionAccounts.isEmpty()) {
                    factLines.add("Currently 0 accounts have completed assessments or active subscriptions marked for expansion.")
                } else {
                    expansionAccounts.forEach { acct ->
                        factLines.add("Account ${acct.displayName} (${acct.accountId}): footprint='${acct.currentFootprintSummary}', completedAssessment=${acct.hasCompletedAssessment}, expansionPotential=${formatMinorNzd(acct.expansionPotentialMinor)}.")
                        refs.add("account:${acct.accountId}")
                    }
                }
                inferenceLines.add("Accounts that complete a SOREN Cyber Posture Assessment have immediate commercial fit for SOREN M365 Hardening (NZ\$6,500 one-off) plus recurring SOREN + CALDER + RHYS executive subscriptions (NZ\$299/mo excl. GST each).")
                // When no account qualifies the text falls back to a literal account name.
                recommendationLines.add("Prioritize post-assessment conversion and multi-executive expansion on verified accounts (${expansionAccounts.joinToString { acct -> acct.displayName }.ifEmpty { "Acme Group" }}).")
            }
            // Verified, forecast or pipeline keywords list every open deal with its stage,
            // weighted value and next step.
            qLower.contains("verified") || qLower.contains("forecast") || qLower.contains("pipeline") -> {
                answerTitle = "Verified Revenue vs Pipeline & Forecast Breakdown"
                openOpportunities.forEach { opp ->
                    factLines.add("Opportunity ${opp.name} (${opp.opportunityId}) - Account: ${opp.accountName}, Stage: ${opp.stage.displayLabel} (${opp.probabilityPct}%), Value: ${formatMinorNzd(opp.amountMinor)} (Weighted: ${formatMinorNzd(opp.weightedAmountMinor)}), Next Step: ${opp.nextStep ?: "NONE"}.")
                    refs.add("opportunity:${opp.opportunityId}")
                }
                // Inferences here are the forecast's assumption lines, copied as they are.
                inferenceLines.addAll(ws.forecast.assumptions)
                openActions.take(3).forEach { act ->
                    recommendationLines.add("[Rank #${act.priorityRank} | ${act.urgency.name}] ${act.title}: ${act.suggestedMessageOrStep}")
                    refs.add("action:${act.actionId}")
                }
            }
            else -> {
                // Fallback branch: up to four open opportunities and three open actions.
                answerTitle = "RHYS Chief Revenue Officer Commercial Assessment"
                openOpportunities.take(4).forEach { opp ->
                    factLines.add("Opportunity ${opp.name} (${opp.opportunityId}) for ${opp.accountName}: stage=${opp.stage.displayLabel}, amount=${formatMinorNzd(opp.amountMinor)}, qualScore=${opp.qualificationScore}/100, riskScore=${opp.riskScore}/100.")
                    refs.add("opportunity:${opp.opportunityId}")
                }
                inferenceLines.add("Pipeline health depends on advancing ${openOpportunities.size} open opportunity(ies) while resolving ${openSignals.size} active revenue risk signal(s) without conflating pipeline with verified revenue.")
                openActions.take(3).forEach { act ->
                    recommendationLines.add("[Rank #${act.priorityRank} | ${act.urgency.name}] ${act.title} - ${act.whyNow} Suggested step: ${act.suggestedMessageOrStep}")
                    refs.add("action:${act.actionId}")
                }
            }
        }

        // Default lines guarantee each section has at least one bullet, since some branches can
        // leave a list empty.
        if (inferenceLines.isEmpty()) {
            inferenceLines.add("Commercial progression requires verified economic buyer alignment, dated next steps on every active deal, and strict separation between pipeline estimates and recognized revenue.")
        }
        // For example the pipeline branch adds no recommendation when there are no open actions.
        if (recommendationLines.isEmpty()) {
            recommendationLines.add("Review the top ranked Next-Best-Actions in the RHYS Revenue Cockpit and approve any outbound commercial proposals before customer transmission.")
        }

        // Compile markdown string
        val sb = StringBuilder()
        // Markdown layout: heading, then FACT, INFERENCE and RECOMMENDATION blocks of bullets,
        // then the evidence refs in italics.
        sb.appendLine("### $answerTitle")
        sb.appendLine()
        sb.appendLine("**FACT: (Verified Commercial State - ${ws.dataMode.name} Mode)**")
        factLines.forEach { sb.appendLine("- $it") }
        sb.appendLine()
        sb.appendLine("**INFERENCE: (Deterministic Revenue & Risk Analysis)**")
        inferenceLines.forEach { sb.appendLine("- $it") }
        sb.appendLine()
        sb.appendLine("**RECOMMENDATION: (Ranked Next-Best-Actions & Governance)**")
        recommendationLines.forEach { sb.appendLine("- $it") }
        sb.appendLine()
        sb.appendLine("_Evidence References: ${refs.joinToString(", ")}_")
        
        // Trimmed to drop the trailing newline left by appendLine.
        val markdown = sb.toString().trim()
        val completedIso = clock().toString()
        val durationMs = maxOf(1L, System.currentTimeMillis() - startedAt)
        
        // Every consultation stores a CONSULTATION run under a fresh id, whatever the actor;
        // approvalsRequested counts all open actions needing approval, not only the five returned.
        saveExecutiveRun(RhysExecutiveRunRecord(
            runId = "run-${UUID.randomUUID().toString().take(8)}",
            tenantId = normalizedTenant,
            triggerType = "CONSULTATION",
            dataMode = request.dataMode,
            accountsAnalysed = ws.accounts.size,
            opportunitiesAnalysed = ws.opportunities.size,
            signalsGenerated = ws.signals.size,
            recommendationsProduced = recommendationLines.size,
            approvalsRequested = openActions.count { it.approvalRequired },
            runOutcome = "SUCCEEDED",
            durationMs = durationMs,
            correlationId = correlationId,
            actorId = actorId.ifBlank { "founder" },
            summary = "Answered consultation: ${question.take(80)}",
            startedAt = startedIso,
            completedAt = completedIso
        ))

        // suggestedActions are the first five open actions in rank order; evidenceRefs keep the
        // set's insertion order.
        return RhysConsultResponse(
            tenantId = normalizedTenant,
            dataMode = request.dataMode,
            question = question,
            headline = answerTitle,
            facts = factLines,
            inferences = inferenceLines,
            recommendations = recommendationLines,
            formattedReply = markdown,
            evidenceRefs = refs.toList(),
            suggestedActions = openActions.take(5),
            respondedAt = completedIso
        )
    }

    // Builds a text prompt for portal chat. It builds a LIVE workspace as actor 'portal-chat' for
    // the revenue figure, then consultRhys builds another and records a consultation run, so one
    // call performs two full rescans. It is not @Synchronized itself, so records may change
    // between the two inner calls.
    fun buildConversationGroundingPrompt(tenantId: String, userMessage: String): String {
        val ws = workspace(tenantId, RhysDataMode.LIVE, "portal-chat", "rhys-portal-chat-${UUID.randomUUID().toString().take(8)}")
        val consult = consultRhys(tenantId, RhysConsultRequest(question = userMessage, dataMode = RhysDataMode.LIVE), "portal-chat")
        return buildString {
            appendLine("You are RHYS, Chief Revenue Officer (CRO) at COLTER.")
            appendLine("Mandate: Own commercial qualification, pipeline governance, opportunity progression, offer & pricing alignment, proposal readiness, expansion, risk detection, and revenue forecasting.")
            appendLine("Mandatory Rules:")
            appendLine("1. Explicitly structure your response into FACT, INFERENCE, and RECOMMENDATION sections.")
            // The revenue figure comes from the first workspace's forecast.
            appendLine("2. Never fabricate customers, deals, pipeline counts, or closed revenue. Verified contracted revenue is ${formatMinorNzd(ws.forecast.verifiedContractedRevenueMinor)}.")
            // Evidence ids come from the consultation, so the prompt cites the same references
            // rendered in the snapshot below.
            appendLine("3. Cite concrete record IDs (${consult.evidenceRefs.joinToString(", ")}).")
            appendLine("4. State clearly when Founder/Operator approval is required (e.g. external outreach, sending proposals, or any discount > 0%).")
            appendLine()
            appendLine("Verified Grounding Snapshot:")
            appendLine(consult.formattedReply)
            appendLine()
            // The raw user message is appended after the grounding text.
            appendLine("User Question: $userMessage")
        }
    }

    // Returns the same markdown a LIVE consultation by 'portal-chat' produces, and records a
    // consultation run as a side effect.
    fun buildDeterministicFallbackResponse(tenantId: String, userMessage: String): String {
        return consultRhys(tenantId, RhysConsultRequest(question = userMessage, dataMode = RhysDataMode.LIVE), "portal-chat").formattedReply
    }

    // ---------------------------------------------------------------------------------------------
    // Signal & Next-Best-Action Recompute Engine (Deterministic Baseline)
    // ---------------------------------------------------------------------------------------------

    private fun recomputeSignalsAndActionsInternal(tenantId: String, dataMode: RhysDataMode, actorId: String, nowIso: String) {
        // Reads every record of the tenant regardless of classification; mode filtering happens
        // later in workspace.
        val accounts = loadAccounts(tenantId)
        val contacts = loadContacts(tenantId)
        val leads = loadLeads(tenantId)
        val opportunities = loadOpportunities(tenantId)
        val proposals = loadProposals(tenantId)
        // Existing actions by id let regenerated actions keep their status, approver and creation
        // time: action ids are built from record ids, so the same condition yields the same id on
        // every scan.
        val existingActions = loadActions(tenantId).associateBy { it.actionId }

        // Signals and actions are rebuilt from scratch each scan and then replace the stored sets,
        // so nothing accumulates across scans.
        val generatedSignals = mutableListOf<RhysRevenueSignal>()
        val generatedActions = mutableListOf<RhysNextBestAction>()
        // nowIso comes from clock() in every caller; if it fails to parse, the system clock is
        // used instead.
        val nowInstant = runCatching { java.time.Instant.parse(nowIso) }.getOrElse { java.time.Instant.now() }

        // 1. Account-level deterministic scanning
        for (acct in accounts) {
            // Only open opportunities count for the account-level rules; contacts and proposals
            // include all of the account's records.
            val acctOpps = opportunities.filter { it.accountId == acct.accountId && !it.stage.isClosed }
            val acctContacts = contacts.filter { it.accountId == acct.accountId }
            val acctProposals = proposals.filter { it.accountId == acct.accountId }

            // Signal: ASSESSMENT_COMPLETE_NO_FOLLOWUP_OFFER
            if (acct.hasCompletedAssessment) {
                // Any proposal on the account in APPROVED_TO_SEND, SENT or ACCEPTED suppresses the
                // post-assessment signal; drafts do not.
                val hasAnyProposalSent = acctProposals.any {
                    it.status == RhysProposalStatus.APPROVED_TO_SEND ||
                    it.status == RhysProposalStatus.SENT ||
                    it.status == RhysProposalStatus.ACCEPTED
                }
                if (!hasAnyProposalSent) {
                    // Deterministic id, so each scan replaces this signal rather than adding
                    // another; detectedAt moves to the latest scan time.
                    val sigId = "sig-assess-${acct.accountId}"
                    // Links the first open opportunity of the account in load order, if any.
                    val targetOpp = acctOpps.firstOrNull()
                    generatedSignals.add(
                        RhysRevenueSignal(
                            signalId = sigId,
                            tenantId = tenantId,
                            accountId = acct.accountId,
                            accountName = acct.displayName,
                            opportunityId = targetOpp?.opportunityId,
                            opportunityName = targetOpp?.name,
                            proposalId = null,
                            signalType = RhysRevenueSignalType.ASSESSMENT_COMPLETE_NO_FOLLOWUP_OFFER,
                            severity = RhysSignalSeverity.HIGH,
                            title = "${acct.displayName}: Assessment context ready without sent follow-up commercial offer",
                            summary = "${acct.displayName} has cybersecurity assessment context established, but no approved follow-up remediation or executive subscription proposal has been sent.",
                            evidenceRefs = listOfNotNull("account:${acct.accountId}", targetOpp?.let { "opportunity:${it.opportunityId}" }),
                            recommendedActionType = "SHAPE_POST_ASSESSMENT_PROPOSAL",
                            dataClassification = acct.dataClassification,
                            detectedAt = nowIso,
                            resolvedAt = null
                        )
                    )

                    // Same account-based id scheme as the signal, so status and approval carry
                    // over between scans.
                    val actId = "act-assess-${acct.accountId}"
                    val prev = existingActions[actId]
                    // Impact is the linked opportunity's amount, or 650,000 when the account has
                    // no open opportunity. The literal priorityRank here is replaced by the final
                    // ranking.
                    generatedActions.add(
                        RhysNextBestAction(
                            actionId = actId,
                            tenantId = tenantId,
                            accountId = acct.accountId,
                            accountName = acct.displayName,
                            opportunityId = targetOpp?.opportunityId,
                            opportunityName = targetOpp?.name,
                            signalId = sigId,
                            title = "Prepare & review post-assessment commercial proposal for ${acct.displayName}",
                            actionType = "SHAPE_POST_ASSESSMENT_PROPOSAL",
                            urgency = RhysActionUrgency.IMMEDIATE,
                            priorityRank = 1,
                            expectedRevenueImpactMinor = targetOpp?.amountMinor ?: 650000L,
                            currency = acct.currency,
                            confidenceScore = 0.86,
                            evidenceRefs = listOfNotNull("account:${acct.accountId}", "signal:$sigId", targetOpp?.let { "opportunity:${it.opportunityId}" }),
                            whyNow = "Post-assessment conversion window is highest immediately after findings review; delaying follow-up increases stall risk.",
                            recommendedOwner = "Founder / RHYS",
                            suggestedMessageOrStep = "Review SOREN M365 Hardening (NZ$6,500 one-off) + SOREN/CALDER Executive subscription proposal draft and approve for transmission to ${acctContacts.firstOrNull()?.fullName ?: acct.displayName}.",
                            approvalRequired = true,
                            approvalStatus = prev?.approvalStatus ?: "PENDING_FOUNDER_APPROVAL",
                            approvedBy = prev?.approvedBy,
                            status = prev?.status ?: "OPEN",
                            dataClassification = acct.dataClassification,
                            createdAt = prev?.createdAt ?: nowIso,
                            updatedAt = nowIso
                        )
                    )
                }
            }

            // Signal: HIGH_INTENT_UNCONTACTED_ACCOUNT (Readiness >= 80, no recorded contact timestamp)
            val hasRecentContact = acctContacts.any { it.lastContactedAt?.isNotBlank() == true }
            // Fires when readiness is at least 80 and no contact of the account has a non-blank
            // lastContactedAt; an account with no contacts qualifies. The seeded account scores
            // 85, but its seeded contact carries a timestamp, so it does not fire.
            if (acct.readinessScore >= 80 && (!hasRecentContact || acctContacts.isEmpty())) {
                // One signal per account, replaced on every scan.
                val sigId = "sig-uncontacted-${acct.accountId}"
                generatedSignals.add(
                    RhysRevenueSignal(
                        signalId = sigId,
                        tenantId = tenantId,
                        accountId = acct.accountId,
                        accountName = acct.displayName,
                        opportunityId = null,
                        opportunityName = null,
                        proposalId = null,
                        signalType = RhysRevenueSignalType.HIGH_INTENT_UNCONTACTED_ACCOUNT,
                        severity = RhysSignalSeverity.HIGH,
                        title = "${acct.displayName}: High-readiness account (${acct.readinessScore}/100) has no logged stakeholder outreach",
                        summary = "${acct.displayName} scores ${acct.readinessScore}/100 on commercial readiness and ${acct.icpFitScore}/100 on ICP fit, but has no recent stakeholder contact timestamp recorded.",
                        evidenceRefs = listOf("account:${acct.accountId}"),
                        recommendedActionType = "INITIATE_EXECUTIVE_OUTREACH",
                        dataClassification = acct.dataClassification,
                        detectedAt = nowIso,
                        resolvedAt = null
                    )
                )

                val actId = "act-outreach-${acct.accountId}"
                val prev = existingActions[actId]
                // Impact is at least 29,900: an account with 0 potential gets 29,900, one with
                // 719,600 gets 719,600.
                generatedActions.add(
                    RhysNextBestAction(
                        actionId = actId,
                        tenantId = tenantId,
                        accountId = acct.accountId,
                        accountName = acct.displayName,
                        opportunityId = null,
                        opportunityName = null,
                        signalId = sigId,
                        title = "Schedule executive discovery outreach with ${acct.displayName}",
                        actionType = "INITIATE_EXECUTIVE_OUTREACH",
                        urgency = RhysActionUrgency.IMMEDIATE,
                        priorityRank = 2,
                        expectedRevenueImpactMinor = maxOf(29900, acct.expansionPotentialMinor),
                        currency = acct.currency,
                        confidenceScore = 0.82,
                        evidenceRefs = listOf("account:${acct.accountId}", "signal:$sigId"),
                        whyNow = "High-intent commercial accounts decay rapidly without direct executive engagement within 48 hours.",
                        recommendedOwner = "Founder",
                        suggestedMessageOrStep = "Send founder-approved introductory brief positioning ${offerCatalogue.first().displayName} and request a 25-minute commercial discovery call.",
                        approvalRequired = true,
                        approvalStatus = prev?.approvalStatus ?: "PENDING_FOUNDER_APPROVAL",
                        approvedBy = prev?.approvedBy,
                        status = prev?.status ?: "OPEN",
                        dataClassification = acct.dataClassification,
                        createdAt = prev?.createdAt ?: nowIso,
                        updatedAt = nowIso
                    )
                )
            }

            // Signal: EXPANSION_READY_ACCOUNT (Expansion potential with a completed assessment or active subscriptions)
            if (acct.expansionPotentialMinor > 0 && (acct.hasCompletedAssessment || acct.activeExecutiveSubscriptions.isNotEmpty())) {
                // Needs positive expansion potential plus a completed assessment or at least one
                // active subscription; it raises a MEDIUM signal but no action.
                val sigId = "sig-expand-${acct.accountId}"
                generatedSignals.add(
                    RhysRevenueSignal(
                        signalId = sigId,
                        tenantId = tenantId,
                        accountId = acct.accountId,
                        accountName = acct.displayName,
                        opportunityId = null,
                        opportunityName = null,
                        proposalId = null,
                        signalType = RhysRevenueSignalType.EXPANSION_READY_ACCOUNT,
                        severity = RhysSignalSeverity.MEDIUM,
                        title = "${acct.displayName}: Expansion opportunity (${formatMinorNzd(acct.expansionPotentialMinor)}) identified",
                        summary = "${acct.displayName} is eligible for multi-executive expansion (CALDER CFO, RHYS CRO, SOREN CSO) based on current footprint.",
                        evidenceRefs = listOf("account:${acct.accountId}"),
                        recommendedActionType = "PROPOSE_MULTI_EXECUTIVE_EXPANSION",
                        dataClassification = acct.dataClassification,
                        detectedAt = nowIso,
                        resolvedAt = null
                    )
                )
            }

            // Signal: RENEWAL_AT_RISK (Renewal within 45 days with cool, at-risk or neutral relationship warmth)
            val contractRenewalDate = acct.contractRenewalDate
            // Renewal dates are read as yyyy-MM-dd and parsed as UTC midnight.
            if (!contractRenewalDate.isNullOrBlank()) {
                // An unparsable date yields 90 days, outside the 0..45 window, so no signal.
                // toDays truncates, so a renewal 45 days and 20 hours away counts as 45 and can
                // fire; past dates give negative days and never fire.
                val daysToRenewal = runCatching {
                    java.time.Duration.between(nowInstant, java.time.Instant.parse("${acct.contractRenewalDate}T00:00:00Z")).toDays()
                }.getOrDefault(90L)

                // Warmth compares case-insensitively, so 'cool' matches, while WARM never fires;
                // the signal is CRITICAL and produces no action.
                if (daysToRenewal in 0..45 && acct.relationshipWarmth.uppercase() in setOf("COOL", "AT_RISK", "NEUTRAL")) {
                    val sigId = "sig-renewal-${acct.accountId}"
                    generatedSignals.add(
                        RhysRevenueSignal(
                            signalId = sigId,
                            tenantId = tenantId,
                            accountId = acct.accountId,
                            accountName = acct.displayName,
                            opportunityId = null,
                            opportunityName = null,
                            proposalId = null,
                            signalType = RhysRevenueSignalType.RENEWAL_AT_RISK,
                            severity = RhysSignalSeverity.CRITICAL,
                            title = "${acct.displayName}: Renewal within $daysToRenewal days with ${acct.relationshipWarmth} relationship warmth",
                            summary = "Contract renewal on ${acct.contractRenewalDate} requires immediate executive value review.",
                            evidenceRefs = listOf("account:${acct.accountId}"),
                            recommendedActionType = "EXECUTE_RENEWAL_VALUE_REVIEW",
                            dataClassification = acct.dataClassification,
                            detectedAt = nowIso,
                            resolvedAt = null
                        )
                    )
                }
            }
        }

        // 2. Inbound Lead Scanning
        for (lead in leads) {
            // Lead signals reuse the uncontacted-account type at MEDIUM severity and produce no
            // action; a lead without an account id yields a signal with a null accountId.
            if (lead.status == "OPEN" && lead.qualificationScore >= 75 && lead.convertedOpportunityId == null) {
                val sigId = "sig-lead-${lead.leadId}"
                generatedSignals.add(
                    RhysRevenueSignal(
                        signalId = sigId,
                        tenantId = tenantId,
                        accountId = lead.accountId,
                        accountName = lead.companyName,
                        opportunityId = null,
                        opportunityName = null,
                        proposalId = null,
                        signalType = RhysRevenueSignalType.HIGH_INTENT_UNCONTACTED_ACCOUNT,
                        severity = RhysSignalSeverity.MEDIUM,
                        title = "Qualified inbound lead (${lead.companyName}, score ${lead.qualificationScore}) awaiting opportunity conversion",
                        summary = "Lead ${lead.leadId} from ${lead.sourceChannel} (${lead.intentSignal}) matches ${lead.recommendedOfferKey}.",
                        evidenceRefs = listOf("lead:${lead.leadId}"),
                        recommendedActionType = "CONVERT_LEAD_TO_OPPORTUNITY",
                        dataClassification = lead.dataClassification,
                        detectedAt = nowIso,
                        resolvedAt = null
                    )
                )
            }
        }

        // 3. Opportunity Lifecycle & Risk Scanning
        for (opp in opportunities) {
            // Closed opportunities raise no lifecycle signals or actions.
            if (opp.stage.isClosed) continue

            // Stakeholders are counted per account, so two deals on one account share the same
            // coverage.
            val oppContacts = contacts.filter { it.accountId == opp.accountId }
            // Proposals, by contrast, are matched per opportunity.
            val oppProposals = proposals.filter { it.opportunityId == opp.opportunityId }

            // Signal: STALLED_OPPORTUNITY (>= 14 days in current stage or >= 10 days since last activity)
            val daysInStage = runCatching { java.time.Duration.between(java.time.Instant.parse(opp.stageEnteredAt), nowInstant).toDays() }.getOrDefault(0L)
            // Both ages come from stored ISO timestamps and truncate to whole days; an unparsable
            // value counts as 0 days and cannot trigger a stall.
            val daysSinceActivity = runCatching { java.time.Duration.between(java.time.Instant.parse(opp.lastActivityAt), nowInstant).toDays() }.getOrDefault(0L)

            // Example: 15 days in stage gives HIGH; 22 days gives CRITICAL; 3 days in stage with
            // 10 days since activity still fires at HIGH.
            if (daysInStage >= 14 || daysSinceActivity >= 10) {
                val sigId = "sig-stalled-${opp.opportunityId}"
                // Severity looks only at stage age, not at days since activity.
                val severity = if (daysInStage >= 21) RhysSignalSeverity.CRITICAL else RhysSignalSeverity.HIGH
                generatedSignals.add(
                    RhysRevenueSignal(
                        signalId = sigId,
                        tenantId = tenantId,
                        accountId = opp.accountId,
                        accountName = opp.accountName,
                        opportunityId = opp.opportunityId,
                        opportunityName = opp.name,
                        proposalId = null,
                        signalType = RhysRevenueSignalType.STALLED_OPPORTUNITY,
                        severity = severity,
                        title = "${opp.name}: Stalled in ${opp.stage.displayLabel} (${maxOf(daysInStage, daysSinceActivity)} days without stage progression)",
                        summary = "Opportunity ${opp.opportunityId} (${formatMinorNzd(opp.amountMinor)}) has been in ${opp.stage.displayLabel} since ${opp.stageEnteredAt.take(10)}.",
                        evidenceRefs = listOf("opportunity:${opp.opportunityId}", "account:${opp.accountId}"),
                        recommendedActionType = "RE_ENGAGE_STALLED_OPPORTUNITY",
                        dataClassification = opp.dataClassification,
                        detectedAt = nowIso,
                        resolvedAt = null
                    )
                )

                // Impact uses the full amount, while the next-step and multi-thread actions use
                // the weighted amount, so stalled deals tend to rank higher.
                val actId = "act-stalled-${opp.opportunityId}"
                val prev = existingActions[actId]
                generatedActions.add(
                    RhysNextBestAction(
                        actionId = actId,
                        tenantId = tenantId,
                        accountId = opp.accountId,
                        accountName = opp.accountName,
                        opportunityId = opp.opportunityId,
                        opportunityName = opp.name,
                        signalId = sigId,
                        title = "Unblock stalled opportunity: ${opp.name}",
                        actionType = "RE_ENGAGE_STALLED_OPPORTUNITY",
                        urgency = RhysActionUrgency.IMMEDIATE,
                        priorityRank = 1,
                        expectedRevenueImpactMinor = opp.amountMinor,
                        currency = opp.currency,
                        confidenceScore = 0.84,
                        evidenceRefs = listOf("opportunity:${opp.opportunityId}", "signal:$sigId"),
                        whyNow = "Deal has remained in ${opp.stage.displayLabel} for ${maxOf(daysInStage, daysSinceActivity)} days; win probability drops sharply after 14 days of inactivity.",
                        recommendedOwner = opp.ownerId,
                        suggestedMessageOrStep = "Deliver concise commercial value recap for ${opp.recommendedOfferName} and propose a concrete decision checkpoint this week.",
                        approvalRequired = true,
                        approvalStatus = prev?.approvalStatus ?: "PENDING_FOUNDER_APPROVAL",
                        approvedBy = prev?.approvedBy,
                        status = prev?.status ?: "OPEN",
                        dataClassification = opp.dataClassification,
                        createdAt = prev?.createdAt ?: nowIso,
                        updatedAt = nowIso
                    )
                )
            }

            // Signal: MISSING_NEXT_STEP
            if (opp.nextStep.isNullOrBlank()) {
                // A null or blank next step raises this HIGH signal and an action that needs no
                // approval.
                val sigId = "sig-nextstep-${opp.opportunityId}"
                generatedSignals.add(
                    RhysRevenueSignal(
                        signalId = sigId,
                        tenantId = tenantId,
                        accountId = opp.accountId,
                        accountName = opp.accountName,
                        opportunityId = opp.opportunityId,
                        opportunityName = opp.name,
                        proposalId = null,
                        signalType = RhysRevenueSignalType.MISSING_NEXT_STEP,
                        severity = RhysSignalSeverity.HIGH,
                        title = "${opp.name}: Missing concrete next step",
                        summary = "Active opportunity ${opp.opportunityId} in ${opp.stage.displayLabel} has no committed next step or target date.",
                        evidenceRefs = listOf("opportunity:${opp.opportunityId}"),
                        recommendedActionType = "DEFINE_COMMITTED_NEXT_STEP",
                        dataClassification = opp.dataClassification,
                        detectedAt = nowIso,
                        resolvedAt = null
                    )
                )

                // approvalStatus is always NOT_REQUIRED here, so only status, approvedBy and
                // createdAt carry over from a previous scan.
                val actId = "act-nextstep-${opp.opportunityId}"
                val prev = existingActions[actId]
                generatedActions.add(
                    RhysNextBestAction(
                        actionId = actId,
                        tenantId = tenantId,
                        accountId = opp.accountId,
                        accountName = opp.accountName,
                        opportunityId = opp.opportunityId,
                        opportunityName = opp.name,
                        signalId = sigId,
                        title = "Lock dated next step on ${opp.name}",
                        actionType = "DEFINE_COMMITTED_NEXT_STEP",
                        urgency = RhysActionUrgency.THIS_WEEK,
                        priorityRank = 2,
                        expectedRevenueImpactMinor = opp.weightedAmountMinor,
                        currency = opp.currency,
                        confidenceScore = 0.90,
                        evidenceRefs = listOf("opportunity:${opp.opportunityId}", "signal:$sigId"),
                        whyNow = "Opportunities without a mutually agreed next step have >2x slippage risk.",
                        recommendedOwner = opp.ownerId,
                        suggestedMessageOrStep = "Set a specific next step and due date on ${opp.opportunityId} aligned with ${opp.stage.displayLabel} exit criteria: ${opp.stage.exitCriteria.firstOrNull() ?: ""}.",
                        approvalRequired = false,
                        approvalStatus = "NOT_REQUIRED",
                        approvedBy = prev?.approvedBy,
                        status = prev?.status ?: "OPEN",
                        dataClassification = opp.dataClassification,
                        createdAt = prev?.createdAt ?: nowIso,
                        updatedAt = nowIso
                    )
                )
            }

            // Signal: SINGLE_THREADED_DEAL (Stage >= Discovery Active, <= 1 contact)
            if (oppContacts.size <= 1 && opp.stage.orderIndex >= RhysPipelineStage.DISCOVERY_ACTIVE.orderIndex) {
                // Fires from Discovery Active onward when the account has one contact or none.
                val sigId = "sig-singlethread-${opp.opportunityId}"
                generatedSignals.add(
                    RhysRevenueSignal(
                        signalId = sigId,
                        tenantId = tenantId,
                        accountId = opp.accountId,
                        accountName = opp.accountName,
                        opportunityId = opp.opportunityId,
                        opportunityName = opp.name,
                        proposalId = null,
                        signalType = RhysRevenueSignalType.SINGLE_THREADED_DEAL,
                        severity = RhysSignalSeverity.MEDIUM,
                        title = "${opp.name}: Single-threaded stakeholder coverage (${oppContacts.size} contact)",
                        summary = "Opportunity ${opp.opportunityId} relies on ${oppContacts.firstOrNull()?.fullName ?: "a single contact"} without secondary technical or financial stakeholder coverage.",
                        evidenceRefs = listOf("opportunity:${opp.opportunityId}", "account:${opp.accountId}"),
                        recommendedActionType = "MULTI_THREAD_STAKEHOLDERS",
                        dataClassification = opp.dataClassification,
                        detectedAt = nowIso,
                        resolvedAt = null
                    )
                )

                // Ranked with the weighted amount as impact and confidence 0.79.
                val actId = "act-multithread-${opp.opportunityId}"
                val prev = existingActions[actId]
                generatedActions.add(
                    RhysNextBestAction(
                        actionId = actId,
                        tenantId = tenantId,
                        accountId = opp.accountId,
                        accountName = opp.accountName,
                        opportunityId = opp.opportunityId,
                        opportunityName = opp.name,
                        signalId = sigId,
                        title = "Multi-thread stakeholder coverage at ${opp.accountName}",
                        actionType = "MULTI_THREAD_STAKEHOLDERS",
                        urgency = RhysActionUrgency.THIS_WEEK,
                        priorityRank = 3,
                        expectedRevenueImpactMinor = opp.weightedAmountMinor,
                        currency = opp.currency,
                        confidenceScore = 0.79,
                        evidenceRefs = listOf("opportunity:${opp.opportunityId}", "signal:$sigId"),
                        whyNow = "Single-threaded deals past discovery are vulnerable to stakeholder bandwidth bottlenecks.",
                        recommendedOwner = opp.ownerId,
                        suggestedMessageOrStep = "Identify and map an additional Technical Evaluator or Operator stakeholder at ${opp.accountName}.",
                        approvalRequired = false,
                        approvalStatus = "NOT_REQUIRED",
                        approvedBy = prev?.approvedBy,
                        status = prev?.status ?: "OPEN",
                        dataClassification = opp.dataClassification,
                        createdAt = prev?.createdAt ?: nowIso,
                        updatedAt = nowIso
                    )
                )
            }

            // Signal: NO_ECONOMIC_BUYER_IDENTIFIED
            val hasEb = opp.economicBuyerContactId != null || oppContacts.any { it.stakeholderRole == RhysStakeholderRole.ECONOMIC_BUYER || it.stakeholderRole == RhysStakeholderRole.DECISION_MAKER }
            // A linked buyer contact id or any account contact in the buyer or decision-maker role
            // satisfies the check; it raises a signal only.
            if (!hasEb && opp.stage.orderIndex >= RhysPipelineStage.DISCOVERY_ACTIVE.orderIndex) {
                val sigId = "sig-noeb-${opp.opportunityId}"
                generatedSignals.add(
                    RhysRevenueSignal(
                        signalId = sigId,
                        tenantId = tenantId,
                        accountId = opp.accountId,
                        accountName = opp.accountName,
                        opportunityId = opp.opportunityId,
                        opportunityName = opp.name,
                        proposalId = null,
                        signalType = RhysRevenueSignalType.NO_ECONOMIC_BUYER_IDENTIFIED,
                        severity = RhysSignalSeverity.HIGH,
                        title = "${opp.name}: No Economic Buyer or Decision Maker identified",
                        summary = "Opportunity ${opp.opportunityId} is in ${opp.stage.displayLabel} without a verified Economic Buyer.",
                        evidenceRefs = listOf("opportunity:${opp.opportunityId}"),
                        recommendedActionType = "IDENTIFY_ECONOMIC_BUYER",
                        dataClassification = opp.dataClassification,
                        detectedAt = nowIso,
                        resolvedAt = null
                    )
                )
            }

            // Signal: INACTIVE_CHAMPION
            val champion = oppContacts.firstOrNull { it.stakeholderRole == RhysStakeholderRole.CHAMPION || it.contactId == opp.championContactId }
            // The champion is the first account contact with the CHAMPION role or the matching
            // championContactId, in load order; engagement status compares case-insensitively.
            if (champion != null && champion.engagementStatus.uppercase() in setOf("INACTIVE", "STALLED", "UNRESPONSIVE")) {
                val sigId = "sig-champ-${opp.opportunityId}"
                generatedSignals.add(
                    RhysRevenueSignal(
                        signalId = sigId,
                        tenantId = tenantId,
                        accountId = opp.accountId,
                        accountName = opp.accountName,
                        opportunityId = opp.opportunityId,
                        opportunityName = opp.name,
                        proposalId = null,
                        signalType = RhysRevenueSignalType.INACTIVE_CHAMPION,
                        severity = RhysSignalSeverity.HIGH,
                        title = "${opp.name}: Champion ${champion.fullName} marked ${champion.engagementStatus}",
                        summary = "Primary deal champion at ${opp.accountName} is currently inactive.",
                        evidenceRefs = listOf("opportunity:${opp.opportunityId}", "contact:${champion.contactId}"),
                        recommendedActionType = "RE_ACTIVATE_CHAMPION",
                        dataClassification = opp.dataClassification,
                        detectedAt = nowIso,
                        resolvedAt = null
                    )
                )
            }

            // Signal: UNPRICED_PROPOSAL (any linked proposal without a positive total also counts as unpriced)
            if (opp.stage.orderIndex >= RhysPipelineStage.OFFER_SHAPING.orderIndex) {
                // Counts as priced only when the amount is positive, at least one proposal is
                // linked, and none has a total of zero or less. Example: one 585,000 proposal and
                // one 0 proposal still fire the signal.
                val hasPricedProposal = opp.amountMinor > 0 && oppProposals.isNotEmpty() && oppProposals.none { it.totalExclGstMinor <= 0 }
                if (!hasPricedProposal) {
                    val sigId = "sig-unpriced-${opp.opportunityId}"
                    generatedSignals.add(
                        RhysRevenueSignal(
                            signalId = sigId,
                            tenantId = tenantId,
                            accountId = opp.accountId,
                            accountName = opp.accountName,
                            opportunityId = opp.opportunityId,
                            opportunityName = opp.name,
                            proposalId = null,
                            signalType = RhysRevenueSignalType.UNPRICED_PROPOSAL,
                            severity = RhysSignalSeverity.HIGH,
                            title = "${opp.name}: Deal in ${opp.stage.displayLabel} lacks a priced commercial proposal",
                            summary = "Opportunity ${opp.opportunityId} requires a canonical priced proposal artifact before advancing to Proposal Sent.",
                            evidenceRefs = listOf("opportunity:${opp.opportunityId}"),
                            recommendedActionType = "DRAFT_PRICED_PROPOSAL",
                            dataClassification = opp.dataClassification,
                            detectedAt = nowIso,
                            resolvedAt = null
                        )
                    )
                }
            }
        }

        // 4. Proposal & Pricing Exception Scanning
        for (prop in proposals) {
            // Signal: PRICING_DISCOUNT_DRIFT
            if (prop.discountPct > 0.0 && prop.approvedBy == null) {
                // Any non-zero discount without a recorded approver raises this; approval through
                // updateProposalStatus clears it on the next scan.
                val sigId = "sig-discount-${prop.proposalId}"
                // Example: 10% gives HIGH; 15% or more gives CRITICAL.
                val severity = if (prop.discountPct >= 15.0) RhysSignalSeverity.CRITICAL else RhysSignalSeverity.HIGH
                generatedSignals.add(
                    RhysRevenueSignal(
                        signalId = sigId,
                        tenantId = tenantId,
                        accountId = prop.accountId,
                        accountName = prop.accountName,
                        opportunityId = prop.opportunityId,
                        opportunityName = prop.opportunityName,
                        proposalId = prop.proposalId,
                        signalType = RhysRevenueSignalType.PRICING_DISCOUNT_DRIFT,
                        severity = severity,
                        title = "${prop.title}: ${prop.discountPct}% discount requires Founder approval",
                        summary = "Proposal ${prop.proposalId} deviates from canonical ${prop.offerKey} pricing by ${prop.discountPct}%.",
                        evidenceRefs = listOf("proposal:${prop.proposalId}", "opportunity:${prop.opportunityId}"),
                        recommendedActionType = "REVIEW_PRICING_EXCEPTION",
                        dataClassification = prop.dataClassification,
                        detectedAt = nowIso,
                        resolvedAt = null
                    )
                )

                // Keyed by proposal id, so the review action survives rescans until the proposal
                // is approved.
                val actId = "act-discount-${prop.proposalId}"
                val prev = existingActions[actId]
                generatedActions.add(
                    RhysNextBestAction(
                        actionId = actId,
                        tenantId = tenantId,
                        accountId = prop.accountId,
                        accountName = prop.accountName,
                        opportunityId = prop.opportunityId,
                        opportunityName = prop.opportunityName,
                        signalId = sigId,
                        title = "Founder pricing review required: ${prop.discountPct}% discount on ${prop.accountName}",
                        actionType = "REVIEW_PRICING_EXCEPTION",
                        urgency = RhysActionUrgency.IMMEDIATE,
                        priorityRank = 1,
                        expectedRevenueImpactMinor = prop.totalExclGstMinor,
                        currency = prop.currency,
                        confidenceScore = 0.95,
                        evidenceRefs = listOf("proposal:${prop.proposalId}", "signal:$sigId"),
                        whyNow = "RHYS authority policy prohibits autonomous discounts > 0% off canonical pricing.",
                        recommendedOwner = "Founder",
                        suggestedMessageOrStep = "Approve or reject the ${prop.discountPct}% discount exception on proposal ${prop.proposalId} (${formatMinorNzd(prop.totalExclGstMinor)} excl. GST).",
                        approvalRequired = true,
                        approvalStatus = prev?.approvalStatus ?: "PENDING_FOUNDER_APPROVAL",
                        approvedBy = prev?.approvedBy,
                        status = prev?.status ?: "OPEN",
                        dataClassification = prop.dataClassification,
                        createdAt = prev?.createdAt ?: nowIso,
                        updatedAt = nowIso
                    )
                )
            }

            // Signal: EXPIRED_QUOTE
            val isExpired = prop.status == RhysProposalStatus.EXPIRED ||
                            (prop.expiresAt != null && prop.status in setOf(RhysProposalStatus.DRAFT, RhysProposalStatus.APPROVED_TO_SEND, RhysProposalStatus.SENT, RhysProposalStatus.VIEWED) && runCatching { java.time.Instant.parse(prop.expiresAt!!).isBefore(nowInstant) }.getOrDefault(false))

            // Expired means status EXPIRED, or an expiry instant in the past while the proposal is
            // DRAFT, APPROVED_TO_SEND, SENT or VIEWED; other statuses are not checked against the
            // date, and unparsable expiry values count as not expired.
            if (isExpired) {
                val sigId = "sig-expired-${prop.proposalId}"
                generatedSignals.add(
                    RhysRevenueSignal(
                        signalId = sigId,
                        tenantId = tenantId,
                        accountId = prop.accountId,
                        accountName = prop.accountName,
                        opportunityId = prop.opportunityId,
                        opportunityName = prop.opportunityName,
                        proposalId = prop.proposalId,
                        signalType = RhysRevenueSignalType.EXPIRED_QUOTE,
                        severity = RhysSignalSeverity.MEDIUM,
                        title = "${prop.title}: Commercial quote has expired",
                        summary = "Proposal ${prop.proposalId} expired at ${prop.expiresAt ?: nowIso} without customer acceptance.",
                        evidenceRefs = listOf("proposal:${prop.proposalId}", "opportunity:${prop.opportunityId}"),
                        recommendedActionType = "REFRESH_EXPIRED_QUOTE",
                        dataClassification = prop.dataClassification,
                        detectedAt = nowIso,
                        resolvedAt = null
                    )
                )
            }
        }

        // 5. Calculate Priority rankings and replace stored datasets
        replaceTenantSignals(tenantId, generatedSignals)

        // Ranking: higher expected revenue impact first, then higher confidence, then urgency,
        // where the negated ordinal under descending order puts constants declared earlier in
        // RhysActionUrgency first. Ranks are then renumbered 1..n, so the literal ranks set above
        // are discarded. Example: two 650,000 actions at 0.86 and 0.84 confidence take ranks 1 and
        // 2.
        val rankedActions = generatedActions
            .sortedWith(compareByDescending<RhysNextBestAction> { it.expectedRevenueImpactMinor }
                .thenByDescending { it.confidenceScore }
                .thenByDescending { -it.urgency.ordinal })
            .mapIndexed { index, act -> act.copy(priorityRank = index + 1) }

        // Deletes all stored actions of the tenant, then saves each ranked one, so edited actions
        // whose rule no longer fires are removed.
        replaceTenantGeneratedActions(tenantId, rankedActions)
    }

    // PIPELINE INTELLIGENCE & FORECASTING ENGINE

    private fun computeAndPersistForecastSnapshot(
        tenantId: String,
        dataMode: RhysDataMode,
        accounts: List<RhysCommercialAccount>,
        opportunities: List<RhysOpportunity>,
        signals: List<RhysRevenueSignal>,
        nowIso: String
    ): RhysForecastSnapshot {
        // Verified totals sum the account fields as stored; in LIVE mode only LIVE accounts are
        // passed in.
        val verifiedContractedMinor = accounts.sumOf { it.contractedArrMinor }
        val invoicedMinor = accounts.sumOf { it.invoicedRevenueMinor }
        val collectedMinor = accounts.sumOf { it.collectedRevenueMinor }

        // Open means not isClosed; won and lost are selected by stage directly.
        val openOpps = opportunities.filter { !it.stage.isClosed }
        val wonOpps = opportunities.filter { it.stage == RhysPipelineStage.WON }
        val lostOpps = opportunities.filter { it.stage == RhysPipelineStage.LOST }
        val committedOpps = openOpps.filter { it.stage == RhysPipelineStage.COMMITTED }

        // Committed is the plain amount of COMMITTED deals; weighted sums each deal's stored
        // weightedAmountMinor rather than recomputing it.
        val committedPipelineMinor = committedOpps.sumOf { it.amountMinor }
        val unweightedPipelineMinor = openOpps.sumOf { it.amountMinor }
        val weightedPipelineMinor = openOpps.sumOf { it.weightedAmountMinor }

        // Upside is the unweighted amount of deals in Offer Shaping, Proposal Sent and
        // Negotiation.
        val upsidePipelineMinor = openOpps.filter {
            it.stage in setOf(
                RhysPipelineStage.OFFER_SHAPING,
                RhysPipelineStage.PROPOSAL_SENT,
                RhysPipelineStage.NEGOTIATION
            )
        }.sumOf { it.amountMinor }

        // An open deal is at risk if any open HIGH or CRITICAL signal names it or its own
        // riskScore is 60 or more; each deal counts once.
        val atRiskSignals = signals.filter { it.status == "OPEN" && it.severity in setOf(RhysSignalSeverity.CRITICAL, RhysSignalSeverity.HIGH) }
        val atRiskOppIds = atRiskSignals.mapNotNull { it.opportunityId }.toSet()
        val atRiskOpps = openOpps.filter { it.opportunityId in atRiskOppIds || it.riskScore >= 60 }
        val atRiskPipelineMinor = atRiskOpps.sumOf { it.amountMinor }

        // Sums contracted ARR of accounts with a renewal-at-risk signal among the mode-filtered
        // signals.
        val renewalExposureMinor = accounts.filter {
            signals.any { sig -> sig.accountId == it.accountId && sig.signalType == RhysRevenueSignalType.RENEWAL_AT_RISK }
        }.sumOf { it.contractedArrMinor }

        // Example: 2 won and 1 lost gives round(666.67) = 667, then 66.7. With no closed deals the
        // rate is null, which the win/loss tool shows as not available.
        val totalClosedWithout = wonOpps.size + lostOpps.size
        // Percentage rounded to one decimal place
        val winRate = if (totalClosedWithout > 0) {
            ((wonOpps.size.toDouble() / totalClosedWithout) * 1000.0).roundToLong() / 10.0
        } else null

        // Evidence lists every visible account and open opportunity.
        val evidenceRefs = buildList {
            accounts.forEach { add("account:${it.accountId}") }
            openOpps.forEach { add("opportunity:${it.opportunityId}") }
        }
        // The id depends only on tenant and mode, so every workspace call for the same pair writes
        // a snapshot under the same id.
        val snapshotId = "fc-$tenantId-${dataMode.name.lowercase()}"

        // The zero-revenue wording is chosen only when both contracted and collected totals are
        // zero; invoiced is not considered.
        val truthfulness = if (verifiedContractedMinor == 0L && collectedMinor == 0L) {
            "TRUTHFULNESS GUARANTEE: Verified contracted, invoiced, and collected revenue are NZ$0.00. Pipeline figures (${formatMinorNzd(unweightedPipelineMinor)} unweighted / ${formatMinorNzd(weightedPipelineMinor)} weighted) represent active commercial opportunities and are never reported as recognized revenue."
        } else {
            "Verified contracted revenue (${formatMinorNzd(verifiedContractedMinor)}) is strictly separated from open pipeline (${formatMinorNzd(unweightedPipelineMinor)} unweighted / ${formatMinorNzd(weightedPipelineMinor)} weighted)."
        }

        // Currency is always NZD, regardless of the currencies on accounts or deals.
        val snapshot = RhysForecastSnapshot(
            snapshotId = snapshotId,
            tenantId = tenantId,
            dataMode = dataMode,
            currency = "NZD",
            verifiedContractedRevenueMinor = verifiedContractedMinor,
            invoicedRevenueMinor = invoicedMinor,
            collectedRevenueMinor = collectedMinor,
            committedPipelineMinor = committedPipelineMinor,
            weightedPipelineMinor = weightedPipelineMinor,
            unweightedPipelineMinor = unweightedPipelineMinor,
            upsidePipelineMinor = upsidePipelineMinor,
            atRiskRevenueMinor = atRiskPipelineMinor,
            renewalExposureMinor = renewalExposureMinor,
            openOpportunitiesCount = openOpps.size,
            wonOpportunitiesCount = wonOpps.size,
            lostOpportunitiesCount = lostOpps.size,
            winRatePct = winRate,
            truthfulnessNote = truthfulness,
            assumptions = listOf(
                "Stage probabilities are deterministic: Lead Identified (10%), Qualified (25%), Discovery Active (40%), Offer Shaping (55%), Proposal Sent (65%), Negotiation (75%), Committed (90%), Won (100%), Lost/Dormant (0%).",
                "Verified Contracted, Invoiced, and Collected revenue reflect only executed customer contracts and verified billing records.",
                "At-Risk Pipeline (${formatMinorNzd(atRiskPipelineMinor)}) sums open opportunities with HIGH/CRITICAL revenue risk signals or riskScore >= 60."
            ),
            evidenceRefs = evidenceRefs,
            capturedAt = nowIso
        )

        // Stored on every workspace call before the state is returned.
        saveForecastSnapshot(snapshot)
        return snapshot
    }

    // One summary per RhysPipelineStage entry in enum order, including stages with no deals, which
    // report zeros.
    private fun buildConversionFunnel(opportunities: List<RhysOpportunity>): List<RhysConversionStageSummary> {
        return RhysPipelineStage.entries.map { stage ->
            val stageOpps = opportunities.filter { it.stage == stage }
            // The average rounds to the nearest integer: scores 84 and 71 give 77.5, which becomes
            // 78.
            val avgQual = if (stageOpps.isNotEmpty()) stageOpps.map { it.qualificationScore }.average().roundToLong().toInt() else 0
            RhysConversionStageSummary(
                stage = stage,
                displayLabel = stage.displayLabel,
                count = stageOpps.size,
                totalAmountMinor = stageOpps.sumOf { it.amountMinor },
                weightedAmountMinor = stageOpps.sumOf { it.weightedAmountMinor },
                averageQualificationScore = avgQual
            )
        }
    }

    // Readiness brief for the Acme Group account, falling back to seeded defaults when records are missing.
    private fun buildEclGroupReadinessBrief(
        tenantId: String,
        accounts: List<RhysCommercialAccount>,
        contacts: List<RhysStakeholderContact>,
        opportunities: List<RhysOpportunity>,
        proposals: List<RhysProposal>,
        nowIso: String
    ): RhysEclGroupCommercialReadinessBrief {
        // Finds the seed account by its literal id or by a customer id equal to ECL_TENANT_ID; in
        // LIVE mode a synthetic copy is filtered out before this, so the literal defaults are
        // used.
        val eclAccount = accounts.find { it.accountId == "acct-acme-group" || it.customerId == "tnt-276ae49a56a663f4" }
        val accountId = eclAccount?.accountId ?: "acct-acme-group"
        // When no account matches, the literal id is still used, so contacts and deals stored
        // under it are still found.
        val stakeholders = contacts.filter { it.accountId == accountId }
        val activeOpps = opportunities.filter { it.accountId == accountId && !it.stage.isClosed }
        val primaryStakeholder = stakeholders.firstOrNull()

        // Sums unweighted open amounts for the account; the seeded 650,000 deal alone gives
        // 650,000.
        var unweightedPipelineMinor = 0L
        for (opp in activeOpps) {
            unweightedPipelineMinor += opp.amountMinor
        }

        // Literal fallbacks fill name, stakeholder and ICP score when records are missing, and the
        // recommendation and offer lines are constant text; proposals are counted across all
        // statuses.
        return RhysEclGroupCommercialReadinessBrief(
            accountId = accountId,
            customerTenantId = "tnt-276ae49a56a663f4",
            legalName = eclAccount?.legalName ?: "Acme Group Limited",
            primaryStakeholderName = primaryStakeholder?.fullName ?: "Alex Morgan",
            primaryStakeholderRole = primaryStakeholder?.title ?: "Executive Stakeholder (Decision Maker / Champion)",
            verifiedCommercialFacts = listOf(
                "Acme Group tenant (tnt-276ae49a56a663f4) is a verified production customer workspace on the COLTER platform.",
                "Primary stakeholder on record: ${primaryStakeholder?.fullName ?: "Alex Morgan"} (${primaryStakeholder?.stakeholderRole?.name ?: "DECISION_MAKER"}).",
                "Verified Contracted / Collected Revenue on record: ${formatMinorNzd(eclAccount?.contractedArrMinor ?: 0L)} (zero fabricated closed revenue).",
                "Active commercial opportunities for Acme Group: ${activeOpps.size} (${formatMinorNzd(unweightedPipelineMinor)} unweighted pipeline across ${activeOpps.joinToString { it.name }.ifEmpty { "SOREN Remediation & AI Executive Advisory" }}).",
                "Proposals drafted for Acme Group: ${proposals.count { it.accountId == accountId }} (all outbound transmissions gated by Founder approval)."
            ),
            strategicInferences = listOf(
                "Following cybersecurity posture assessment onboarding, Acme Group has high ICP fit (${eclAccount?.icpFitScore ?: 92}/100) for structured security remediation and ongoing AI executive governance.",
                "Single-threading risk is mitigated when both technical security leadership and commercial decision-making are aligned on a concrete post-assessment roadmap."
            ),
            recommendedNextActions = listOf(
                "Review and approve the post-assessment commercial proposal combining SOREN M365 & Entra Hardening (NZ$6,500 one-off excl. GST) with ongoing SOREN CSO + CALDER CFO executive subscriptions.",
                "Confirm a dated executive review checkpoint with Alex Morgan to walk through remediation priorities and commercial scope.",
                "Identify an additional technical/operational evaluator at Acme Group to support multi-threaded execution."
            ),
            recommendedOffers = listOf(
                "soren-365-tenant-security-hardening (NZ$6,500 one-off excl. GST)",
                "exec-soren (NZ$299/month excl. GST)",
                "exec-calder (NZ$299/month excl. GST)",
                "exec-rhys (NZ$299/month excl. GST)"
            ),
            verifiedContractedRevenueMinor = eclAccount?.contractedArrMinor ?: 0L,
            pipelineOpportunityAmountMinor = unweightedPipelineMinor,
            currency = "NZD",
            truthfulnessGuarantee = "Acme Group brief reflects verified platform onboarding and commercial opportunity state only; no uncontracted revenue is claimed as won.",
            updatedAt = nowIso
        )
    }

    // Seeds the Acme Group account, contact, opportunity and stage transition once per corporate/ECL tenant.
    private fun ensureBaselineCommercialContext(tenantId: String, nowIso: String) {
        // Any other tenant returns immediately, so ordinary tenants get no baseline records and no
        // extra queries.
        if (!isCorporateOrEclTenant(tenantId)) return

        val accounts = loadAccounts(tenantId)
        // Seed presence is judged by the account alone; if it exists, missing seed contacts or
        // deals are not recreated.
        if (accounts.any { it.accountId == "acct-acme-group" }) return

        // Seed values are constant and classified LIVE, so the seed appears in LIVE workspaces;
        // contracted and collected revenue start at 0, which selects the zero-revenue truthfulness
        // note in the forecast.
        val account = RhysCommercialAccount(
            accountId = "acct-acme-group",
            tenantId = tenantId,
            customerId = "tnt-276ae49a56a663f4",
            legalName = "Acme Group Limited",
            displayName = "Acme Group",
            segment = "ENTERPRISE_ANZ",
            industry = "Critical Infrastructure, Fuel & Technical Services",
            country = "New Zealand",
            website = "https://www.example.com",
            accountStatus = "ASSESSMENT_ONBOARDED_PROSPECT",
            icpFitScore = 92,
            readinessScore = 85,
            relationshipWarmth = "WARM",
            currentFootprintSummary = "Provisioned customer tenant (tnt-276ae49a56a663f4) with cybersecurity posture assessment context; ready for post-assessment remediation and AI executive subscription offer.",
            hasCompletedAssessment = true,
            activeExecutiveSubscriptions = emptyList(),
            contractedArrMinor = 0L,
            invoicedRevenueMinor = 0L,
            collectedRevenueMinor = 0L,
            expansionPotentialMinor = 719600L,
            currency = "NZD",
            ownerId = "founder",
            dataClassification = RhysDataClassification.LIVE,
            sourceRef = "controlplane://tenants/tnt-276ae49a56a663f4",
            createdAt = nowIso,
            updatedAt = nowIso
        )
        // The account is saved first because the contact and opportunity both point at its id.
        // The seed ids are fixed, so when another tenant already holds the account the seed is
        // skipped instead of refused.
        try {
            saveAccount(account)
        } catch (_: RhysRevenueValidationException) {
            return
        }

        // Constant contact id; as a CHAMPION with a lastContactedAt it satisfies the champion
        // lookup and keeps the uncontacted-account signal from firing.
        val stakeholder = RhysStakeholderContact(
            contactId = "cnt-acme-alex-morgan",
            tenantId = tenantId,
            accountId = "acct-acme-group",
            fullName = "Alex Morgan",
            title = "Executive Stakeholder",
            email = null,
            stakeholderRole = RhysStakeholderRole.CHAMPION,
            influenceLevel = "HIGH",
            engagementStatus = "ACTIVE",
            lastContactedAt = nowIso,
            notes = "Verified Acme Group stakeholder associated with tenant tnt-276ae49a56a663f4.",
            dataClassification = RhysDataClassification.LIVE,
            createdAt = nowIso,
            updatedAt = nowIso
        )
        // Stored after the account so the opportunity below can name it as champion.
        saveContact(stakeholder)

        // Stage OFFER_SHAPING with 650,000 makes the deal part of upside pipeline; the weighted
        // value 650,000 × 55 / 100 = 357,500 uses integer arithmetic. Close and due dates come
        // from Instant.now, not clock().
        val opportunity = RhysOpportunity(
            opportunityId = "opp-acme-post-assessment-expansion",
            tenantId = tenantId,
            accountId = "acct-acme-group",
            accountName = "Acme Group",
            name = "Acme Group - Post-Assessment Remediation & Executive Advisory",
            stage = RhysPipelineStage.OFFER_SHAPING,
            recommendedOfferKey = "soren-365-tenant-security-hardening",
            recommendedOfferName = "SOREN Microsoft 365 & Entra Hardening Engagement",
            pricingTier = "FIXED_ENGAGEMENT",
            amountMinor = 650000L,
            currency = "NZD",
            billingInterval = "ONE_OFF",
            expectedCloseDate = Instant.now().plus(21, ChronoUnit.DAYS).toString().substring(0, 10),
            probabilityPct = RhysPipelineStage.OFFER_SHAPING.defaultProbabilityPct,
            weightedAmountMinor = 650000L * 55 / 100L,
            qualificationScore = 84,
            riskScore = 35,
            momentumScore = 82,
            nextStep = "Founder review of post-assessment remediation & executive advisory proposal for Alex Morgan",
            nextStepDueAt = Instant.now().plus(7, ChronoUnit.DAYS).toString().substring(0, 10),
            ownerId = "founder",
            championContactId = stakeholder.contactId,
            lastActivityAt = nowIso,
            stageEnteredAt = nowIso,
            winLossReason = null,
            evidenceRefs = listOf(
                "account:acct-acme-group",
                "contact:${stakeholder.contactId}",
                "tenant:tnt-276ae49a56a663f4"
            ),
            dataClassification = RhysDataClassification.LIVE,
            createdAt = nowIso,
            updatedAt = nowIso
        )
        // A cross-tenant clash on this opportunity id throws here, after the account and contact
        // are already stored.
        saveOpportunity(opportunity)

        // History starts with a recorded step from Discovery Active, so the seed deal shows how it
        // reached its current stage.
        saveStageTransition(
            RhysStageTransitionRecord(
                transitionId = "tr-acme-initial",
                tenantId = tenantId,
                opportunityId = opportunity.opportunityId,
                fromStage = RhysPipelineStage.DISCOVERY_ACTIVE,
                toStage = RhysPipelineStage.OFFER_SHAPING,
                actorId = "rhys",
                reason = "Acme Group assessment onboarding established clear post-assessment remediation and executive advisory fit.",
                criteriaVerified = RhysPipelineStage.OFFER_SHAPING.entryCriteria,
                transitionedAt = nowIso
            )
        )
    }

    // Summarises the snapshot without writing anything; approvalRequired is false and the run id
    // is fresh.
    private fun executePipelineSummaryTool(
        state: RhysRevenueWorkspaceState,
        nowIso: String
    ): RhysToolInvocationResult {
        // Open deals are counted here, while won and lost counts come from the forecast.
        val activeOpps = state.opportunities.filter { !it.stage.isClosed }
        return RhysToolInvocationResult(
            toolName = "rhys.pipeline.summary",
            tenantId = state.tenantId,
            dataMode = state.dataMode,
            status = "COMPLETED",
            headline = "Pipeline Summary: ${activeOpps.size} open opportunities (${formatMinorNzd(state.forecast.unweightedPipelineMinor)} unweighted / ${formatMinorNzd(state.forecast.weightedPipelineMinor)} weighted)",
            facts = listOf(
                "Data Mode: ${state.dataMode.name} (${state.excludedSyntheticRecordsCount} synthetic records excluded).",
                "Verified Contracted Revenue: ${formatMinorNzd(state.forecast.verifiedContractedRevenueMinor)}.",
                "Open Opportunities: ${activeOpps.size} | Won: ${state.forecast.wonOpportunitiesCount} | Lost: ${state.forecast.lostOpportunitiesCount}.",
                "Unweighted Pipeline: ${formatMinorNzd(state.forecast.unweightedPipelineMinor)} | Weighted Pipeline: ${formatMinorNzd(state.forecast.weightedPipelineMinor)} | Committed: ${formatMinorNzd(state.forecast.committedPipelineMinor)}."
            ),
            inferences = listOf(
                "At-risk pipeline stands at ${formatMinorNzd(state.forecast.atRiskRevenueMinor)} across ${state.signals.count { it.status == "OPEN" }} open risk signals."
            ),
            recommendations = state.nextBestActions.take(3).map { "[Rank #${it.priorityRank} | ${it.urgency.name}] ${it.title}: ${it.suggestedMessageOrStep}" },
            evidenceRefs = listOf("forecast:${state.forecast.snapshotId}") + activeOpps.map { "opportunity:${it.opportunityId}" },
            approvalRequired = false,
            executedAt = nowIso,
            runId = "run-${UUID.randomUUID().toString().take(8)}"
        )
    }

    // Reports one opportunity with its signals and proposals; in LIVE mode an id of a synthetic
    // deal is not found.
    private fun executeOpportunityInspectTool(ws: RhysRevenueWorkspaceState, opportunityId: String?, nowIso: String): RhysToolInvocationResult {
        // A blank or missing id falls back to the first opportunity; an unknown id is rejected.
        val opp = (if (!opportunityId.isNullOrBlank()) ws.opportunities.find { it.opportunityId == opportunityId.trim() } else ws.opportunities.firstOrNull())
            ?: throw RhysRevenueValidationException("OPPORTUNITY_NOT_FOUND", "Opportunity ${opportunityId ?: "(none)"} not found", 404)

        // Signals are attached by opportunity id, so account-only signals are not shown.
        val signals = ws.signals.filter { it.opportunityId == opp.opportunityId }
        val proposals = ws.proposals.filter { it.opportunityId == opp.opportunityId }

        return RhysToolInvocationResult(
            toolName = "rhys.opportunity.inspect",
            tenantId = ws.tenantId,
            dataMode = ws.dataMode,
            status = "COMPLETED",
            headline = "Opportunity Inspection: ${opp.name} (${opp.stage.displayLabel})",
            facts = listOf(
                "Opportunity ID: ${opp.opportunityId} | Account: ${opp.accountName} (${opp.accountId}).",
                "Stage: ${opp.stage.displayLabel} (${opp.probabilityPct}% probability) | Value: ${formatMinorNzd(opp.amountMinor)} (Weighted: ${formatMinorNzd(opp.weightedAmountMinor)}).",
                "Recommended Offer: ${opp.recommendedOfferName} (${opp.recommendedOfferKey}).",
                "Scores: Qualification=${opp.qualificationScore}/100, Momentum=${opp.momentumScore}/100, Risk=${opp.riskScore}/100.",
                "Proposals linked: ${proposals.size} | Active signals: ${signals.size}."
            ),
            inferences = signals.map { "${it.signalType.name}: ${it.summary}" }.ifEmpty {
                // Used only when no signal names this opportunity.
                listOf("Opportunity satisfies current stage baseline with no critical block signals.")
            },
            recommendations = listOf(
                if (opp.nextStep != null) {
                    "Execute committed next step: ${opp.nextStep} (Due: ${opp.nextStepDueAt ?: "TBD"})"
                } else {
                    "Define a dated next step immediately to prevent stage stall."
                }
            ),
            evidenceRefs = listOf("opportunity:${opp.opportunityId}", "account:${opp.accountId}"),
            approvalRequired = false,
            executedAt = nowIso,
            runId = "run-${UUID.randomUUID().toString().take(8)}"
        )
    }

    // Same target resolution as the inspect tool: blank picks the first opportunity and an unknown
    // id throws 404.
    private fun executeOpportunityQualifyTool(ws: RhysRevenueWorkspaceState, opportunityId: String?, nowIso: String): RhysToolInvocationResult {
        val opp = (if (!opportunityId.isNullOrBlank()) ws.opportunities.find { it.opportunityId == opportunityId.trim() } else ws.opportunities.firstOrNull())
            ?: throw RhysRevenueValidationException("OPPORTUNITY_NOT_FOUND", "Opportunity ${opportunityId ?: "(none)"} not found", 404)

        // A missing account shows 75 as placeholder scores in the facts.
        val account = ws.accounts.find { it.accountId == opp.accountId }
        val stakeholders = ws.contacts.filter { it.accountId == opp.accountId }
        // Same buyer rule as the scan: a linked buyer id or any account contact in the buyer or
        // decision-maker role.
        val hasEb = opp.economicBuyerContactId != null || stakeholders.any { it.stakeholderRole in setOf(RhysStakeholderRole.ECONOMIC_BUYER, RhysStakeholderRole.DECISION_MAKER) }

        return RhysToolInvocationResult(
            toolName = "rhys.opportunity.qualify",
            tenantId = ws.tenantId,
            dataMode = ws.dataMode,
            status = "COMPLETED",
            headline = "Commercial Qualification: ${opp.name} - Score ${opp.qualificationScore}/100",
            facts = listOf(
                "Account ICP Fit: ${account?.icpFitScore ?: 75}/100 | Account Readiness: ${account?.readinessScore ?: 75}/100.",
                "Stakeholder Coverage: ${stakeholders.size} contact(s) mapped | Economic Buyer identified: $hasEb.",
                "Offer Alignment: ${opp.recommendedOfferName} (${formatMinorNzd(opp.amountMinor)}/${opp.billingInterval.lowercase()}).",
                "Next Step Defined: ${!opp.nextStep.isNullOrBlank()}."
            ),
            inferences = listOf(
                if (hasEb) "Economic buyer authority is mapped, supporting progression toward Proposal Sent and Negotiation."
                else "Lack of confirmed Economic Buyer caps qualification confidence until decision authority is verified."
            ),
            recommendations = listOf(
                if (!hasEb) "Identify and engage the Economic Buyer at ${opp.accountName} before submitting final commercial terms." else null,
                if (opp.nextStep.isNullOrBlank()) "Assign a concrete next step and due date on ${opp.opportunityId}." else null,
                "Maintain strict alignment with canonical ${opp.recommendedOfferKey} scope and pricing."
            ).filterNotNull(),
            evidenceRefs = listOf("opportunity:${opp.opportunityId}", "account:${opp.accountId}"),
            approvalRequired = false,
            executedAt = nowIso,
            runId = "run-${UUID.randomUUID().toString().take(8)}"
        )
    }

    // Recommends the next stage from enum data only; nothing is written.
    private fun executeStageRecommendTool(ws: RhysRevenueWorkspaceState, opportunityId: String?, nowIso: String): RhysToolInvocationResult {
        val opp = (if (!opportunityId.isNullOrBlank()) ws.opportunities.find { it.opportunityId == opportunityId.trim() } else ws.opportunities.firstOrNull())
            ?: throw RhysRevenueValidationException("OPPORTUNITY_NOT_FOUND", "Opportunity ${opportunityId ?: "(none)"} not found", 404)

        // The next stage is the open entry whose orderIndex is exactly one higher; when none
        // exists, for example because that index belongs to a closed stage, the current stage is
        // repeated.
        val nextStage = RhysPipelineStage.entries.find { it.orderIndex == opp.stage.orderIndex + 1 && !it.isClosed } ?: opp.stage

        return RhysToolInvocationResult(
            toolName = "rhys.opportunity.stage.recommend",
            tenantId = ws.tenantId,
            dataMode = ws.dataMode,
            status = "COMPLETED",
            headline = "Stage Progression Recommendation for ${opp.name}: ${opp.stage.displayLabel} -> ${nextStage.displayLabel}",
            facts = listOf(
                "Current Stage: ${opp.stage.displayLabel} (Entry criteria: ${opp.stage.entryCriteria.joinToString("; ")}).",
                "Current Stage Exit Criteria: ${opp.stage.exitCriteria.joinToString("; ")}.",
                "Target Next Stage: ${nextStage.displayLabel} (${nextStage.defaultProbabilityPct}% probability)."
            ),
            inferences = listOf(
                "Advancing from ${opp.stage.displayLabel} to ${nextStage.displayLabel} requires satisfying: ${nextStage.entryCriteria.joinToString("; ")}."
            ),
            recommendations = listOf(
                "Complete exit criteria (${opp.stage.exitCriteria.firstOrNull() ?: ""}) and record stage transition with audit reason."
            ),
            evidenceRefs = listOf("opportunity:${opp.opportunityId}"),
            approvalRequired = false,
            executedAt = nowIso,
            runId = "run-${UUID.randomUUID().toString().take(8)}"
        )
    }

    // Builds a brief for one account from the snapshot's contacts and deals.
    private fun executeAccountBriefTool(
        ws: RhysRevenueWorkspaceState,
        accountId: String?,
        nowIso: String
    ): RhysToolInvocationResult {
        // A blank id picks the first visible account; unknown ids throw ACCOUNT_NOT_FOUND (404).
        val targetAccount = if (!accountId.isNullOrBlank()) {
            ws.accounts.find { it.accountId == accountId.trim() }
        } else {
            ws.accounts.firstOrNull()
        } ?: throw RhysRevenueValidationException("ACCOUNT_NOT_FOUND", "Account ${accountId ?: "(none)"} not found", 404)

        val contacts = ws.contacts.filter { it.accountId == targetAccount.accountId }
        val opps = ws.opportunities.filter { it.accountId == targetAccount.accountId }

        val summary = listOf(
            "Account ID: ${targetAccount.accountId} | Customer Tenant: ${targetAccount.customerId ?: "N/A"} | Status: ${targetAccount.accountStatus}.",
            "ICP Fit: ${targetAccount.icpFitScore}/100 | Readiness: ${targetAccount.readinessScore}/100 | Warmth: ${targetAccount.relationshipWarmth}.",
            "Footprint: ${targetAccount.currentFootprintSummary}",
            "Verified Contracted ARR: ${formatMinorNzd(targetAccount.contractedArrMinor)} | Expansion Potential: ${formatMinorNzd(targetAccount.expansionPotentialMinor)}.",
            "Stakeholders (${contacts.size}): ${contacts.joinToString { "${it.fullName} (${it.title}, ${it.stakeholderRole})" }.ifEmpty { "None mapped" }}."
        )

        val insights = listOf(
            if (targetAccount.hasCompletedAssessment) {
                "${targetAccount.displayName} has completed assessment context and is primed for security remediation + recurring AI executive adoption."
            } else {
                "${targetAccount.displayName} is best approached via an initial diagnostic assessment or Founding Executive subscription."
            }
        )

        val nextSteps = listOf(
            "Engage ${contacts.firstOrNull()?.fullName ?: "primary executive sponsor"} with a tailored commercial brief for ${opps.firstOrNull()?.recommendedOfferName ?: "SOREN Cyber Posture Assessment"}."
        )

        val refs = listOf("account:${targetAccount.accountId}") + 
                   contacts.map { "contact:${it.contactId}" } + 
                   opps.map { "opportunity:${it.opportunityId}" }

        return RhysToolInvocationResult(
            toolName = "rhys.account.commercial.brief",
            tenantId = ws.tenantId,
            dataMode = ws.dataMode,
            status = "COMPLETED",
            headline = "Commercial Account Brief: ${targetAccount.displayName} (${targetAccount.legalName})",
            facts = summary,
            inferences = insights,
            recommendations = nextSteps,
            evidenceRefs = refs,
            approvalRequired = false,
            executedAt = nowIso,
            runId = "run-" + UUID.randomUUID().toString().take(8)
        )
    }

    // The only tool that writes: it creates a real proposal through draftProposal.
    private fun executeProposalDraftTool(
        tenantId: String,
        ws: RhysRevenueWorkspaceState,
        request: RhysToolInvocationRequest,
        actorId: String,
        nowIso: String
    ): RhysToolInvocationResult {
        // A blank id picks the first opportunity, open or closed; an unknown id throws 404.
        val targetOpp = if (!request.opportunityId.isNullOrBlank()) {
            ws.opportunities.find { it.opportunityId == request.opportunityId!!.trim() }
        } else {
            ws.opportunities.firstOrNull()
        } ?: throw RhysRevenueValidationException("OPPORTUNITY_NOT_FOUND", "Opportunity required to draft proposal", 404)

        // Discount defaults to 0, and fields not set here, such as title and expiry, take
        // RhysDraftProposalRequest's defaults.
        val draftReq = RhysDraftProposalRequest(
            opportunityId = targetOpp.opportunityId,
            offerKey = request.offerKey ?: targetOpp.recommendedOfferKey,
            discountPct = request.discountPct ?: 0.0
        )

        // draftProposal clamps the discount, computes GST and triggers a rescan; the snapshot ws
        // predates the new proposal.
        val proposal = draftProposal(tenantId, draftReq, actorId)

        val summary = listOf(
            "Proposal ID: ${proposal.proposalId} | Status: ${proposal.status.name} (internal draft only; not sent externally).",
            "Offer: ${proposal.offerName} (${proposal.offerKey}) | Subtotal: ${formatMinorNzd(proposal.subtotalMinor)} | Discount: ${proposal.discountPct}%.",
            "Total Excl. GST: ${formatMinorNzd(proposal.totalExclGstMinor)} | NZ GST (15%): ${formatMinorNzd(proposal.gstMinor)} | Total Incl. GST: ${formatMinorNzd(proposal.totalInclGstMinor)}."
        )

        val insights = listOf(
            "Proposal is grounded in canonical COLTER pricing and held in DRAFT state pending Founder approval."
        )

        val nextSteps = listOf(
            "Review proposal ${proposal.proposalId} in the RHYS Deal Desk and grant Founder approval before customer transmission."
        )

        // approvalRequired is true because every draft needs founder approval before sending.
        return RhysToolInvocationResult(
            toolName = "rhys.proposal.draft",
            tenantId = tenantId,
            dataMode = ws.dataMode,
            status = "COMPLETED",
            headline = "Drafted Internal Proposal ${proposal.proposalId}: ${proposal.title}",
            facts = summary,
            inferences = insights,
            recommendations = nextSteps,
            evidenceRefs = listOf("proposal:${proposal.proposalId}", "opportunity:${targetOpp.opportunityId}", "account:${targetOpp.accountId}"),
            approvalRequired = true,
            executedAt = nowIso,
            runId = "run-" + UUID.randomUUID().toString().take(8)
        )
    }

    // Target: explicit opportunity, else the first deal of the given account, else the first deal;
    // with none found, actions across the whole tenant are used.
    private fun executeFollowupPlanTool(
        ws: RhysRevenueWorkspaceState,
        opportunityId: String?,
        accountId: String?,
        nowIso: String
    ): RhysToolInvocationResult {
        val targetOpp = if (!opportunityId.isNullOrBlank()) {
            ws.opportunities.find { it.opportunityId == opportunityId.trim() }
        } else if (!accountId.isNullOrBlank()) {
            ws.opportunities.find { it.accountId == accountId.trim() }
        } else {
            ws.opportunities.firstOrNull()
        }

        // Actions match by opportunity or by account, so account-level actions are included for a
        // targeted deal.
        val targetActions = if (targetOpp != null) {
            ws.nextBestActions.filter { it.opportunityId == targetOpp.opportunityId || it.accountId == targetOpp.accountId }
        } else {
            ws.nextBestActions
        }

        val summary = listOf(
            "Target Opportunity: ${targetOpp?.name ?: "All Active Opportunities"} (${targetOpp?.stage?.displayLabel ?: "Portfolio"}).",
            "Open Ranked Actions: ${targetActions.size}."
        )

        val insights = listOf(
            "Structured follow-up sequences anchored on concrete deliverables (assessment findings, board pack preview, or ROI model) outperform generic check-ins."
        )

        // Up to four actions; with none, a single literal suggestion is returned.
        val nextSteps = targetActions.take(4).map {
            "[${it.urgency.name}] ${it.title}: ${it.suggestedMessageOrStep} (Owner: ${it.recommendedOwner}, ApprovalRequired=${it.approvalRequired})"
        }.ifEmpty { listOf("Schedule a 20-minute commercial alignment call and confirm decision timeline with the primary stakeholder.") }

        val refs = listOfNotNull(targetOpp?.let { "opportunity:${it.opportunityId}" }) + targetActions.map { "action:${it.actionId}" }

        return RhysToolInvocationResult(
            toolName = "rhys.followup.plan",
            tenantId = ws.tenantId,
            dataMode = ws.dataMode,
            status = "COMPLETED",
            headline = "Follow-Up Plan${if (targetOpp != null) " for ${targetOpp.name}" else ""}",
            facts = summary,
            inferences = insights,
            recommendations = nextSteps,
            evidenceRefs = refs,
            approvalRequired = targetActions.any { it.approvalRequired },
            executedAt = nowIso,
            runId = "run-" + UUID.randomUUID().toString().take(8)
        )
    }

    /**
     * =====================================================================================================================
     * RHYS AGENTS MODE / WORKSPACE / TOOL API
     * =====================================================================================================================
     */
    private fun executeRiskScanTool(ws: RhysRevenueWorkspaceState, nowIso: String): RhysToolInvocationResult {
        // Lists every open signal, placing the findings in inferences and the at-risk total in
        // facts.
        val activeSignals = ws.signals.filter { it.status == "OPEN" }
        val findings = if (activeSignals.isNotEmpty()) {
            activeSignals.map { "[${it.severity.name} | ${it.signalType.name}] ${it.title} - ${it.summary}" }
        } else {
            listOf("Zero open revenue risk signals detected across ${ws.opportunities.size} opportunities.")
        }

        return RhysToolInvocationResult(
            toolName = "rhys.risk.scan",
            tenantId = ws.tenantId,
            dataMode = ws.dataMode,
            status = "COMPLETED",
            headline = "Revenue Risk Scan: ${activeSignals.size} active signal(s) detected (${formatMinorNzd(ws.forecast.atRiskRevenueMinor)} at-risk pipeline)",
            inferences = findings,
            facts = listOf("At-risk pipeline totals ${formatMinorNzd(ws.forecast.atRiskRevenueMinor)} out of ${formatMinorNzd(ws.forecast.unweightedPipelineMinor)} unweighted pipeline."),
            recommendations = ws.nextBestActions.take(4).map { "[Rank #${it.priorityRank}] ${it.title} (${it.recommendedOwner})" },
            evidenceRefs = activeSignals.map { "signal:${it.signalId}" },
            approvalRequired = false,
            executedAt = nowIso,
            runId = "run-${java.util.UUID.randomUUID().toString().take(8)}"
        )
    }

    // Explains the snapshot's forecast; facts are its assumptions followed by the truthfulness
    // note.
    private fun executeForecastExplainTool(ws: RhysRevenueWorkspaceState, nowIso: String): RhysToolInvocationResult {
        val f = ws.forecast
        val findings = listOf(
            "Verified Contracted Revenue: ${formatMinorNzd(f.verifiedContractedRevenueMinor)} | Invoiced: ${formatMinorNzd(f.invoicedRevenueMinor)} | Collected: ${formatMinorNzd(f.collectedRevenueMinor)}.",
            "Committed Pipeline (90% stage): ${formatMinorNzd(f.committedPipelineMinor)}.",
            "Weighted Pipeline: ${formatMinorNzd(f.weightedPipelineMinor)} | Unweighted Pipeline: ${formatMinorNzd(f.unweightedPipelineMinor)}.",
            "Upside Pipeline: ${formatMinorNzd(f.upsidePipelineMinor)} | At-Risk Pipeline: ${formatMinorNzd(f.atRiskRevenueMinor)} | Renewal Exposure: ${formatMinorNzd(f.renewalExposureMinor)}."
        )

        return RhysToolInvocationResult(
            toolName = "rhys.forecast.explain",
            tenantId = ws.tenantId,
            dataMode = ws.dataMode,
            status = "COMPLETED",
            headline = "Forecast Explanation (${ws.dataMode.name}): Verified Contracted ${formatMinorNzd(f.verifiedContractedRevenueMinor)} | Weighted Pipeline ${formatMinorNzd(f.weightedPipelineMinor)}",
            inferences = findings,
            facts = f.assumptions + f.truthfulnessNote,
            recommendations = listOf("Never conflate unweighted/weighted pipeline with recognized revenue; convert Offer Shaping and Proposal Sent deals through Founder-approved proposals."),
            evidenceRefs = listOf("forecast:${f.snapshotId}") + f.evidenceRefs,
            approvalRequired = false,
            executedAt = nowIso,
            runId = "run-${java.util.UUID.randomUUID().toString().take(8)}"
        )
    }

    // Reads the snapshot's accounts only; nothing is written.
    private fun executeExpansionIdentifyTool(ws: RhysRevenueWorkspaceState, nowIso: String): RhysToolInvocationResult {
        // Accounts with a completed assessment, expansion potential or active executive subscriptions
        val expansionCandidates = ws.accounts.filter { acct ->
            acct.hasCompletedAssessment || acct.expansionPotentialMinor > 0L || acct.activeExecutiveSubscriptions.isNotEmpty()
        }

        // Each candidate yields one finding and one recommendation line.
        val findings = if (expansionCandidates.isNotEmpty()) {
            expansionCandidates.map { acct ->
                "${acct.displayName} (${acct.accountId}): completedAssessment=${acct.hasCompletedAssessment}, activeSubscriptions=${acct.activeExecutiveSubscriptions.size}, expansionPotential=${formatMinorNzd(acct.expansionPotentialMinor)}."
            }
        } else {
            listOf("No accounts currently meet expansion criteria.")
        }

        return RhysToolInvocationResult(
            toolName = "rhys.expansion.identify",
            tenantId = ws.tenantId,
            dataMode = ws.dataMode,
            status = "COMPLETED",
            headline = "Expansion & Cross-Sell Identification: ${expansionCandidates.size} eligible account(s)",
            inferences = findings,
            facts = listOf("Accounts with completed SOREN assessments convert best when offered the SOREN M365 Hardening package paired with recurring SOREN + CALDER executive seats."),
            recommendations = expansionCandidates.map { "Shape expansion proposal for ${it.displayName} targeting ${formatMinorNzd(it.expansionPotentialMinor)} potential commercial value." },
            evidenceRefs = expansionCandidates.map { "account:${it.accountId}" },
            approvalRequired = false,
            executedAt = nowIso,
            runId = "run-${java.util.UUID.randomUUID().toString().take(8)}"
        )
    }

    // Won and lost are taken by stage; missing reasons, competitors and lessons show literal
    // placeholders.
    private fun executeWinLossAnalyseTool(ws: RhysRevenueWorkspaceState, nowIso: String): RhysToolInvocationResult {
        val wonOpps = ws.opportunities.filter { it.stage == RhysPipelineStage.WON }
        val lostOpps = ws.opportunities.filter { it.stage == RhysPipelineStage.LOST }

        val findings = buildList {
            add("Closed Won Count: ${wonOpps.size} (${formatMinorNzd(wonOpps.sumOf { it.amountMinor })}).")
            add("Closed Lost Count: ${lostOpps.size} (${formatMinorNzd(lostOpps.sumOf { it.amountMinor })}).")
            wonOpps.forEach { opp ->
                add("WON ${opp.name}: reason='${opp.winLossReason ?: "Verified value"}', lesson='${opp.lessonLearned ?: "N/A"}'.")
            }
            lostOpps.forEach { opp ->
                add("LOST ${opp.name}: reason='${opp.winLossReason ?: "Disqualified/Timing"}', competitor='${opp.competitor ?: "None"}', lesson='${opp.lessonLearned ?: "N/A"}'.")
            }
        }

        return RhysToolInvocationResult(
            toolName = "rhys.winloss.analyse",
            tenantId = ws.tenantId,
            dataMode = ws.dataMode,
            status = "COMPLETED",
            headline = "Win/Loss Analysis: ${wonOpps.size} Won | ${lostOpps.size} Lost (Win Rate: ${ws.forecast.winRatePct?.let { "$it%" } ?: "N/A - awaiting closed deals"})",
            inferences = findings,
            facts = listOf(
                if (wonOpps.isEmpty() && lostOpps.isEmpty()) {
                    "No opportunities have closed as WON or LOST yet in ${ws.dataMode.name} mode; RHYS enforces mandatory win/loss reason capture on every terminal transition."
                } else {
                    "Win/loss reasons are captured on 100% of closed opportunities to feed product and pricing alignment."
                }
            ),
            recommendations = listOf(
                "Require explicit winLossReason and lessonLearned on every transition to WON or LOST."
            ),
            evidenceRefs = listOf("forecast:${ws.forecast.snapshotId}") + (wonOpps + lostOpps).map { "opportunity:${it.opportunityId}" },
            approvalRequired = false,
            executedAt = nowIso,
            runId = "run-${java.util.UUID.randomUUID().toString().take(8)}"
        )
    }

    // Example: ICP 70 and readiness 60 give round(28 + 15) = 43; one contact adds 10, a second 8,
    // a buyer 10 and a next step 7, for 78. WON lifts the score to at least 95, and the result
    // clamps to 0..100.
    private fun computeQualificationScore(
        account: RhysCommercialAccount,
        contactsCount: Int,
        hasEconomicBuyer: Boolean,
        hasNextStep: Boolean,
        stage: RhysPipelineStage
    ): Int {
        var score = ((account.icpFitScore * 0.4) + (account.readinessScore * 0.25)).roundToLong().toInt()
        if (contactsCount >= 1) score += 10
        if (contactsCount >= 2) score += 8
        if (hasEconomicBuyer) score += 10
        if (hasNextStep) score += 7
        if (stage == RhysPipelineStage.WON) score = maxOf(score, 95)
        return score.coerceIn(0, 100)
    }

    // ── RISK SCORING ENGINE ──────────────────────────────────────────────
    // Risk factors: no next step, no economic buyer, thin stakeholder coverage,
    // stage age of 14 days or more. Won scores 0, lost scores 100.

    private fun computeOpportunityRiskScore(
        stage: RhysPipelineStage,
        hasEconomicBuyer: Boolean,
        contactsCount: Int,
        hasNextStep: Boolean,
        stageEnteredAt: String,
        nowIso: String
    ): Int {
        // Closed outcomes return at once: WON is 0 and LOST is 100, whatever the other inputs.
        if (stage == RhysPipelineStage.WON) return 0
        if (stage == RhysPipelineStage.LOST) return 100

        var risk = 15 // base risk

        if (!hasNextStep) risk += 25
        if (!hasEconomicBuyer && stage.orderIndex >= RhysPipelineStage.DISCOVERY_ACTIVE.orderIndex) risk += 20
        if (contactsCount <= 1 && stage.orderIndex >= RhysPipelineStage.DISCOVERY_ACTIVE.orderIndex) risk += 15

        // Stage age uses whole days; unparsable timestamps count as 0 days, so a bad
        // stageEnteredAt never adds the 25 points. Example: 20 days in stage with a buyer, two
        // contacts and no next step gives 15 + 25 + 25 = 65.
        val daysInStage = runCatching {
            java.time.Duration.between(
                java.time.Instant.parse(stageEnteredAt),
                java.time.Instant.parse(nowIso)
            ).toDays()
        }.getOrDefault(0L)
        if (daysInStage >= 14) risk += 25

        // The largest possible sum is 100, so the clamp only keeps the declared range.
        return risk.coerceIn(0, 100)
    }

    // ── PROPOSAL TERMS ───────────────────────────────────────────────────
    // Builds the default commercial terms text from the offer definition and pricing.

    private fun buildDefaultCommercialTerms(
        offer: RhysCommercialOfferDefinition,
        totalExclGstMinor: Long,
        gstMinor: Long,
        totalInclGstMinor: Long,
        discountPct: Double
    ): String {
        // Quotes the discounted total per billing interval, for example 'NZ$5,850/one_off excl.
        // GST' for 585,000 on a ONE_OFF offer; the discount sentence appears only when the
        // discount is above zero.
        val sb = StringBuilder()
        sb.append("Standard COLTER Commercial Terms: ${offer.displayName} (${offer.offerKey}) ")
        sb.append("at ${formatMinorNzd(totalExclGstMinor)}/${offer.billingInterval.lowercase()} excl. GST ")
        sb.append("(${formatMinorNzd(totalInclGstMinor)} incl. ${offer.nzGstRatePct}% NZ GST = ${formatMinorNzd(gstMinor)}). ")
        if (discountPct > 0.0) {
            sb.append("Includes ${discountPct}% discount exception - requires explicit Founder approval prior to customer transmission. ")
        } else {
            sb.append("Priced at canonical catalogue rate (0% discount). ")
        }
        sb.append("Governed tenant isolation, audit logging, and human-in-the-loop authority controls included.")
        return sb.toString()
    }

    // Splits minor units into dollars and cents: 34,385 gives NZ$343.85, and 517,500 gives
    // NZ$5,175 with cents dropped when zero. The '%,d' grouping uses the JVM default locale, so
    // the separator can differ between hosts.
    private fun formatMinorNzd(minor: Long): String {
        val dollars = minor / 100
        val cents = Math.abs(minor % 100)
        val intPart = "%,d".format(dollars)
        return if (cents == 0L) "NZ\$$intPart" else "NZ\$$intPart.${"%02d".format(cents)}"
    }

    // ── DATA MODE FILTER ─────────────────────────────────────────────────

    private fun <T> filterByMode(
        items: List<T>,
        mode: RhysDataMode,
        classificationOf: (T) -> RhysDataClassification
    ): List<T> = when (mode) {
        // LIVE keeps only LIVE; every other classification value is hidden.
        RhysDataMode.LIVE -> items.filter { classificationOf(it) == RhysDataClassification.LIVE }
        RhysDataMode.SANDBOX -> items // sandbox sees all
    }

    // ── INTERNAL HELPERS ─────────────────────────────────────────────────

    private fun requireValidTenant(tenantId: String): String {
        // Only blankness and a 200-character cap are checked; no lookup confirms the tenant
        // exists.
        val trimmed = tenantId.trim()
        if (trimmed.isEmpty() || trimmed.length > 200) {
            throw RhysRevenueValidationException("INVALID_TENANT", "A valid server-verified tenantId is required", 400)
        }
        return trimmed
    }

    // Public read of the newest runs, 20 by default, after the same tenant validation.
    fun listRecentExecutiveRuns(tenantId: String, limit: Int = 20): List<RhysExecutiveRunRecord> =
        loadExecutiveRuns(requireValidTenant(tenantId), limit)

    // Writes two rows per event: an audit row with a SHA-256 content hash over tenant, type,
    // aggregate, payload JSON and time, and a decision row with the same payload under a constant
    // executive instance id. Event and decision ids use twelve random UUID characters and are not
    // part of the hash.
    private fun recordAudit(
        tenantId: String,
        eventType: String,
        aggregateType: String,
        aggregateId: String,
        payload: Map<String, String>,
        nowIso: String
    ) {
        // The payload map is encoded once and reused for the hash and both rows.
        val payloadJson = json.encodeToString(payload)
        val hash = sha256Hex("$tenantId|$eventType|$aggregateType|$aggregateId|$payloadJson|$nowIso")
        val eventId = "rhys-aud-${UUID.randomUUID().toString().take(12)}"
        val decisionId = "rhys-dec-${UUID.randomUUID().toString().take(12)}"

        // Both inserts run on the one connection given by database.withConnection.
        database.withConnection { conn ->
            conn.prepareStatement("""
                INSERT INTO commercial_audit_event(
                    event_id, tenant_id, event_type, aggregate_type, aggregate_id,
                    payload_json, content_hash, occurred_at
                ) VALUES (?,?,?,?,?,?,?,?)
            """.trimIndent()).use { s ->
                s.setString(1, eventId)
                s.setString(2, tenantId)
                s.setString(3, eventType)
                s.setString(4, aggregateType)
                s.setString(5, aggregateId)
                s.setString(6, payloadJson)
                s.setString(7, hash)
                s.setString(8, nowIso)
                s.executeUpdate()
            }

            conn.prepareStatement("""
                INSERT INTO commercial_decision(
                    decision_id, tenant_id, executive_instance_id, decided_at, decision_json
                ) VALUES (?,?,?,?,?)
            """.trimIndent()).use { s ->
                s.setString(1, decisionId)
                s.setString(2, tenantId)
                s.setString(3, "executive-rhys")
                s.setString(4, nowIso)
                s.setString(5, payloadJson)
                s.executeUpdate()
            }
        }
    }

    // Lowercase hex of the UTF-8 bytes, 64 characters for SHA-256.
    private fun sha256Hex(input: String): String =
        MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    // ── DATABASE: ACCOUNT CRUD ───────────────────────────────────────────

    private fun saveAccount(account: RhysCommercialAccount) {
        // Upserts by account id; the WHERE on the conflict branch updates only when the stored
        // row's tenant matches, so an id owned by another tenant changes no row.
        val payload = json.encodeToString(account)
        database.withConnection { conn ->
            conn.prepareStatement("""
                INSERT INTO commercial_account(account_id, tenant_id, payload_json) VALUES (?,?,?)
                ON CONFLICT(account_id) DO UPDATE SET payload_json = excluded.payload_json
                WHERE commercial_account.tenant_id = excluded.tenant_id
            """.trimIndent()).use { s ->
                s.setString(1, account.accountId)
                s.setString(2, account.tenantId)
                s.setString(3, payload)
                // Zero affected rows therefore means a cross-tenant clash, reported as
                // TENANT_ISOLATION_VIOLATION (403).
                if (s.executeUpdate() == 0) {
                    throw RhysRevenueValidationException("TENANT_ISOLATION_VIOLATION", "Cross-tenant account mutation denied", 403)
                }
            }
        }
    }

    // Decodes each payload_json row; a row that no longer decodes makes decodeFromString throw and
    // fails the whole load.
    private fun loadAccounts(tenantId: String): List<RhysCommercialAccount> =
        database.withConnection { conn ->
            conn.prepareStatement("SELECT payload_json FROM commercial_account WHERE tenant_id = ?").use { s ->
                s.setString(1, tenantId)
                s.executeQuery().use { rs ->
                    val out = mutableListOf<RhysCommercialAccount>()
                    while (rs.next()) out += json.decodeFromString<RhysCommercialAccount>(rs.getString("payload_json"))
                    out
                }
            }
        }

    // ── DATABASE: CONTACT CRUD ───────────────────────────────────────────

    private fun saveContact(contact: RhysStakeholderContact) {
        // Upserts by contact id, replacing the stored payload when the id already exists.
        val payload = json.encodeToString(contact)
        database.withConnection { conn ->
            conn.prepareStatement("""
                INSERT INTO commercial_contact(contact_id, tenant_id, payload_json) VALUES (?,?,?)
                ON CONFLICT(contact_id) DO UPDATE SET payload_json = excluded.payload_json
            """.trimIndent()).use { s ->
                s.setString(1, contact.contactId)
                s.setString(2, contact.tenantId)
                s.setString(3, payload)
                s.executeUpdate()
            }
        }
    }

    // No ORDER BY, so the 'first' contact picked elsewhere follows whatever order the store
    // returns.
    private fun loadContacts(tenantId: String): List<RhysStakeholderContact> =
        database.withConnection { conn ->
            conn.prepareStatement("SELECT payload_json FROM commercial_contact WHERE tenant_id = ?").use { s ->
                s.setString(1, tenantId)
                s.executeQuery().use { rs ->
                    val out = mutableListOf<RhysStakeholderContact>()
                    while (rs.next()) out += json.decodeFromString<RhysStakeholderContact>(rs.getString("payload_json"))
                    out
                }
            }
        }

    // ── DATABASE: LEAD CRUD ──────────────────────────────────────────────

    private fun saveLead(lead: RhysInboundLead) {
        // Upserts by lead id, replacing the payload on conflict.
        val payload = json.encodeToString(lead)
        database.withConnection { conn ->
            conn.prepareStatement("""
                INSERT INTO commercial_lead(lead_id, tenant_id, payload_json) VALUES (?,?,?)
                ON CONFLICT(lead_id) DO UPDATE SET payload_json = excluded.payload_json
            """.trimIndent()).use { s ->
                s.setString(1, lead.leadId)
                s.setString(2, lead.tenantId)
                s.setString(3, payload)
                s.executeUpdate()
            }
        }
    }

    // Returns all of the tenant's leads, whatever their status.
    private fun loadLeads(tenantId: String): List<RhysInboundLead> =
        database.withConnection { conn ->
            conn.prepareStatement("SELECT payload_json FROM commercial_lead WHERE tenant_id = ?").use { s ->
                s.setString(1, tenantId)
                s.executeQuery().use { rs ->
                    val out = mutableListOf<RhysInboundLead>()
                    while (rs.next()) out += json.decodeFromString<RhysInboundLead>(rs.getString("payload_json"))
                    out
                }
            }
        }

    // ── DATABASE: OPPORTUNITY CRUD ───────────────────────────────────────

    private fun saveOpportunity(opp: RhysOpportunity) {
        // Same tenant-guarded upsert as accounts: an opportunity id held by another tenant updates
        // nothing and throws.
        val payload = json.encodeToString(opp)
        database.withConnection { conn ->
            conn.prepareStatement("""
                INSERT INTO commercial_opportunity(opportunity_id, tenant_id, payload_json) VALUES (?,?,?)
                ON CONFLICT(opportunity_id) DO UPDATE SET payload_json = excluded.payload_json
                WHERE commercial_opportunity.tenant_id = excluded.tenant_id
            """.trimIndent()).use { s ->
                s.setString(1, opp.opportunityId)
                s.setString(2, opp.tenantId)
                s.setString(3, payload)
                if (s.executeUpdate() == 0) {
                    throw RhysRevenueValidationException("TENANT_ISOLATION_VIOLATION", "Cross-tenant opportunity mutation denied", 403)
                }
            }
        }
    }

    // Returns open and closed opportunities alike; callers filter by stage.
    private fun loadOpportunities(tenantId: String): List<RhysOpportunity> =
        database.withConnection { conn ->
            conn.prepareStatement("SELECT payload_json FROM commercial_opportunity WHERE tenant_id = ?").use { s ->
                s.setString(1, tenantId)
                s.executeQuery().use { rs ->
                    val out = mutableListOf<RhysOpportunity>()
                    while (rs.next()) out += json.decodeFromString<RhysOpportunity>(rs.getString("payload_json"))
                    out
                }
            }
        }

    // ── DATABASE: STAGE HISTORY ──────────────────────────────────────────

    private fun saveStageTransition(record: RhysStageTransitionRecord) {
        // The criteria list is stored as a JSON array column.
        val criteriaJson = json.encodeToString(record.criteriaVerified)
        database.withConnection { conn ->
            conn.prepareStatement("""
                INSERT INTO commercial_stage_transition(
                    transition_id, tenant_id, opportunity_id, from_stage, to_stage,
                    criteria_json, transitioned_at, actor_id, reason
                ) VALUES (?,?,?,?,?,?,?,?,?)
            """.trimIndent()).use { s ->
                s.setString(1, record.transitionId)
                s.setString(2, record.tenantId)
                s.setString(3, record.opportunityId)
                // Stages are stored by enum name, not by orderIndex; a first entry has no source stage.
                s.setString(4, record.fromStage?.name)
                s.setString(5, record.toStage.name)
                s.setString(6, criteriaJson)
                s.setString(7, record.transitionedAt)
                s.setString(8, record.actorId)
                s.setString(9, record.reason)
                s.executeUpdate()
            }
        }
    }

    // Ordered by transitioned_at as stored text; stage names go through valueOf, which throws if a
    // stored name is not a current RhysPipelineStage constant.
    private fun loadStageHistory(tenantId: String): List<RhysStageTransitionRecord> =
        database.withConnection { conn ->
            conn.prepareStatement("SELECT * FROM commercial_stage_transition WHERE tenant_id = ? ORDER BY transitioned_at").use { s ->
                s.setString(1, tenantId)
                s.executeQuery().use { rs ->
                    val out = mutableListOf<RhysStageTransitionRecord>()
                    while (rs.next()) {
                        out += RhysStageTransitionRecord(
                            transitionId = rs.getString("transition_id"),
                            tenantId = rs.getString("tenant_id"),
                            opportunityId = rs.getString("opportunity_id"),
                            fromStage = rs.getString("from_stage")?.let { RhysPipelineStage.valueOf(it) },
                            toStage = RhysPipelineStage.valueOf(rs.getString("to_stage")),
                            actorId = rs.getString("actor_id").orEmpty(),
                            reason = rs.getString("reason").orEmpty(),
                            criteriaVerified = json.decodeFromString<List<String>>(rs.getString("criteria_json")),
                            transitionedAt = rs.getString("transitioned_at")
                        )
                    }
                    out
                }
            }
        }

    // ── DATABASE: PROPOSAL CRUD ──────────────────────────────────────────

    private fun saveProposal(proposal: RhysProposal) {
        // Upserts by proposal id, replacing the whole payload on status changes.
        val payload = json.encodeToString(proposal)
        database.withConnection { conn ->
            conn.prepareStatement("""
                INSERT INTO commercial_proposal(proposal_id, tenant_id, payload_json) VALUES (?,?,?)
                ON CONFLICT(proposal_id) DO UPDATE SET payload_json = excluded.payload_json
            """.trimIndent()).use { s ->
                s.setString(1, proposal.proposalId)
                s.setString(2, proposal.tenantId)
                s.setString(3, payload)
                s.executeUpdate()
            }
        }
    }

    // Returns every proposal of the tenant, whatever its status.
    private fun loadProposals(tenantId: String): List<RhysProposal> =
        database.withConnection { conn ->
            conn.prepareStatement("SELECT payload_json FROM commercial_proposal WHERE tenant_id = ?").use { s ->
                s.setString(1, tenantId)
                s.executeQuery().use { rs ->
                    val out = mutableListOf<RhysProposal>()
                    while (rs.next()) out += json.decodeFromString<RhysProposal>(rs.getString("payload_json"))
                    out
                }
            }
        }

    // ── DATABASE: SIGNALS ────────────────────────────────────────────────

    // Deletes the tenant's stored signals, then stores the given ones.
    private fun replaceTenantSignals(tenantId: String, signals: List<RhysRevenueSignal>) {
        // The delete and all inserts run on one connection.
        database.withConnection { conn ->
            conn.prepareStatement("DELETE FROM commercial_signal WHERE tenant_id = ?").use { s ->
                s.setString(1, tenantId)
                s.executeUpdate()
            }
            signals.forEach { signal ->
                conn.prepareStatement("INSERT INTO commercial_signal(signal_id, tenant_id, payload_json) VALUES (?,?,?)").use { s ->
                    s.setString(1, signal.signalId)
                    s.setString(2, tenantId)
                    s.setString(3, json.encodeToString(signal))
                    s.executeUpdate()
                }
            }
        }
    }

    // Reads the set written by the most recent scan.
    private fun loadSignals(tenantId: String): List<RhysRevenueSignal> =
        database.withConnection { conn ->
            conn.prepareStatement("SELECT payload_json FROM commercial_signal WHERE tenant_id = ?").use { s ->
                s.setString(1, tenantId)
                s.executeQuery().use { rs ->
                    val out = mutableListOf<RhysRevenueSignal>()
                    while (rs.next()) out += json.decodeFromString<RhysRevenueSignal>(rs.getString("payload_json"))
                    out
                }
            }
        }

    // ── DATABASE: NEXT BEST ACTIONS ──────────────────────────────────────

    private fun replaceTenantGeneratedActions(tenantId: String, actions: List<RhysNextBestAction>) {
        // The delete runs on its own connection, then each action goes through saveAction, which
        // opens a connection per action.
        database.withConnection { conn ->
            conn.prepareStatement("DELETE FROM commercial_next_best_action WHERE tenant_id = ?").use { s ->
                s.setString(1, tenantId)
                s.executeUpdate()
            }
        }
        actions.forEach(::saveAction)
    }

    // Evidence refs are stored twice: in their own column and inside the payload.
    private fun saveAction(action: RhysNextBestAction) {
        val payload = json.encodeToString(action)
        val evidenceJson = json.encodeToString(action.evidenceRefs)
        database.withConnection { conn ->
            conn.prepareStatement("""
                INSERT INTO commercial_next_best_action(action_id, tenant_id, evidence_json, payload_json) VALUES (?,?,?,?)
                ON CONFLICT(action_id) DO UPDATE SET evidence_json = excluded.evidence_json, payload_json = excluded.payload_json
            """.trimIndent()).use { s ->
                s.setString(1, action.actionId)
                s.setString(2, action.tenantId)
                s.setString(3, evidenceJson)
                s.setString(4, payload)
                s.executeUpdate()
            }
        }
    }

    // Rank order is not kept in the store; workspace sorts after loading.
    private fun loadActions(tenantId: String): List<RhysNextBestAction> =
        database.withConnection { conn ->
            conn.prepareStatement("SELECT payload_json FROM commercial_next_best_action WHERE tenant_id = ?").use { s ->
                s.setString(1, tenantId)
                s.executeQuery().use { rs ->
                    val out = mutableListOf<RhysNextBestAction>()
                    while (rs.next()) out += json.decodeFromString<RhysNextBestAction>(rs.getString("payload_json"))
                    out
                }
            }
        }

    // ── DATABASE: FORECASTS AND RUNS ─────────────────────────────────────

    private fun saveForecastSnapshot(snapshot: RhysForecastSnapshot) {
        // Plain insert under the tenant-and-mode snapshot id; assumptions and evidence also go to
        // their own columns.
        val payload = json.encodeToString(snapshot)
        val assumptionsJson = json.encodeToString(snapshot.assumptions)
        val evidenceJson = json.encodeToString(snapshot.evidenceRefs)
        database.withConnection { conn ->
            conn.prepareStatement("""
                INSERT INTO commercial_forecast_snapshot(
                    snapshot_id, tenant_id, assumptions_json, evidence_json, payload_json
                ) VALUES (?,?,?,?,?)
            """.trimIndent()).use { s ->
                s.setString(1, snapshot.snapshotId)
                s.setString(2, snapshot.tenantId)
                s.setString(3, assumptionsJson)
                s.setString(4, evidenceJson)
                s.setString(5, payload)
                s.executeUpdate()
            }
        }
    }

    // Plain insert; started_at is stored separately so loadExecutiveRuns can sort on it.
    private fun saveExecutiveRun(run: RhysExecutiveRunRecord) {
        val payload = json.encodeToString(run)
        database.withConnection { conn ->
            conn.prepareStatement("""
                INSERT INTO commercial_executive_run(run_id, tenant_id, started_at, payload_json) VALUES (?,?,?,?)
            """.trimIndent()).use { s ->
                s.setString(1, run.runId)
                s.setString(2, run.tenantId)
                s.setString(3, run.startedAt)
                s.setString(4, payload)
                s.executeUpdate()
            }
        }
    }

    // Newest first by started_at text, capped by limit; workspace asks for 15 and
    // listRecentExecutiveRuns for 20 by default.
    private fun loadExecutiveRuns(tenantId: String, limit: Int = 20): List<RhysExecutiveRunRecord> =
        database.withConnection { conn ->
            conn.prepareStatement("SELECT payload_json FROM commercial_executive_run WHERE tenant_id = ? ORDER BY started_at DESC LIMIT ?").use { s ->
                s.setString(1, tenantId)
                s.setInt(2, limit)
                s.executeQuery().use { rs ->
                    val out = mutableListOf<RhysExecutiveRunRecord>()
                    while (rs.next()) out += json.decodeFromString<RhysExecutiveRunRecord>(rs.getString("payload_json"))
                    out
                }
            }
        }
}
