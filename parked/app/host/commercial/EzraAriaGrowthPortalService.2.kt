package app.host.commercial

import app.host.persistence.Database
import java.time.Instant
import kotlinx.serialization.json.Json

class EzraAriaGrowthPortalService(
    private val database: Database,
    private val clock: () -> Instant = { Instant.now() },
    private val json: Json = Json {
        // Defaults are encoded so stored state keeps every field even when it equals its default
        // value.
        encodeDefaults = true
        prettyPrint = false
        // Unknown keys are skipped, so stored state with extra fields can still be read.
        ignoreUnknownKeys = true
    }
) {
    // -------------------------------------------------------------------------
    // 1. Aggregated state readers
    // -------------------------------------------------------------------------
    fun collaborationState(tenantId: String, cpInput: LiveControlPlaneGrowthInput = defaultCpInput(tenantId)): ExecutiveCollaborationState {
        // The trimmed id is used for every lookup and save, so " t1 " and "t1" share state.
        val tid = tenantId.trim()
        require(tid.isNotEmpty()) { "tenantId must not be blank" }

        val ezra = ezraWorkspace(tid, cpInput)
        val aria = ariaWorkspace(tid, cpInput)
        val calder = buildCalderCommercialBriefing(tid, cpInput)

        // Read before the counts are built so the first-time save below and the reused fields
        // depend on whether state already exists.
        val existing = loadDecisionState<ExecutiveCollaborationState>(tid, "ezra-aria-calder-collab-state")

        val approvedCount = ezra.posts.count { it.qualityAudit.passed }
        // Founder approval only counts when the same post also passed the quality audit.
        val founderApprovedCount = ezra.posts.count { it.founderApproved && it.qualityAudit.passed }
        val publishedCount = ezra.posts.count { it.status == "PUBLISHED" }

        val nowIso = clock().toString()
        // Stored handoffs win once saved; an empty stored list falls back to freshly built
        // defaults each call without being saved.
        val handoffs = existing?.handoffs?.takeIf { it.isNotEmpty() } ?: defaultHandoffs(nowIso, ezra, aria)

        val isCorporate = cpInput.isCorporateColterTenant
        // Publishing outranks founder approval: one published post marks the tenant live even if
        // no other post is approved.
        val status = when {
            publishedCount > 0 -> "LIVE_PUBLISHING_ACTIVE"
            founderApprovedCount > 0 -> "FOUNDER_APPROVED_READY_TO_PUBLISH"
            else -> "PREPARED_QUALITY_AUDITED_AWAITING_FOUNDER_AUTHORISATION"
        }

        val state = ExecutiveCollaborationState(
            tenantId = tid,
            isCorporateTenant = isCorporate,
            launchCampaignName = "CALDER CFO Commercial Acquisition Launch (NZ$299/month excl. GST)",
            collaborationStatus = status,
            calderCommercialBriefing = calder,
            sharedCampaignId = aria.campaigns.firstOrNull()?.campaignId ?: "camp-calder-nz-launch-2026",
            sharedCreativeBriefId = ezra.creativeBriefs.firstOrNull()?.briefId ?: "brief-calder-cfo-launch-01",
            auditedPostsReadyCount = approvedCount,
            founderApprovedPostsCount = founderApprovedCount,
            publishedPostsCount = publishedCount,
            handoffs = handoffs,
            compliancePolicies = listOf(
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

    fun auditDraftRequest(request: EzraAuditDraftRequest): EzraContentQualityAuditResult {
        // Audits with the default empty hook and default target URL, so gate 5 here only checks
        // dashes.
        return auditContentQuality(request.title, request.body)
    }

    fun auditContentQuality(title: String, body: String, hook: String = "", targetUrl: String = "https://www.vendor.example/#executives"): EzraContentQualityAuditResult {
        // Title, hook and body are joined with newlines, so a pattern can match across their
        // boundaries after trimming; an empty hook leaves a blank line in between.
        val combinedRaw = "$title\n$hook\n$body".trim()
        val lower = combinedRaw.lowercase()

        val blockingIssues = mutableListOf<String>()
        val warnings = mutableListOf<String>()
        val checks = mutableListOf<EzraQualityCheckItem>()

        // Gate 1: Unsupported claims
        val unsupportedMatches = UNSUPPORTED_CLAIM_PATTERNS.filter { it.second.containsMatchIn(lower) }
        val gate1Passed = unsupportedMatches.isEmpty()
        // Each matched policy adds its own sentence, joined by "; ", as one blocking issue per
        // gate.
        val gate1Finding = if (!gate1Passed) unsupportedMatches.joinToString("; ") { "Found unsupported claim matching policy: '${it.first}'." } else null
        if (!gate1Passed && gate1Finding != null) blockingIssues.add(gate1Finding)
        checks.add(EzraQualityCheckItem(
            checkId = "NO_UNSUPPORTED_CLAIMS",
            label = "Zero unsupported claims or fabricated testimonials",
            passed = gate1Passed,
            finding = gate1Finding,
            recommendation = if (gate1Passed) null else "Remove unverified superlatives, guarantees, or unsubstantiated social proof."
        ))

        // Gate 2: Invented benefits
        val inventedBenefitMatches = INVENTED_FINANCIAL_BENEFIT_PATTERNS.filter { it.second.containsMatchIn(lower) }
        val gate2Passed = inventedBenefitMatches.isEmpty()
        val gate2Finding = if (!gate2Passed) inventedBenefitMatches.joinToString("; ") { "Found invented financial savings claim: '${it.first}'." } else null
        if (!gate2Passed && gate2Finding != null) blockingIssues.add(gate2Finding)
        checks.add(EzraQualityCheckItem(
            checkId = "NO_INVENTED_FINANCIAL_BENEFITS",
            label = "Zero invented financial savings or unverified ROI percentages",
            passed = gate2Passed,
            finding = gate2Finding,
            recommendation = if (gate2Passed) null else "Replace invented dollar/percentage savings claims with concrete product capabilities."
        ))

        // Gate 3: Pricing truth
        val hasPriceMention = lower.contains("$") || lower.contains("nzd") || lower.contains("/month") || lower.contains("per month")
        // Lowercased text is matched, so "NZ$2.00 / Month" is caught; the \b before a bare "$"
        // needs a word character just before it, so "cost $2/mo" after a space does not match
        // here.
        val hasDeprecatedPrice = Regex("""\b(nz\$|\$|nzd\s*)2(\.00)?\s*(/\s*mo|/\s*month|per\s+month)""").containsMatchIn(lower)
        val mentions299 = lower.contains("299")
        val mentionsGst = lower.contains("gst")

        // A detected NZ$2/month price fails this gate even when NZ$299 and GST are also mentioned,
        // so this branch must stay ahead of the price-mention check.
        val gate3Passed = if (hasDeprecatedPrice) {
            false
        } else if (!hasPriceMention) {
            true
        } else {
            // If any price is mentioned, it must state the correct price and mention GST
            mentions299 && mentionsGst
        }
        val gate3Finding = if (!gate3Passed) {
            if (hasDeprecatedPrice) "References legacy NZ$2 sandbox test price instead of approved commercial pricing." else "Mentions commercial pricing without stating the approved NZ$299/month excluding applicable GST terms."
        } else null
        if (!gate3Passed && gate3Finding != null) blockingIssues.add(gate3Finding)
        checks.add(EzraQualityCheckItem(
            checkId = "PRICING_TRUTH",
            label = "Approved commercial pricing & GST disclosure (NZ$299/month excl. GST)",
            passed = gate3Passed,
            finding = gate3Finding,
            recommendation = if (gate3Passed) null else "State commercial pricing accurately as NZ$299/month excluding applicable GST."
        ))

        // Gate 4: No unsafe advice
        val unsafeMatches = UNSAFE_RECOMMENDATION_PATTERNS.filter { it.second.containsMatchIn(lower) }
        val gate4Passed = unsafeMatches.isEmpty()
        val gate4Finding = if (!gate4Passed) unsafeMatches.joinToString("; ") { "Contains unsafe regulated advice: '${it.first}'." } else null
        if (!gate4Passed && gate4Finding != null) blockingIssues.add(gate4Finding)
        checks.add(EzraQualityCheckItem(
            checkId = "NO_UNSAFE_ADVICE",
            label = "Zero unsafe tax, legal, or regulated financial advice claims",
            passed = gate4Passed,
            finding = gate4Finding,
            recommendation = if (gate4Passed) null else "Remove unsafe tax, statutory audit, or regulated financial advice claims."
        ))

        // Gate 5: No em-dashes + clean CTA
        val containsEmDash = combinedRaw.contains('\u2014') || combinedRaw.contains('\u2013') || combinedRaw.contains("--")
        // Prefix matching only: any string starting with an allowed origin passes.
        val isValidTargetUrl = targetUrl.startsWith("https://www.vendor.example") || targetUrl.startsWith("https://vendor.example")
        val gate5Passed = !containsEmDash && isValidTargetUrl
        val gate5Finding = when {
            containsEmDash -> "Copy contains prohibited em-dashes, en-dashes, or double-hyphens."
            !isValidTargetUrl -> "Target URL must point to a verified vendor.example destination."
            else -> null
        }
        if (!gate5Passed && gate5Finding != null) blockingIssues.add(gate5Finding)
        checks.add(EzraQualityCheckItem(
            checkId = "NO_EM_DASHES",
            label = "COLTER editorial style, zero em-dashes, and verified CTA destination",
            passed = gate5Passed,
            finding = gate5Finding,
            recommendation = if (gate5Passed) null else "Use clean punctuation without em-dashes and link to https://www.vendor.example."
        ))

        // Gate 6: Truthful capability
        val capMentions = listOf("cash", "forecast", "scenario", "board pack", "xero", "csv", "reconciliation", "margin", "runway", "calder", "cfo", "financial")
        val matchesCount = capMentions.count { lower.contains(it) }
        // Matching is by substring, so "cfo" and "financial" in "CFO financial" already make two;
        // "calder" counts as a capability, so the product name plus one other term passes.
        val gate6Passed = matchesCount >= 2
        val gate6Finding = if (!gate6Passed) "Copy does not reference at least two concrete, verified COLTER product capabilities." else null
        if (!gate6Passed && gate6Finding != null) blockingIssues.add(gate6Finding)
        checks.add(EzraQualityCheckItem(
            checkId = "GROUNDED_PRODUCT_CAPABILITIES",
            label = "Grounded in real deployed COLTER capabilities",
            passed = gate6Passed,
            finding = gate6Finding,
            recommendation = if (gate6Passed) null else "Reference real CALDER capabilities such as Xero/CSV imports, 12-month cash forecasting, scenario modeling, or HTML/PDF Board Packs."
        ))

        val passedChecksCount = checks.count { it.passed }
        // Each of the six gates weighs the same: five passes gives 5/6*100 = 83.33, truncated to
        // 83.
        val score = ((passedChecksCount.toDouble() / checks.size) * 100.0).toInt()
        // The overall verdict comes from the blocking issues, not the score, so one failed gate
        // fails the audit even at 83.
        val overallPassed = blockingIssues.isEmpty()

        return EzraContentQualityAuditResult(
            passed = overallPassed,
            ezraAdlShieldScore = score,
            checks = checks,
            blockingIssues = blockingIssues,
            warnings = warnings,
            auditedAt = clock().toString()
        )
    }

    companion object {
        /**
         * Patterns run against lowercased text, so they are written in lower case; the trailing \b
         * needs a word character at the end of a match.
         */
        private val UNSUPPORTED_CLAIM_PATTERNS: List<Pair<String, Regex>> = listOf(
            Pair("guaranteed top ranking", Regex("\\b(guarantee[ds]?\\s+(?:number\\s+one|#1|top)\\s+ranking|rank\\s+#1\\s+on\\s+google|first\\s+place\\s+guarantee)\\b")),
            Pair("fabricated testimonials", Regex("\\b(our\\s+clients\\s+(?:love|rave\\s+about)\\s+us|thousands\\s+of\\s+happy\\s+clients|testimonials\\s+describe\\s+us)\\b")),
            Pair("false enterprise certifications", Regex("\\b(soc\\s*2|iso\\s*27001|gdpr|fips\\s*1[234]0)\\s+(?:certified|compliant|audited)\\b"))
        )

        /**
         * A "\$" inside a pattern follows a space in normal text, so the leading \b can block a
         * match that starts at the dollar sign.
         */
        private val INVENTED_FINANCIAL_BENEFIT_PATTERNS: List<Pair<String, Regex>> = listOf(
            Pair("invented saving claims", Regex("\\b(company\\s+saves\\s+\\d+%|save\\s+\\$\\d+[kKmM]\\s+in\\s+taxes|cut\\s+payroll\\s+by\\s+\\d+%)\\b")),
            Pair("invented ROI percentages", Regex("\\b(increases\\s+revenue\\s+by\\s+\\d+%|guaranteed\\s+\\d+%\\s+roi|instant\\s+financial\\s+savings)\\b"))
        )

        private val UNSAFE_RECOMMENDATION_PATTERNS: List<Pair<String, Regex>> = listOf(
            Pair("unsafe tax filing claims", Regex("\\b(guaranteed\\s+tax\\s+loopholes|safe\\s+from\\s+irs\\s+audits|suspend\\s+tax\\s+obligations)\\b")),
            Pair("regulated financial advice", Regex("\\b(guaranteed\\s+stock\\s+returns|risk\\s+free\\s+investment|legal\\s+name\\s+change\\s+service)\\b"))
        )
    }
}
