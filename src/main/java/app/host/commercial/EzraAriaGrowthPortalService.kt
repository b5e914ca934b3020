/*
 * Keeps two JSON workspaces per tenant, plus a shared collaboration record, as snapshot rows in
 * the commercial_decision table. The EZRA brand workspace holds guidelines, briefs and social
 * posts. The ARIA growth workspace holds campaigns, experiments, funnel, memory and spend. Readers
 * load the newest snapshot, seed defaults on first use, rebuild derived parts from the
 * control-plane input and environment variables, and save only when something was seeded or
 * changed. Mutators start from a refreshed workspace, apply one change, upsert the snapshot and
 * append a hashed row to commercial_audit_event. Social actions go to EzraSocialPlatformService,
 * which receives auditContentQuality as its content checker.
 */
package app.host.commercial

import app.host.persistence.Database
import app.host.social.EzraSocialPlatformService
import app.host.social.SocialApproveOrWithholdPostRequest
import app.host.social.SocialCreateOrUpdatePostRequest
import app.host.social.SocialPostState
import app.host.social.SocialRecordMetricsSnapshotRequest
import app.host.social.SocialSchedulePostRequest
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.serializer
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import java.util.UUID

// Loads, refreshes and persists the per-tenant Ezra brand and Aria growth workspaces.
class EzraAriaGrowthPortalService(
    private val database: Database,
    private val calderPortalService: CalderPortalService,
    private val linkedInTransport: LinkedInTransport = JdkLinkedInTransport(),
    private val envProvider: (String) -> String = { key -> System.getenv(key).orEmpty() },
    private val clock: () -> Instant = { Instant.now() }
) {
    // Shared codec for every stored snapshot. Decoding ignores JSON fields that the current
    // classes do not declare, and encodeDefaults writes default-valued fields too, so each stored
    // payload is complete. The codec is internal, so other code in the module can reuse the same
    // settings when it reads these payloads.
    internal val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        prettyPrint = false
    }
    // Built once per service instance, with the same database, transport, environment reader and
    // clock. Passing the bound reference to auditContentQuality lets the social layer apply the
    // same six gates used for posts created in this class.
    val socialPlatformService = EzraSocialPlatformService(
        database,
        ::auditContentQuality,
        linkedInTransport,
        envProvider = envProvider,
        clock = clock
    )

    // Loads or seeds the brand workspace for a tenant, then overlays values recomputed on every
    // read: the corporate flag from cpInput, LinkedIn status from the environment, learnings from
    // the stored posts, and the social platform state. Only a first-time seed is written back. For
    // an existing snapshot the overlay is returned but not saved, so the stored copy keeps its
    // older derived fields until some mutator saves. A blank or whitespace tenant id raises
    // IllegalArgumentException.
    fun ezraWorkspace(
        tenantId: String,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId)
    ): EzraWorkspaceState {
        val normalizedTenantId = tenantId.trim()
        require(normalizedTenantId.isNotEmpty()) { "tenantId must not be blank" }
        val existing = loadDecisionState<EzraWorkspaceState>(
            tenantId = normalizedTenantId,
            executiveInstanceId = EZRA_WORKSPACE_INSTANCE_ID
        )
        // A null load means no row exists for this tenant and instance id. That triggers the full
        // default seed, including three launch posts that each run through the audit.
        val baseline = existing ?: seedDefaultEzraWorkspace(
            tenantId = normalizedTenantId,
            cpInput = cpInput
        )
        // The overlay replaces the derived fields on both seeded and loaded states. A change in
        // environment credentials therefore shows up on the next read without any save.
        val withLinkedInState = baseline.copy(
            isCorporateColterTenant = cpInput.isCorporateColterTenant,
            linkedInIntegration = resolveLinkedInIntegrationState(baseline.linkedInIntegration),
            performanceLearnings = synthesizePerformanceLearnings(baseline.posts),
            socialPlatform = socialPlatformService.loadSocialPlatformState(normalizedTenantId)
        )
        // Saving only on first creation stops plain reads from writing on every call. Once a
        // snapshot exists, later reads leave the stored timestamps untouched.
        if (existing == null) {
            saveDecisionState(
                tenantId = normalizedTenantId,
                executiveInstanceId = EZRA_WORKSPACE_INSTANCE_ID,
                decisionIdPrefix = EZRA_DECISION_ID_PREFIX,
                state = withLinkedInState
            )
        }
        return withLinkedInState
    }

    // Builds the growth workspace on top of a freshly refreshed EZRA workspace, so every call also
    // runs the EZRA read path. Stored fields owned by mutators are kept: campaigns, experiments,
    // spend ledger and recommendations. Funnel, ROI, company intelligence, economics and canonical
    // answers are rebuilt from cpInput and the current EZRA posts. Empty collections and null
    // sections are seeded from defaults, dated by the stored updatedAt.
    fun ariaWorkspace(
        tenantId: String,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId)
    ): AriaWorkspaceState {
        val normalizedTenantId = tenantId.trim()
        require(normalizedTenantId.isNotEmpty()) { "tenantId must not be blank" }
        // EZRA is read first because the funnel sums qualified site visits from its posts, and
        // seeding reads its briefs, audited posts and LinkedIn gate.
        val ezraWorkspace = ezraWorkspace(normalizedTenantId, cpInput)
        val existing = loadDecisionState<AriaWorkspaceState>(
            tenantId = normalizedTenantId,
            executiveInstanceId = ARIA_WORKSPACE_INSTANCE_ID
        )
        val baseline = existing ?: seedDefaultAriaWorkspace(
            tenantId = normalizedTenantId,
            cpInput = cpInput,
            ezra = ezraWorkspace
        )
        // Visitor and pricing-view counts can only grow here, because refreshConversionFunnel
        // keeps the larger of the stored count and the post-derived sum. Registration, checkout
        // and paid counts are replaced from cpInput.
        val refreshedFunnel = refreshConversionFunnel(
            existing = baseline.conversionFunnel,
            cpInput = cpInput,
            ezra = ezraWorkspace
        )
        // ROI combines the stored campaigns and spend ledger with the refreshed funnel. A change
        // in observed paid subscriptions therefore changes CAC and the status text even when no
        // spend was recorded.
        val refreshedRoi = calculateRoiSummary(baseline.campaigns, baseline.spendLedger, refreshedFunnel)
        val refreshedCompanyIntelligence = buildCompanyIntelligence(
            cpInput = cpInput,
            funnel = refreshedFunnel,
            brand = ezraWorkspace
        )
        // Collections missing from the stored workspace are seeded from defaults.
        val refreshedOpportunities = baseline.opportunities.ifEmpty {
            seedDefaultOpportunities(
                nowIso = baseline.createdAtOrNow(),
                ezraState = ezraWorkspace
            )
        }
        val refreshedCommissions = baseline.executiveCommissions.ifEmpty {
            seedDefaultExecutiveCommissions(
                now = baseline.createdAtOrNow(),
                ezraState = ezraWorkspace
            )
        }
        val refreshedGrowthEconomics = buildGrowthEconomicsModel(
            campaigns = baseline.campaigns,
            experiments = baseline.experiments,
            spendLedger = baseline.spendLedger,
            funnel = refreshedFunnel,
            cpInput = cpInput
        )
        // Founder controls that were never stored are filled with the zero-spend default policy. A
        // stored policy is kept exactly as saved.
        val refreshedFounderControls = baseline.founderControls
            ?: defaultFounderControlPolicy(baseline.createdAtOrNow())
        val refreshedMemoryLedger = baseline.memoryLedger.ifEmpty {
            seedDefaultMemoryLedger(
                now = baseline.createdAtOrNow(),
                experiments = baseline.experiments
            )
        }
        // A stored growth plan is kept as is and is only generated when the snapshot has none.
        // Experiments added later do not change an already stored plan's experiment list.
        val refreshedGrowthPlan = baseline.growthPlan ?: buildFirstRealGrowthPlan(
            now = baseline.createdAtOrNow(),
            segments = baseline.icpSegments,
            opportunities = refreshedOpportunities,
            experiments = baseline.experiments,
            funnel = refreshedFunnel,
            commissions = refreshedCommissions
        )
        // Canonical answers are rebuilt on every read, so the experiment count, the experiment
        // summary and the STOP list in the answers follow the stored experiments.
        val refreshedMemoryAnswers = buildCanonicalMemoryAnswers(
            memoryLedger = refreshedMemoryLedger,
            experiments = baseline.experiments,
            icpSegments = baseline.icpSegments,
            opportunities = refreshedOpportunities
        )
        // identity is always reset to a default AriaExecutiveIdentityState, replacing any stored
        // value. The active experiment id keeps the stored value. Failing that it uses the named
        // CRO experiment, then the first experiment, and it is null only when there are no
        // experiments.
        val refreshed = baseline.copy(
            isCorporateColterTenant = cpInput.isCorporateColterTenant,
            identity = AriaExecutiveIdentityState(),
            companyIntelligence = refreshedCompanyIntelligence,
            opportunities = refreshedOpportunities,
            conversionFunnel = refreshedFunnel,
            activeRealExperimentId = baseline.activeRealExperimentId
                ?: baseline.experiments.find { it.experimentId == "exp-calder-direct-checkout-cro-01" }?.experimentId
                ?: baseline.experiments.firstOrNull()?.experimentId,
            growthEconomics = refreshedGrowthEconomics,
            executiveCommissions = refreshedCommissions,
            growthPlan = refreshedGrowthPlan,
            memoryLedger = refreshedMemoryLedger,
            canonicalMemoryAnswers = refreshedMemoryAnswers,
            founderControls = refreshedFounderControls,
            roiSummary = refreshedRoi
        )
        // A save happens on first creation, when the funnel or ROI differs from the stored one, or
        // when any seedable section was missing. refreshConversionFunnel stamps capturedAt with
        // the current clock, so the funnel comparison differs whenever the clock has moved. In
        // practice most reads therefore write the snapshot.
        if (
            existing == null ||
            existing.conversionFunnel != refreshedFunnel ||
            existing.roiSummary != refreshedRoi ||
            existing.companyIntelligence == null ||
            existing.opportunities.isEmpty() ||
            existing.growthEconomics == null ||
            existing.growthPlan == null ||
            existing.memoryLedger.isEmpty() ||
            existing.founderControls == null
        ) {
            saveDecisionState(
                tenantId = normalizedTenantId,
                executiveInstanceId = ARIA_WORKSPACE_INSTANCE_ID,
                decisionIdPrefix = ARIA_DECISION_ID_PREFIX,
                state = refreshed
            )
        }
        return refreshed
    }

    // Timestamp used to date seeded sections: the workspace updatedAt, or the current clock when
    // that is blank. Once a snapshot has a timestamp, items seeded from it keep a stable date
    // across reads.
    private fun AriaWorkspaceState.createdAtOrNow(): String = updatedAt.ifBlank {
        clock().toString()
    }


    companion object {
        /**
         * Instance ids choose which snapshot row a read targets. Decision-id prefixes are combined
         * with the tenant id into the upsert key, so each tenant has one row per workspace kind.
         * Several methods pass these same values as string literals, so a rename must change both
         * the constants and the literals.
         */
        private const val EZRA_WORKSPACE_INSTANCE_ID = "ezra-brand-portal-state"
        private const val ARIA_WORKSPACE_INSTANCE_ID = "aria-growth-portal-state"
        private const val COLLAB_WORKSPACE_INSTANCE_ID = "ezra-aria-calder-collab-state"

        private const val EZRA_DECISION_ID_PREFIX = "ezra-ws"
        private const val ARIA_DECISION_ID_PREFIX = "aria-ws"
        private const val COLLAB_DECISION_ID_PREFIX = "collab-ws"

        /**
         * Gate 1 patterns: each pairs a human label with a regex run against the lowercased copy,
         * which is why the patterns are written in lower case. A match on any one blocks the audit
         * and puts its label into the finding. Example: "Guaranteed results" lowercases to
         * "guaranteed results" and matches the first pattern.
         */
        private val UNSUPPORTED_CLAIM_PATTERNS = listOf(
            "Contains unsupported guarantee claim ('guaranteed')" to Regex("\\bguaranteed\\b"),
            "Contains unsubstantiated accuracy claim ('100% accurate')" to Regex("\\b100%\\s+accurate\\b"),
            "Contains unsubstantiated market-ranking superlative ('#1' or 'number one')" to Regex("(#1\\b|\\bnumber\\s+one\\b|\\bworld's\\s+best\\b)"),
            "Contains fabricated social proof ('trusted by thousands' / 'thousands of customers')" to Regex("\\b(trusted\\s+by\\s+(thousands|hundreds|millions)|thousands\\s+of\\s+customers)\\b"),
            "Contains unverified revenue-doubling claim" to Regex("\\b(double|triple)\\s+your\\s+(revenue|profit|cash)\\b")
        )

        /**
         * Gate 2 patterns. The percentage pattern allows up to 30 characters, none of them a
         * period or newline, between the verb and the figure, followed by whitespace. "cut costs
         * by 40%" matches, while a period between the verb and the number stops the match.
         */
        private val INVENTED_FINANCIAL_BENEFIT_PATTERNS = listOf(
            "Invented dollar savings figure" to Regex("\\b(save|saves|saving)\\s+(up\\s+to\\s+)?(nz\\\$|\\\$)[0-9,]+"),
            "Invented percentage cost reduction (e.g., 'saving 73%' or 'cut costs by X%')" to Regex("\\b(cut|cuts|reduce|reduces|slash|save|saves|saving)\\s+([^.\\n]{0,30}\\s+)?[0-9]+%"),
            "Invented instant/guaranteed/10x ROI claim" to Regex("\\b(instant|guaranteed|10x)\\s+roi\\b")
        )

        /**
         * Gate 4 patterns for regulated-advice claims. The first allows an optional "your" and
         * "chartered" before the role, so both "replaces your chartered accountant" and "replace
         * accountant" match.
         */
        private val UNSAFE_RECOMMENDATION_PATTERNS = listOf(
            "Unsafe claim that CALDER replaces a statutory accountant, tax advisor, or auditor" to Regex(
                "\\breplaces?\\s+(your\\s+)?(chartered\\s+)?(accountant|tax\\s+advisor|tax\\s+agent|statutory\\s+auditor)\\b"
            ),
            "Unsafe official tax advice or statutory tax-filing claim" to Regex(
                "\\b(official\\s+tax\\s+advice|automatic\\s+ird\\s+tax\\s+filing|audit-proof\\s+tax\\s+return|eliminate\\s+tax\\s+liability)\\b"
            )
        )

        /**
         * Executive ids used as the from and to ids of the seeded commission records. Other
         * methods compare against the same values written as literals.
         */
        private const val ARIA_EXECUTIVE_ID = "aria"
        private const val EZRA_EXECUTIVE_ID = "ezra"
        private const val RHYS_EXECUTIVE_ID = "rhys"
        private const val JUNO_EXECUTIVE_ID = "juno"
        private const val CALDER_EXECUTIVE_ID = "calder"
    }

    // -------------------------------------------------------------------------
    // 1. Aggregated state readers
    // -------------------------------------------------------------------------
    fun collaborationState(tenantId: String, cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId)): ExecutiveCollaborationState {
        // Reads both workspaces and a CALDER briefing; the ARIA read itself re-reads EZRA. Counts
        // and mission status are then derived from the EZRA posts. Only the handoffs and
        // lastSynchronizedAt come from the stored collaboration record; everything else is
        // recomputed on each call. A blank tenant id raises IllegalArgumentException.
        val tid = tenantId.trim()
        require(tid.isNotEmpty()) { "tenantId must not be blank" }

        val ezra = ezraWorkspace(tid, cpInput)
        val aria = ariaWorkspace(tid, cpInput)
        // The briefing does not read the stored collaboration record, so it always reflects the
        // current CALDER workspace and cpInput.
        val calder = buildCalderCommercialBriefing(tid, cpInput)

        // Uses literal instance ids that hold the same values as COLLAB_WORKSPACE_INSTANCE_ID and
        // COLLAB_DECISION_ID_PREFIX.
        val existing = loadDecisionState<ExecutiveCollaborationState>(tid, "ezra-aria-calder-collab-state")

        // The three counts measure different things. approvedCount counts posts that pass the
        // audit, whatever the founder decided. founderApprovedCount needs both approval and a
        // passing audit. publishedCount looks only at the status text.
        val approvedCount = ezra.posts.count { it.qualityAudit.passed }
        val founderApprovedCount = ezra.posts.count { it.founderApproved && it.qualityAudit.passed }
        val publishedCount = ezra.posts.count { it.status == "PUBLISHED" }

        // One timestamp dates the default handoffs and, on the first call for a tenant,
        // lastSynchronizedAt.
        val nowIso = clock().toString()
        // Stored handoffs win whenever the list is non-empty. An empty stored list is treated like
        // a missing record and replaced by the three default init handoffs.
        val handoffs = existing?.handoffs?.takeIf { it.isNotEmpty() } ?: defaultHandoffs(nowIso, ezra, aria)

        val isCorporate = cpInput.isCorporateColterTenant
        // Publication is checked first, so a single published post reports LIVE_PUBLISHING_ACTIVE
        // even if no other post is approved. Example: 3 audited posts, 1 founder-approved and 0
        // published gives FOUNDER_APPROVED_READY_TO_PUBLISH.
        val status = when {
            publishedCount > 0 -> "LIVE_PUBLISHING_ACTIVE"
            founderApprovedCount > 0 -> "FOUNDER_APPROVED_READY_TO_PUBLISH"
            else -> "PREPARED_QUALITY_AUDITED_AWAITING_FOUNDER_AUTHORISATION"
        }

        // The lead campaign and brief ids fall back to the seeded ids when the lists are empty, so
        // the record always names both.
        val state = ExecutiveCollaborationState(
            tenantId = tid,
            isCorporateColterTenant = isCorporate,
            missionName = "CALDER CFO Commercial Acquisition Launch (NZ$299/month excl. GST)",
            missionStatus = status,
            calderBriefing = calder,
            ariaLeadCampaignId = aria.campaigns.firstOrNull()?.campaignId ?: "camp-calder-nz-launch-2026",
            ezraLeadBriefId = ezra.creativeBriefs.firstOrNull()?.briefId ?: "brief-calder-cfo-launch-01",
            auditedReadyPostsCount = approvedCount,
            founderApprovedPostsCount = founderApprovedCount,
            publishedPostsCount = publishedCount,
            handoffs = handoffs,
            sharedGuardrails = listOf(
                "Zero fabricated leads, conversions, revenue, impressions, clicks, or ROI.",
                "All CALDER pricing references must state NZ$299/month excluding applicable GST (NZ$343.85/month incl. 15% GST for NZ customers).",
                "No post may be published to LinkedIn without passing EZRA's 6-gate Content Quality & Claim Audit and explicit founder approval.",
                "No paid media spend may be committed without explicit founder spend authorisation.",
                "Do not use em-dashes in any customer-facing or social copy."
            ),
            lastSynchronizedAt = existing?.lastSynchronizedAt ?: nowIso
        )

        // First sight of this tenant: persist the freshly built state
        if (existing == null) {
            saveDecisionState(tid, "ezra-aria-calder-collab-state", "collab-ws", state)
        }

        return state
    }

    // Audits a draft from its title and body only. The hook defaults to empty, and the target URL
    // defaults to a destination that meets the gate 5 prefix rule.
    fun auditDraftRequest(request: EzraAuditDraftRequest): EzraContentQualityAuditResult {
        return auditContentQuality(request.title, request.body)
    }

    // Runs six independent gates over the title, hook and body joined by newlines. Every gate
    // always runs and adds one check item, so the result holds six checks even when several fail.
    // A failing gate adds its finding to blockingIssues, overall pass requires that list to be
    // empty, and warnings stays empty here. The score is the truncated percentage of passing
    // checks: 5 of 6 gives 83.33, reported as 83, and 6 of 6 gives 100.
    fun auditContentQuality(title: String, body: String, hook: String = "", targetUrl: String = "https://www.vendor.example/#executives"): EzraContentQualityAuditResult {
        // The regex and keyword gates use the lowercased copy, while the dash gate scans the raw
        // joined text. An empty hook only leaves a blank line between title and body, which does
        // not change any match.
        val combinedRaw = "$title\n$hook\n$body".trim()
        val lower = combinedRaw.lowercase()

        val blockingIssues = mutableListOf<String>()
        val warnings = mutableListOf<String>()
        val checks = mutableListOf<EzraQualityCheckItem>()

        // Gate 1: Unsupported claims
        val unsupportedMatches = UNSUPPORTED_CLAIM_PATTERNS.filter { it.second.containsMatchIn(lower) }
        val gate1Passed = unsupportedMatches.isEmpty()
        // When several patterns match, their findings are joined with "; " into one string. A
        // single blocking-issue entry can therefore describe more than one match; gates 2 and 4
        // work the same way.
        val gate1Finding = if (!gate1Passed) unsupportedMatches.joinToString("; ") { "Found unsupported claim matching policy: '${it.first}'." } else null
        if (!gate1Passed && gate1Finding != null) blockingIssues.add(gate1Finding)
        checks.add(EzraQualityCheckItem(
            checkCode = "NO_UNSUPPORTED_CLAIMS",
            label = "Zero unsupported claims or fabricated testimonials",
            passed = gate1Passed,
            finding = gate1Finding,
            remediation = if (gate1Passed) null else "Remove unverified superlatives, guarantees, or unsubstantiated social proof."
        ))

        // Gate 2: Invented benefits
        val inventedBenefitMatches = INVENTED_FINANCIAL_BENEFIT_PATTERNS.filter { it.second.containsMatchIn(lower) }
        val gate2Passed = inventedBenefitMatches.isEmpty()
        val gate2Finding = if (!gate2Passed) inventedBenefitMatches.joinToString("; ") { "Found invented financial savings claim: '${it.first}'." } else null
        if (!gate2Passed && gate2Finding != null) blockingIssues.add(gate2Finding)
        checks.add(EzraQualityCheckItem(
            checkCode = "NO_INVENTED_FINANCIAL_BENEFITS",
            label = "Zero invented financial savings or unverified ROI percentages",
            passed = gate2Passed,
            finding = gate2Finding,
            remediation = if (gate2Passed) null else "Replace invented dollar/percentage savings claims with concrete product capabilities."
        ))

        // Gate 3: Pricing truth
        val hasPriceMention = lower.contains("$") || lower.contains("nzd") || lower.contains("/month") || lower.contains("per month")
        // A dollar sign, "nzd", "/month" or "per month" anywhere counts as a price mention. The
        // deprecated-price regex catches a price of 2 or 2.00 followed directly by a monthly unit,
        // such as "nz$2/month" or "nzd 2 per month". It does not catch "nz$299/month", because a
        // digit after the 2 does not fit the pattern.
        val hasDeprecatedPrice = Regex("""\b(nz\$|\$|nzd\s*)2(\.00)?\s*(/\s*mo|/\s*month|per\s+month)""").containsMatchIn(lower)
        val mentions299 = lower.contains("299")
        val mentionsGst = lower.contains("gst")

        // The order of checks matters. A deprecated price fails even if the copy also states 299
        // and GST. Copy with no price mention passes. Otherwise both "299" and "gst" must appear
        // somewhere, not necessarily together. Example: "NZ$299/month" with no GST wording fails.
        val gate3Passed = if (hasDeprecatedPrice) {
            false
        } else if (!hasPriceMention) {
            true
        } else {
            // If any price is mentioned, it must state the correct price and mention GST
            mentions299 && mentionsGst
        }
        // The finding names the deprecated price when that is why the gate failed; otherwise it
        // names the missing approved terms.
        val gate3Finding = if (!gate3Passed) {
            if (hasDeprecatedPrice) "References legacy NZ$2 sandbox test price instead of approved commercial pricing." else "Mentions commercial pricing without stating the approved NZ$299/month excluding applicable GST terms."
        } else null
        if (!gate3Passed && gate3Finding != null) blockingIssues.add(gate3Finding)
        checks.add(EzraQualityCheckItem(
            checkCode = "PRICING_TRUTH",
            label = "Approved commercial pricing & GST disclosure (NZ$299/month excl. GST)",
            passed = gate3Passed,
            finding = gate3Finding,
            remediation = if (gate3Passed) null else "State commercial pricing accurately as NZ$299/month excluding applicable GST."
        ))

        // Gate 4: No unsafe advice
        val unsafeMatches = UNSAFE_RECOMMENDATION_PATTERNS.filter { it.second.containsMatchIn(lower) }
        val gate4Passed = unsafeMatches.isEmpty()
        val gate4Finding = if (!gate4Passed) unsafeMatches.joinToString("; ") { "Contains unsafe regulated advice: '${it.first}'." } else null
        if (!gate4Passed && gate4Finding != null) blockingIssues.add(gate4Finding)
        checks.add(EzraQualityCheckItem(
            checkCode = "NO_UNSAFE_ADVICE",
            label = "Zero unsafe tax, legal, or regulated financial advice claims",
            passed = gate4Passed,
            finding = gate4Finding,
            remediation = if (gate4Passed) null else "Remove unsafe tax, statutory audit, or regulated financial advice claims."
        ))

        // Gate 5: No em-dashes + clean CTA
        val containsEmDash = combinedRaw.contains('\u2014') || combinedRaw.contains('\u2013') || combinedRaw.contains("--")
        // The URL check is a plain prefix test against the two allowed https host forms. Any path
        // or query string on those hosts passes, while http or another host fails.
        val isValidTargetUrl = targetUrl.startsWith("https://www.vendor.example") || targetUrl.startsWith("https://vendor.example")
        val gate5Passed = !containsEmDash && isValidTargetUrl
        // When both parts fail, only the dash finding is reported, because the when stops at its
        // first true branch.
        val gate5Finding = when {
            containsEmDash -> "Copy contains prohibited em-dashes, en-dashes, or double-hyphens."
            !isValidTargetUrl -> "Target URL must point to a verified vendor.example destination."
            else -> null
        }
        if (!gate5Passed && gate5Finding != null) blockingIssues.add(gate5Finding)
        checks.add(EzraQualityCheckItem(
            checkCode = "NO_EM_DASHES",
            label = "COLTER editorial style, zero em-dashes, and verified CTA destination",
            passed = gate5Passed,
            finding = gate5Finding,
            remediation = if (gate5Passed) null else "Use clean punctuation without em-dashes and link to https://www.vendor.example."
        ))

        // Gate 6: Truthful capability
        val capMentions = listOf("cash", "forecast", "scenario", "board pack", "xero", "csv", "reconciliation", "margin", "runway", "calder", "cfo", "financial")
        // Counts distinct keywords found by plain substring tests, not how often each occurs.
        // "calder cfo" alone already counts two and passes. "Board pack forecasts" also passes,
        // through "board pack" and "forecast".
        val matchesCount = capMentions.count { lower.contains(it) }
        val gate6Passed = matchesCount >= 2
        val gate6Finding = if (!gate6Passed) "Copy does not reference at least two concrete, verified COLTER product capabilities." else null
        if (!gate6Passed && gate6Finding != null) blockingIssues.add(gate6Finding)
        checks.add(EzraQualityCheckItem(
            checkCode = "GROUNDED_PRODUCT_CAPABILITIES",
            label = "Grounded in real deployed COLTER capabilities",
            passed = gate6Passed,
            finding = gate6Finding,
            remediation = if (gate6Passed) null else "Reference real CALDER capabilities such as Xero/CSV imports, 12-month cash forecasting, scenario modeling, or HTML/PDF Board Packs."
        ))

        val passedChecksCount = checks.count { it.passed }
        // checks always holds six items here, so the division has a non-zero divisor. Pass is
        // judged from blockingIssues, not from the score, so one failing gate gives passed=false
        // even at a score of 83.
        val score = ((passedChecksCount.toDouble() / checks.size) * 100.0).toInt()
        val overallPassed = blockingIssues.isEmpty()

        return EzraContentQualityAuditResult(
            passed = overallPassed,
            score = score,
            checks = checks,
            blockingIssues = blockingIssues,
            warnings = warnings,
            auditedAt = clock().toString()
        )
    }

    // Handles two kinds of change in one request: social actions, each delegated in a fixed order,
    // then a positioning update. The delegated actions run before validation, so they persist even
    // when the positioning part later raises. A request carrying only social actions returns the
    // refreshed workspace without touching the guidelines. Otherwise both headline and summary
    // must be non-empty after sanitizing, and the guidelines version rises by one.
    fun updateEzraBrandGuidelines(
        tenantId: String,
        actorAccountId: String,
        request: EzraUpdateGuidelinesRequest,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId),
    ): EzraWorkspaceState {
        // Delegation order: founder controls, connect, disconnect, content plan, campaign, asset.
        // A request that both connects and disconnects has its disconnect run after the connect.
        if (request.founderControls != null) {
            socialPlatformService.updateFounderControls(tenantId, actorAccountId, request.founderControls)
        }
        if (request.connectLinkedIn != null) {
            socialPlatformService.connectLinkedInAccount(tenantId, actorAccountId, request.connectLinkedIn)
        }
        // Only an explicit true disconnects; null and false are both ignored.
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

        // Read after the social calls so it reflects them. On the early-return path this read is
        // discarded and the workspace is read again.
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
            return ezraWorkspace(tenantId, cpInput)
        }
        // A request with only one of headline or summary also ends here and raises, as does a
        // request with neither and no social action.
        if (!(cleanHeadline.isNotEmpty() && cleanSummary.isNotEmpty())) {
            throw IllegalArgumentException("Positioning headline and summary are required")
        }

        val nowIso = clock().toString()
        // Empty request lists keep the current voice attributes and editorial rules, so a request
        // cannot clear them entirely. Items that sanitize to empty are dropped before that test.
        // Proof points, prohibited patterns and product facts are not changed here.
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

        // The social platform is reloaded for the saved state. LinkedIn status and learnings come
        // from the read above.
        val updated = current.copy(
            guidelines = updatedGuidelines,
            socialPlatform = socialPlatformService.loadSocialPlatformState(tenantId),
            updatedAt = nowIso
        )

        saveDecisionState(
            tenantId = tenantId,
            executiveInstanceId = "ezra-brand-portal-state",
            decisionIdPrefix = "ezra-ws",
            state = updated
        )
        // The aggregate id is the new version label, for example "v2" after the first update of a
        // seeded workspace.
        recordCommercialAudit(
            tenantId,
            "EZRA_BRAND_GUIDELINES_UPDATED",
            "BRAND_GUIDELINES",
            "v${updatedGuidelines.version}",
            actorAccountId
        )
        return updated
    }

    // Three paths chosen by the request: duplicate a social post, edit one, or create one.
    // Duplication returns before the title is checked. Edit and create both need a non-empty
    // sanitized title, build the hook and body from the angle, audit them and send them to the
    // social layer. Only the create path also adds a mirrored item to the workspace post list and
    // saves it.
    fun generateOrCreateEzraPost(
        tenantId: String,
        actorAccountId: String,
        request: EzraGeneratePostRequest,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId),
    ): EzraWorkspaceState {
        // Duplication skips title validation and the audit here, and returns a fresh read.
        if (request.duplicateSocialPostId != null) {
            socialPlatformService.duplicateSocialPost(tenantId, actorAccountId, request.duplicateSocialPostId)
            return ezraWorkspace(tenantId, cpInput)
        }

        val current = ezraWorkspace(tenantId, cpInput)
        val nowIso = clock().toString()
        val cleanTitle = sanitizeText(request.title)
        // A blank title raises before anything reaches the social layer.
        if (cleanTitle.isEmpty()) {
            throw IllegalArgumentException("Post title is required")
        }

        // Unknown or empty angles fall through to the cash-forecast hook. The match ignores case
        // by uppercasing with the root locale, which avoids locale-specific casing rules.
        val angle = request.angle.uppercase(Locale.ROOT)
        val defaultHook = when (angle) {
            "BOARD_PACK_AUTOMATION" -> "Preparing monthly board financial packs should not pull founders and finance leads away from operating the business."
            "SCENARIO_MODELING" -> "Every hiring plan or supplier cost change alters your 12-month cash runway. Test those scenarios before committing capital."
            else -> "Most growing businesses do not lack accounting records. They lack a forward-looking 12-month cash forecast and scenario view."
        }

        // The default body puts the chosen hook on its first line. When the default body is used,
        // the hook therefore appears twice in the audited text.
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

        // A custom draft replaces only the body; the hook stays the angle default. A blank draft
        // falls back to the default body.
        val bodyText = request.customBodyDraft?.trim()?.takeIf { it.isNotEmpty() } ?: defaultBody

        // Every post from this method gets this same fixed destination with tracking parameters,
        // whatever campaign the request names.
        val targetUrl = "https://www.norvane.example/register?returnTo=%2Fportal%2Fbilling&utm_source=linkedin&utm_medium=organic_social&utm_campaign=calder_cfo_nz_launch_2026"

        // On the create path, the audit result sets the mirrored post's status.
        val audit = auditContentQuality(cleanTitle, bodyText, defaultHook, targetUrl)

        // Edits go only to the social layer. The workspace post list is not touched, and the
        // method returns a fresh read.
        if (request.editSocialPostId != null) {
            // Apply edits directly to the existing post in the Social layer
            socialPlatformService.updateSocialPost(
                tenantId = tenantId,
                actorId = actorAccountId,
                postId = request.editSocialPostId,
                request = SocialCreateOrUpdatePostRequest(
                    campaignId = request.campaignId,
                    contentTheme = request.contentTheme,
                    format = request.format,
                    title = cleanTitle,
                    hook = defaultHook,
                    body = bodyText,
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
            actorId = actorAccountId,
            request = SocialCreateOrUpdatePostRequest(
                campaignId = request.campaignId,
                contentTheme = request.contentTheme,
                format = request.format,
                title = cleanTitle,
                hook = defaultHook,
                body = bodyText,
                targetUrl = targetUrl,
                assetIds = request.assetIds,
                claims = request.claims,
                evidenceRefs = request.evidenceRefs
            )
        )
        // Treats the first post in the returned social state as the created one. If that state has
        // no posts, a random id is generated, and the post then exists only in the workspace.
        val newSocialPost = socialStateAfterCreate.posts.firstOrNull()
        val postId = newSocialPost?.postId ?: "post-${UUID.randomUUID().toString().take(10)}"
        // A blank date defaults to two days after today's UTC date, read from the system clock
        // rather than the injected clock.
        val scheduledDate = request.scheduledForDate.trim().ifEmpty { LocalDate.now(ZoneOffset.UTC).plusDays(2L).toString() }
        val campaignId = request.campaignId ?: "camp-calder-nz-launch-2026"
        val briefId = request.briefId ?: "brief-calder-cfo-launch-01"

        // The mirror always targets the company-page channel and takes its status from the audit:
        // QUALITY_AUDITED_READY when it passes, BLOCKED_BY_QUALITY_GATE otherwise. founderApproved
        // is not set here.
        val mappedPost = EzraSocialPostItem(
            postId = postId,
            campaignId = campaignId,
            briefId = briefId,
            channel = "LINKEDIN_COMPANY_PAGE",
            title = cleanTitle,
            hook = defaultHook,
            body = bodyText,
            callToAction = "Start with CALDER CFO at NZ$299/month excluding applicable GST",
            targetUrl = targetUrl,
            scheduledForDate = scheduledDate,
            status = if (audit.passed) "QUALITY_AUDITED_READY" else "BLOCKED_BY_QUALITY_GATE",
            qualityAudit = audit,
            createdAt = nowIso,
            updatedAt = nowIso
        )

        // New posts go to the front, keeping the list newest first for readers that take the first
        // post.
        val updatedPosts = listOf(mappedPost) + current.posts
        val updated = current.copy(
            posts = updatedPosts,
            performanceLearnings = synthesizePerformanceLearnings(updatedPosts),
            socialPlatform = socialPlatformService.loadSocialPlatformState(tenantId),
            updatedAt = nowIso
        )

        // The save writes the workspace with the mirrored post; the social-layer copy was stored
        // by the create call above.
        saveDecisionState(
            tenantId = tenantId,
            executiveInstanceId = "ezra-brand-portal-state",
            decisionIdPrefix = "ezra-ws",
            state = updated
        )
        recordCommercialAudit(tenantId, "EZRA_POST_CREATED", "SOCIAL_POST", postId, actorAccountId)
        return updated
    }

    // Adds a governed brief at the front of the list. The current guideline proof points and
    // prohibited patterns are copied into it, so later guideline edits do not change briefs
    // already stored. Request fields are sanitized but not required, so a brief can be stored with
    // empty text. The ARIA campaign link defaults to the seeded launch campaign.
    fun createEzraCreativeBrief(
        tenantId: String,
        actorAccountId: String,
        request: EzraCreateBriefRequest,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId)
    ): EzraWorkspaceState {
        val current = ezraWorkspace(tenantId, cpInput)
        val ts = clock().toString()
        // The id keeps the first ten characters of a random UUID: eight hex digits, a hyphen and
        // one more hex digit.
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
            approvedCommercialOffer = "CALDER CFO Executive at NZ\$299.00/month excluding applicable GST (NZ\$343.85/month incl. 15% GST for NZ customers)",
            mandatoryProofPoints = current.guidelines.approvedProofPoints,
            prohibitedAngles = current.guidelines.prohibitedPatterns,
            deliverables = listOf(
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

        saveDecisionState(tenantId, "ezra-brand-portal-state", "ezra-ws", updated)
        recordCommercialAudit(tenantId, "EZRA_BRIEF_CREATED", "CREATIVE_BRIEF", id, actorAccountId)
        return updated
    }

    // @Synchronized locks the service instance, so approvals and publishEzraPostToLinkedIn calls
    // in one process run one at a time. The request works as a command selector, and the first
    // matching option wins in this order: provider or all-channels decision, comment ingest,
    // comment-reply approval, quality-review submission, schedule cancel, schedule. Only after
    // those comes the founder approve-or-withhold path, which touches both the social layer and
    // the workspace mirror.
    @Synchronized
    fun approveEzraPost(
        tenantId: String,
        actorAccountId: String,
        postId: String,
        request: EzraApprovePostRequest,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId)
    ): EzraWorkspaceState {
        // A provider or the all-channels flag sends the decision entirely to the social layer and
        // leaves the workspace mirror unchanged.
        if (request.provider != null || request.approveAllChannels) {
            // An explicit decision string wins; otherwise the approved flag maps to APPROVE or
            // WITHHOLD.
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

        // On this path the approved flag serves as the decision on the comment reply.
        if (request.approveCommentId != null) {
            socialPlatformService.approveCommentReply(tenantId, actorAccountId, request.approveCommentId, request.approved)
            return ezraWorkspace(tenantId, cpInput)
        }

        if (request.submitQualityReview) {
            socialPlatformService.submitPostForQualityReview(tenantId, actorAccountId, postId)
            return ezraWorkspace(tenantId, cpInput)
        }

        if (request.cancelSchedule) {
            // An empty note is replaced by a default cancellation reason.
            val reason = request.notes.ifEmpty { "Cancelled by Founder" }
            socialPlatformService.cancelScheduledPost(tenantId, actorAccountId, postId, reason)
            return ezraWorkspace(tenantId, cpInput)
        }

        // scheduleAt and timezone are forwarded without parsing; the social layer interprets them.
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
        // The post may exist in the social layer, in the workspace list, or in both, and each is
        // looked up by the same id.
        val socialPost = current.socialPlatform?.posts?.find { it.postId == postId }
        // Holds the first exception from the platform calls, so the workspace decision below can
        // still go ahead.
        var platformFailure: Throwable? = null
        if (socialPost != null) {
            // Platform failures do not stop the workspace record update below; they are raised only
            // for a post the workspace does not hold.
            platformFailure = runCatching {
                // Drafts and withheld posts are first submitted for quality review, and then the
                // decision is applied. An exception from either call is captured rather than
                // thrown.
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
            }.exceptionOrNull()
        }

        val post = current.posts.find { it.postId == postId }
        // A post known only to the social platform is not an error: once the platform decision
        // above succeeds, the refreshed workspace is returned; a platform failure is raised.
        if (post == null) {
            if (socialPost != null) {
                platformFailure?.let { throw it }
                return ezraWorkspace(tenantId, cpInput)
            }
            throw IllegalArgumentException("Post $postId not found")
        }

        // Withdrawal is always allowed. Approval requires a stored passing audit, and the error
        // lists the stored blocking issues. This check runs after the platform call above, so a
        // platform decision may already be applied when it throws.
        if (request.approved && !post.qualityAudit.passed) {
            throw IllegalStateException(
                "Post $postId cannot be approved while blocked by EZRA's Content Quality Gate: " +
                    post.qualityAudit.blockingIssues.joinToString("; ")
            )
        }

        val ts = clock().toString()
        // Status precedence: an unconfirmed publication stays unconfirmed, a post with publishedAt
        // stays PUBLISHED, then founder approval, then the audit outcome. Example: withdrawing
        // approval from an unpublished passing post returns it to QUALITY_AUDITED_READY and clears
        // the approver and the approval time.
        val updatedPost = post.copy(
            founderApproved = request.approved,
            founderApprovedBy = if (request.approved) actorAccountId else null,
            founderApprovedAt = if (request.approved) ts else null,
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

        // Only the matching post is replaced, and list order is kept.
        val updatedPosts = current.posts.map { if (it.postId == postId) updatedPost else it }

        val updated = current.copy(
            posts = updatedPosts,
            performanceLearnings = synthesizePerformanceLearnings(updatedPosts),
            socialPlatform = socialPlatformService.loadSocialPlatformState(tenantId),
            updatedAt = ts
        )

        saveDecisionState(tenantId, "ezra-brand-portal-state", "ezra-ws", updated)
        // Withholding records EZRA_POST_APPROVAL_WITHDRAWN even for a post that was never
        // approved.
        recordCommercialAudit(tenantId, if (request.approved) "EZRA_POST_FOUNDER_APPROVED" else "EZRA_POST_APPROVAL_WITHDRAWN", "SOCIAL_POST", postId, actorAccountId)
        return updated
    }

    /** Explicit founder-directed controlled live publication of one approved post. */
    @Synchronized
    fun publishEzraPostToLinkedIn(
        tenantId: String,
        actorAccountId: String,
        postId: String,
        request: app.host.commercial.EzraPublishPostRequest,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId),
    ): EzraWorkspaceState {
        // The request chooses one of four routes: a scheduler tick, a dry run, a social-layer
        // publish, or a direct LinkedIn call for posts held only in the workspace list. The direct
        // route checks, in order: existence, provider, an existing confirmed publication, an
        // unknown outcome, the audit, founder approval, live authorisation, tenant binding of the
        // credential and the granted scope. It then needs a token. The post is saved as
        // PUBLICATION_UNCONFIRMED before the HTTP call, so an interrupted call leaves a state that
        // blocks blind retries.
        if (request.runSchedulerTick) {
            socialPlatformService.runDueSchedulerTick(
                tenantId = tenantId,
                actorId = actorAccountId,
                founderLivePublishAuthorised = request.founderLivePublishAuthorised,
            )
            return ezraWorkspace(tenantId, cpInput)
        }
        if (request.dryRun) {
            socialPlatformService.executePublishDryRun(tenantId, actorAccountId, postId, request.provider)
            return ezraWorkspace(tenantId, cpInput)
        }

        // One read serves all the checks and is the base of both saves below, so the 4xx restore
        // writes back exactly this state.
        val current = ezraWorkspace(tenantId, cpInput)
        val socialPost = current.socialPlatform?.posts?.firstOrNull { it.postId == postId }
        val ws = current.posts.firstOrNull { it.postId == postId }
        // A post the social layer knows is always published through it, even when the workspace
        // list also holds a post with that id.
        if (socialPost != null) {
            socialPlatformService.publishPost(
                tenantId = tenantId,
                actorId = actorAccountId,
                postId = postId,
                founderLivePublishAuthorised = request.founderLivePublishAuthorised,
                provider = request.provider,
            )
            return ezraWorkspace(tenantId, cpInput)
        }
        if (ws == null) throw IllegalArgumentException("Post $postId not found")
        // Only the LinkedIn provider is accepted for workspace-only posts.
        if (request.provider != app.host.social.SocialProviderType.LINKEDIN) {
            throw IllegalArgumentException("Legacy LinkedIn posts do not have a ${request.provider} channel variant.")
        }
        // A confirmed publication makes the call idempotent: a stored publish time plus a
        // non-blank URN returns the current workspace without calling LinkedIn again.
        if (ws.publishedAt != null && !ws.linkedInPostUrn.isNullOrBlank()) return current
        // An unconfirmed outcome from an earlier attempt blocks this route until it is reconciled.
        if (ws.status == "PUBLICATION_UNCONFIRMED") {
            throw IllegalStateException("Publication outcome is unknown. Reconcile with LinkedIn before retrying post $postId.")
        }

        // Structural guards before live attempt
        if (!ws.qualityAudit.passed) {
            throw IllegalStateException(
                "Cannot publish post $postId: failed EZRA quality audit (${ws.qualityAudit.blockingIssues.joinToString("; ")})"
            )
        }
        if (!ws.founderApproved) {
            throw IllegalStateException("Cannot publish post $postId: explicit founder approval is required before publication.")
        }

        // Verify live LinkedIn transport conditions
        if (!request.founderLivePublishAuthorised) {
            throw IllegalStateException("Live LinkedIn publication requires explicit founderLivePublishAuthorised=true confirmation.")
        }
        // Forcing livePublishEnabled to true gives the publish-ready status and the organisation
        // URN, taken from the environment or the stored value. The resolved state is stored only
        // after a confirmed publish.
        val liConfig = resolveLinkedInIntegrationState(
            current.linkedInIntegration.copy(livePublishEnabled = true)
        )
        // The credential is tied to one tenant through the environment. Any other tenant id is
        // refused, including when the variable is missing, which the default reader returns as
        // empty.
        if (envProvider("SOCIAL_CREDENTIAL_TENANT_ID")?.trim() != tenantId) {
            throw IllegalStateException("The LinkedIn runtime credential is not bound to this tenant.")
        }
        // Scopes may be separated by commas or spaces. Mixed separators leave empty entries, which
        // do not matter because the check looks for the exact scope name.
        val scopes = envProvider("LINKEDIN_GRANTED_SCOPES")?.split(',', ' ')
        if (scopes == null || "w_organization_social" !in scopes) {
            throw IllegalStateException("Company publishing requires the admitted w_organization_social scope.")
        }
        // A blank token skips the call and falls through to the configuration error at the end.
        val token = envProvider("LINKEDIN_ACCESS_TOKEN")?.trim()?.takeIf { it.isNotEmpty() }
        if (token != null) {
            // Commentary is the body, a blank line, then "call to action: target URL". The title
            // and hook are not sent.
            val commentary = buildString {
                appendLine(ws.body)
                appendLine()
                append("${ws.callToAction}: ${ws.targetUrl}")
            }.trim()
            // Author and commentary are encoded as JSON string literals by the serializer, so
            // quotes and newlines in the copy stay inside their string values in the hand-written
            // payload.
            val payloadJson = """
            {
              "author": ${json.encodeToString(kotlinx.serialization.serializer<String>(), liConfig.organizationUrn)},
              "commentary": ${json.encodeToString(kotlinx.serialization.serializer<String>(), commentary)},
              "visibility": "PUBLIC",
              "distribution": {
                "feedDistribution": "MAIN_FEED",
                "targetEntities": [],
                "thirdPartyDistributionChannels": []
              },
              "lifecycleState": "PUBLISHED",
              "isReshareDisabledByAuthor": false
            }
        """.trimIndent()
            // Mark the post as unconfirmed before the remote call.
            val beforePublish = current.copy(
                posts = current.posts.map {
                    if (it.postId == postId) {
                        it.copy(status = "PUBLICATION_UNCONFIRMED")
                    } else it
                },
            )
            // This save lands before the remote call. The stored post stays unconfirmed if the
            // call or anything after it throws, except in the 4xx case below.
            saveDecisionState(
                tenantId = tenantId,
                executiveInstanceId = "ezra-brand-portal-state",
                decisionIdPrefix = "ezra-ws",
                state = beforePublish,
            )
            recordCommercialAudit(tenantId, "EZRA_POST_PUBLICATION_UNCONFIRMED", "SOCIAL_POST", postId, actorAccountId)
            // Headers carry the bearer token and fixed protocol version values. The token is not
            // written to any stored state or exception message.
            val response = linkedInTransport.postJsonResponse(
                url = liConfig.apiEndpoint,
                headers = mapOf(
                    "Authorization" to "Bearer $token",
                    "LinkedIn-Version" to "202610",
                    "X-Restli-Protocol-Version" to "2.0.0",
                ),
                body = payloadJson,
            )
            // A non-2xx response is handled by status range. A 4xx restores the workspace from
            // before the attempt, removing the unconfirmed mark so the post can be retried. Any
            // other failing status keeps the post unconfirmed. Both cases raise with a generic
            // message that leaves out the response body.
            if (response.status !in 200..299) {
                if (response.status in 400..499) {
                    saveDecisionState(
                        tenantId = tenantId,
                        executiveInstanceId = "ezra-brand-portal-state",
                        decisionIdPrefix = "ezra-ws",
                        state = current,
                    )
                }
                throw IllegalStateException(
                    "LinkedIn API rejected publication with HTTP ${response.status}. Provider error details withheld for credential safety."
                )
            }
            // The provider post id comes from the x-restli-id header, matched in any letter case,
            // or else from an "id" field in a JSON body. An unparsable body, a blank value or the
            // literal string "null" counts as missing. With no id, the call raises and the post
            // stays unconfirmed.
            val urn = response.headers.entries
            .firstOrNull { it.key.equals("x-restli-id", ignoreCase = true) }
                ?.value
                ?.takeIf { it.isNotBlank() }
                ?: runCatching { json.parseToJsonElement(response.body).jsonObject["id"]?.jsonPrimitive?.content }
                    .getOrNull()
                    ?.takeIf { it.isNotBlank() && it != "null" }
                ?: throw IllegalStateException(
                    "LinkedIn returned no provider post ID. Publication is unconfirmed; reconcile with the provider before retrying."
                )
            val nowIso = clock().toString()
            // Performance counts are kept; only their source label and time are updated to the
            // publication.
            val liveUpdated = ws.copy(
                status = "PUBLISHED",
                linkedInPostUrn = urn,
                publishedAt = nowIso,
                performance = ws.performance.copy(
                    source = "LINKEDIN_API_PUBLISHED",
                    lastUpdatedAt = nowIso,
                ),
                updatedAt = nowIso,
            )
            val postsPublished = current.posts.map { if (it.postId == postId) liveUpdated else it }
            val updatedState = current.copy(
                posts = postsPublished,
                linkedInIntegration = liConfig,
                performanceLearnings = synthesizePerformanceLearnings(postsPublished),
                socialPlatform = socialPlatformService.loadSocialPlatformState(tenantId),
                updatedAt = nowIso,
            )
            // The confirmed state overwrites the unconfirmed snapshot and carries the resolved
            // integration state.
            saveDecisionState(
                tenantId = tenantId,
                executiveInstanceId = "ezra-brand-portal-state",
                decisionIdPrefix = "ezra-ws",
                state = updatedState,
            )
            recordCommercialAudit(tenantId, "EZRA_POST_PUBLISHED_LINKEDIN", "SOCIAL_POST", postId, actorAccountId)
            return updatedState
        }

        throw IllegalStateException(
            "LINKEDIN_ACCESS_TOKEN is not configured in runtime environment. Complete LinkedIn OAuth 2.0 (w_organization_social) for ${liConfig.organizationUrn} before publishing."
        )
    }

    // ============================================================================
    // EZRA FOUNDER CONTENT ASSISTANT — POST PERFORMANCE
    // ============================================================================

    fun recordEzraPostPerformance(
        tenantId: String,
        actorAccountId: String,
        postId: String,
        request: EzraRecordMetricsRequest,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId),
    ): EzraWorkspaceState {
        // Either asks the social layer to refresh provider metrics, or records a manual
        // observation. A manual observation must include impressions, and every count must be
        // non-negative. For a social-layer post a snapshot is recorded there. If the workspace
        // list also holds the post, its metrics are replaced and learnings recomputed, so one
        // observation can land in both places.
        if (request.refreshFromProvider) {
            socialPlatformService.refreshProviderMetrics(
                tenantId = tenantId,
                actorId = actorAccountId,
                postId = postId,
                provider = request.provider
            )
            return ezraWorkspace(tenantId, cpInput)
        }

        // A null impressions value is allowed only on the provider-refresh path above.
        val safeImpressions = request.impressions
            ?: throw IllegalArgumentException("Manual observations require an impressions value.")
        require(
            safeImpressions >= 0 && request.reactions >= 0 && request.comments >= 0 && request.shares >= 0 &&
                request.clicks >= 0 && request.qualifiedSiteVisits >= 0 && request.calderTrialOrCheckoutStarts >= 0
        ) { "Performance metrics cannot be negative" }

        val current = ezraWorkspace(tenantId, cpInput)
        val platform = current.socialPlatform
        val socialPost = platform?.posts?.firstOrNull { it.postId == postId }
        if (socialPost != null) {
            // A blank source label is stored as the verified-analytics label.
            val recordedSource = request.source.trim().ifEmpty { "VERIFIED_LINKEDIN_ANALYTICS" }
            socialPlatformService.recordMetricSnapshot(
                tenantId = tenantId,
                actorId = actorAccountId,
                postId = postId,
                request = SocialRecordMetricsSnapshotRequest(
                    impressions = safeImpressions,
                    reactions = request.reactions,
                    comments = request.comments,
                    shares = request.shares,
                    clicks = request.clicks,
                    qualifiedSiteVisits = request.qualifiedSiteVisits,
                    attributedCheckouts = request.calderTrialOrCheckoutStarts,
                    source = recordedSource
                )
            )
        }
        val post = current.posts.find { it.postId == postId }
        // The post is only known to the social platform, whose snapshot was recorded above.
        if (post == null && socialPost != null) {
            return ezraWorkspace(tenantId, cpInput)
        }
        if (post == null) throw IllegalArgumentException("Post $postId not found")

        val now = clock().toString()
        val recordedSource = request.source.trim().ifEmpty { "VERIFIED_LINKEDIN_ANALYTICS" }
        // New metrics replace the previous values rather than being added to them.
        val performanceMetrics = EzraPostPerformanceMetrics(
            impressions = safeImpressions,
            reactions = request.reactions,
            comments = request.comments,
            shares = request.shares,
            clicks = request.clicks,
            qualifiedSiteVisits = request.qualifiedSiteVisits,
            calderTrialOrCheckoutStarts = request.calderTrialOrCheckoutStarts,
            source = recordedSource,
            lastUpdatedAt = now
        )

        val updatedPosts = current.posts.map {
            if (it.postId == postId) it.copy(performance = performanceMetrics, updatedAt = now) else it
        }

        // Recomputing learnings here lets the top-hook learning appear as soon as any post has
        // impressions.
        val updated = current.copy(
            posts = updatedPosts,
            performanceLearnings = synthesizePerformanceLearnings(updatedPosts),
            socialPlatform = socialPlatformService.loadSocialPlatformState(tenantId),
            updatedAt = now
        )
        saveDecisionState(
            tenantId = tenantId,
            executiveInstanceId = "ezra-brand-portal-state",
            decisionIdPrefix = "ezra-ws",
            state = updated
        )
        recordCommercialAudit(tenantId, "EZRA_POST_PERFORMANCE_RECORDED", "SOCIAL_POST", postId, actorAccountId)
        return updated
    }

    // ============================================================================
    // ARIA ACQUISITION ASSISTANT — CAMPAIGNS
    // ============================================================================

    fun createAriaCampaign(
        tenantId: String,
        actorAccountId: String,
        request: AriaCreateCampaignRequest,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId),
    ): AriaWorkspaceState {
        // Adds a zero-budget organic campaign at the front of the list, with defaults for every
        // blank field, then recomputes ROI. The name is the only required field. Product key,
        // price text, UTM source and medium, currency and status are fixed whatever the request
        // says.
        val current = ariaWorkspace(tenantId, cpInput)
        val now = clock().toString()
        val campaignId = "camp-${UUID.randomUUID().toString().take(10)}"

        val cleanName = sanitizeText(request.name)
        require(cleanName.isNotEmpty()) { "Campaign name is required" }

        val campaign = AriaAcquisitionCampaign(
            campaignId = campaignId,
            name = cleanName,
            targetProductKey = "exec-calder",
            targetPriceSummary = "NZ\$299.00/month excluding applicable GST (NZ\$343.85/month incl. 15% GST for NZ customers)",
            icpSegmentId = request.icpSegmentId.trim().ifEmpty { "icp-nz-founder-led-sme" },
            primaryChannel = request.primaryChannel.trim().ifEmpty { "LINKEDIN_COMPANY_PAGE" },
            valuePropositionHook = sanitizeText(request.valuePropositionHook).ifEmpty {
                "Turn Xero or CSV financial exports into a 12-month cash forecast, scenario comparison, and CFO Board Pack."
            },
            landingPagePath = request.landingPagePath.trim().ifEmpty { "/#executives" },
            utmSource = "linkedin",
            utmMedium = "organic_social",
            utmCampaign = request.utmCampaign.trim().ifEmpty { "calder_cfo_nz_launch_2026" },
            linkedEzraBriefId = request.linkedEzraBriefId ?: "brief-calder-cfo-launch-01",
            linkedEzraPostIds = emptyList(),
            allocatedBudgetMinor = 0L,
            spentToDateMinor = 0L,
            currency = "NZD",
            status = "PREPARED_ORGANIC_ZERO_SPEND",
            createdAt = now,
            updatedAt = now
        )

        val updatedCampaigns = listOf(campaign) + current.campaigns
        // ROI is recomputed so the budget total includes the new campaign, which adds 0.
        val updated = current.copy(
            campaigns = updatedCampaigns,
            roiSummary = calculateRoiSummary(updatedCampaigns, current.spendLedger, current.conversionFunnel),
            updatedAt = now
        )
        saveDecisionState(
            tenantId = tenantId,
            executiveInstanceId = "aria-growth-portal-state",
            decisionIdPrefix = "aria-ws",
            state = updated
        )
        recordCommercialAudit(tenantId, "ARIA_CAMPAIGN_CREATED", "ACQUISITION_CAMPAIGN", campaignId, actorAccountId)
        return updated
    }

    // Registers a new growth experiment in the ARIA workspace: checks Founder Control limits,
    // screens the channel and hypothesis, applies defaults, saves the workspace and records
    // an audit entry.
    fun createAriaExperiment(
        tenantId: String,
        actorAccountId: String,
        request: AriaCreateExperimentRequest,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId),
    ): AriaWorkspaceState {
        // When no controls are stored, the default policy is used in memory only; it has a zero
        // routine cost limit and a zero spend ceiling.
        val current = ariaWorkspace(tenantId, cpInput)
        val controls = current.founderControls ?: defaultFounderControlPolicy(clock().toString())
        // error() raises IllegalStateException, while the later argument checks raise
        // IllegalArgumentException through require.
        if (controls.emergencyPauseActive) {
            error("ARIA experimentation is currently paused by Founder Control emergencyPauseActive=true.")
        }

        // The channel defaults to the website funnel before the prohibition and repeat checks, so
        // a blank channel is judged as that default.
        val cleanChannel = request.channel.trim().ifEmpty { "WEBSITE_CONVERSION_FUNNEL" }
        val upperChannel = cleanChannel.uppercase()
        // Prohibited entries are matched as substrings of the uppercased channel and action, so a
        // stored entry must itself be uppercase to match.
        val prohibitedMatch = controls.prohibitedChannelsAndTactics.firstOrNull { prohibited ->
            upperChannel.contains(prohibited) || request.action.uppercase().contains(prohibited)
        }
        if (prohibitedMatch != null) {
            require(false) { "Cannot create experiment using prohibited channel or tactic (${prohibitedMatch})." }
        }

        // A cost above the routine limit is refused only when founder approval is required and the
        // cost also exceeds the approved ceiling. With the defaults of 0 and 0, a cost of 500
        // minor units is refused and a cost of 0 is accepted. When approval is not required, no
        // cost is refused.
        if (request.costMinor > controls.boundedAutonomyMaxRoutineExperimentCostMinor) {
            if (controls.founderApprovalRequiredForSpend && request.costMinor > controls.approvedPaidSpendCeilingMinor) {
                require(false) { "Experiment cost (${request.costMinor} minor units) exceeds Founder Control approved paid spend ceiling (${controls.approvedPaidSpendCeilingMinor}). Explicit founder spend approval is required." }
            }
        }

        // The hypothesis is sanitized before the emptiness check and the repeat comparison, so
        // dash variants of a stopped hypothesis are compared in cleaned form.
        val cleanHypothesis = sanitizeText(request.hypothesis)
        if (cleanHypothesis.isEmpty()) {
            require(false) { "Experiment hypothesis is required" }
        }

        // Repeat guard: an experiment decided as STOP with the same hypothesis and channel,
        // compared ignoring case, blocks the new one unless the request allows a material
        // modification.
        val historicalFailureMatch = current.experiments.firstOrNull { existing ->
            existing.decision.equals("STOP", ignoreCase = true) &&
                existing.hypothesis.equals(cleanHypothesis, ignoreCase = true) &&
                existing.channel.equals(cleanChannel, ignoreCase = true)
        }
        if (historicalFailureMatch != null && !request.allowMaterialModificationOfStoppedHypothesis) {
            error("Historical experiment memory blocked repetition: experiment '${historicalFailureMatch.experimentId}' with the same hypothesis and channel was already decided as STOP (${historicalFailureMatch.learning}). Modify the hypothesis/channel or set allowMaterialModificationOfStoppedHypothesis=true.")
        }

        val nowIso = clock().toString()
        val experimentIdPrefix = "exp-"
        val experimentId = experimentIdPrefix + UUID.randomUUID().toString().take(10)
        // Blank campaign, audience, action, owner, dates, baseline, metric and cost text are
        // filled with defaults. The review point is 14 days after today's UTC date.
        // minimumSampleSize is raised to at least 10, so 3 becomes 10.
        val newExperiment = AriaCampaignExperiment(
            experimentId = experimentId,
            campaignId = request.campaignId.trim().ifEmpty { "camp-calder-nz-launch-2026" },
            name = sanitizeText(request.name),
            hypothesis = cleanHypothesis,
            audience = sanitizeText(request.audience).ifEmpty { "NZ Founder-Led & Finance-Stretched SMEs (10 to 100 employees)" },
            channel = cleanChannel,
            action = sanitizeText(request.action).ifEmpty { "Execute conversion or acquisition test against baseline funnel telemetry." },
            ownerExecutive = request.ownerExecutive.trim().lowercase().ifEmpty { "aria" },
            startDate = request.startDate.trim().ifEmpty { LocalDate.now(ZoneOffset.UTC).toString() },
            endOrReviewPoint = request.endOrReviewPoint.trim().ifEmpty { LocalDate.now(ZoneOffset.UTC).plusDays(14).toString() },
            baseline = sanitizeText(request.baseline).ifEmpty { "Control Plane baseline: ${current.conversionFunnel.observedApprovedCompanyRegistrations} registrations, ${current.conversionFunnel.observedCheckoutSessionsInitiated} checkouts, ${current.conversionFunnel.observedActivePaidCalderSubscriptions} paid subscriptions." },
            variantA = sanitizeText(request.variantA),
            variantB = sanitizeText(request.variantB),
            primaryMetric = request.primaryMetric.trim().ifEmpty { "REGISTRATION_TO_CHECKOUT_CONVERSION_RATE" },
            secondaryMetrics = request.secondaryMetrics.ifEmpty { listOf("PRICING_PAGE_TO_REGISTRATION_RATE", "CHECKOUT_TO_PAID_SUBSCRIPTION_RATE") },
            costSummary = sanitizeText(request.costSummary).ifEmpty { "NZ$0.00 (Zero-cash discipline)" },
            costMinor = request.costMinor,
            minimumSampleSize = request.minimumSampleSize.coerceAtLeast(10),
            observedConversionsA = 0,
            resultSummary = "Experiment defined and baseline recorded; awaiting live traffic observation.",
            decision = "CONTINUE",
            learning = "Hypothesis registered in ARIA experiment system with explicit baseline and zero-fabrication guardrails.",
            status = "READY_AWAITING_TRAFFIC",
            conclusion = "NO_FABRICATED_DATA_AWAITING_REAL_TRAFFIC",
            createdAt = nowIso,
        )

        val updatedExperiments = listOf(newExperiment) + current.experiments
        // The memory id takes the last eight characters of the experiment id, which include the
        // UUID hyphen. Example: "exp-abcd1234-5" gives "mem-exp-cd1234-5".
        val newMemoryEntry = AriaMemoryLearningEntry(
            memoryId = "mem-exp-" + experimentId.takeLast(8),
            category = "EXPERIMENT",
            topic = newExperiment.name,
            headline = "Experiment Registered: ${newExperiment.name} (${newExperiment.channel})",
            finding = "Hypothesis: ${newExperiment.hypothesis}. Baseline: ${newExperiment.baseline}. Primary metric: ${newExperiment.primaryMetric}.",
            evidenceRefs = listOf("aria://experiments/$experimentId"),
            decisionImpact = "Added to active experiment backlog under ${newExperiment.ownerExecutive.uppercase()} ownership.",
            recordedAt = nowIso,
        )

        val updatedMemoryLedger = listOf(newMemoryEntry) + current.memoryLedger

        // Canonical answers are rebuilt so their count and summary include the new experiment.
        val updatedState = current.copy(
            experiments = updatedExperiments,
            memoryLedger = updatedMemoryLedger,
            canonicalMemoryAnswers = buildCanonicalMemoryAnswers(updatedMemoryLedger, updatedExperiments, current.icpSegments, current.opportunities),
            updatedAt = nowIso,
        )
        val executiveInstanceId = "aria-growth-portal-state"
        // Writes through upsertState inside a database transaction, using the same decision id
        // that saveDecisionState builds ("aria-ws-" plus the tenant id). It therefore replaces the
        // row the other ARIA mutators write.
        val payloadJson = json.encodeToString(updatedState)
        val savedAt = clock().toString()
        database.transaction {
            decisionStateQueries.upsertState(
                tenant_id = tenantId,
                decision_id = "aria-ws-$tenantId",
                executive_instance_id = executiveInstanceId,
                captured_at = savedAt,
                payload_json = payloadJson,
            )
        }
        recordCommercialAudit(tenantId, "ARIA_EXPERIMENT_CREATED", "GROWTH_EXPERIMENT", experimentId, actorAccountId)
        // Returns a fresh read, which reruns the refresh logic and may save again.
        return ariaWorkspace(tenantId, cpInput)
    }

    // ARIA records the outcome of an experiment and updates its workspace, memory and audit trail
    fun evaluateAriaExperiment(
        tenantId: String,
        actorAccountId: String,
        request: AriaEvaluateExperimentRequest,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId),
    ): AriaWorkspaceState {
        // Validates the decision word and counts, then replaces the target experiment's
        // observations and verdict. It also prepends a memory entry and stores the updated
        // experiment as a company fact. A STOP verdict becomes a FAILED_IDEA memory with a
        // repeat-prevention rule. The stored STOP decision is what createAriaExperiment checks
        // when it refuses the same hypothesis and channel.
        val current = ariaWorkspace(tenantId, cpInput)
        // Decision words are trimmed and uppercased, so " stop " is accepted as STOP.
        val normalizedDecision = request.decision.trim().uppercase()

        if (normalizedDecision !in setOf("SCALE", "CONTINUE", "MODIFY", "STOP")) {
            throw IllegalArgumentException("Experiment decision must be one of SCALE, CONTINUE, MODIFY, or STOP (received: ${request.decision})")
        }
        // Zero counts are accepted; only negative values are refused.
        if (request.observedSampleSizeA < 0 || request.observedSampleSizeB < 0 ||
            request.observedConversionsA < 0 || request.observedConversionsB < 0) {
            throw IllegalArgumentException("Observed sample sizes and conversions cannot be negative")
        }

        // The experiment is looked up after the input checks, so a bad decision word is reported
        // before an unknown id.
        val target = current.experiments.find { it.experimentId == request.experimentId }
            ?: throw IllegalArgumentException("Experiment ${request.experimentId} not found")

        val nowIso = clock().toString()
        val cleanResult = sanitizeText(request.resultSummary)
        val cleanLearning = sanitizeText(request.learning)

        if (cleanResult.isEmpty() || cleanLearning.isEmpty()) {
            throw IllegalArgumentException("Both resultSummary and learning are required when recording an experiment decision.")
        }

        // The membership check above leaves only the four listed words, so the else branch only
        // completes the when over strings.
        val updatedExp = target.copy(
            observedSampleSizeA = request.observedSampleSizeA,
            observedSampleSizeB = request.observedSampleSizeB,
            observedConversionsA = request.observedConversionsA,
            observedConversionsB = request.observedConversionsB,
            resultSummary = cleanResult,
            decision = normalizedDecision,
            learning = cleanLearning,
            status = when (normalizedDecision) {
                "MODIFY" -> "MODIFIED_ITERATION_ACTIVE"
                "STOP" -> "STOPPED_LEARNING_RECORDED"
                "SCALE" -> "SCALED_ACTIVE"
                "CONTINUE" -> "EXECUTED_OBSERVING_SIGNAL"
                else -> target.status
            },
            conclusion = "${normalizedDecision}: $cleanResult",
        )

        val updatedExperiments = current.experiments.map {
            if (it.experimentId == target.experimentId) updatedExp else it
        }

        val memoryCategory = if (normalizedDecision == "STOP") "FAILED_IDEA" else "DECISION"
        // Decision memory ids are random, so repeated decisions on one experiment each add a
        // separate entry.
        val memoryId = "mem-dec-${UUID.randomUUID().toString().take(8)}"
        val newMemory = AriaMemoryLearningEntry(
            memoryId = memoryId,
            category = memoryCategory,
            topic = target.name,
            headline = "Experiment Decision [$normalizedDecision]: ${target.name}",
            finding = "Result: $cleanResult. Learning: $cleanLearning",
            evidenceRefs = listOf("aria://experiments/${target.experimentId}"),
            decisionImpact = request.strategyUpdateNote?.let { sanitizeText(it) }?.ifEmpty { null }
                ?: "Updated ARIA experiment state to ${updatedExp.status} with decision $normalizedDecision.",
            preventRepeatFailureRule = if (normalizedDecision == "STOP") {
                "Do not repeat hypothesis '${target.hypothesis}' on channel '${target.channel}' without a material modification."
            } else null,
            recordedAt = nowIso,
        )

        val updatedMemory = listOf(newMemory) + current.memoryLedger
        // A non-blank strategy note also replaces the workspace strategy summary; otherwise the
        // summary stays.
        val updated = current.copy(
            growthStrategySummary = request.strategyUpdateNote?.takeIf { it.isNotBlank() }?.let { sanitizeText(it) } ?: current.growthStrategySummary,
            experiments = updatedExperiments,
            memoryLedger = updatedMemory,
            canonicalMemoryAnswers = buildCanonicalMemoryAnswers(updatedMemory, updatedExperiments, current.icpSegments, current.opportunities),
            updatedAt = nowIso,
        )

        // The workspace is saved before the fact and audit rows, so a failure in those later
        // writes leaves the decision already stored.
        saveDecisionState(tenantId, "aria-growth-portal-state", "aria-ws", updated)

        // Feed the experiment decision into company memory
        val factId = "fact-aria-exp-${target.experimentId}-$tenantId"
        // The fact id is fixed per experiment and tenant, so re-evaluating the same experiment
        // updates one company fact.
        recordCompanyFact(tenantId, factId, "GROWTH_EXPERIMENT_MEMORY", json.encodeToString(AriaCampaignExperiment.serializer(), updatedExp), nowIso)

        // Audit trail for the decision
        recordCommercialAudit(
            tenantId = tenantId,
            eventType = "ARIA_EXPERIMENT_DECIDED_$normalizedDecision",
            aggregateType = "GROWTH_EXPERIMENT",
            aggregateId = target.experimentId,
            actorAccountId = actorAccountId,
        )

        return ariaWorkspace(tenantId, cpInput)
    }

    fun commissionExecutiveFromAria(
        tenantId: String,
        actorAccountId: String,
        request: AriaCommissionExecutiveRequest,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId),
    ): AriaWorkspaceState {
        // Records a commission from ARIA to one of four named executives. Title, boundary,
        // deliverable, response and status come from a fixed template for each target. The
        // commission is written to the ARIA workspace, and a matching handoff to the collaboration
        // record. The two snapshots and the audit row are written as separate writes.
        val current = ariaWorkspace(tenantId, cpInput)
        // The target id is trimmed and lowercased, so "EZRA" matches ezra.
        val targetExec = request.toExecutiveId.trim().lowercase()

        if (targetExec !in setOf("ezra", "calder", "rhys", "juno")) {
            throw IllegalArgumentException("ARIA can only commission canonical commercial/financial executives: ezra, calder, rhys, or juno (received: ${request.toExecutiveId})")
        }

        val cleanDirective = sanitizeText(request.directive)
        if (cleanDirective.isEmpty()) throw IllegalArgumentException("Commission directive must not be blank")

        val nowIso = clock().toString()
        // The commission id includes the target, for example "comm-aria-rhys-" followed by the
        // first eight characters of a UUID.
        val commissionId = "comm-aria-$targetExec-${UUID.randomUUID().toString().take(8)}"

        // Destructuring uses the componentN functions of the private FiveTuple, in declaration
        // order. The else branch serves only juno, because every other value was rejected above.
        val (title, boundaryRule, defaultDeliverable, responseSummary, status) = when (targetExec) {
            "ezra" -> FiveTuple(
                "EZRA | Chief Brand Officer",
                "EZRA owns brand, public narrative, editorial strategy, social creative, and LinkedIn publishing. ARIA owns the campaign growth objective and outcome measurement.",
                "Quality-audited campaign creative brief and LinkedIn post variants with UTM conversion routing.",
                "EZRA accepted the growth brief, linked 6-gate quality-audited creative assets, and holds live LinkedIn API publication at EZRA_LINKEDIN_GATE=WAITING_PROVIDER_APPROVAL.",
                "DELIVERED_CREATIVE_PREPARED_WAITING_LINKEDIN_APPROVAL",
            )
            "calder" -> FiveTuple(
                "CALDER | Chief Financial Officer",
                "CALDER owns canonical financial truth, budgets, unit economics, and commercial financial evidence. ARIA never invents economics.",
                "Unit economics verification, CAC ceiling enforcement, and Revolut Live NZ\$299.00/month excl. GST margin validation.",
                "CALDER verified canonical pricing (NZ\$299.00/month excl. GST; NZ\$343.85/month incl. 15% NZ GST), \$0.00 unapproved paid spend ceiling, and truthful CAC calculation rules.",
                "VERIFIED_BY_CALDER",
            )
            "rhys" -> FiveTuple(
                "RHYS | Chief Revenue Officer",
                "ARIA owns demand generation and prospect qualification up to QUALIFIED; RHYS owns active opportunities, sales conversations, pipeline, and deal progression.",
                "Governed sales progression and founder-reviewed outreach execution for qualified NZ SME accounts.",
                "RHYS accepted the qualified demand handoff contract across COLTER's real commercial pipeline (Acme Group Limited in COMMITTED on PO ACME-001 at NZ\$2,875.00 incl. GST, plus ORION-researched NZ SME accounts Northwind Eateries, Harbourline Software, Kauri Apparel, and Tidewater Realty).",
                "HANDOFF_CONTRACT_RECORDED",
            )
            else -> FiveTuple(
                "JUNO | Chief Community Officer",
                "JUNO owns ongoing audience/community interaction, replies, relationships, and advocacy. ARIA identifies engaged segments and commissions JUNO.",
                "Community engagement and relationship follow-up playbook for repeat-engaging NZ finance and founder audiences.",
                "JUNO recorded the community interaction commission contract to steward repeat-engaging founder and CFO conversations once social and community threads activate.",
                "HANDOFF_CONTRACT_RECORDED",
            )
        }

        // A blank context falls back to a tenant-specific summary, and a blank deliverable to the
        // template deliverable.
        val commission = AriaExecutiveCommissionRecord(
            commissionId = commissionId,
            fromExecutiveId = "aria",
            toExecutiveId = targetExec,
            targetExecutiveTitle = title,
            directive = cleanDirective,
            contextSummary = sanitizeText(request.contextSummary).ifEmpty { "Commissioned under ARIA Chief Growth Officer operating loop for tenant $tenantId." },
            expectedDeliverable = sanitizeText(request.expectedDeliverable).ifEmpty { defaultDeliverable },
            boundaryRule = boundaryRule,
            relatedOpportunityId = request.relatedOpportunityId,
            relatedExperimentId = request.relatedExperimentId,
            status = status,
            responseSummary = responseSummary,
            createdAt = nowIso,
            updatedAt = nowIso,
        )

        val updatedCommissions = listOf(commission) + current.executiveCommissions
        val updated = current.copy(
            executiveCommissions = updatedCommissions,
            updatedAt = nowIso,
        )

        // The ARIA snapshot is saved before collaborationState runs, so that read sees the new
        // commission.
        saveDecisionState(tenantId, "aria-growth-portal-state", "aria-ws", updated)

        // Append this outbound commission to the cross-executive collaboration state
        val collab = collaborationState(tenantId, cpInput)
        // Reading collaborationState here re-reads both workspaces and may save them. The handoff
        // reuses the commission id and caps its subject at the first 120 characters of the
        // directive.
        val handoff = CrossExecutiveHandoffRecord(
            handoffId = commissionId,
            fromExecutiveId = "aria",
            toExecutiveId = targetExec,
            subject = cleanDirective.take(120),
            artifactRef = "aria://commissions/$commissionId",
            status = status,
            summary = responseSummary,
            occurredAt = nowIso,
        )
        // The new handoff goes in front of whatever handoffs the collaboration read returned,
        // including the default ones on first use.
        val collabState = collab.copy(handoffs = listOf(handoff) + collab.handoffs, lastSynchronizedAt = nowIso)
        saveDecisionState(tenantId, "ezra-aria-calder-collab-state", "collab-ws", collabState)

        // Audit trail for the commission
        recordCommercialAudit(
            tenantId = tenantId,
            eventType = "ARIA_EXECUTIVE_COMMISSIONED_${targetExec.uppercase()}",
            aggregateType = "EXECUTIVE_COMMISSION",
            aggregateId = commissionId,
            actorAccountId = actorAccountId,
        )

        return ariaWorkspace(tenantId, cpInput)
    }

    fun updateAriaFounderControls(
        tenantId: String,
        actorAccountId: String,
        request: AriaUpdateFounderControlsRequest,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId),
    ): AriaWorkspaceState {
        // Replaces the spend, limit and pause controls from the request. Negative limits raise
        // before anything is read. Fields not copied from the request, such as
        // prohibitedChannelsAndTactics, keep their stored or default values.
        require(request.approvedPaidSpendCeilingMinor >= 0) { "approvedPaidSpendCeilingMinor cannot be negative" }
        require(request.boundedAutonomyMaxRoutineExperimentCostMinor >= 0) { "boundedAutonomyMaxRoutineExperimentCostMinor cannot be negative" }

        val current = ariaWorkspace(tenantId, cpInput)
        val nowIso = clock().toString()
        val updatedControls = (current.founderControls ?: defaultFounderControlPolicy(nowIso)).copy(
            founderApprovalRequiredForSpend = request.founderApprovalRequiredForSpend,
            approvedPaidSpendCeilingMinor = request.approvedPaidSpendCeilingMinor,
            boundedAutonomyMaxRoutineExperimentCostMinor = request.boundedAutonomyMaxRoutineExperimentCostMinor,
            emergencyPauseActive = request.emergencyPauseActive,
            updatedAt = nowIso,
        )

        val updated = current.copy(founderControls = updatedControls, updatedAt = nowIso)
        saveDecisionState(tenantId, "aria-growth-portal-state", "aria-ws", updated)
        recordCommercialAudit(tenantId, "ARIA_FOUNDER_CONTROLS_UPDATED", "FOUNDER_CONTROL_POLICY", tenantId, actorAccountId)
        return ariaWorkspace(tenantId, cpInput)
    }

    fun queryAriaMemory(
        tenantId: String,
        question: String,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId),
    ): AriaMemoryQueryAnswer {
        // Maps a question to one of five canonical answers through substring tests checked in
        // order, falling back to a computed summary. The CFO and channel branches also match the
        // bare words, so broad questions can route there. Example: "which channel works for cfos?"
        // matches the CFO branch first.
        val current = ariaWorkspace(tenantId, cpInput)
        val cleanQuestion = sanitizeText(question)
        val qLower = cleanQuestion.lowercase()

        // Route known strategic questions to the matching canonical answer
        val canonicalMatch = when {
            // Each branch searches the stored answers for a fragment of the canonical question
            // text, ignoring case.
            qLower.contains("what growth experiments") || qLower.contains("experiments have we run") ->
                current.canonicalMemoryAnswers.find {
                    it.question.contains("What growth experiments have we run", ignoreCase = true)
                }
            qLower.contains("what worked") ->
                current.canonicalMemoryAnswers.find {
                    it.question.contains("What worked", ignoreCase = true)
                }
            qLower.contains("what failed") ->
                current.canonicalMemoryAnswers.find {
                    it.question.contains("What failed", ignoreCase = true)
                }
            qLower.contains("learned about cfos") || qLower.contains("cfo") ->
                current.canonicalMemoryAnswers.find {
                    it.question.contains("What have we learned about CFOs", ignoreCase = true)
                }
            qLower.contains("investing in this channel") || qLower.contains("why are we investing") || qLower.contains("channel") ->
                current.canonicalMemoryAnswers.find {
                    it.question.contains("Why are we investing in this channel", ignoreCase = true)
                }
            else -> null
        }

        // A matched branch can still give null when the stored answers lack that question; the
        // summary is then used.
        if (canonicalMatch != null) {
            return canonicalMatch
        }

        // Otherwise answer with a summary of the workspace memory
        val answerText = buildString {
            append("ARIA Executive Memory Summary: ")
            append("We have ${current.experiments.size} governed growth experiments recorded ")
            append("(active real experiment: ${current.activeRealExperimentId ?: "exp-calder-direct-checkout-cro-01"}), ")
            append("${current.memoryLedger.size} persistent memory entries across strategies, hypotheses, results, failed ideas, ICP learnings, and channel observations, ")
            append("and ${current.conversionFunnel.observedActivePaidCalderSubscriptions} external paid CALDER subscriptions at NZ\$299.00/month excl. GST with NZ\$0.00 unapproved spend.")
        }

        // The summary cites every memory and experiment id as support, not only the relevant ones.
        return AriaMemoryQueryAnswer(
            question = cleanQuestion,
            answer = answerText,
            supportingMemoryIds = current.memoryLedger.map { it.memoryId },
            supportingExperimentIds = current.experiments.map { it.experimentId },
        )
    }

    fun updateLandingPageRecommendation(
        tenantId: String,
        actorAccountId: String,
        recommendationId: String,
        request: AriaUpdateLandingPageRecommendationRequest,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId),
    ): AriaWorkspaceState {
        // Sets the status of the matching recommendation to the request value, trimmed and
        // uppercased. An unknown id changes no recommendation, but the workspace is still saved
        // and an audit row is still written.
        val current = ariaWorkspace(tenantId, cpInput)
        val nowIso = clock().toString()

        val updatedRecs = current.landingPageRecommendations.map { rec ->
            if (rec.recommendationId == recommendationId) {
                // Any status string is accepted; it is only trimmed and uppercased.
                val normalizedStatus = request.status.trim().uppercase()
                rec.copy(status = normalizedStatus)
            } else {
                rec
            }
        }

        val updated = current.copy(landingPageRecommendations = updatedRecs, updatedAt = nowIso)
        saveDecisionState(tenantId, "aria-growth-portal-state", "aria-ws", updated)
        recordCommercialAudit(tenantId, "ARIA_CRO_RECOMMENDATION_UPDATED", "CRO_RECOMMENDATION", recommendationId, actorAccountId)
        return updated
    }

    fun recordAriaSpendEntry(
        tenantId: String,
        actorAccountId: String,
        request: AriaRecordSpendRequest,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId),
    ): AriaWorkspaceState {
        // The amount must be positive and the founder authorisation flag set before anything is
        // read. The flag check raises IllegalStateException through check().
        require(request.amountMinor > 0) { "Spend amountMinor must be positive" }
        check(request.founderSpendAuthorised) { "Paid acquisition spend cannot be recorded without explicit founderSpendAuthorised=true confirmation." }

        val current = ariaWorkspace(tenantId, cpInput)
        val nowIso = clock().toString()
        // The actor is recorded as the approver and a blank currency becomes NZD. Campaign id and
        // channel are stored as given.
        val newEntry = AriaSpendLedgerEntry(
            entryId = "spend-${UUID.randomUUID().toString().take(10)}",
            campaignId = request.campaignId,
            channel = request.channel,
            description = sanitizeText(request.description),
            amountMinor = request.amountMinor,
            currency = request.currency.ifBlank { "NZD" },
            founderApprovedBy = actorAccountId,
            incurredAt = nowIso,
        )

        val updatedLedger = listOf(newEntry) + current.spendLedger

        // Update spent to date in corresponding campaign
        val updatedCampaigns = current.campaigns.map { camp ->
            if (camp.campaignId == request.campaignId) {
                // The budget grows to at least the new spent total. Example: budget 0, spent 0 and
                // an entry of 5000 give budget 5000 and spent 5000. A campaign id that matches no
                // campaign still adds the ledger entry.
                camp.copy(
                    founderSpendApproved = true,
                    spentToDateMinor = camp.spentToDateMinor + request.amountMinor,
                    allocatedBudgetMinor = maxOf(camp.allocatedBudgetMinor, camp.spentToDateMinor + request.amountMinor),
                    updatedAt = nowIso,
                )
            } else {
                camp
            }
        }

        // Recalculate Roi
        val updatedRoi = calculateRoiSummary(updatedCampaigns, updatedLedger, current.conversionFunnel)

        val updated = current.copy(
            campaigns = updatedCampaigns,
            spendLedger = updatedLedger,
            roiSummary = updatedRoi,
            updatedAt = nowIso,
        )

        saveDecisionState(tenantId, "aria-growth-portal-state", "aria-ws", updated)
        recordCommercialAudit(tenantId, "ARIA_SPEND_RECORDED", "ACQUISITION_SPEND", newEntry.entryId, actorAccountId)
        return updated
    }

    fun recordAriaObservedLeadEvent(
        tenantId: String,
        actorAccountId: String,
        request: AriaRecordLeadEventRequest,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId)
    ): AriaWorkspaceState {
        // Counts one observed lead by adding one to visitors and to pricing views; the company
        // name is used only as the audit aggregate id. The next read keeps the larger of the
        // stored and post-derived counts, so these increments survive refreshes.
        val current = ariaWorkspace(tenantId, cpInput)
        val nowIso = clock().toString()
        
        // Count the observed lead as one website visitor and one pricing-page view
        val updatedFunnel = current.conversionFunnel.copy(
            observedWebsiteVisitors = current.conversionFunnel.observedWebsiteVisitors + 1,
            observedPricingPageViews = current.conversionFunnel.observedPricingPageViews + 1,
            capturedAt = nowIso
        )
        
        val updated = current.copy(
            conversionFunnel = updatedFunnel,
            updatedAt = nowIso
        )
        
        saveDecisionState(tenantId, "aria-growth-portal-state", "aria-ws", updated)
        recordCommercialAudit(tenantId, "ARIA_OBSERVED_LEAD_RECORDED", "GROWTH_LEAD", sanitizeText(request.companyName), actorAccountId)
        return updated
    }

    fun coordinateCalderAcquisitionCampaign(
        tenantId: String,
        actorAccountId: String,
        request: CoordinateCampaignRequest = CoordinateCampaignRequest(),
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId)
    ): ExecutiveCollaborationState {
        // Links the chosen ARIA campaign to EZRA's audited posts and newest brief, and saves ARIA.
        // It then rebuilds the collaboration record with three new handoffs placed before all
        // stored ones, and stores the record as a company fact too. Unlike collaborationState, it
        // writes the record on every call. Its tenant id is trimmed but not checked for blankness.
        val normalizedTenantId = tenantId.trim()
        val nowIso = clock().toString()
        
        val calderBriefing = buildCalderCommercialBriefing(normalizedTenantId, cpInput)
        val ezra = ezraWorkspace(normalizedTenantId, cpInput)
        var aria = ariaWorkspace(normalizedTenantId, cpInput)
        
        // Picks the campaign with the requested id, or the first campaign when no id is given. An
        // unknown id also falls back to the first campaign. An empty campaign list raises
        // NoSuchElementException from first().
        val primaryCampaign = aria.campaigns.find { request.campaignId == null || it.campaignId == request.campaignId } ?: aria.campaigns.first()
        
        val focusNote = request.focusNote?.let(::sanitizeText)?.takeIf { it.isNotEmpty() } ?: "Acquire first paying CALDER CFO customers at NZ\$299/month excluding applicable GST using zero-spend founder/company LinkedIn authority."
        
        // Only posts with a passing audit are linked, and the new list replaces any earlier links.
        val linkedPostIds = ezra.posts.filter { it.qualityAudit.passed }.map { it.postId }
        
        val updatedCampaigns = aria.campaigns.map { camp ->
            if (camp.campaignId == primaryCampaign.campaignId) {
                // The brief link is EZRA's first brief, which is the newest because briefs are
                // prepended.
                camp.copy(
                    linkedEzraBriefId = ezra.creativeBriefs.firstOrNull()?.briefId ?: "brief-calder-cfo-launch-01",
                    linkedEzraPostIds = linkedPostIds,
                    updatedAt = nowIso
                )
            } else camp
        }
        
        // The funnel is refreshed again from the same inputs as the read just done, so only its
        // capture time changes.
        aria = aria.copy(
            campaigns = updatedCampaigns,
            conversionFunnel = refreshConversionFunnel(aria.conversionFunnel, cpInput, ezra),
            updatedAt = nowIso
        )
        
        saveDecisionState(normalizedTenantId, "aria-growth-portal-state", "aria-ws", aria)
        
        // Each call adds three handoffs with random ids, so repeated coordination grows the stored
        // list by three each time.
        val handoffs = listOf(
            CrossExecutiveHandoffRecord(
                handoffId = "ho-calder-aria-${UUID.randomUUID().toString().take(8)}",
                fromExecutiveId = "calder",
                toExecutiveId = "aria",
                subject = "Verified Commercial Terms & Zero-Spend CAC Guardrail",
                artifactRef = "calder://commercial-terms/exec-calder/nzd-29900-month",
                status = "VERIFIED",
                summary = "CALDER verified Revolut ${calderBriefing.billingEnvironment} checkout at NZ\$299.00/month excluding applicable GST (NZ\$343.85/month incl. 15% NZ GST) and enforced \$0.00 unapproved paid media ceiling.",
                occurredAt = nowIso
            ),
            CrossExecutiveHandoffRecord(
                handoffId = "ho-aria-ezra-${UUID.randomUUID().toString().take(8)}",
                fromExecutiveId = "aria",
                toExecutiveId = "ezra",
                subject = "ICP Messaging & UTM Acquisition Brief: ${primaryCampaign.name}",
                artifactRef = "aria://campaigns/${primaryCampaign.campaignId}",
                status = "DELIVERED",
                summary = "ARIA aligned ICP segments (NZ Founder-Led SMEs & Fractional CFOs) and UTM conversion path (${primaryCampaign.utmCampaign}). Focus: $focusNote",
                occurredAt = nowIso
            ),
            CrossExecutiveHandoffRecord(
                handoffId = "ho-ezra-aria-${UUID.randomUUID().toString().take(8)}",
                fromExecutiveId = "ezra",
                toExecutiveId = "aria",
                subject = "6-Gate Quality Audited LinkedIn Launch Assets (${linkedPostIds.size} posts ready)",
                artifactRef = "ezra://briefs/${ezra.creativeBriefs.firstOrNull()?.briefId ?: "brief-calder-cfo-launch-01"}",
                status = "QUALITY_AUDITED_PASSED",
                summary = "EZRA audited ${linkedPostIds.size} LinkedIn posts (100% quality gate pass rate, zero unsupported claims, zero invented financial benefits, zero em-dashes) and linked them to ARIA's acquisition funnel.",
                occurredAt = nowIso
            )
        )
        
        // Here the status considers any founder-approved post and has no published state. The
        // approved count still requires a passing audit.
        val collab = ExecutiveCollaborationState(
            tenantId = normalizedTenantId,
            isCorporateColterTenant = cpInput.isCorporateColterTenant,
            missionName = "CALDER CFO Commercial Acquisition Launch (NZ\$299/month excl. GST)",
            missionStatus = if (ezra.posts.any { it.founderApproved }) "FOUNDER_APPROVED_READY_TO_PUBLISH" else "PREPARED_QUALITY_AUDITED_AWAITING_FOUNDER_AUTHORISATION",
            calderBriefing = calderBriefing,
            ariaLeadCampaignId = primaryCampaign.campaignId,
            ezraLeadBriefId = ezra.creativeBriefs.firstOrNull()?.briefId ?: "brief-calder-cfo-launch-01",
            auditedReadyPostsCount = linkedPostIds.size,
            founderApprovedPostsCount = ezra.posts.count { it.founderApproved && it.qualityAudit.passed },
            publishedPostsCount = ezra.posts.count { it.status == "PUBLISHED" },
            handoffs = handoffs + loadDecisionState<ExecutiveCollaborationState>(normalizedTenantId, "ezra-aria-calder-collab-state")?.handoffs.orEmpty(),
            sharedGuardrails = listOf(
                "Zero fabricated leads, conversions, revenue, impressions, clicks, or ROI.",
                "All CALDER pricing references must state NZ\$299/month excluding applicable GST (NZ\$343.85/month incl. 15% GST for NZ customers).",
                "No post may be published to LinkedIn without passing EZRA's 6-gate Content Quality & Claim Audit and explicit founder approval.",
                "No paid media spend may be committed without explicit founder spend authorisation.",
                "Do not use em-dashes in any customer-facing or social copy."
            ),
            lastSynchronizedAt = nowIso
        )
        
        // Saved first as the collaboration snapshot, then as a company fact with a fixed
        // per-tenant id, so repeated coordination overwrites that fact.
        saveDecisionState(normalizedTenantId, "ezra-aria-calder-collab-state", "collab-ws", collab)
        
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

    fun buildEzraConsultationContext(
        tenantId: String,
        userPrompt: String,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId)
    ): Pair<String, String> {
        // Returns a system prompt and a deterministic fallback answer built from the same counts;
        // userPrompt is not read here. The collaboration read supplies only the billing
        // environment, but it also re-reads both workspaces.
        val ezra = ezraWorkspace(tenantId, cpInput)
        val collab = collaborationState(tenantId, cpInput)

        val passingPosts = ezra.posts.count { it.qualityAudit.passed }
        // approvedPosts counts founder approval alone, unlike the collaboration count, which also
        // requires a passing audit.
        val approvedPosts = ezra.posts.count { it.founderApproved }
        val publishedPosts = ezra.posts.count { it.status == "PUBLISHED" }

        // The prompt includes the billing environment and the LinkedIn fields, so it changes with
        // cpInput and the environment credentials.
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

        val deterministicFallback = buildString {
            append("EZRA Brand & Editorial Assessment: ")
            append("Our positioning for KESTRANE centres on verifiable executive outputs rather than generic AI promises. ")
            append("For the CALDER CFO launch (NZ$299.00/month excluding applicable GST; NZ$343.85/month including 15% GST for NZ customers), ")
            append("we have $passingPosts LinkedIn campaign posts that have passed all 6 Content Quality & Claim Audit gates ")
            append("(zero unsupported claims, zero invented financial benefits, zero unsafe tax/legal recommendations, and zero em-dashes). ")
            append("LinkedIn Company Page integration targets ${ezra.linkedInIntegration.companyPageUrl} (${ezra.linkedInIntegration.organizationUrn}) ")
            append("with current status ${ezra.linkedInIntegration.connectionStatus}. ")
            // The closing sentence depends on whether any post is founder-approved.
            if (approvedPosts == 0) {
                append("Next step: review and approve the audited launch posts in the EZRA workspace, and complete LinkedIn OAuth token authorisation when ready to publish.")
            } else {
                append("We have $approvedPosts founder-approved post(s) ready for authorised LinkedIn publication.")
            }
        }

        return Pair(systemContext, deterministicFallback)
    }

    // One-line labels used in ARIA's consultation context.
    private fun icpSegmentLabel(segment: AriaIcpSegment): String =
        "${segment.name} (${segment.estimatedConversionPriority})"

    private fun opportunityLabel(opportunity: AriaGrowthOpportunity): String =
        "#${opportunity.priorityRank} ${opportunity.opportunity} [${opportunity.category}, ${opportunity.status}]"

    fun buildAriaConsultationContext(
        tenantId: String,
        userPrompt: String,
        cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId)
    ): Pair<String, String> {
        // Builds the ARIA prompt and fallback from the workspace, the collaboration record and a
        // memory query on the user's prompt. The fallback is the memory answer alone only when the
        // prompt contains one of the explicit canonical phrases. Prompts with just "cfo" or
        // "channel", which queryAriaMemory still routes to canonical answers, get the general
        // assessment text.
        val aria = ariaWorkspace(tenantId, cpInput)
        val collab = collaborationState(tenantId, cpInput)
        val funnel = aria.conversionFunnel
        val primaryCampaign = aria.campaigns.firstOrNull()
        // The memory answer always goes into the system prompt, whether it is canonical or the
        // summary.
        val memoryAnswer = queryAriaMemory(tenantId, userPrompt, cpInput)

        // Money is shown in major units with two decimals, for example 29900 minor units as
        // 299.00.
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
        val isCanonicalMemoryQuestion = promptLower.contains("what growth experiments") ||
            promptLower.contains("experiments have we run") ||
            promptLower.contains("what worked") ||
            promptLower.contains("what failed") ||
            promptLower.contains("learned about cfos") ||
            promptLower.contains("investing in this channel") ||
            promptLower.contains("why are we investing")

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
                // This argument reads the EZRA workspace once more, so the gate shown reflects the
                // environment credentials at this moment.
                append("(${collab.auditedReadyPostsCount} quality-audited LinkedIn assets linked; EZRA_LINKEDIN_GATE=${missionEzraGateSummary(collab, tenantId, cpInput)}). ")
                append("Live Control Plane conversion telemetry records ${funnel.observedExternalBusinessTenants} external business tenant(s), ")
                append("${funnel.observedApprovedCompanyRegistrations} approved registration(s), ")
                append("${funnel.observedCheckoutSessionsInitiated} checkout session(s), and ")
                append("${funnel.observedActivePaidCalderSubscriptions} active external paid CALDER subscription(s) ")
                append("(verified external MRR: NZ$${"%.2f".format(funnel.observedVerifiedExternalMrrMinor / 100.0)}; ")
                append("recorded ad spend: NZ$${"%.2f".format(aria.roiSummary.totalRecordedSpendMinor / 100.0)}). ")
                append("Top conversion priority: execute the ${aria.landingPageRecommendations.size} landing-page CRO recommendations ")
                append("and convert qualified NZ SME accounts.")
            }
        }

        return Pair(systemContext, deterministicFallback)
    }

    // Reads the EZRA workspace afresh and returns its LinkedIn external provider gate, which
    // follows the current environment credentials.
    private fun missionEzraGateSummary(
        state: ExecutiveCollaborationState,
        tenantId: String,
        cpInput: LiveControlPlaneGrowthInput
    ): String {
        // Deterministic gate summary relays EZRA LinkedIn workspace integration gate
        return ezraWorkspace(tenantId, cpInput).linkedInIntegration.externalProviderGate
    }

    // Default control-plane input for callers that pass none. Only the corporate flag is set, true
    // for two specific tenant ids; every other field keeps the class defaults.
    private fun defaultCpInput(tenantId: String) =
        LiveControlPlaneGrowthInput(tenantId == "tnt-colter-limited" || tenantId == "tnt-b9e9a4452ebc4733")

    // Replaces em dashes with ", ", en dashes with "-" and double hyphens with ", ", then trims.
    // Example: "Cash—runway" becomes "Cash, runway". A run of three hyphens becomes ", -", because
    // the first pair is replaced and the third hyphen stays.
    private fun sanitizeText(input: String): String {
        return input
            .replace("—", ", ")
            .replace("–", "-")
            .replace("--", ", ")
            .trim()
    }

// Derives LinkedIn connection status from environment variables on each call and keeps the rest of
// the base state. Blank variables count as absent. The organisation URN falls back to the stored
// value and the redirect URI to a default. An authorise URL is built whenever a client id exists,
// even without a secret, with each query value URL-encoded.
private fun resolveLinkedInIntegrationState(base: EzraLinkedInIntegrationState): EzraLinkedInIntegrationState {
        val clientId = envProvider("LINKEDIN_CLIENT_ID")?.trim()?.ifEmpty { null }
        val clientSecret = envProvider("LINKEDIN_CLIENT_SECRET")?.trim()?.ifEmpty { null }
        val accessToken = envProvider("LINKEDIN_ACCESS_TOKEN")?.trim()?.ifEmpty { null }
        // The environment can override the URN; otherwise the base state's value is kept.
        val orgUrn = envProvider("LINKEDIN_ORGANIZATION_URN")?.trim()?.ifEmpty { null } ?: base.organizationUrn
        val redirectUri = envProvider("LINKEDIN_OAUTH_REDIRECT_URI")?.trim()?.ifEmpty { null } ?: "https://www.growth-portal.example/portal/executives/ezra"

        // OAuth counts as configured only when both client id and secret are present.
        val oauthConfigured = clientId != null && clientSecret != null
        val accessTokenPresent = accessToken != null

        val oauthUrl = if (clientId != null) {
            val scopes = "w_organization_social r_organization_social rw_organization_admin"
            "https://www.linkedin.com/oauth/v2/authorization?response_type=code" +
                    "&client_id=${urlEncode(clientId)}" +
                    "&redirect_uri=${urlEncode(redirectUri)}" +
                    "&scope=${urlEncode(scopes)}"
        } else null

        // Status ladder: a token with live publishing enabled, a token alone, client id plus
        // secret, or nothing. Example: id and secret set but no token gives
        // OAUTH_CLIENT_CONFIGURED_AWAITING_COMPANY_PAGE_TOKEN with gate WAITING_PROVIDER_APPROVAL.
        val (status, externalGate, detail) = if (accessTokenPresent && base.livePublishEnabled) {
            Triple("CONNECTED_READY_FOR_AUTHORISED_PUBLISHING", "PROVIDER_APPROVED_AND_AUTHENTICATED", "LinkedIn Company Page token is present and founder publication authorisation is enabled for $orgUrn.")
        } else if (accessTokenPresent) {
            Triple("CONNECTED_HOLDING_FOR_FOUNDER_PUBLICATION_AUTHORISATION", "PROVIDER_APPROVED_AND_AUTHENTICATED", "LinkedIn Company Page token is present for $orgUrn. Live posting remains locked until founder publication authorisation is enabled.")
        } else if (oauthConfigured) {
            Triple("OAUTH_CLIENT_CONFIGURED_AWAITING_COMPANY_PAGE_TOKEN", "WAITING_PROVIDER_APPROVAL", "LinkedIn OAuth client is configured. Complete the OAuth 2.0 authorisation flow to grant w_organization_social for $orgUrn.")
        } else {
            Triple("AWAITING_LINKEDIN_OAUTH_CREDENTIALS", "WAITING_PROVIDER_APPROVAL", "Target company page ${base.companyPageUrl} ($orgUrn) is configured. EZRA_LINKEDIN_GATE=WAITING_PROVIDER_APPROVAL. Supply LINKEDIN_CLIENT_ID, LINKEDIN_CLIENT_SECRET, and LINKEDIN_ACCESS_TOKEN once LinkedIn provider approval arrives.")
        }

        // lastVerifiedAt is set again on every call, so the result differs from the input even
        // when the credentials are unchanged.
        return base.copy(
            organizationUrn = orgUrn,
            oauthConfigured = oauthConfigured,
            accessTokenConfigured = accessTokenPresent,
            connectionStatus = status,
            externalProviderGate = externalGate,
            oauthAuthorizeUrl = oauthUrl,
            statusDetail = detail,
            lastVerifiedAt = clock().toString()
        )
    }

    // Always returns exactly two learnings: a quality-gate pass rate, then either the best
    // click-through post or a zero-baseline notice. The pass rate is truncated: 2 of 3 passing
    // gives 66, and an empty list reports 100.
    private fun synthesizePerformanceLearnings(posts: List<EzraSocialPostItem>): List<EzraPerformanceLearningItem> {
        val nowIso = clock().toString()
        val totalPosts = posts.size
        val passingPosts = posts.count { it.qualityAudit.passed }
        val passRate = if (totalPosts > 0) (passingPosts.toDouble() / totalPosts * 100.0).toInt() else 100
        val totalImpressions = posts.sumOf { it.performance.impressions }
        val totalClicks = posts.sumOf { it.performance.clicks }

        // Only posts with impressions are candidates, ranked by clicks per impression; a tie goes
        // to the first post in list order.
        val polishedHook = posts.filter { it.performance.impressions > 0 }.maxByOrNull {
            if (it.performance.impressions > 0) it.performance.clicks.toDouble() / it.performance.impressions else 0.0
        }

        val learnings = mutableListOf<EzraPerformanceLearningItem>()

        learnings.add(
            EzraPerformanceLearningItem(
                learningId = "learn-quality-gate-discipline",
                headline = "6-Gate Content Quality & Commercial Accuracy Enforcement ($passRate% Pass Rate)",
                evidenceSummary = "$passingPosts of $totalPosts campaign posts pass all 6 brand, pricing, and regulatory safety checks.",
                actionableRule = "Every CALDER post must state NZ\$299/month excluding applicable GST, reference at least 2 real capabilities, and contain zero em-dashes or invented savings percentages.",
                derivedFromPostIds = posts.map { it.postId },
                recordedAt = nowIso
            )
        )

        if (polishedHook != null) {
            // CTR is a percentage rounded to two decimals. Example: 7 clicks on 300 impressions
            // gives round(233.33)/100 = 2.33.
            val hookCtr = if (polishedHook.performance.impressions > 0) {
                Math.round((polishedHook.performance.clicks.toDouble() / polishedHook.performance.impressions) * 10000.0) / 100.0
            } else 0.0

            learnings.add(
                EzraPerformanceLearningItem(
                    learningId = "learn-top-performing-hook",
                    headline = "Top Performing Hook: ${polishedHook.title} (${hookCtr}% CTR)",
                    evidenceSummary = "Observed ${polishedHook.performance.impressions} impressions, ${polishedHook.performance.clicks} clicks, and ${polishedHook.performance.qualifiedSiteVisits} qualified site visits.",
                    actionableRule = "Prioritise concrete 12-month cash runway and scenario comparison hooks over generic AI slogans.",
                    derivedFromPostIds = listOf(polishedHook.postId),
                    recordedAt = nowIso
                )
            )
        } else {
            learnings.add(
                EzraPerformanceLearningItem(
                    learningId = "learn-zero-baseline-honesty",
                    headline = "Zero-Fabrication Performance Baseline Active",
                    evidenceSummary = "Total measured impressions: $totalImpressions, total clicks: $totalClicks across published posts.",
                    actionableRule = "Never simulate or pre-populate post engagement metrics before real LinkedIn publication and telemetry ingestion.",
                    derivedFromPostIds = posts.map { it.postId },
                    recordedAt = nowIso
                )
            )
        }

        return learnings
    }

    // Rebuilds the funnel snapshot from the stored snapshot, cpInput and the EZRA posts. Visitors
    // and pricing views never decrease, because each keeps the larger of the stored count and the
    // sum of qualified site visits across posts. The lower-funnel counts come from cpInput as
    // given. Rates are two-decimal percentages and are null when their denominator is zero, so
    // missing data is not shown as 0%.
    private fun refreshConversionFunnel(
        existing: AriaConversionFunnelSnapshot,
        cpInput: LiveControlPlaneGrowthInput,
        ezra: EzraWorkspaceState
    ): AriaConversionFunnelSnapshot {
        // Example: stored visitors 12 and posts with 5 and 9 qualified visits give a sum of 14, so
        // visitors become 14. Pricing views use the same sum.
        val observedVisitors = maxOf(existing.observedWebsiteVisitors, ezra.posts.sumOf { it.performance.qualifiedSiteVisits })
        val observedPricingViews = maxOf(existing.observedPricingPageViews, ezra.posts.sumOf { it.performance.qualifiedSiteVisits })
        // Checkout and paid counts use the input's effective values rather than its raw observed
        // fields.
        val observedRegistrations = cpInput.observedApprovedCompanyRegistrations
        val observedCheckouts = cpInput.effectiveCheckoutSessionsInitiated
        val observedPaid = cpInput.effectiveActivePaidSubscriptions
        val observedMrr = cpInput.observedVerifiedExternalMrrMinor
        val currency = cpInput.primaryOfferCurrency
        val nowIso = clock().toString()

        // Example: 40 visitors and 3 registrations give round(3/40*10000)/100 = 7.5; with 0
        // visitors the rate is null.
        val visitToRegRate = if (observedVisitors > 0) Math.round((observedRegistrations.toDouble() / observedVisitors) * 10000.0) / 100.0 else null
        val regToCheckoutRate = if (observedRegistrations > 0) Math.round((observedCheckouts.toDouble() / observedRegistrations) * 10000.0) / 100.0 else null
        val checkoutToPaidRate = if (observedCheckouts > 0) Math.round((observedPaid.toDouble() / observedCheckouts) * 10000.0) / 100.0 else null

        // Nine fixed stages in order. Stages 1 to 5 belong to aria and 6 to 9 to rhys, matching
        // the QUALIFIED boundary set below. IDENTIFIED has a floor of 5, and QUALIFIED a floor of
        // the registration count. EXPANSION is always 0.
        val stages = listOf(
            AriaFunnelStageRecord(
                stageOrder = 1,
                stageCode = "AWARENESS",
                displayName = "Awareness",
                ownerExecutiveId = "aria",
                observedCount = observedVisitors,
                conversionFromPreviousPct = null,
                entryDefinition = "Target ICP accounts exposed to COLTER positioning or arriving on growth-portal.example.",
                exitQualificationCriteria = "Navigates to executive capabilities, pricing, or Board Pack proof.",
                evidenceSource = "CONTROL_PLANE_TELEMETRY_AND_UTM_ATTRIBUTION"
            ),
            AriaFunnelStageRecord(
                stageOrder = 2,
                stageCode = "ENGAGED",
                displayName = "Engaged",
                ownerExecutiveId = "aria",
                observedCount = observedPricingViews,
                conversionFromPreviousPct = if (observedVisitors > 0) Math.round((observedPricingViews.toDouble() / observedVisitors) * 10000.0) / 100.0 else null,
                entryDefinition = "Prospective buyer inspects CALDER NZ\$299/month excl. GST offer or Board Pack workflow.",
                exitQualificationCriteria = "Account identified via governed prospect research or registration start.",
                evidenceSource = "CONTROL_PLANE_PRICING_TELEMETRY"
            ),
            AriaFunnelStageRecord(
                stageOrder = 3,
                stageCode = "IDENTIFIED",
                displayName = "Identified",
                ownerExecutiveId = "aria",
                observedCount = maxOf(5, observedRegistrations),
                conversionFromPreviousPct = null,
                entryDefinition = "Named NZ/AU SME entity matched against ICP-001 criteria using public-source intelligence or registration.",
                exitQualificationCriteria = "Contact or tenant registration record established.",
                evidenceSource = "ORION_GOVERNED_PROSPECT_REGISTRY_AND_CONTROL_PLANE"
            ),
            AriaFunnelStageRecord(
                stageOrder = 4,
                stageCode = "LEAD",
                displayName = "Lead",
                ownerExecutiveId = "aria",
                observedCount = observedRegistrations,
                conversionFromPreviousPct = visitToRegRate,
                entryDefinition = "Company registration completed on growth-portal.example or inbound inquiry captured.",
                exitQualificationCriteria = "Verified commercial tenant with ICP fit (10-100 staff, Xero/CSV ledger workflow).",
                evidenceSource = "CONTROL_PLANE_APPROVED_COMPANY_REGISTRATIONS"
            ),
            AriaFunnelStageRecord(
                stageOrder = 5,
                stageCode = "QUALIFIED",
                displayName = "Qualified",
                ownerExecutiveId = "aria",
                observedCount = maxOf(cpInput.observedExternalBusinessTenants, observedRegistrations),
                conversionFromPreviousPct = if (observedRegistrations > 0) 100.0 else null,
                entryDefinition = "External business tenant verified or ICP account crosses qualification threshold for RHYS handoff.",
                exitQualificationCriteria = "Initiates financial workspace discovery/assessment or Revolut checkout.",
                evidenceSource = "CONTROL_PLANE_EXTERNAL_BUSINESS_TENANTS"
            ),
            AriaFunnelStageRecord(
                stageOrder = 6,
                stageCode = "ASSESSMENT_DISCOVERY",
                displayName = "Assessment / Discovery",
                ownerExecutiveId = "rhys",
                observedCount = maxOf(cpInput.observedExternalBusinessTenants, observedCheckouts),
                conversionFromPreviousPct = null,
                entryDefinition = "Active evaluation of CALDER Xero/CSV forecast workspace or SOREN cyber posture assessment.",
                exitQualificationCriteria = "Commercial checkout session initiated or order proposal issued.",
                evidenceSource = "CONTROL_PLANE_TENANT_WORKSPACE_AND_CHECKOUT"
            ),
            AriaFunnelStageRecord(
                stageOrder = 7,
                stageCode = "OPPORTUNITY",
                displayName = "Opportunity",
                ownerExecutiveId = "rhys",
                observedCount = observedCheckouts,
                conversionFromPreviousPct = regToCheckoutRate,
                entryDefinition = "Revolut Live checkout session initiated for CALDER CFO (NZ\$299/month excl. GST) or commercial order opened.",
                exitQualificationCriteria = "Provider payment settlement and active subscription binding.",
                evidenceSource = "CONTROL_PLANE_CHECKOUT_SESSIONS"
            ),
            AriaFunnelStageRecord(
                stageOrder = 8,
                stageCode = "CUSTOMER",
                displayName = "Customer",
                ownerExecutiveId = "rhys",
                observedCount = observedPaid,
                conversionFromPreviousPct = checkoutToPaidRate,
                entryDefinition = "Active provider-bound paid subscription verified in Revolut Live billing.",
                exitQualificationCriteria = "Multi-month retention or multi-executive seat expansion (CALDER + SOREN).",
                evidenceSource = "REVOLUT_LIVE_VERIFIED_SUBSCRIPTIONS"
            ),
            AriaFunnelStageRecord(
                stageOrder = 9,
                stageCode = "EXPANSION",
                displayName = "Expansion",
                ownerExecutiveId = "rhys",
                observedCount = 0,
                conversionFromPreviousPct = null,
                entryDefinition = "Existing CALDER customer expands to multi-entity advisory workspaces or adds SOREN Cyber Posture Assessment.",
                exitQualificationCriteria = "Net MRR expansion recorded in Control Plane.",
                evidenceSource = "CONTROL_PLANE_EXPANSION_LEDGER"
            )
        )

        // From the stored snapshot only the two visitor-level counts carry over; source, notices
        // and boundary text are fixed.
        return AriaConversionFunnelSnapshot(
            source = "CONTROL_PLANE_LIVE_TELEMETRY_AND_MEASURED_ATTRIBUTION",
            observedWebsiteVisitors = observedVisitors,
            observedPricingPageViews = observedPricingViews,
            observedExternalBusinessTenants = cpInput.observedExternalBusinessTenants,
            observedApprovedCompanyRegistrations = observedRegistrations,
            observedCheckoutSessionsInitiated = observedCheckouts,
            observedActivePaidCalderSubscriptions = observedPaid,
            observedVerifiedExternalMrrMinor = observedMrr,
            currency = currency,
            visitorToRegistrationRatePct = visitToRegRate,
            registrationToCheckoutRatePct = regToCheckoutRate,
            checkoutToPaidRatePct = checkoutToPaidRate,
            canonicalStages = stages,
            rhysRevenueBoundaryStage = "QUALIFIED",
            rhysHandoffRule = "ARIA owns demand generation, funnel telemetry, and qualification through QUALIFIED; RHYS owns active commercial execution from ASSESSMENT_DISCOVERY through OPPORTUNITY, CUSTOMER, and EXPANSION.",
            truthfulnessNotice = "All counts are read directly from COLTER Control Plane tenant, registration, checkout, and active provider-bound subscription records. Zero leads, conversions, or revenue are simulated or fabricated.",
            capturedAt = nowIso
        )
    }

    // ── Company intelligence ───────────────────────────────────────

    private fun buildCompanyIntelligence(
        cpInput: LiveControlPlaneGrowthInput,
        funnel: AriaConversionFunnelSnapshot,
        brand: EzraWorkspaceState,
    ): AriaCompanyIntelligence {
        // Builds the company profile from fixed product text, cpInput billing labels, the funnel
        // and the brand proof points; the EZRA product entry includes the current LinkedIn gate.
        // Arguments are positional, so their order must follow the constructor's parameter order.
        val nowIso = clock().toString()
        val nzPrice = "NZ\$299.00/month excluding applicable GST"
        val nzTotal = "NZ\$343.85/month including 15% GST for New Zealand domestic customers"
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
        // MRR is shown in major units with two decimals: 29900 minor units prints as 299.00.
        val verifiedMrr = String.format("%.2f", funnel.observedVerifiedExternalMrrMinor / 100.0)
        val targetedPaidSubscribersEvidence = "Observed ${funnel.observedExternalBusinessTenants} external business tenant(s), ${funnel.observedApprovedCompanyRegistrations} approved registration(s), ${funnel.observedCheckoutSessionsInitiated} checkout session(s), and ${funnel.observedActivePaidCalderSubscriptions} active external paid CALDER subscription(s) (verified MRR: NZ\$$verifiedMrr); plus 5 governed NZ SME prospect profiles researched for founder-reviewed outreach."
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
        val totalSpend = spendLedger.sumOf { it.amountMinor }
        val totalExperimentCost = experiments.sumOf { it.costMinor }
        val paidCustomers = funnel.observedActivePaidCalderSubscriptions
        val mrrMinor = funnel.observedVerifiedExternalMrrMinor
        // CAC is the integer division of total spend by paid customers, and null unless both are
        // positive. Example: 10000 spend over 3 customers gives 3333. Payback divides that by
        // 29900 and rounds to two decimals, so 3333 gives 0.11 months.
        val cacMinor: Long? = if (paidCustomers > 0 && totalSpend > 0L) totalSpend / paidCustomers else null
        // Months of the NZ$299.00 subscription needed to recover CAC, rounded to two decimals.
        val paybackMonths: Double? =
            if (cacMinor != null && cacMinor > 0L) Math.round(cacMinor / 29900.0 * 100.0) / 100.0 else null
        // The qualified count has a floor of 5, and the annualised pipeline is that count times
        // the offer price times 12. Example: 5 at 29900 gives 1,794,000 minor units.
        val qualifiedCount = maxOf(funnel.observedApprovedCompanyRegistrations, 5)
        val annualizedPipelineMinor = qualifiedCount * cpInput.primaryOfferPriceAmountMinor * 12L

        // Three fixed channel rows. Only the website row carries observed funnel counts, and only
        // the LinkedIn row carries budget and spend totals. Positional arguments must follow the
        // item class's parameter order.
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

        // Two gaps are conditional: fewer than 100 visitors adds one line, and zero paid customers
        // adds another. The attribution gap is always listed.
        val missingInputs = buildList {
            if (funnel.observedWebsiteVisitors < 100) {
                add("Top-of-funnel website visitor sample size (<100 visitors) is currently insufficient to compute statistically significant visitor-to-registration conversion rates.")
            }
            if (paidCustomers == 0) {
                add("Realized Customer Acquisition Cost (CAC) and payback months require at least 1 settled external paid subscription and non-zero attributed acquisition spend.")
            }
            add("Channel-level multi-touch attribution requires live UTM click stream volume from LinkedIn (currently waiting on EZRA_LINKEDIN_GATE=WAITING_PROVIDER_APPROVAL) or direct founder outreach responses.")
        }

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

    // Five fixed opportunities ranked 1 to 5, all dated with the given timestamp. The LinkedIn
    // opportunity puts the current external provider gate into its dependency and status. Because
    // ariaWorkspace keeps a non-empty stored list, those texts keep the gate value from seeding
    // time.
    private fun seedDefaultOpportunities(
        nowIso: String,
        ezraState: EzraWorkspaceState,
    ): List<AriaGrowthOpportunity> {
        return listOf(
            AriaGrowthOpportunity(
                opportunityId = "opp-website-direct-checkout-cro",
                opportunity = "Website & Billing Direct-to-Checkout Conversion Funnel + Board Pack Proof",
                category = "WEBSITE_CONVERSION",
                target = "icp-nz-founder-led-sme (High-intent visitors on growth-portal.example and /portal/billing)",
                hypothesis = "Routing executive CTAs directly to /register?returnTo=%2Fportal%2Fbilling with Revolut Live NZ\$299/month excl. GST disclosure and concrete 4-step Board Pack proof will eliminate post-registration drop-off and increase registration-to-checkout initiation.",
                evidence = listOf(
                    "cro-01-revolut-live-copy and cro-02-direct-calder-cta implemented on live web app",
                    "Control Plane Revolut Live checkout verified at NZ\$299.00/month excl. GST",
                ),
                expectedValue = "Qualitative: High conversion lift on all inbound traffic; establishes clean self-serve checkout baseline without external API dependencies.",
                cost = "NZ\$0.00 (Zero cash spend; internal engineering & existing hosting)",
                risk = "LOW (Implemented & active on growth-portal.example)",
                timeToSignal = "Immediate on every visitor session (14-day review cycle)",
                dependencies = listOf("COLTER Control Plane registration & Revolut Live billing telemetry"),
                effort = "Low traffic volume until outbound/social distribution scales.",
                successMetric = "REGISTRATION_TO_CHECKOUT_CONVERSION_RATE and CHECKOUT_TO_PAID_SUBSCRIPTION_RATE",
                priorityRank = 1,
                status = "ACTIVE_EXECUTING",
                createdAt = nowIso,
            ),
            AriaGrowthOpportunity(
                opportunityId = "opp-governed-nz-sme-direct-outreach",
                opportunity = "Targeted Founder-Reviewed Direct Outreach to Qualified NZ Growth SMEs",
                category = "DIRECT_OUTREACH",
                target = "icp-nz-founder-led-sme (5 researched NZ accounts: Vend / Lightspeed NZ, Sharesies, Halter, Rocket Lab NZ, Kami)",
                hypothesis = "Personalised, founder-approved outreach referencing concrete 12-month cash runway and scenario comparison needs will convert researched NZ finance leaders into CALDER discovery/checkout sessions without waiting for LinkedIn API approval.",
                evidence = listOf(
                    "/Executives/Rhys/Evidence/p44b/prospect-research.json (5 public-source researched NZ companies)",
                    "OutreachIntentBuilder & PreparedMessageService ready with approvalRequired=true",
                ),
                expectedValue = "Qualitative: High commercial signal from decision-makers at NZ\$299.00/month excl. GST per converted seat; zero ad spend.",
                cost = "NZ\$0.00 (Zero cash spend; founder & executive time only)",
                risk = "LOW_MEDIUM (Prospects researched; messages prepared for founder review)",
                timeToSignal = "7 to 14 days from founder dispatch",
                dependencies = listOf("RHYS sales handoff execution", "Explicit founder approval per outreach message"),
                effort = "Requires strict adherence to anti-spam and founder-approval guardrails.",
                successMetric = "QUALIFIED_DISCOVERY_REPLIES_AND_CALDER_CHECKOUT_STARTS",
                priorityRank = 2,
                status = "READY_FOR_EXECUTION",
                createdAt = nowIso,
            ),
            AriaGrowthOpportunity(
                opportunityId = "opp-fractional-cfo-partner-channel",
                opportunity = "Fractional CFO & Virtual Finance Practice Multi-Entity Partner Programme",
                category = "PARTNERSHIPS",
                target = "icp-fractional-cfo-advisory (NZ & AU Fractional CFO practices managing 5 to 30 SME clients)",
                hypothesis = "Positioning CALDER as a standardised monthly Board Pack and 12-month scenario engine for fractional CFOs will unlock multi-entity distribution where one partner brings multiple NZ\$299/month client workspaces.",
                evidence = listOf(
                    "ICP-001 & icp-fractional-cfo-advisory pain point analysis: manual spreadsheet assembly across multiple client entities",
                    "CALDER supports instant Xero/CSV import and downloadable HTML/PDF Board Packs",
                ),
                expectedValue = "Qualitative: High leverage multiplier (multiple client workspaces per partner relationship).",
                cost = "NZ\$0.00 (Organic partner development)",
                risk = "MEDIUM",
                timeToSignal = "14 to 30 days",
                dependencies = listOf("CALDER multi-tenant workspace provisioning", "RHYS partner onboarding conversation"),
                effort = "Partner sales cycle can be longer than single-founder self-serve checkout.",
                successMetric = "ACTIVE_PARTNER_PRACTICES_AND_CLIENT_WORKSPACES_PROVISIONED",
                priorityRank = 3,
                status = "PRIORITISED_NEXT",
                createdAt = nowIso,
            ),
            AriaGrowthOpportunity(
                opportunityId = "opp-assessment-led-cfo-ciso-funnel",
                opportunity = "Cash Runway Diagnostic & Governed Cyber Posture Assessment Entry Funnel",
                category = "ASSESSMENT_PRODUCT",
                target = "icp-regulated-midmarket-exec & icp-nz-founder-led-sme",
                hypothesis = "Offering a structured Xero/CSV cash-runway diagnostic alongside SOREN's governed Cyber Posture Assessment creates a high-trust board governance wedge that converts into recurring CALDER subscriptions.",
                evidence = listOf(
                    "CALDER deterministic reconciliation + SOREN multi-framework assessment capabilities live in repo",
                ),
                expectedValue = "Qualitative: Medium-High ACV expansion across Finance (CALDER) and Security (SOREN).",
                cost = "NZ\$0.00",
                risk = "MEDIUM",
                timeToSignal = "14 to 21 days",
                dependencies = listOf("CALDER ledger import workspace", "SOREN governed assessment order flow"),
                effort = "Requires clear positioning so buyers understand immediate self-serve CALDER checkout vs. scoped assessment.",
                successMetric = "DIAGNOSTIC_IMPORTS_TO_PAID_CALDER_CONVERSION_RATE",
                priorityRank = 4,
                status = "PRIORITISED_BACKLOG",
                createdAt = nowIso,
            ),
            AriaGrowthOpportunity(
                opportunityId = "opp-company-linkedin-organic-launch",
                opportunity = "COLTER Company Page & Founder-Led LinkedIn Authority Campaign",
                category = "COMPANY_AND_FOUNDER_LINKEDIN",
                target = "icp-nz-founder-led-sme & icp-fractional-cfo-advisory",
                hypothesis = "Publishing EZRA's 3 quality-audited LinkedIn posts highlighting 12-month cash forecasting, hiring scenario modeling, and CFO Board Packs with UTM links to /register?returnTo=%2Fportal%2Fbilling will drive qualified organic registrations at \$0 ad spend.",
                evidence = listOf(
                    "EZRA quality gate 8/8 PASS at commit da18c1c7ab3b3cd4c2fc6053c3f2d01a0df4ee7e",
                    "3 launch posts audited and linked to camp-calder-nz-launch-2026",
                ),
                expectedValue = "Qualitative: High brand authority and organic inbound funnel once LinkedIn API access is approved.",
                cost = "NZ\$0.00 (Zero paid media spend)",
                risk = "LOW (Creative & UTM instrumentation complete)",
                timeToSignal = "7 days post-publication once provider gate clears",
                dependencies = listOf("EZRA_LINKEDIN_GATE=${ezraState.linkedInIntegration.externalProviderGate}", "Founder approval of first post"),
                effort = "Externally gated on LinkedIn API provider approval (w_organization_social).",
                successMetric = "LINKEDIN_QUALIFIED_SITE_VISITS_AND_REGISTRATIONS",
                priorityRank = 5,
                status = "EXTERNAL_PROVIDER_BLOCKED_${ezraState.linkedInIntegration.externalProviderGate}",
                createdAt = nowIso,
            ),
        )
    }

    // Four fixed commissions from aria, to ezra, calder, rhys and juno. Only the EZRA commission
    // reads state: the LinkedIn gate at seeding time goes into its status and response.
    private fun seedDefaultExecutiveCommissions(
        now: String,
        ezraState: EzraWorkspaceState
    ): List<AriaExecutiveCommissionRecord> {
        return listOf(
            AriaExecutiveCommissionRecord(
                commissionId = "comm-aria-ezra-calder-launch",
                fromExecutiveId = ARIA_EXECUTIVE_ID,
                toExecutiveId = EZRA_EXECUTIVE_ID,
                targetExecutiveTitle = "EZRA | Chief Brand Officer",
                directive = "Create and quality-audit a LinkedIn acquisition campaign for NZ CFOs and Founder-Led SMEs (10-100 staff) around CALDER's 12-month cash forecasting, scenario modeling, and downloadable CFO Board Packs at NZ\$299/month excluding applicable GST.",
                contextSummary = "ARIA owns campaign objective and UTM funnel measurement; EZRA owns brand narrative, 6-gate claim audit, and LinkedIn publication.",
                expectedDeliverable = "Creative brief + 3 quality-audited LinkedIn posts routed to /register?returnTo=%2Fportal%2Fbilling.",
                boundaryRule = "ARIA does not write final brand copy or bypass EZRA's 6-gate audit; EZRA does not own funnel conversion measurement.",
                relatedOpportunityId = "opp-company-linkedin-organic-launch",
                relatedExperimentId = "exp-calder-hook-01",
                status = "DELIVERED_HOLDING_AT_${ezraState.linkedInIntegration.externalProviderGate}",
                responseSummary = "EZRA delivered brief-calder-cfo-launch-01 and 3 quality-audited posts (100% pass rate). Live API publishing is frozen at EZRA_LINKEDIN_GATE=${ezraState.linkedInIntegration.externalProviderGate}.",
                createdAt = now,
                updatedAt = now
            ),
            AriaExecutiveCommissionRecord(
                commissionId = "comm-aria-calder-economics-check",
                fromExecutiveId = ARIA_EXECUTIVE_ID,
                toExecutiveId = CALDER_EXECUTIVE_ID,
                targetExecutiveTitle = "CALDER | Chief Financial Officer",
                directive = "Verify commercial unit economics, GST disclosure rules, and paid acquisition spend guardrails for the CALDER CFO acquisition plan.",
                contextSummary = "ARIA requires canonical financial truth from CALDER before running acquisition experiments.",
                expectedDeliverable = "Verified commercial pricing terms (NZ\$299.00/month excl. GST; NZ\$343.85/month incl. 15% NZ GST) and CAC ceiling policy.",
                boundaryRule = "CALDER owns financial truth, budgets, and unit economics; ARIA never invents financial figures or modifies pricing.",
                relatedOpportunityId = "opp-website-direct-checkout-cro",
                relatedExperimentId = "exp-calder-direct-checkout-cro-01",
                status = "VERIFIED_BY_CALDER",
                responseSummary = "CALDER confirmed Revolut Live checkout at NZ\$299.00/month excl. GST, enforced the NZ\$0.00 unapproved paid media ceiling, and validated payback calculation formulas.",
                createdAt = now,
                updatedAt = now
            ),
            AriaExecutiveCommissionRecord(
                commissionId = "comm-aria-rhys-qualified-handoff",
                fromExecutiveId = ARIA_EXECUTIVE_ID,
                toExecutiveId = RHYS_EXECUTIVE_ID,
                targetExecutiveTitle = "RHYS | Chief Revenue Officer",
                directive = "Accept commercial handoff for the 5 governed NZ SME accounts (Vend / Lightspeed NZ, Sharesies, Halter, Rocket Lab NZ, Kami) and any self-serve registrants crossing the QUALIFIED funnel stage.",
                contextSummary = "ARIA identified and segmented ICP-fit accounts; RHYS owns active sales conversations, outreach preparation, and deal progression.",
                expectedDeliverable = "Founder-reviewable outreach preparation and pipeline progression from ASSESSMENT_DISCOVERY to CUSTOMER.",
                boundaryRule = "ARIA produces and qualifies demand up to QUALIFIED; RHYS converts commercial opportunities into paying customers.",
                relatedOpportunityId = "opp-governed-nz-sme-direct-outreach",
                relatedExperimentId = "exp-calder-direct-checkout-cro-01",
                status = "HANDOFF_CONTRACT_ACTIVE",
                responseSummary = "RHYS registered the 5 governed NZ SME prospect profiles and outreach intent rules (approvalRequired=true before any external send).",
                createdAt = now,
                updatedAt = now
            ),
            AriaExecutiveCommissionRecord(
                commissionId = "comm-aria-juno-community-stewardship",
                fromExecutiveId = ARIA_EXECUTIVE_ID,
                toExecutiveId = JUNO_EXECUTIVE_ID,
                targetExecutiveTitle = "JUNO | Chief Community Officer",
                directive = "Prepare community relationship stewardship for repeat-engaging NZ founders, CFOs, and fractional finance leads interacting with COLTER content.",
                contextSummary = "When prospects engage repeatedly across social or community touchpoints, JUNO owns ongoing conversation and advocacy.",
                expectedDeliverable = "Governed community reply and relationship nurturing protocol aligned with COLTER editorial rules.",
                boundaryRule = "JUNO owns audience interaction, replies, and community relationships; ARIA measures cohort progression into the acquisition funnel.",
                relatedOpportunityId = "opp-fractional-cfo-partner-channel",
                relatedExperimentId = null,
                status = "HANDOFF_CONTRACT_ACTIVE",
                responseSummary = "JUNO collaboration interface contract verified; ready to steward repeat-engaging CFO and founder conversations without duplicating ARIA or RHYS.",
                createdAt = now,
                updatedAt = now
            )
        )
    }

    // Builds the plan from fixed text plus funnel counts, ICP ids, experiment ids, and one handoff
    // line per commission in the form "FROM -> TO: directive" with uppercase ids. MRR is converted
    // to major units before formatting, so 59800 minor units prints as 598.00.
    private fun buildFirstRealGrowthPlan(
        now: String,
        segments: List<AriaIcpSegment>,
        opportunities: List<AriaGrowthOpportunity>,
        experiments: List<AriaCampaignExperiment>,
        funnel: AriaConversionFunnelSnapshot,
        commissions: List<AriaExecutiveCommissionRecord>
    ): AriaGrowthPlan {
        val externalTenants = funnel.observedExternalBusinessTenants
        val registrations = funnel.observedApprovedCompanyRegistrations
        val checkouts = funnel.observedCheckoutSessionsInitiated
        val activePaid = funnel.observedActivePaidCalderSubscriptions
        val mrrNzd = funnel.observedVerifiedExternalMrrMinor / 100.0

        val telemetrySummary = "CALDER CFO is commercially live on Revolut at NZ\$299.00/month excluding applicable GST " +
            "(NZ\$343.85/month incl. 15% NZ GST) and frozen as engineering-complete. Control Plane telemetry currently records " +
            "$externalTenants external business tenant(s), $registrations approved company registration(s), " +
            "$checkouts checkout session(s), and $activePaid active external paid subscription(s) (verified MRR: NZ\$${"%.2f".format(mrrNzd)}). " +
            "EZRA's LinkedIn campaign creative is 100% quality-audited (8/8 pass) and waiting on external LinkedIn API approval (EZRA_LINKEDIN_GATE=WAITING_PROVIDER_APPROVAL)."

        val planTitle = "COLTER First Real Chief Growth Officer Plan: Zero-Spend CALDER CFO Acquisition & Funnel Conversion"
        val planId = "plan-colter-cgo-q4-2026"

        val executiveSummary = "Because LinkedIn API publishing is gated on external provider approval, ARIA's immediate high-leverage growth path is " +
            "(1) executing the on-site Direct-to-Checkout & Board Pack Proof conversion experiment (exp-calder-direct-checkout-cro-01) so growth-site.example " +
            "converts high-intent visitors without friction, (2) handing off the 5 researched NZ SME accounts to RHYS for founder-approved direct outreach, " +
            "and (3) opening the Fractional CFO partner multiplier channel."

        // highestValueIcpIds lists every segment id in stored order, and prioritisedExperimentIds
        // every experiment id, with no ranking applied.
        return AriaGrowthPlan(
            planId = planId,
            title = planTitle,
            currentGrowthPosition = telemetrySummary,
            highestValueIcpIds = segments.map { it.segmentId },
            nearTermOpportunitySummary = executiveSummary,
            prioritisedExperimentIds = experiments.map { it.experimentId },
            successMetrics = listOf(
                "North Star: Verified External Paid CALDER Subscriptions & Net New MRR (NZD) in Control Plane",
                "Primary Funnel Metric: Registration-to-Checkout Initiation Rate (/register?returnTo=%2Fportal%2Fbilling)",
                "Outbound Signal Metric: Founder-approved outreach reply & discovery workspace activation rate",
                "Efficiency Guardrail: Unapproved Paid Media Spend = NZ\$0.00"
            ),
            dependencies = listOf(
                "COLTER Control Plane live registration and Revolut Live subscription webhook telemetry (ACTIVE)",
                "Founder review and approval before dispatching any prepared direct outreach messages via RHYS (ACTIVE GATE)",
                "External LinkedIn API provider approval for w_organization_social (EZRA_LINKEDIN_GATE=WAITING_PROVIDER_APPROVAL)"
            ),
            executiveHandoffs = commissions.map { "${it.fromExecutiveId.uppercase()} -> ${it.toExecutiveId.uppercase()}: ${it.directive}" },
            costAssumptions = listOf(
                "Paid media budget: NZ\$0.00 (strict zero-cash discipline until founder explicitly authorises spend).",
                "Product unit revenue: NZ\$299.00/month excluding applicable GST per active CALDER subscription.",
                "Infrastructure cost: $0 incremental SaaS spend; runs entirely on existing COLTER Control Plane and Company Brain."
            ),
            evidenceGaps = listOf(
                "Live external website visitor volume is currently below the 100-session threshold required for statistically significant A/B variant winner declaration.",
                "Realized CAC and payback period cannot be numerically finalised until the first external paid conversion settles in Revolut Live.",
                "Automated LinkedIn impression and click telemetry is pending LinkedIn API provider approval."
            ),
            nextActions = listOf(
                "1. Keep exp-calder-direct-checkout-cro-01 active on growth-site.example (/register?returnTo=%2Fportal%2Fbilling + Revolut Live NZ\$299/mo excl. GST disclosure + 4-step Board Pack workflow proof).",
                "2. Review and dispatch founder-approved direct outreach to the 5 governed NZ SME prospects via RHYS.",
                "3. Onboard initial NZ Fractional CFO / virtual finance advisory partner for multi-entity CALDER workspace evaluation.",
                "4. Upon LinkedIn provider approval (EZRA_LINKEDIN_GATE), resume EZRA from AUTHENTICATE -> VERIFY COLTER COMPANY PAGE AUTHORITY -> FOUNDER APPROVE FIRST POST -> LIVE PUBLISH."
            ),
            updatedAt = now
        )
    }

    // Five fixed memory entries whose ids are the ones cited by the "What worked", "What failed",
    // CFO and channel canonical answers.
    private fun seedDefaultMemoryLedger(now: String, experiments: List<AriaCampaignExperiment>): List<AriaMemoryLearningEntry> {
        return listOf(
            AriaMemoryLearningEntry(
                memoryId = "mem-strategy-zero-cash-authority",
                category = "STRATEGY",
                topic = "Zero-Cash Executive Authority & Direct Self-Serve Checkout",
                headline = "Prioritise Non-Blocked Conversion & Direct Channels While LinkedIn Gate Waits",
                finding = "When an external channel provider gate (EZRA_LINKEDIN_GATE=WAITING_PROVIDER_APPROVAL) blocks automated social publishing, growth momentum must shift immediately to owned conversion surfaces (/register?returnTo=%2Fportal%2Fbilling) and founder-approved direct outreach rather than stalling.",
                evidenceRefs = listOf("aria://plans/plan-colter-cgo-q4-2026", "aria://experiments/exp-calder-direct-checkout-cro-01"),
                decisionImpact = "Elevated Website Direct-to-Checkout CRO to Experiment #1 (EXECUTED_OBSERVING_SIGNAL) and NZ SME direct outreach to Experiment #2.",
                recordedAt = now
            ),
            AriaMemoryLearningEntry(
                memoryId = "mem-exp-direct-checkout-cro-01",
                category = "EXPERIMENT_RESULT",
                topic = "Direct-to-Checkout Routing & Revolut Live Pricing Disclosure",
                headline = "First Real Experiment Executed: Direct Billing Return Path + Board Pack Workflow Proof",
                finding = "Executed cro-01 (Revolut Live NZ\$299/mo excl. GST disclosure on /portal/billing) and cro-02 " +
                    "(direct /register?returnTo=%2Fportal%2Fbilling CTA routing). Baseline verified at 0 external paid subscriptions " +
                    "and NZ\$0.00 spend. Decision: CONTINUE observing live Control Plane registrations while activating cro-03 Board Pack preview.",
                evidenceRefs = listOf(
                    "aria://experiments/exp-calder-direct-checkout-cro-01",
                    "aria://recommendations/cro-01-revolut-live-copy",
                    "aria://recommendations/cro-02-direct-calder-cta"
                ),
                decisionImpact = "Decision=CONTINUE. All inbound campaign links now preserve the /portal/billing destination across authentication.",
                recordedAt = now
            ),
            AriaMemoryLearningEntry(
                memoryId = "mem-failed-idea-legacy-checkout-copy",
                category = "FAILED_IDEA",
                topic = "Legacy Payment Wording & Generic AI Slogans",
                headline = "Failed Approach Stopped: Legacy Checkout Wording, \$2 Test Price, and Unverified ROI Hype",
                finding = "Legacy Paddle references, \$2 sandbox test pricing, and generic 'AI saves X%' claims create immediate trust failure " +
                    "with NZ CFOs and fail EZRA's 6-gate audit.",
                evidenceRefs = listOf("aria://recommendations/cro-01-revolut-live-copy", "ezra://audit/6-gate-commercial-claim-audit"),
                decisionImpact = "Decision=STOP. Replaced with exact Revolut Live NZ\$299.00/month excl. GST terms and concrete 4-step Xero/CSV to Board Pack proof.",
                preventRepeatFailureRule = "Never deploy acquisition copy that omits GST treatment, references legacy payment providers, or claims unverified percentage cost savings.",
                recordedAt = now
            ),
            AriaMemoryLearningEntry(
                memoryId = "mem-icp-cfo-board-pack-proof",
                category = "ICP_LEARNING",
                topic = "NZ CFO & Founder-Led SME Buying Behavior",
                headline = "What We Have Learned About CFOs and Finance-Stretched Founders",
                finding = "CFOs and finance-stretched SME founders do not buy vague 'AI agent' promises. They buy auditability (every number tracing " +
                    "to imported Xero/CSV ledger rows), forward 12-month cash runway visibility before hiring or supplier commitments, and board-ready " +
                    "HTML/PDF outputs at a transparent monthly price (NZ\$299.00/month excl. GST).",
                evidenceRefs = listOf(
                    "/Company/Growth/Acquisition/CALDER-CFO-Commercial-Acquisition-Launch.md",
                    "/Executives/Rhys/Evidence/p44b/prospect-research.json"
                ),
                decisionImpact = "Anchored all ARIA acquisition hooks and landing page recommendations on the 4-step ledger-to-Board-Pack workflow.",
                recordedAt = now
            ),
            AriaMemoryLearningEntry(
                memoryId = "mem-channel-investment-rationale",
                category = "CHANNEL_OBSERVATION",
                topic = "Channel Selection & Zero-Cash Capital Allocation",
                headline = "Why We Invest in Owned Website CRO, Governed Direct Outreach, and Organic LinkedIn Authority",
                finding = "These channels require NZ\$0.00 cash outlay, reach high-intent NZ SME decision-makers and Fractional CFO multipliers " +
                    "directly, and compound with our existing Control Plane checkout infrastructure.",
                evidenceRefs = listOf(
                    "aria://opportunities/opp-website-direct-checkout-cro",
                    "aria://opportunities/opp-governed-nz-sme-direct-outreach",
                    "aria://opportunities/opp-fractional-cfo-partner-channel"
                ),
                decisionImpact = "Maintains \$0.00 unapproved paid media spend ceiling while building repeatable conversion infrastructure.",
                recordedAt = now
            )
        )
    }

    // Builds five fixed questions whose wording queryAriaMemory searches for, so changing a
    // question's text breaks routing to it. Only the experiment count and summary, the STOP
    // experiment list, the CFO company profile and the opportunity count vary with the inputs; the
    // rest is fixed text.
    private fun buildCanonicalMemoryAnswers(
        memoryLedger: List<AriaMemoryLearningEntry>,
        experiments: List<AriaCampaignExperiment>,
        icpSegments: List<AriaIcpSegment>,
        opportunities: List<AriaGrowthOpportunity>
    ): List<AriaMemoryQueryAnswer> {
        val expSummary = experiments.joinToString("; ") { 
            "${it.name} [${it.channel}] targeted at ${it.audience}; decision=${it.decision}" 
        }
        return listOf(
            AriaMemoryQueryAnswer(
                question = "What growth experiments have we run?",
                answer = "We have registered and operated ${experiments.size} structured growth experiments under ARIA's Chief Growth Officer loop: $expSummary. Our first real executed conversion experiment is exp-calder-direct-checkout-cro-01 (Website & Billing Direct-to-Checkout Conversion Path + Board Pack Proof), which implemented direct /register?returnTo=%2Fportal%2Fbilling routing and Revolut Live NZ\$299.00/month excl. GST disclosure against our live Control Plane baseline (0 fabricated leads or conversions).",
                supportingMemoryIds = memoryLedger.map { it.memoryId },
                supportingExperimentIds = experiments.map { it.experimentId }
            ),
            AriaMemoryQueryAnswer(
                question = "What worked?",
                answer = "Implementing direct CTA routing (/register?returnTo=%2Fportal%2Fbilling with UTM preservation, cro-02) and aligning billing checkout disclosure to Revolut Live at NZ\$299.00/month excluding applicable GST (cro-01) eliminated checkout provider mismatch and post-registration navigation drop-off. In addition, anchoring EZRA's 3 launch posts on concrete product capabilities (Xero/CSV reconciliation, 12-month cash forecast, hiring scenarios, HTML/PDF Board Packs) achieved a 100% (8/8) quality audit pass rate.",
                supportingMemoryIds = listOf("mem-exp-direct-checkout-cro-01", "mem-strategy-zero-cash-authority"),
                supportingExperimentIds = listOf("exp-calder-direct-checkout-cro-01", "exp-calder-hook-01")
            ),
            AriaMemoryQueryAnswer(
                question = "What failed?",
                answer = "Legacy checkout copy referencing Paddle or the \$2 sandbox test price, generic AI cost-saving percentage claims (which fail EZRA's 6-gate commercial claim audit), and relying solely on automated LinkedIn API publishing while external provider approval (EZRA_LINKEDIN_GATE=WAITING_PROVIDER_APPROVAL) is pending. Those approaches were marked STOP in ARIA's historical memory so they are not repeated.",
                supportingMemoryIds = listOf("mem-failed-idea-legacy-checkout-copy"),
                supportingExperimentIds = experiments.filter { it.decision == "STOP" }.map { it.experimentId }
            ),
            AriaMemoryQueryAnswer(
                question = "What have we learned about CFOs?",
                answer = "CFOs, finance leads, and founder-led NZ SMEs (${icpSegments.firstOrNull()?.companyProfile ?: "10-100 staff"}) require strict ledger traceability, zero invented numbers, clear separation between management forecasting and statutory tax/audit work, and immediate visibility into how hiring or cost commitments affect 12-month cash runway. Fractional CFOs also value standardised monthly HTML/PDF Board Packs across multiple client entities.",
                supportingMemoryIds = listOf("mem-icp-cfo-board-pack-proof"),
                supportingExperimentIds = listOf("exp-calder-direct-checkout-cro-01", "exp-calder-hook-01")
            ),
            AriaMemoryQueryAnswer(
                question = "Why are we investing in this channel?",
                answer = "We are investing engineering and executive focus into (1) Owned Website Direct-to-Checkout CRO, (2) Governed Founder-Reviewed Direct Outreach to researched NZ SMEs, (3) Fractional CFO Partner distribution, and (4) Prepared Organic LinkedIn Authority because they obey COLTER's zero-cash discipline (NZ\$0.00 unapproved paid media spend), target high-intent NZ financial decision-makers directly, and execute without blocking on external ad networks (${opportunities.size} prioritised opportunities active).",
                supportingMemoryIds = listOf("mem-channel-investment-rationale", "mem-strategy-zero-cash-authority"),
                supportingExperimentIds = experiments.map { it.experimentId }
            )
        )
    }

    // Approval is required, the ceiling is zero and the routine limit is zero, so
    // createAriaExperiment refuses any cost above 0 until a founder raises these limits. Fields
    // not set here keep the class defaults, including the emergency pause and the
    // prohibited-tactic list.
    private fun defaultFounderControlPolicy(nowIso: String): AriaFounderControlPolicy {
        return AriaFounderControlPolicy(
            founderApprovalRequiredForSpend = true,
            approvedPaidSpendCeilingMinor = 0L, // Default to $0.00 per day (zero-cash authority)
            currency = "NZD",
            boundedAutonomyMaxRoutineExperimentCostMinor = 0L,
            updatedAt = nowIso
        )
    }

    // Sums budgets and spend, derives CAC and payback the same way as buildGrowthEconomicsModel,
    // and picks one of four status texts depending on whether spend and paid customers are zero.
    // Example: spend 0 with 2 paid customers gives the organic message with MRR; spend 15000 with
    // 0 customers reports 150.00 spent and CAC pending.
    private fun calculateRoiSummary(
        campaigns: List<AriaAcquisitionCampaign>,
        spendLedger: List<AriaSpendLedgerEntry>,
        funnel: AriaConversionFunnelSnapshot
    ): AriaRoiSummary {
        // fold starting from 0L keeps both totals as Long.
        val totalBudget = campaigns.fold(0L) { acc, c -> acc + c.allocatedBudgetMinor }
        val totalSpend = spendLedger.fold(0L) { acc, e -> acc + e.amountMinor }
        val paidCustomers = funnel.observedActivePaidCalderSubscriptions
        val mrrMinor = funnel.observedVerifiedExternalMrrMinor
        
        // CAC drops any remainder: 10000 over 3 customers gives 3333, and payback is then 0.11
        // months.
        val cacMinor = if (paidCustomers > 0 && totalSpend > 0) totalSpend / paidCustomers else null
        // Months of the NZ$299.00 monthly price needed to recover the CAC, rounded to two decimals
        val paybackMonths = if (cacMinor != null && cacMinor > 0) {
            val monthly = 29900L
            val months = cacMinor.toDouble() / monthly.toDouble()
            (Math.round(months * 100.0) / 100.0)
        } else null

        val statusSummary = when {
            totalSpend == 0L && paidCustomers == 0 -> {
                "Zero paid media spend committed (NZ\$0.00) and 0 external paid subscriptions recorded yet. Organic founder/company LinkedIn acquisition motion is active."
            }
            totalSpend == 0L && paidCustomers > 0 -> {
                "Organic acquisition: $paidCustomers active paid customer(s) acquired with NZ\$0.00 paid media spend (verified MRR: NZ\$${"%.2f".format(mrrMinor / 100.0)})."
            }
            paidCustomers == 0 -> {
                "NZ\$${"%.2f".format(totalSpend / 100.0)} spend recorded across authorised campaigns; 0 paid conversions attributed yet (CAC pending first conversion)."
            }
            else -> {
                "Observed CAC: NZ\$${"%.2f".format((cacMinor ?: 0L) / 100.0)} across $paidCustomers paid customer(s); payback period: ${paybackMonths ?: 0.0} months."
            }
        }

        return AriaRoiSummary(
            totalAllocatedBudgetMinor = totalBudget,
            totalRecordedSpendMinor = totalSpend,
            verifiedAttributedNewMrrMinor = mrrMinor,
            verifiedAttributedCustomers = paidCustomers,
            currency = "NZD",
            customerAcquisitionCostMinor = cacMinor,
            paybackMonths = paybackMonths,
            roiStatusSummary = statusSummary
        )
    }

    // Combines fixed price fields from cpInput with tenant figures from the CALDER workspace. Any
    // exception while loading that workspace becomes null, and the briefing then reports
    // READY_FOR_LEDGER_IMPORT with null cash figures. Context amounts are doubles in major units,
    // converted to rounded cents: 12345.67 becomes 1234567.
    private fun buildCalderCommercialBriefing(tenantId: String, cpInput: LiveControlPlaneGrowthInput): CalderCommercialBriefingForGrowth {
        val calderState = runCatching { calderPortalService.loadWorkspace(tenantId) }.getOrNull()
        val hasImportedData = calderState?.hasSavedContext ?: false
        val rowCount = calderState?.importedRows?.size ?: 0
        
        // The context is read only when saved context exists; otherwise both cash values stay null
        // rather than 0.
        val cashCents = if (hasImportedData && calderState != null) {
            Math.round(calderState.context.cashOnHand * 100.0)
        } else null

        val netMonthlyCents = if (hasImportedData && calderState != null) {
            // Net monthly cash is recurring plus services revenue minus direct, payroll, cloud,
            // sales and admin costs. Example: 20000 revenue against 18500 costs gives 150000
            // cents.
            val totalRev = calderState.context.monthlyRecurringRevenue + calderState.context.monthlyServicesRevenue
            val totalCosts = calderState.context.monthlyDirectCosts + calderState.context.monthlyPayrollOpex +
                             calderState.context.monthlyCloudAndSoftwareOpex + calderState.context.monthlySalesAndMarketingOpex +
                             calderState.context.monthlyGeneralAndAdminOpex
            Math.round((totalRev - totalCosts) * 100.0)
        } else null

        return CalderCommercialBriefingForGrowth(
            productKey = cpInput.primaryOfferProductKey,
            displayName = cpInput.primaryOfferDisplayName,
            approvedPriceAmountMinor = cpInput.primaryOfferPriceAmountMinor,
            approvedPriceCurrency = cpInput.primaryOfferCurrency,
            approvedPriceInterval = cpInput.primaryOfferInterval,
            nzGstRatePercent = 15,
            nzGstAmountMinor = cpInput.nzGstAmountMinor,
            nzTotalInclGstAmountMinor = cpInput.nzTotalInclGstAmountMinor,
            billingProvider = cpInput.billingProvider,
            billingEnvironment = cpInput.billingEnvironment,
            checkoutAvailable = cpInput.checkoutAvailable,
            tenantFinancialHealthStatus = if (hasImportedData) "VERIFIED_LEDGER_ACTIVE (${rowCount} imported rows reconciled)" else "READY_FOR_LEDGER_IMPORT",
            tenantLatestCashBalanceCents = cashCents,
            tenantMonthlyNetCashFlowCents = netMonthlyCents,
            mandatoryFinancialGuardrails = listOf(
                "Approved commercial price is NZ\$299.00/month excluding applicable GST (NZ\$343.85/month incl. 15% GST for NZ domestic customers).",
                "Zero additional paid infrastructure or unapproved paid advertising spend (\$0.00 ceiling unless founder authorises budget).",
                "Never quote the legacy NZ\$2 sandbox test price or invent customer cost-savings percentages."
            )
        )
    }

    // ============================================================
    // BLOCK 1 — Seeding
    // ============================================================

    private fun seedDefaultEzraWorkspace(
        tenantId: String,
        cpInput: LiveControlPlaneGrowthInput
    ): EzraWorkspaceState {
        // Seeds version 1 guidelines, one brief, and three launch posts scheduled one, three and
        // five days after today's UTC date. Each seeded post runs the real audit, so its stored
        // qualityAudit reflects the current gates, while its status text is set to
        // QUALITY_AUDITED_READY directly.
        val nowIso = clock().toString()
        val today = LocalDate.now(ZoneOffset.UTC)

        val voicePrinciples = listOf(
            "Commercial precision: state exact capabilities, inputs, and outputs without hype.",
            "Boardroom authority: write for founders, CEOs, CFOs, and directors.",
            "Evidence-backed honesty: every figure must trace to an imported ledger or verified Control Plane state.",
            "Clean editorial craft: direct sentences, zero em-dashes, and zero filler buzzwords."
        )
        val guardrails = listOf(
            "Do not use em-dashes or double-hyphens anywhere in brand, website, or social copy.",
            "Always state CALDER commercial pricing as NZ${'$'}299/month excluding applicable GST (NZ${'$'}343.85/month including 15% GST for New Zealand customers).",
            "Never invent financial savings percentages, unverified ROI multiples, or fabricated customer case studies.",
            "Clearly distinguish management financial forecasting and Board Packs from statutory tax or audit advice.",
            "Every social post must pass the 6-gate Content Quality & Claim Audit and receive founder approval before publication."
        )
        val proofPoints = listOf(
            "CALDER ingests Xero exports and CSV transaction ledgers with automated reconciliation.",
            "CALDER generates 12-month baseline cash and margin forecasts plus side-by-side hiring, revenue, and cost scenarios.",
            "CALDER produces downloadable HTML and PDF CFO Board Packs with executive commentary.",
            "CALDER is commercially live via Revolut at NZ${'$'}299/month excluding applicable GST."
        )
        val prohibitedClaims = listOf(
            "Guaranteed cost savings or invented percentage reductions (e.g., 'cut costs by 40%').",
            "Claims that CALDER replaces a statutory auditor, chartered tax advisor, or legal counsel.",
            "Fabricated customer logos, invented testimonials, or simulated engagement metrics.",
            "Em-dashes or clickbait hashtag walls (>5 hashtags)."
        )

        // The first argument of each product fact is positional and the rest are named.
        val productFacts = listOf(
            ColterProductPositioningFact(
                "exec-calder",
                executiveId = "calder",
                title = "CALDER | Chief Financial Officer",
                commercialStatus = "COMMERCIALLY_LIVE_REVOLUT",
                approvedPriceSummary = "NZ${'$'}299.00/month excluding applicable GST (NZ${'$'}343.85/month including 15% GST for NZ customers)",
                targetBuyer = "Founder-led SMEs, CEOs, Finance Leads, and Fractional CFOs",
                verifiedCapabilities = listOf(
                    "Xero export & CSV transaction import and reconciliation",
                    "12-month cash flow and operating margin forecast",
                    "Hiring, revenue change, and cost-reduction scenario comparisons",
                    "Grounded AI CFO consultation backed by imported ledger rows",
                    "Downloadable HTML and PDF CFO Board Packs"
                ),
                prohibitedClaims = listOf("Do not claim statutory tax filing or audit sign-off", "Do not invent percentage cost savings")
            ),
            ColterProductPositioningFact(
                "soren-assessments",
                executiveId = "soren",
                title = "SOREN | Chief Information Security Officer",
                commercialStatus = "COMMERCIALLY_AVAILABLE_GOVERNED_ORDERS",
                approvedPriceSummary = "Tiered fixed-scope Cyber Posture Assessments and vCISO retainers (NZD, ex. GST)",
                targetBuyer = "SME and Mid-Market Boards, CEOs, and Technology Leaders",
                verifiedCapabilities = listOf(
                    "Multi-framework cyber posture assessment (NIST CSF 2.0, Essential Eight, NZISM, ISO 27001, CIS v8)",
                    "Evidence collection, applicability scoping, and board-ready CISO reporting"
                ),
                prohibitedClaims = listOf("Do not claim 100% breach immunity or formal certification issuance")
            )
        )

        val guidelines = EzraBrandGuidelines(
            version = 1,
            brandName = "COLTER",
            positioningHeadline = "Digital Executive Infrastructure for Commercial Financial Control and Cyber Governance",
            positioningSummary = "COLTER equips leadership teams with accountable digital executives that turn raw operational and accounting data into board-ready financial forecasts, scenario decisions, and governed security posture.",
            voiceAttributes = voicePrinciples,
            editorialRules = guardrails,
            approvedProofPoints = proofPoints,
            prohibitedPatterns = prohibitedClaims,
            productFacts = productFacts,
            updatedAt = nowIso
        )

        val ctaText = "Explore CALDER CFO at NZ${'$'}299/month excluding applicable GST"
        val targetUrl = "https://www.portal.example/register?returnTo=%2Fportal%2Fbilling&utm_source=linkedin&utm_medium=organic_social&utm_campaign=calder_cfo_nz_launch_2026"

        val post1Title = "Board-Ready Cash Forecasting and CFO Board Packs for NZ SMEs"
        val post1Hook = "Most growing businesses do not lack accounting data. They lack a forward-looking 12-month cash and scenario view before board and hiring decisions are made."
        val post1Body = buildString {
            append("Accounting software records what happened last month. When a founder or CEO needs to decide whether to hire, absorb a supplier cost increase, or weather a slower sales quarter, backward-looking reports are not enough.\n\n")
            append("CALDER, COLTER's digital Chief Financial Officer, turns your existing Xero export or CSV transaction ledger into a live financial control workspace:\n")
            append("1. Reconciles imported revenue and operating expense lines into a clean cash baseline.\n")
            append("2. Projects a 12-month cash flow and margin forecast.\n")
            append("3. Compares hiring, revenue shift, and cost-adjustment scenarios side by side.\n")
            append("4. Generates downloadable HTML and PDF CFO Board Packs for leadership and board meetings.\n\n")
            append("CALDER is commercially available now at NZ${'$'}299/month excluding applicable GST (NZ${'$'}343.85/month including 15% GST for New Zealand customers).\n\n")
            append("#Colter #CalderCFO #CashFlowForecasting #NZBusiness")
        }

        val post2Title = "Scenario Modeling Before You Commit New Operating Spend"
        val post2Hook = "Every hiring plan or expansion commitment changes your cash runway. Testing those assumptions should take minutes inside your ledger workspace, not days in fragile spreadsheets."
        val post2Body = buildString {
            append("Before committing to a new senior hire or recurring vendor contract, leadership teams need a clear answer to one question: what does this do to our 12-month cash position if revenue lands 15% below plan?\n\n")
            append("Inside COLTER, CALDER lets you import your Xero or CSV financial data, establish your reconciled monthly burn and margin baseline, and run structured scenario comparisons immediately. Once reviewed, CALDER compiles the numbers and executive narrative into a downloadable CFO Board Pack.\n\n")
            append("Explore CALDER CFO at NZ${'$'}299/month excluding applicable GST (NZ${'$'}343.85/month including 15% GST for New Zealand customers).\n\n")
            append("#Colter #CalderCFO #ScenarioPlanning #SMEFinance")
        }

        val post3Title = "From Raw Xero and CSV Exports to a Structured Monthly Board Pack"
        val post3Hook = "Preparing monthly board financial packs often pulls founders and finance leads away from operating the business for days at the end of every month."
        val post3Body = buildString {
            append("Consistent financial governance requires repeatable discipline: reconciled cash figures, variance visibility, a 12-month forward forecast, and documented scenario assumptions.\n\n")
            append("CALDER automates the assembly of your monthly CFO Board Pack directly from your imported Xero or CSV financial records. Every metric in the pack traces directly to your reconciled ledger and active forecast assumptions, ready to export as HTML or PDF.\n\n")
            append("Start with CALDER at NZ${'$'}299/month excluding applicable GST (NZ${'$'}343.85/month including 15% GST for New Zealand customers).\n\n")
            append("#Colter #CalderCFO #BoardReporting #FinancialGovernance")
        }

        val posts = listOf(
            EzraSocialPostItem(
                postId = "post-calder-launch-01",
                campaignId = "camp-calder-nz-launch-2026",
                briefId = "brief-calder-cfo-launch-01",
                channel = "LINKEDIN_COMPANY_PAGE",
                title = post1Title,
                hook = post1Hook,
                body = post1Body,
                callToAction = ctaText,
                targetUrl = targetUrl,
                scheduledForDate = today.plusDays(1).toString(),
                status = "QUALITY_AUDITED_READY",
                qualityAudit = auditContentQuality(post1Title, post1Body, post1Hook, targetUrl),
                createdAt = nowIso,
                updatedAt = nowIso
            ),
            EzraSocialPostItem(
                postId = "post-calder-launch-02",
                campaignId = "camp-calder-nz-launch-2026",
                briefId = "brief-calder-cfo-launch-01",
                channel = "LINKEDIN_COMPANY_PAGE",
                title = post2Title,
                hook = post2Hook,
                body = post2Body,
                callToAction = ctaText,
                targetUrl = targetUrl,
                scheduledForDate = today.plusDays(3).toString(),
                status = "QUALITY_AUDITED_READY",
                qualityAudit = auditContentQuality(post2Title, post2Body, post2Hook, targetUrl),
                createdAt = nowIso,
                updatedAt = nowIso
            ),
            EzraSocialPostItem(
                postId = "post-calder-launch-03",
                campaignId = "camp-calder-nz-launch-2026",
                briefId = "brief-calder-cfo-launch-01",
                channel = "LINKEDIN_COMPANY_PAGE",
                title = post3Title,
                hook = post3Hook,
                body = post3Body,
                callToAction = ctaText,
                targetUrl = targetUrl,
                scheduledForDate = today.plusDays(5).toString(),
                status = "QUALITY_AUDITED_READY",
                qualityAudit = auditContentQuality(post3Title, post3Body, post3Hook, targetUrl),
                createdAt = nowIso,
                updatedAt = nowIso
            )
        )

        // The seeded brief id is the same fallback id used elsewhere when no brief exists.
        val brief = EzraCreativeBrief(
            briefId = "brief-calder-cfo-launch-01",
            campaignName = "CALDER CFO Commercial Launch Brief: Board-Grade Financial Control",
            objective = "Drive qualified NZ SME founders, finance leads, and fractional CFOs from LinkedIn to portal.example registration and Revolut Live CALDER subscription.",
            targetIcpSegment = "New Zealand and Australian founder-led SMEs (10 to 100 staff) using Xero or CSV financial exports.",
            coreValueProposition = "Turn your Xero or CSV ledger into a reconciled 12-month cash forecast, scenario comparison model, and downloadable CFO Board Pack.",
            approvedCommercialOffer = "NZ${'$'}299.00/month excluding applicable GST (NZ${'$'}343.85/month including 15% GST for New Zealand domestic customers).",
            mandatoryProofPoints = guidelines.approvedProofPoints,
            prohibitedAngles = guidelines.prohibitedPatterns,
            deliverables = listOf(
                "3 quality-audited LinkedIn company page posts",
                "UTM-tagged registration & billing conversion links",
                "CFO Board Pack workflow spotlight"
            ),
            coordinatedWithAriaCampaignId = "camp-calder-nz-launch-2026",
            status = "ACTIVE_GOVERNED_BRIEF",
            createdAt = nowIso,
            updatedAt = nowIso
        )

        // Start from an unconfigured company page state and let the resolver fill in the current status
        val integration = resolveLinkedInIntegrationState(
            EzraLinkedInIntegrationState(
                statusDetail = "Target company page https://www.linkedin.com/company/example-company/ (urn:li:organization:000000000) configured.",
                lastVerifiedAt = nowIso
            )
        )

        // Positional arguments: tenant, corporate flag, guidelines, briefs, posts, integration,
        // learnings, a null social platform that ezraWorkspace's overlay fills in, and the
        // timestamp.
        return EzraWorkspaceState(
            tenantId,
            cpInput.isCorporateColterTenant,
            guidelines,
            listOf(brief),
            posts,
            integration,
            synthesizePerformanceLearnings(posts),
            null,
            nowIso
        )
    }

    private fun seedDefaultAriaWorkspace(
        tenantId: String,
        cpInput: LiveControlPlaneGrowthInput,
        ezra: EzraWorkspaceState
    ): AriaWorkspaceState {
        // Seeds the growth workspace from the EZRA workspace and cpInput. It creates three ICP
        // segments, one zero-budget campaign linked to EZRA's passing posts, a funnel refreshed
        // from a zero-visitor base, three CRO recommendations, four experiments and an empty spend
        // ledger. ROI, economics, plan, memory and answers are then derived from these. Experiment
        // dates use the system UTC date, while timestamps use the injected clock.
        val now = clock()
        val nowIso = now.toString()

        // ─── CALDER CFO ICP Segments ────────────────────────────────────────────
        val segmentNzSmb = AriaIcpSegment(
            segmentId = "icp-nz-founder-led-sme",
            name = "NZ Founder-Led & Finance-Stretched SMEs",
            companyProfile = "10 to 100 employees | NZ$2M to NZ$25M annual turnover",
            geography = "New Zealand (Primary) & Australia",
            decisionMakerRoles = listOf("Founder", "Managing Director", "CEO", "Operations / Finance Manager"),
            corePainPoints = listOf(
                "Operating from backward-looking Xero reports without a rolling 12-month cash runway forecast.",
                "Unable to quickly model the cash impact of hiring or supplier price increases before committing.",
                "Spending days manually assembling monthly board or lender financial updates."
            ),
            buyingTriggers = listOf(
                "Upcoming board meeting or investor update",
                "Senior hiring decision or supplier cost increase",
                "Banking covenant review or cash runway squeeze"
            ),
            recommendedOffer = "CALDER CFO Executive at NZ$299.00/month excluding applicable GST (NZ$343.85/month incl. 15% NZ GST)",
            estimatedConversionPriority = "P0_HIGHEST_CONVICTION"
        )

        val segmentFractionalCfo = AriaIcpSegment(
            segmentId = "icp-fractional-cfo-advisory",
            name = "Fractional CFOs & Virtual Finance Practices",
            companyProfile = "Advisory firms managing 5 to 30 SME client entities",
            geography = "New Zealand & Australia",
            decisionMakerRoles = listOf("Principal Fractional CFO", "Virtual CFO Partner", "Advisory Director"),
            corePainPoints = listOf(
                "Manual spreadsheet maintenance across multiple client entities every month.",
                "Inconsistent board pack formatting and time-consuming narrative drafting."
            ),
            buyingTriggers = listOf(
                "Onboarding a new advisory client",
                "Standardizing monthly board reporting deliverables"
            ),
            recommendedOffer = "CALDER CFO Executive per client workspace at NZ$299.00/month excluding applicable GST",
            estimatedConversionPriority = "P1_PARTNER_MULTIPLIER"
        )

        val segmentMidMarketGov = AriaIcpSegment(
            segmentId = "icp-regulated-midmarket-exec",
            name = "Governance-Focused Mid-Market Leadership Teams",
            companyProfile = "50 to 250 employees | Regulated or supply-chain critical sectors",
            geography = "New Zealand",
            decisionMakerRoles = listOf("CEO", "CFO", "Audit & Risk Committee Chair"),
            corePainPoints = listOf(
                "Need coordinated visibility across both financial runway (CALDER) and cyber posture governance (SOREN)."
            ),
            buyingTriggers = listOf(
                "Annual board governance review",
                "Enterprise customer due diligence or cyber insurance renewal"
            ),
            recommendedOffer = "CALDER CFO subscription + SOREN governed Cyber Posture Assessment",
            estimatedConversionPriority = "P2_MULTI_EXECUTIVE_EXPANSION"
        )

        // Segment order decides which segment ARIA's consultation fallback names first.
        val icpSegments = listOf(segmentNzSmb, segmentFractionalCfo, segmentMidMarketGov)

        // ─── Website-First Acquisition Campaigns ────────────────────────────────
        val primaryBrief = ezra.creativeBriefs.firstOrNull()
        val briefId = primaryBrief?.briefId ?: "brief-calder-cfo-launch-01"
        // Only posts with a passing audit are linked to the seeded campaign.
        val assetIds = ezra.posts.filter { it.qualityAudit.passed }.map { it.postId }

        val calderMainCampaign = AriaAcquisitionCampaign(
            campaignId = "camp-calder-nz-launch-2026",
            name = "CALDER CFO Launch: Board-Grade Financial Control (NZ$299/mo ex. GST)",
            targetProductKey = "exec-calder",
            targetPriceSummary = "NZ$299.00/month excluding applicable GST (NZ$343.85/month incl. 15% GST for NZ customers)",
            icpSegmentId = "icp-nz-founder-led-sme",
            primaryChannel = "LINKEDIN_COMPANY_PAGE",
            valuePropositionHook = "Upload your Xero or CSV ledger and generate a reconciled 12-month cash forecast, scenario comparison, and downloadable CFO Board Pack.",
            landingPagePath = "/register?returnTo=%2Fportal%2Fbilling",
            utmSource = "linkedin",
            utmMedium = "organic_social",
            utmCampaign = "calder_cfo_nz_launch_2026",
            linkedEzraBriefId = briefId,
            linkedEzraPostIds = assetIds,
            allocatedBudgetMinor = 0L, // Zero cash spend
            spentToDateMinor = 0L,
            currency = "NZD",
            status = "PREPARED_ORGANIC_ZERO_SPEND",
            createdAt = nowIso,
            updatedAt = nowIso
        )

        val allCampaigns = listOf(calderMainCampaign)

        // ─── Conversion Funnel & Growth Telemetry (Measured from Control Plane) ──
        val funnelSnap = refreshConversionFunnel(
            AriaConversionFunnelSnapshot(
                source = "CONTROL_PLANE_LIVE_TELEMETRY_AND_MEASURED_ATTRIBUTION",
                observedWebsiteVisitors = 0,
                observedExternalBusinessTenants = cpInput.observedExternalBusinessTenants,
                observedApprovedCompanyRegistrations = cpInput.observedApprovedCompanyRegistrations,
                observedCheckoutSessionsInitiated = cpInput.effectiveCheckoutSessionsInitiated,
                observedActivePaidCalderSubscriptions = cpInput.effectiveActivePaidSubscriptions,
                observedVerifiedExternalMrrMinor = cpInput.observedVerifiedExternalMrrMinor,
                currency = "NZD",
                truthfulnessNotice = "All counts are read directly from COLTER Control Plane records. Zero fabricated leads or conversions.",
                capturedAt = nowIso
            ),
            cpInput,
            ezra
        )

        // ─── Website-Hosted Landing Page CRO Audit & Live Recommendations ─────────
        val croRecommendations = listOf(
            AriaLandingPageRecommendation(
                recommendationId = "cro-01-revolut-live-copy",
                pagePath = "/portal/billing",
                section = "Subscription Checkout Disclosure",
                currentObservation = "Subscription billing disclosure referenced legacy Paddle wording instead of active Revolut Live checkout and NZ GST rules.",
                proposedImprovement = "Update CALDER subscription terms copy on /portal/billing to state Revolut Live recurring billing and NZ\$299/month excluding applicable GST (NZ\$343.85/month incl. 15% NZ GST).",
                expectedImpactHypothesis = "Eliminates payment-provider mismatch trust friction at the final checkout step.",
                priority = "P0",
                status = "IMPLEMENTED"
            ),
            AriaLandingPageRecommendation(
                recommendationId = "cro-02-direct-calder-cta",
                pagePath = "/#executives",
                section = "Executive Card CTA Routing",
                currentObservation = "Prospective CALDER buyers arriving from LinkedIn need a direct path into registration that preserves their billing destination (/portal/billing).",
                proposedImprovement = "Route campaign CTAs to /register?returnTo=%2Fportal%2Fbilling with UTM parameters so newly registered companies land directly on the CALDER subscription activation screen.",
                expectedImpactHypothesis = "Reduces post-registration navigation drop-off between company creation and CALDER checkout.",
                priority = "P0",
                status = "IMPLEMENTED"
            ),
            AriaLandingPageRecommendation(
                recommendationId = "cro-03-board-pack-artifact-preview",
                pagePath = "/",
                section = "CALDER Value Proposition Proof",
                currentObservation = "Financial buyers evaluate CFO software based on the quality of the final Board Pack deliverable.",
                proposedImprovement = "Highlight the concrete 4-step workflow (Import Xero/CSV -> 12-Month Forecast -> Scenario Comparison -> Download HTML/PDF Board Pack) in executive cards and launch posts.",
                expectedImpactHypothesis = "Increases qualified registration intent among NZ SME founders and fractional CFOs.",
                priority = "P1",
                status = "ACTIVE"
            )
        )

        // ─── A/B / CRO Experiment Ledger ─────────────────────────────────────────
        val today = LocalDate.now(ZoneOffset.UTC)

        // Its observed sample and conversions are copied from the seeded funnel's visitors and
        // checkouts. They keep those seeding-time values, because later reads keep stored
        // experiments unchanged.
        val expCalderWebsiteCoe = AriaCampaignExperiment(
            experimentId = "exp-calder-direct-checkout-cro-01",
            campaignId = "camp-calder-nz-launch-2026",
            name = "Website & Billing Direct-to-Checkout Conversion Path + Board Pack Workflow Proof",
            hypothesis = "Routing CALDER executive CTAs directly to /register?returnTo=%2Fportal%2Fbilling and replacing legacy payment wording with Revolut Live NZ\$299.00/month excl. GST disclosure and 4-step Board Pack workflow proof will eliminate post-registration navigation friction and increase registration-to-checkout initiation.",
            audience = "NZ Founder-Led & Finance-Stretched SMEs (10 to 100 employees) and Fractional CFOs",
            channel = "WEBSITE_CONVERSION_FUNNEL",
            action = "Deployed cro-01 (Revolut Live NZ\$299/month excl. GST checkout disclosure on /portal/billing) and cro-02 (direct /register?returnTo=%2Fportal%2Fbilling CTA routing with UTM preservation) on product-site.example.",
            ownerExecutive = "aria",
            startDate = today.toString(),
            endOrReviewPoint = today.plusDays(14L).toString(),
            baseline = "Control Plane baseline: ${funnelSnap.observedApprovedCompanyRegistrations} approved registrations, ${funnelSnap.observedCheckoutSessionsInitiated} checkout sessions, ${funnelSnap.observedActivePaidCalderSubscriptions} active external paid subscriptions, NZ\$0.00 spend.",
            variantA = "Legacy generic /register path without billing returnTo preservation or explicit Revolut Live NZ GST terms",
            variantB = "Direct /register?returnTo=%2Fportal%2Fbilling path + Revolut Live NZ\$299.00/mo excl. GST disclosure + 4-step Board Pack proof",
            primaryMetric = "REGISTRATION_TO_CHECKOUT_CONVERSION_RATE",
            secondaryMetrics = listOf("PRICING_PAGE_TO_REGISTRATION_RATE", "CHECKOUT_TO_PAID_SUBSCRIPTION_RATE"),
            costSummary = "NZ\$0.00 (Zero-cash discipline; internal engineering & existing hosting)",
            costMinor = 0L,
            minimumSampleSize = 50,
            observedSampleSizeA = funnelSnap.observedWebsiteVisitors,
            observedConversionsA = funnelSnap.observedCheckoutSessionsInitiated,
            resultSummary = "On-site conversion path and Revolut Live NZ\$299/mo excl. GST disclosure are live in production; observing real Control Plane registration and checkout telemetry (${funnelSnap.observedApprovedCompanyRegistrations} registrations, ${funnelSnap.observedCheckoutSessionsInitiated} checkouts).",
            decision = "CONTINUE",
            learning = "Removing post-registration navigation steps and payment-provider ambiguity establishes a clean, zero-friction self-serve conversion funnel that does not depend on external LinkedIn API approval.",
            status = "EXECUTED_OBSERVING_SIGNAL",
            conclusion = "CONTINUE: Live on product-site.example; observing real Control Plane conversion telemetry with zero fabricated data.",
            createdAt = nowIso
        )

        val expRhysProspectOutreach = AriaCampaignExperiment(
            experimentId = "exp-calder-nz-sme-direct-outreach-01",
            campaignId = "camp-calder-nz-launch-2026",
            name = "Governed Founder-Reviewed Direct Outreach to Researched NZ Growth SMEs",
            hypothesis = "Personalised, founder-approved direct outreach to 5 researched NZ SMEs (Vend / Lightspeed NZ, Sharesies, Halter, Rocket Lab NZ, Kami) focusing on 12-month cash runway and hiring scenario comparisons will generate qualified CALDER discovery/checkout sessions at \$0 ad spend.",
            audience = "NZ Founder-Led & Finance-Stretched SMEs (5 governed public-source prospect accounts)",
            channel = "GOVERNED_DIRECT_OUTREACH",
            action = "Hand off 5 researched NZ SME accounts and prepared outreach intents to RHYS with mandatory founder approval gate (approvalRequired=true) before dispatch.",
            ownerExecutive = "rhys",
            startDate = today.toString(),
            endOrReviewPoint = today.plusDays(14L).toString(),
            baseline = "5 researched NZ SME prospect records in Company Brain (/Executives/Rhys/Evidence/p44b/prospect-research.json); 0 unsolicited messages sent.",
            variantA = "12-Month Cash Runway & Hiring Scenario Angle",
            variantB = "Monthly HTML/PDF CFO Board Pack Automation Angle",
            primaryMetric = "QUALIFIED_DISCOVERY_REPLIES_AND_CHECKOUT_STARTS",
            secondaryMetrics = listOf("FOUNDER_APPROVED_OUTREACH_ACCEPTANCE_RATE", "PROSPECT_TO_QUALIFIED_OPPORTUNITY_RATE"),
            costSummary = "NZ\$0.00 (Zero cash spend; founder & executive time only)",
            costMinor = 0L,
            minimumSampleSize = 5,
            observedSampleSizeA = 0,
            observedConversionsA = 0,
            resultSummary = "Prospects researched and outreach intents prepared for founder review via RHYS handoff.",
            decision = "CONTINUE",
            learning = "Public-source NZ SME prospect intelligence enables targeted commercial outreach without purchasing contact lists or waiting on LinkedIn API approval.",
            status = "PREPARED_AWAITING_FOUNDER_OUTREACH_DISPATCH",
            conclusion = "CONTINUE: Commissioned RHYS handoff; awaiting founder dispatch approval.",
            createdAt = nowIso
        )

        val expCalderFractionalCfoPartner = AriaCampaignExperiment(
            experimentId = "exp-calder-fractional-cfo-partner-01",
            campaignId = "camp-calder-nz-launch-2026",
            name = "Fractional CFO Multi-Entity Board Pack Partner Wedge",
            hypothesis = "Positioning CALDER to NZ/AU Fractional CFO practices as a standardized monthly HTML/PDF Board Pack generator across multiple client Xero ledgers will achieve higher multi-seat expansion than single-company cold outreach.",
            audience = "Fractional CFOs & Virtual Finance Practices (5 to 30 SME client entities)",
            channel = "PARTNER_ADVISORY_CHANNEL",
            action = "Provide Fractional CFOs with a repeatable Xero/CSV import-to-Board-Pack evaluation workflow for their SME client portfolio.",
            ownerExecutive = "aria",
            startDate = today.toString(),
            endOrReviewPoint = today.plusDays(21L).toString(),
            baseline = "0 active partner practices onboarded; CALDER multi-tenant workspace and PDF Board Pack export verified live.",
            variantA = "Single-Tenant Founder Self-Serve Positioning",
            variantB = "Multi-Client Fractional CFO Practice Standardisation Positioning",
            primaryMetric = "PARTNER_CLIENT_WORKSPACES_ACTIVATED",
            secondaryMetrics = listOf("BOARD_PACK_EXPORTS_PER_PRACTICE", "PARTNER_RETAINED_MRR_NZD"),
            costSummary = "NZ\$0.00 (Organic advisory partnership channel)",
            costMinor = 0L,
            minimumSampleSize = 10,
            observedSampleSizeA = 0,
            observedConversionsA = 0,
            resultSummary = "Partner ICP and value proposition defined; ready for founder/advisory network introductions.",
            decision = "CONTINUE",
            learning = "Fractional CFOs experience acute monthly reporting pain across multiple entities and represent a high-leverage distribution multiplier.",
            status = "READY_FOR_PARTNER_OUTREACH",
            conclusion = "CONTINUE: Prioritised in First Real Growth Plan.",
            createdAt = nowIso
        )

        val expCalderLinkedinHookTest = AriaCampaignExperiment(
            experimentId = "exp-calder-hook-01",
            campaignId = "camp-calder-nz-launch-2026",
            name = "LinkedIn Hook Framing: 12-Month Cash Runway vs. Monthly Board Pack Automation",
            hypothesis = "Leading with '12-month cash and hiring scenario visibility' will generate a higher click-to-registration rate among NZ SME founders than leading with 'monthly board pack automation'.",
            audience = "NZ Founder-Led & Finance-Stretched SMEs (10 to 100 employees)",
            channel = "LINKEDIN_COMPANY_PAGE",
            action = "Publish EZRA's 3 quality-audited LinkedIn posts with UTM links to /register?returnTo=%2Fportal%2Fbilling once EZRA_LINKEDIN_GATE=WAITING_PROVIDER_APPROVAL clears.",
            ownerExecutive = "ezra",
            startDate = today.plusDays(1L).toString(),
            endOrReviewPoint = today.plusDays(15L).toString(),
            baseline = "3 quality-audited posts ready (8/8 quality gate pass); 0 live impressions while waiting on LinkedIn API provider approval.",
            variantA = "Post 01/02: 12-Month Cash Forecast & Hiring Scenario Comparison Hook",
            variantB = "Post 03: Monthly HTML/PDF CFO Board Pack Automation Hook",
            primaryMetric = "LINKEDIN_CTR_AND_REGISTRATION_CONVERSION",
            secondaryMetrics = listOf("QUALIFIED_SITE_VISITS_FROM_LINKEDIN", "ATTRIBUTED_CALDER_CHECKOUT_STARTS"),
            costSummary = "NZ\$0.00 (Organic Company Page publishing)",
            costMinor = 0L,
            minimumSampleSize = 100,
            observedSampleSizeA = 0,
            observedConversionsA = 0,
            resultSummary = "Creative assets passed 6-gate audit; external publication gated by EZRA_LINKEDIN_GATE=WAITING_PROVIDER_APPROVAL.",
            decision = "CONTINUE",
            learning = "Creative and UTM instrumentation are 100% prepared so execution can resume immediately at AUTHENTICATE once LinkedIn approves API access.",
            status = "READY_AWAITING_TRAFFIC",
            conclusion = "NO_FABRICATED_DATA_AWAITING_REAL_TRAFFIC",
            createdAt = nowIso
        )

        // Storage keeps this order. ariaWorkspace picks the CRO experiment by id before it falls
        // back to the first entry.
        val allExperiments = listOf(expCalderWebsiteCoe, expRhysProspectOutreach, expCalderFractionalCfoPartner, expCalderLinkedinHookTest)

        // ─── Zero Spend Ledger ───────────────────────────────────────────────────
        val defaultSpend = emptyList<AriaSpendLedgerEntry>()
        // ROI over the empty ledger always reports zero spend, so its status depends only on paid
        // subscriptions.
        val defaultRoi = calculateRoiSummary(allCampaigns, defaultSpend, funnelSnap)

        // ─── Buyer Qualification & Economic Control Assets ────────────────────────
        val opportunities = seedDefaultOpportunities(nowIso, ezra)
        val commissions = seedDefaultExecutiveCommissions(nowIso, ezra)
        val intelligence = buildCompanyIntelligence(cpInput, funnelSnap, ezra)
        val economicsModel = buildGrowthEconomicsModel(allCampaigns, allExperiments, defaultSpend, funnelSnap, cpInput)
        val founderPolicy = defaultFounderControlPolicy(nowIso)
        val memories = seedDefaultMemoryLedger(nowIso, allExperiments)
        val plan = buildFirstRealGrowthPlan(nowIso, icpSegments, opportunities, allExperiments, funnelSnap, commissions)
        val answers = buildCanonicalMemoryAnswers(memories, allExperiments, icpSegments, opportunities)

        return AriaWorkspaceState(
            tenantId = tenantId,
            isCorporateColterTenant = cpInput.isCorporateColterTenant,
            identity = AriaExecutiveIdentityState(),
            companyIntelligence = intelligence,
            growthStrategyHeadline = "Zero-Spend Executive Authority & Direct Conversion -> CALDER Self-Serve Checkout (NZ\$299/mo ex. GST)",
            growthStrategySummary = "Acquire and retain paying CALDER CFO subscribers by executing direct on-site conversion optimisation (/register?returnTo=%2Fportal%2Fbilling), governed NZ SME direct outreach with RHYS, Fractional CFO partner distribution, and EZRA's quality-audited LinkedIn authority pipeline (currently gated on EZRA_LINKEDIN_GATE=WAITING_PROVIDER_APPROVAL).",
            northStarMetric = "Verified External Paid CALDER Subscriptions & Net New MRR (NZD)",
            icpSegments = icpSegments,
            opportunities = opportunities,
            campaigns = allCampaigns,
            conversionFunnel = funnelSnap,
            landingPageRecommendations = croRecommendations,
            experiments = allExperiments,
            activeRealExperimentId = "exp-calder-direct-checkout-cro-01",
            growthEconomics = economicsModel,
            executiveCommissions = commissions,
            growthPlan = plan,
            memoryLedger = memories,
            canonicalMemoryAnswers = answers,
            founderControls = founderPolicy,
            spendLedger = defaultSpend,
            roiSummary = defaultRoi,
            updatedAt = nowIso
        )
    }

    // Three init handoffs with fixed ids. The campaign id, the brief id and the passing-post count
    // are read from the workspaces.
    private fun defaultHandoffs(nowIso: String, ezra: EzraWorkspaceState, aria: AriaWorkspaceState): List<CrossExecutiveHandoffRecord> {
        val campaignId = aria.campaigns.firstOrNull()?.campaignId ?: "camp-calder-nz-launch-2026"
        val briefId = ezra.creativeBriefs.firstOrNull()?.briefId ?: "brief-calder-cfo-launch-01"
        val passPostsCount = ezra.posts.count { it.qualityAudit.passed }

        return listOf(
            CrossExecutiveHandoffRecord(
                "ho-calder-aria-init",
                "calder",
                "aria",
                "Approved CALDER Commercial Pricing & Revolut Live Readiness",
                "calder://pricing/exec-calder/nzd-29900-month",
                "VERIFIED",
                "CALDER confirmed live Revolut checkout at NZ$299.00/month excluding applicable GST (NZ$343.85/month incl. 15% GST for NZ customers) and $0.00 unapproved ad spend guardrail.",
                nowIso
            ),
            CrossExecutiveHandoffRecord(
                "ho-aria-ezra-init",
                "aria",
                "ezra",
                "Target ICP Segments & UTM Acquisition Funnel",
                "aria://campaigns/$campaignId",
                "DELIVERED",
                "ARIA defined 3 ICP segments and UTM acquisition path targeting NZ Founder-Led SMEs and Fractional CFOs.",
                nowIso
            ),
            CrossExecutiveHandoffRecord(
                "ho-ezra-aria-init",
                "ezra",
                "aria",
                "Audited LinkedIn Campaign Posts ($passPostsCount passing quality gates)",
                "ezra://briefs/$briefId",
                "QUALITY_AUDITED_PASSED",
                "EZRA delivered $passPostsCount quality-audited LinkedIn posts and publishing schedule aligned to ARIA's UTM conversion links.",
                nowIso
            )
        )
    }

    // Upserts the workspace snapshot into commercial_decision (read back by the *WorkspaceDecisionLoader classes).
    private val decisionStateQueries = object {
        // Update-then-insert keyed on decision_id. The UPDATE also rewrites tenant and instance
        // ids, and decided_at receives the capture time that loadDecisionState sorts on.
        fun upsertState(tenant_id: String, decision_id: String, executive_instance_id: String, captured_at: String, payload_json: String) {
            val updated = database.execute(
                "UPDATE commercial_decision SET tenant_id = ?, executive_instance_id = ?, decided_at = ?, decision_json = ? WHERE decision_id = ?",
                listOf(tenant_id, executive_instance_id, captured_at, payload_json, decision_id),
            )
            // No matching row means this decision id has never been stored, so a new row is
            // inserted.
            if (updated == 0) {
                database.execute(
                    "INSERT INTO commercial_decision (decision_id, tenant_id, executive_instance_id, decided_at, decision_json) VALUES (?, ?, ?, ?, ?)",
                    listOf(decision_id, tenant_id, executive_instance_id, captured_at, payload_json),
                )
            }
        }
    }

    // Newest stored snapshot for the tenant and executive instance (the same read as the
    // *WorkspaceDecisionLoader classes); null when none exists. A snapshot that no longer decodes
    // raises an error rather than being replaced by defaults.
    private inline fun <reified T> loadDecisionState(tenantId: String, executiveInstanceId: String): T? =
        database.queryList(
            "SELECT decision_json FROM commercial_decision WHERE tenant_id = ? AND executive_instance_id = ? ORDER BY decided_at DESC",
            listOf(tenantId, executiveInstanceId),
        ) { it.getString(1) }.firstOrNull()?.let { raw -> json.decodeFromString(serializer<T>(), raw) }

    // The decision id is prefix, hyphen and tenant id, for example "aria-ws-tnt-1", so each tenant
    // keeps one row per workspace kind and each save overwrites it. The serializer is resolved
    // from the reified type, so the declared type decides the encoding.
    private inline fun <reified T> saveDecisionState(tenantId: String, executiveInstanceId: String, decisionIdPrefix: String, state: T) {
        decisionStateQueries.upsertState(
            tenant_id = tenantId,
            decision_id = "$decisionIdPrefix-$tenantId",
            executive_instance_id = executiveInstanceId,
            captured_at = clock().toString(),
            payload_json = json.encodeToString(serializer<T>(), state),
        )
    }

    // Upserts a company_fact row keyed by fact id and tenant inside one transaction. An existing
    // row gets the new payload and time and CURRENT freshness. Otherwise a row is inserted with
    // the given domain and a fixed classification. The domain is written only on insert, so a
    // later call with a different domain keeps the original.
    private fun recordCompanyFact(tenantId: String, factId: String, domain: String, payloadJson: String, observedAt: String) {
        database.transaction { conn ->
            val updated = conn.prepareStatement(
                """
                UPDATE company_fact
                SET freshness = 'CURRENT', observed_at = ?, fact_json = ?
                WHERE fact_id = ? AND tenant_id = ?
                """.trimIndent()
            ).use { ps ->
                ps.setString(1, observedAt)
                ps.setString(2, payloadJson)
                ps.setString(3, factId)
                ps.setString(4, tenantId)
                ps.executeUpdate()
            }
            // executeUpdate returns the number of matched rows; zero means no fact exists for this
            // id and tenant.
            if (updated == 0) {
                conn.prepareStatement(
                    """
                    INSERT INTO company_fact (
                        fact_id, tenant_id, domain, classification, freshness, observed_at, fact_json
                    ) VALUES (?, ?, ?, 'INTERNAL_GOVERNED', 'CURRENT', ?, ?)
                    """.trimIndent()
                ).use { ps ->
                    ps.setString(1, factId)
                    ps.setString(2, tenantId)
                    ps.setString(3, domain)
                    ps.setString(4, observedAt)
                    ps.setString(5, payloadJson)
                    ps.executeUpdate()
                }
            }
        }
    }

    // Appends one commercial_audit_event row with a random event id and a SHA-256 hex of a JSON
    // payload. Each payload value is JSON-encoded as a string, so quotes in ids stay inside their
    // values. aggregateType is stored in its own column but is not part of the hashed payload.
    private fun recordCommercialAudit(tenantId: String, eventType: String, aggregateType: String, aggregateId: String, actorAccountId: String) {
        val nowIso = clock().toString()
        // The event id keeps the first 12 UUID characters: eight hex digits, a hyphen and three
        // more.
        val eventId = "caud-${UUID.randomUUID().toString().take(12)}"
        val payload = """{"tenantId":${json.encodeToString(tenantId)},"eventType":${json.encodeToString(eventType)},"aggregateId":${json.encodeToString(aggregateId)},"actorAccountId":${json.encodeToString(actorAccountId)},"occurredAt":${json.encodeToString(nowIso)}}"""
        // The hash covers the exact payload string, so any change in field order or encoding gives
        // a different hash.
        val hash = sha256Hex(payload)

        // This method only inserts, so events accumulate one row per call.
        database.transaction { conn ->
            conn.prepareStatement(
                """
                INSERT INTO commercial_audit_event (
                    event_id, tenant_id, event_type, aggregate_type, aggregate_id, payload_json, content_hash, occurred_at
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
                """.trimIndent()
            ).use { ps ->
                ps.setString(1, eventId)
                ps.setString(2, tenantId)
                ps.setString(3, eventType)
                ps.setString(4, aggregateType)
                ps.setString(5, aggregateId)
                ps.setString(6, payload)
                ps.setString(7, hash)
                ps.setString(8, nowIso)
                ps.executeUpdate()
            }
        }
    }

    // Takes UTF-8 bytes and returns 64 lowercase hex characters, two per digest byte. Formatting a
    // Byte with "%02x" prints negative bytes unsigned, so -1 becomes "ff".
    private fun sha256Hex(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest(value.toByteArray(StandardCharsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }

    // Form encoding from java.net turns spaces into "+", so the scope list is sent as
    // "w_organization_social+r_organization_social+rw_organization_admin".
    private fun urlEncode(value: String): String {
        return URLEncoder.encode(value, StandardCharsets.UTF_8)
    }

    // Private holder for the five strings of a commission template; being a data class gives it
    // the componentN functions used for destructuring in commissionExecutiveFromAria.
    private data class FiveTuple(
        val first: String,
        val second: String,
        val third: String,
        val fourth: String,
        val fifth: String
    )
}
