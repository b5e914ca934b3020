package app.host.commercial

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * Builds the default Ezra workspace: brand guidelines, product positioning, launch posts with
 * their audit results, the creative brief, and the LinkedIn integration state.
 *
 * Members used here but declared elsewhere in the class:
 *
 * fun auditContentQuality(title: String, body: String, hook: String, targetUrl: String): EzraContentQualityAuditResult
 * private fun resolveLinkedInIntegrationState(base: EzraLinkedInIntegrationState): EzraLinkedInIntegrationState
 * private fun synthesizePerformanceLearnings(posts: List<EzraSocialPostItem>): List<EzraPerformanceLearningItem>
 */
class EzraAriaGrowthPortalService(
    private val clock: () -> Instant = { Instant.now() }
) {

    // ============================================================
    // BLOCK 1 — Seeding
    // ============================================================

    private fun seedDefaultEzraWorkspace(
        tenantId: String,
        cpInput: LiveControlPlaneGrowthInput
    ): EzraWorkspaceState {
        // A single timestamp is reused for every createdAt and updatedAt below, so all seeded
        // records carry an identical time.
        val nowIso = clock().toString()
        // Scheduling dates are UTC calendar days, so "tomorrow" is relative to UTC midnight, not
        // the tenant's local date.
        val today = LocalDate.now(ZoneOffset.UTC)

        val voicePrinciples = listOf(
            "Commercial precision: state exact capabilities, inputs, and outputs without hype.",
            "Boardroom authority: write for founders, CEOs, CFOs, and directors.",
            "Evidence-backed honesty: every figure must trace to an imported ledger or verified Control Plane state.",
            "Clean editorial craft: direct sentences, zero em-dashes, and zero filler buzzwords."
        )
        // These guardrails are stored as editorialGuardrails and are copied nowhere else. The post
        // bodies below are written to satisfy them, for example by using no em-dashes.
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

        // The first positional argument is an id distinct from productKey. Each fact lists its
        // limitations so generated copy can be checked against them.
        val productFacts = listOf(
            ColterProductPositioningFact(
                "exec-calder",
                productKey = "calder",
                name = "CALDER | Chief Financial Officer",
                status = "COMMERCIALLY_LIVE_REVOLUT",
                commercialOffer = "NZ${'$'}299.00/month excluding applicable GST (NZ${'$'}343.85/month including 15% GST for NZ customers)",
                audience = "Founder-led SMEs, CEOs, Finance Leads, and Fractional CFOs",
                capabilities = listOf(
                    "Xero export & CSV transaction import and reconciliation",
                    "12-month cash flow and operating margin forecast",
                    "Hiring, revenue change, and cost-reduction scenario comparisons",
                    "Grounded AI CFO consultation backed by imported ledger rows",
                    "Downloadable HTML and PDF CFO Board Packs"
                ),
                limitations = listOf("Do not claim statutory tax filing or audit sign-off", "Do not invent percentage cost savings")
            ),
            ColterProductPositioningFact(
                "soren-assessments",
                productKey = "soren",
                name = "SOREN | Chief Information Security Officer",
                status = "COMMERCIALLY_AVAILABLE_GOVERNED_ORDERS",
                commercialOffer = "Tiered fixed-scope Cyber Posture Assessments and vCISO retainers (NZD, ex. GST)",
                audience = "SME and Mid-Market Boards, CEOs, and Technology Leaders",
                capabilities = listOf(
                    "Multi-framework cyber posture assessment (NIST CSF 2.0, Essential Eight, NZISM, ISO 27001, CIS v8)",
                    "Evidence collection, applicability scoping, and board-ready CISO reporting"
                ),
                limitations = listOf("Do not claim 100% breach immunity or formal certification issuance")
            )
        )

        // Seeded guidelines start at version 1.
        val guidelines = EzraBrandGuidelines(
            version = 1,
            brandName = "COLTER",
            tagline = "Digital Executive Infrastructure for Commercial Financial Control and Cyber Governance",
            missionStatement = "COLTER equips leadership teams with accountable digital executives that turn raw operational and accounting data into board-ready financial forecasts, scenario decisions, and governed security posture.",
            voicePrinciples = voicePrinciples,
            editorialGuardrails = guardrails,
            approvedProofPoints = proofPoints,
            prohibitedPatterns = prohibitedClaims,
            productFacts = productFacts,
            updatedAt = nowIso
        )

        // One CTA text and target URL are shared by all three posts, so a change here affects
        // every seeded post.
        val ctaText = "Explore CALDER CFO at NZ${'$'}299/month excluding applicable GST"
        // The returnTo value is URL-encoded ("%2Fportal%2Fbilling" is "/portal/billing"), so it
        // survives as a single query parameter. The utm_* values tag traffic from these organic
        // LinkedIn posts.
        val targetUrl = "https://www.portal.example/register?returnTo=%2Fportal%2Fbilling&utm_source=linkedin&utm_medium=organic_social&utm_campaign=calder_cfo_nz_launch_2026"

        val post1Title = "Board-Ready Cash Forecasting and CFO Board Packs for NZ SMEs"
        val post1Hook = "Most growing businesses do not lack accounting data. They lack a forward-looking 12-month cash and scenario view before board and hiring decisions are made."
        val post1Body = buildString {
            // Paragraphs are separated by "\n\n" and list items by a single "\n". Whatever renders
            // or audits the body sees this exact layout.
            append("Accounting software records what happened last month. When a founder or CEO needs to decide whether to hire, absorb a supplier cost increase, or weather a slower sales quarter, backward-looking reports are not enough.\n\n")
            append("CALDER, COLTER's digital Chief Financial Officer, turns your existing Xero export or CSV transaction ledger into a live financial control workspace:\n")
            append("1. Reconciles imported revenue and operating expense lines into a clean cash baseline.\n")
            append("2. Projects a 12-month cash flow and margin forecast.\n")
            append("3. Compares hiring, revenue shift, and cost-adjustment scenarios side by side.\n")
            append("4. Generates downloadable HTML and PDF CFO Board Packs for leadership and board meetings.\n\n")
            // This price line must stay identical to the guardrail wording, because the guardrails
            // require posts to state pricing this way.
            append("CALDER is commercially available now at NZ${'$'}299/month excluding applicable GST (NZ${'$'}343.85/month including 15% GST for New Zealand customers).\n\n")
            // Four hashtags keeps each post under the ">5 hashtags" pattern listed in
            // prohibitedClaims. The same applies to the other two posts.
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

        // All three posts share the brief_id and campaignId used by the brief below. Changing the
        // ids in only one place would break the link between the posts and their brief.
        val posts = listOf(
            EzraSocialPostItem(
                postId = "post-calder-launch-01",
                campaignId = "camp-calder-nz-launch-2026",
                brief_id = "brief-calder-cfo-launch-01",
                channel = "LINKEDIN_COMPANY_PAGE",
                title = post1Title,
                hook = post1Hook,
                body = post1Body,
                ctaText = ctaText,
                targetUrl = targetUrl,
                scheduledDate = today.plusDays(1).toString(),
                workflow_state = "QUALITY_AUDITED_READY",
                quality_audit = auditContentQuality(post1Title, post1Body, post1Hook, targetUrl),
                createdAt = nowIso,
                updatedAt = nowIso
            ),
            EzraSocialPostItem(
                postId = "post-calder-launch-02",
                campaignId = "camp-calder-nz-launch-2026",
                brief_id = "brief-calder-cfo-launch-01",
                channel = "LINKEDIN_COMPANY_PAGE",
                title = post2Title,
                hook = post2Hook,
                body = post2Body,
                ctaText = ctaText,
                targetUrl = targetUrl,
                scheduledDate = today.plusDays(3).toString(),
                workflow_state = "QUALITY_AUDITED_READY",
                quality_audit = auditContentQuality(post2Title, post2Body, post2Hook, targetUrl),
                createdAt = nowIso,
                updatedAt = nowIso
            ),
            EzraSocialPostItem(
                postId = "post-calder-launch-03",
                campaignId = "camp-calder-nz-launch-2026",
                brief_id = "brief-calder-cfo-launch-01",
                channel = "LINKEDIN_COMPANY_PAGE",
                title = post3Title,
                hook = post3Hook,
                body = post3Body,
                ctaText = ctaText,
                targetUrl = targetUrl,
                scheduledDate = today.plusDays(5).toString(),
                workflow_state = "QUALITY_AUDITED_READY",
                quality_audit = auditContentQuality(post3Title, post3Body, post3Hook, targetUrl),
                createdAt = nowIso,
                updatedAt = nowIso
            )
        )

        val brief = EzraCreativeBrief(
            brief_id = "brief-calder-cfo-launch-01",
            title = "CALDER CFO Commercial Launch Brief: Board-Grade Financial Control",
            campaign_objective = "Drive qualified NZ SME founders, finance leads, and fractional CFOs from LinkedIn to portal.example registration and Revolut Live CALDER subscription.",
            target_audience = "New Zealand and Australian founder-led SMEs (10 to 100 staff) using Xero or CSV financial exports.",
            primary_offer = "Turn your Xero or CSV ledger into a reconciled 12-month cash forecast, scenario comparison model, and downloadable CFO Board Pack.",
            pricing_truth = "NZ${'$'}299.00/month excluding applicable GST (NZ${'$'}343.85/month including 15% GST for New Zealand domestic customers).",
            approved_proof_points = guidelines.approvedProofPoints,
            restricted_claims = guidelines.prohibitedPatterns,
            channel_deliverables = listOf(
                "3 quality-audited LinkedIn company page posts",
                "UTM-tagged registration & billing conversion links",
                "CFO Board Pack workflow spotlight"
            ),
            campaign_id = "camp-calder-nz-launch-2026",
            workflow_state = "ACTIVE_GOVERNED_BRIEF",
            createdAt = nowIso,
            updatedAt = nowIso
        )

        // Start from an unconfigured company page state and let the resolver fill in the current status
        val integration = resolveLinkedInIntegrationState(
            EzraLinkedInIntegrationState(
                setup_instructions = "Target company page https://www.linkedin.com/company/example-company/ (urn:li:organization:000000000) configured.",
                updatedAt = nowIso
            )
        )

        // Arguments are passed by position, so their order must match the EzraWorkspaceState
        // constructor. Reordering fields there would silently swap values here. The synthesized
        // learnings are derived from the same posts list that is stored alongside them.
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

}
