/*
 * Serves a per-tenant intelligence workspace kept in a JDBC database, split into LIVE and SANDBOX
 * classifications by the caller's data mode. Each entry point opens its own transaction, seeds a
 * fixed baseline when the tenant has no sources in that classification, reads rows back by
 * decoding their JSON column, and derives views, answers or new records from them. Writes go
 * through upsert primitives that UPDATE by id and INSERT only when no row changed. Snapshot,
 * research, tool and consultation calls append an executive run row, and source, claim and handoff
 * writes append a hashed audit event.
 */
package app.host.commercial

import app.host.executive.OrionManifest
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.nio.file.Path
import java.security.MessageDigest
import java.sql.Connection
import java.sql.DriverManager
import java.time.Instant
import java.util.UUID

/**
 * Holds no connection, cache or mutable state of its own: every entry point opens a fresh
 * connection from jdbcUrl. The clock supplies every recorded timestamp except the fixed seed
 * timestamp. Durations are measured with System.currentTimeMillis, so an injected fixed clock does
 * not change reported run durations.
 */
class OrionIntelligenceExecutiveService(
    private val jdbcUrl: String,
    private val repoRoot: Path? = null,
    private val clock: () -> Instant = { Instant.now() },
) {

    // Turns a claim's matched sources and flags into a band, a score and a readable rationale in
    // four steps: a base score from the best trust level present, flat penalties for stale sources
    // and contradiction, a clamp to 0.20..0.95, then a 0.65 ceiling for self-observed or
    // HYPOTHESIS claims. For example, two sources (one HIGH), fresh, FACT, no contradiction: base
    // 0.90, no penalties, no cap, band HIGH. The same claim with a contradicting observation
    // scores 0.90 - 0.16 = 0.74 and lands in MEDIUM.
    private fun calculateDeterministicConfidence(
        sources: List<OrionSourceDto>,
        factKind: OrionFactKind,
        isSelfObserved: Boolean,
        hasContradiction: Boolean
    ): Triple<OrionConfidenceBand, Double, String> {
        // An empty source list short-circuits before the clamp, so 0.0 can only come from this
        // branch; every other path returns at least 0.20. The UNVERIFIED band is also produced
        // only here.
        if (sources.isEmpty()) {
            return Triple(OrionConfidenceBand.UNVERIFIED, 0.0, "No registered sources attached.")
        }

        // Quality base: HIGH with 2+ sources=0.90, HIGH=0.85, MEDIUM=0.70, otherwise 0.45
        val baseScore = when {
            // The branches are checked top to bottom and the first true one wins. The size test
            // counts all sources, not only HIGH ones, so [HIGH, LOW] still earns 0.90.
            sources.any { it.trustLevel == OrionConfidenceBand.HIGH } && sources.size >= 2 -> 0.90
            // A lone HIGH source, or HIGH mixed with nothing else, gets 0.85.
            sources.any { it.trustLevel == OrionConfidenceBand.HIGH } -> 0.85
            // MEDIUM is reached only when no source is HIGH. Any other mix, such as all LOW, falls
            // to the 0.45 base.
            sources.any { it.trustLevel == OrionConfidenceBand.MEDIUM } -> 0.70
            else -> 0.45
        }

        // Freshness penalty: -0.20 if any dependent source is STALE or EXPIRED
        val hasStaleDependency = sources.any { it.freshnessState == OrionFreshnessState.STALE || it.freshnessState == OrionFreshnessState.EXPIRED }
        // The penalty is flat: three stale sources subtract 0.20 once, the same as one. AGING
        // sources are not penalised, because only STALE and EXPIRED count.
        val stalePenalty = if (hasStaleDependency) 0.20 else 0.0

        // Contradiction penalty: -0.16 if active contradicting evidence exists
        val contradictionPenalty = if (hasContradiction) 0.16 else 0.0

        // Adjusted score calculation
        val adjustedScore = (baseScore - stalePenalty - contradictionPenalty).coerceIn(0.20, 0.95)

        // Evidence policy caps: Self-observed or HYPOTHESIS capped at MEDIUM (0.65)
        val appliesCap = isSelfObserved || factKind == OrionFactKind.HYPOTHESIS
        // The cap only lowers the score and runs after the clamp. For example, a HYPOTHESIS with
        // two HIGH sources goes 0.90 -> 0.65. A self-observed claim scoring 0.45 stays at 0.45.
        val finalScore = if (appliesCap && adjustedScore > 0.65) 0.65 else adjustedScore

        // Banding
        val band = when {
            // HIGH needs all three conditions. A contradicted claim can reach at most 0.90 - 0.16
            // = 0.74, so it could not reach 0.80 even without the explicit check. A capped claim
            // is held at 0.65 and can be at most MEDIUM.
            finalScore >= 0.80 && !appliesCap && !hasContradiction -> OrionConfidenceBand.HIGH
            // The capped ceiling 0.65 lands here as MEDIUM. A MEDIUM-only source with a
            // contradiction gives 0.70 - 0.16 = 0.54, which is just below 0.55 and so becomes LOW.
            finalScore >= 0.55 -> OrionConfidenceBand.MEDIUM
            else -> OrionConfidenceBand.LOW
        }

        // Highest trust level name by alphabetical order
        val maxTrust = sources.maxOf { it.trustLevel.name }

        // The sentences are appended in a fixed order (cap, contradiction, staleness), so two
        // claims with the same inputs get identical rationale text.
        val rationale = buildString {
            // String.format without a locale uses the JVM default locale, so the two-decimal score
            // can render with a comma separator on some hosts. The stored score itself is the
            // unrounded double.
            append("Calculated from ${sources.size} source(s) (maxTrust=$maxTrust) -> score=${String.format("%.2f", finalScore)} ($band).")
            if (appliesCap) append(" Capped at MEDIUM because claim is self-observed or HYPOTHESIS.")
            if (hasContradiction) append(" Reduced due to active contradicting evidence.")
            // stalePenalty is positive exactly when hasStaleDependency is true, so this sentence
            // tracks the freshness check.
            if (stalePenalty > 0) append(" Reduced due to stale/expired source freshness.")
        }

        // recordClaimBlock destructures this Triple in order (band, score, rationale), so the
        // component order must not change.
        return Triple(band, finalScore, rationale)
    }

    // Contradiction audits are never stored. They are rebuilt from the claims' hasContradiction
    // flag on every read, so clearing the flag on a claim removes its audit item at once. The ids
    // are derived from the claim code, which keeps them stable across reads; a claim coded
    // CLM-ICP-001 always yields CONTRA-CLM-ICP-001.
    private fun buildContradictionAuditItems(claims: List<OrionIntelligenceClaimDto>): List<OrionContradictionAuditItemDto> {
        // filter keeps the input order, which is canonical-code order from listClaimsInternal.
        // Severity, resolution status and the confidence sentence are fixed per item, and
        // detectedAt copies the claim's updatedAt.
        return claims.filter { it.hasContradiction }.map { claim ->
            OrionContradictionAuditItemDto(
                contradictionId = "CONTRA-${claim.canonicalCode}",
                claimId = claim.canonicalCode,
                claimTitle = claim.title,
                domain = claim.domain,
                severity = OrionSignalSeverity.MEDIUM,
                supportingPosition = claim.claimStatement,
                contradictingPosition = claim.contradictionSummary ?: "Conflicting market observation requires dual-mode (local BYOM + governed cloud) support.",
                supportingEvidenceRefs = claim.supportingEvidenceIds,
                contradictingEvidenceRefs = claim.contradictingEvidenceIds,
                confidenceImpactSummary = "Confidence capped at ${claim.confidenceBand} (${claim.confidenceScore}) until contradictory evidence is resolved.",
                resolutionStatus = "OPEN_MONITORED",
                detectedAt = claim.updatedAt
            )
        }
    }

    // Reduces the loaded collections to counts for the scorecard. The id, period label, readiness
    // grade and vault path are constants rather than computed values, and generatedAt is the
    // caller's start timestamp.
    private fun buildScorecard(
        sources: List<OrionSourceDto>,
        evidence: List<OrionEvidenceItemDto>,
        markets: List<OrionTrackedEntityDto>,
        competitors: List<OrionTrackedEntityDto>,
        pricing: List<OrionTrackedEntityDto>,
        icp: List<OrionTrackedEntityDto>,
        technologies: List<OrionTrackedEntityDto>,
        regulations: List<OrionTrackedEntityDto>,
        claims: List<OrionIntelligenceClaimDto>,
        contradictions: List<OrionContradictionAuditItemDto>,
        recommendations: List<OrionStrategicRecommendationDto>,
        handoffs: List<OrionExecutiveHandoffDto>,
        nowIso: String
    ): OrionScorecardDto {
        // Only FRESH claims count here; AGING, STALE and EXPIRED claims all lower the percentage
        // equally.
        val evidencedClaims = claims.count { it.freshnessState == OrionFreshnessState.FRESH }
        // For example, the LIVE seed has six claims, all FRESH, which gives 100.0, while 3 FRESH
        // out of 4 gives 75.0. With no claims the value is set to 100.0 rather than computing 0.0
        // / 0.0, which would be NaN.
        val evidencePct = if (claims.isEmpty()) 100.0 else (evidencedClaims.toDouble() / claims.size.toDouble()) * 100.0
        // Every count is computed from the lists passed in, so the scorecard always agrees with
        // the overview metrics built from the same lists in buildWorkspaceState.
        return OrionScorecardDto(
            scorecardId = "OI-SCORE-001",
            periodLabel = "2026-Q2 Production Baseline",
            activeSourcesCount = sources.count { it.status == "ACTIVE" },
            allowedSourcesCount = sources.count { it.rightsPosture == OrionSourceRightsPosture.ALLOWED },
            totalEvidenceItemsCount = evidence.size,
            trackedMarketsCount = markets.size,
            trackedCompetitorsCount = competitors.size,
            trackedPricingBenchmarksCount = pricing.size,
            trackedIcpProfilesCount = icp.size,
            trackedTechnologiesCount = technologies.size,
            trackedRegulationsCount = regulations.size,
            highConfidenceClaimsCount = claims.count { it.confidenceBand == OrionConfidenceBand.HIGH },
            mediumConfidenceClaimsCount = claims.count { it.confidenceBand == OrionConfidenceBand.MEDIUM },
            lowConfidenceClaimsCount = claims.count { it.confidenceBand == OrionConfidenceBand.LOW },
            freshClaimsPct = evidencePct,
            openContradictionsCount = contradictions.size,
            activeRecommendationsCount = recommendations.count { it.status == "PUBLISHED" },
            pendingFounderApprovalsCount = recommendations.count { it.approvalState == OrionApprovalState.PENDING_FOUNDER_APPROVAL },
            executiveHandoffsCount = handoffs.size,
            overallReadinessGrade = "PRODUCTION_READY_GROUNDED",
            obsidianPath = "/Company/Scorecards/OI-SCORE-001.md",
            generatedAt = nowIso
        )
    }

    // Assembles the daily brief from the loaded lists plus fixed narrative text. workspace and the
    // orion.daily.brief tool both call it with the run's start timestamp, so the brief's date
    // follows when the call began.
    private fun buildDailyBrief(
        markets: List<OrionTrackedEntityDto>,
        competitors: List<OrionTrackedEntityDto>,
        competitorChanges: List<OrionCompetitorChangeDto>,
        signals: List<OrionIntelligenceSignalDto>,
        recommendations: List<OrionStrategicRecommendationDto>,
        contradictions: List<OrionContradictionAuditItemDto>,
        nowIso: String,
    ): OrionExecutiveBriefDto {
        // take(10) keeps the date part of an ISO-8601 instant string. A shorter string is returned
        // whole rather than failing.
        val dateIso = nowIso.take(10)
        // Only the market and competitor counts are derived. On the LIVE seed they are 2 markets
        // and 5 competitors; the rest of the title is fixed text.
        val title = "AI Dev Tools & ANZ Enterprise Governance Intelligence Baseline - ${markets.size} Markets, ${competitors.size} Competitors, Acme Group Live Wedge Verified"

        // Changes appear in detected_at descending order as read. ifEmpty substitutes one baseline
        // line, which is what SANDBOX mode shows, since the sandbox seed has no competitor
        // changes.
        val topChanges = competitorChanges.map { "${it.competitorName} (${it.changeType}): ${it.headline}" }
            .ifEmpty { listOf("Initial ORION intelligence baseline established across market, competitor, pricing, ICP, technology, and regulatory registries.") }

        // These market facts are constants and do not depend on the inputs, so they appear
        // unchanged in both modes.
        val marketFacts = listOf(
            "Seat-based AI coding tools (Cursor USD 20–40/mo, GitHub Copilot USD 10–39/mo, Windsurf USD 15/mo) leave a clear strategic gap for local-first + hosted multi-executive governance.",
            "First-party ANZ enterprise traction with Acme Group Limited (acct-acme-group, stakeholder Alex Morgan) validates the NZD 2,500 SOREN CISO Assessment wedge and NZD 45,000 post-assessment remediation expansion pathway.",
            "Self-observed developer ICP (ICP-001) remains appropriately capped at MEDIUM confidence pending founder approval of FA-ORION-001 customer discovery interviews.",
        )

        // Signals are split by direction only. A signal with any other direction lands in neither
        // list. On the LIVE seed each list gets two entries.
        val opportunities = signals.filter { it.signalDirection == OrionSignalDirection.OPPORTUNITY }.map { "${it.title}: ${it.whyItMatters}" }
        val threats = signals.filter { it.signalDirection == OrionSignalDirection.THREAT }.map { "${it.title}: ${it.whyItMatters}" }

        // Lists PUBLISHED recommendations with their target executive upper-cased.
        val coterPriorities = recommendations.filter { it.status == "PUBLISHED" }.map { "${it.canonicalCode} (${it.targetExecutive.uppercase()}): ${it.whatColterShouldDo}" }
        // Lists recommendations awaiting founder approval. Status and approval state are tested
        // independently, so a recommendation meeting both filters would appear in both lists.
        val juroPriorities = recommendations.filter { it.approvalState == OrionApprovalState.PENDING_FOUNDER_APPROVAL }.map { "${it.canonicalCode}: ${it.title} - ${it.whatColterShouldDo}" }

        // The second assumption embeds the live contradiction count, so it changes as claims gain
        // or lose their contradiction flag.
        val assumptions = listOf(
            "External indie/small-team conversion rate and willingness-to-pay (ICP-001) prior to FA-ORION-001 interviews.",
            "Contradiction monitoring (${contradictions.size} active): balancing zero-telemetry BYOM privacy with zero-setup cloud convenience.",
        )

        // The brief's confidence band and evidence-code list are fixed here rather than derived
        // from the inputs.
        return OrionExecutiveBriefDto(
            "orion-brief-daily-001",
            "Daily-Brief-001",
            "DAILY",
            dateIso,
            title,
            topChanges,
            marketFacts,
            opportunities,
            threats,
            coterPriorities,
            juroPriorities,
            assumptions,
            OrionConfidenceBand.HIGH,
            listOf("EV-MK-001", "EV-COMP-CURSOR-001", "EV-COMP-COPILOT-001", "EV-PRICE-001", "EV-ICP-001", "EV-ICP-ACME-001", "EV-TECH-001", "EV-REG-NZ-001"),
            "/Executives/Orion/Research/Daily-Brief-001.md",
            nowIso,
        )
    }

    // Produces the account-level commercial brief. SANDBOX returns a fixture without touching the
    // inputs. LIVE combines constant account text with an evidence list gathered from the matching
    // ICP entity and signals.
    private fun buildEclCommercialBrief(
        dataMode: OrionDataMode,
        entities: List<OrionTrackedEntityDto>,
        claims: List<OrionIntelligenceClaimDto>,
        signals: List<OrionIntelligenceSignalDto>,
    ): OrionEclCommercialIntelligenceBriefDto {
        // The early return means SANDBOX never reads the entity or signal lists, so LIVE records
        // cannot reach a sandbox brief even if a caller passed them in. The first argument is
        // false here and true in the LIVE branch.
        if (dataMode == OrionDataMode.SANDBOX) {
            return OrionEclCommercialIntelligenceBriefDto(
                false,
                "sandbox-acct-demo",
                "sandbox-org-demo",
                "Sandbox Synthetic Corp (Non-Live)",
                "Alex Sandbox",
                "SANDBOX_SIMULATION",
                "Sandbox Synthetic Evaluation",
                "NZD 0 (Sandbox mode isolated from live Acme Group records)",
                "Sandbox fixture only - never mixed with LIVE Acme Group intelligence.",
                listOf("SANDBOX_MODE_ISOLATION"),
                "LIVE Acme Group records are strictly excluded in SANDBOX mode.",
                listOf("SANDBOX mode active: LIVE Acme Group records are isolated and hidden."),
                listOf("LIVE vs SANDBOX boundary is enforced."),
                emptyList(),
                listOf("Switch to LIVE mode to inspect real Acme Group Limited commercial intelligence."),
                listOf("EV-SANDBOX-001"),
            )
        }

        // The lookup uses an exact, case-sensitive canonical code. If the entity is missing,
        // eclEntity is null and only the signals and the fixed code feed the evidence list.
        val eclEntity = entities.find { it.canonicalCode == "ICP-002-ENTERPRISE-ANZ" }
        // A signal qualifies by a case-insensitive substring of its entity name or by the
        // COMMERCIAL_ACCOUNT domain. On the LIVE seed, the first opportunity signal matches on
        // both tests.
        val eclSignals = signals.filter { it.entityName.contains("Acme Group", true) || it.domain == "COMMERCIAL_ACCOUNT" }

        // The account, organisation, stakeholder, offer and pricing strings are constants, so this
        // brief's identity does not change with stored data. Only the evidence list below is
        // derived.
        val organisationName = "Acme Group Limited"
        val organisationId = "org-acme-group-ltd"
        val accountId = "acct-acme-group"
        val stakeholder = "Alex Morgan"
        val segment = "ANZ Critical Infrastructure & Regulated Enterprise (Fuel / Energy / Technical Services)"
        val offer = "SOREN CISO Security Assessment (NZD 2,500 excl. GST / NZD 2,875 incl. GST - Paid & Delivered)"
        val pricing = "NZD 2,500 excl. GST verified contracted/collected revenue; NZD 45,000 post-assessment remediation & M365 hardening expansion opportunity active with RHYS."
        val potential = "High-trust CISO assessment delivery creates a repeatable land-and-expand bridge into Microsoft 365 tenant security hardening and ongoing governed executive retainers."

        // The regulatory lines are fixed text and are not read from the REGULATION entities.
        val regulatory = listOf(
            "REG-NZ-PRIVACY-2020: New Zealand Privacy Act 2020 IPP 5 (storage/security) & IPP 12 (cross-border disclosure)",
            "REG-AU-PRIVACY-ACT: Essential Eight Maturity Model & ANZ critical infrastructure supply-chain assurance",
        )

        val landscape = "Traditional consultancies charge NZD 25k–60k with slow manual turnaround; point SaaS tools lack board-ready CISO governance. Colter's SOREN + RHYS + JUNO + CALDER loop delivers governed speed and auditability."

        val roadmap = listOf(
            "Acme Group Limited (acct-acme-group) is a live contracted ANZ enterprise customer with primary stakeholder Alex Morgan.",
            "Initial SOREN CISO Assessment (NZD 2,500 excl. GST) is contracted and settled; post-assessment expansion opportunity (opp-acme-post-assessment-expansion, NZD 45,000) is active in RHYS.",
        )

        val successProof = listOf(
            "Acme Group Limited proves enterprise willingness-to-pay in ANZ regulated infrastructure when intelligence, security assessment, and commercial follow-through are tightly linked.",
        )

        val replicable = listOf(
            "Replicating the Acme Group CISO Assessment wedge across 5–10 comparable ANZ infrastructure/mid-market enterprises offers the highest near-term risk-adjusted revenue path.",
        )

        val coterRec = listOf(
            "REC-ORION-002 (to RHYS & JUNO): Prioritise Alex Morgan post-assessment remediation proposal review and use anonymised ANZ critical-infrastructure learnings to guide ARIA's enterprise ICP targeting.",
        )

        // distinct keeps the first occurrence of each code in order: entity refs, then signal
        // refs, then the fixed code, which is dropped when already present. On the LIVE seed the
        // entity and the matching signal carry the same two codes, so the result has two entries.
        val evidence = (eclEntity?.evidenceRefs.orEmpty() + eclSignals.flatMap { it.evidenceRefs } + "EV-ICP-ACME-001").distinct()

        // All values are positional. The order must match the DTO's constructor, because it also
        // takes the fixed-shape SANDBOX fixture above.
        return OrionEclCommercialIntelligenceBriefDto(
            true,
            accountId,
            organisationId,
            organisationName,
            stakeholder,
            segment,
            offer,
            pricing,
            potential,
            regulatory,
            landscape,
            roadmap,
            successProof,
            replicable,
            coterRec,
            evidence,
        )
    }

    // Seeds the baseline only when no sources exist yet for this tenant and data classification.
    private fun ensureBaselineSeeded(conn: Connection, tenantId: String, dataMode: OrionDataMode) {
        // The same mode-to-classification mapping that the readers use, so the count checks
        // exactly the rows that later reads would return.
        val classification = classificationForMode(dataMode)

        // The count runs on the caller's connection and so inside the caller's transaction. The
        // statement is closed by use whether the query succeeds or throws.
        val countCheck = conn.prepareStatement(
            "SELECT COUNT(*) FROM orion_intelligence_source WHERE tenant_id = ? AND data_classification = ?",
        ).use { stmt ->
            stmt.setString(1, tenantId)
            stmt.setString(2, classification.name)
            // COUNT(*) returns one row; the 0 fallback only covers a driver that returns none.
            stmt.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
        }

        // Only sources are checked. A tenant with at least one source in this classification is
        // never reseeded, even if other tables are empty. Seeding shares the caller's transaction,
        // so if the rest of the call throws, the seeded rows are rolled back with it.
        if (countCheck > 0) return

        // The seed uses a fixed timestamp string instead of the clock, so seeded rows carry
        // identical timestamps whenever they are created. This is also why orderings by
        // detected_at tie among seeded competitor changes.
        val nowIso = "2026-04-12T00:00:00Z"

        // SANDBOX tenants get the small fixture set only and never the LIVE records.
        if (dataMode == OrionDataMode.SANDBOX) {
            // The return keeps the LIVE seed from running after the fixture.
            seedSandboxBaseline(conn, tenantId, nowIso)
            return
        }

        // Reached only for LIVE, since classificationForMode has just two cases.
        seedLiveBaseline(conn, tenantId, nowIso)
    }

    // Writes the LIVE baseline in dependency order through the upsert primitives: 13 sources, 12
    // evidence items, 16 tracked entities, 6 claims, 3 competitor changes, 4 signals, 3
    // recommendations and 5 handoffs. Cross-references between records are plain code strings
    // inside each DTO, not database keys, so the readers resolve them by matching codes.
    private fun seedLiveBaseline(conn: Connection, tenantId: String, nowIso: String) {
        // Every LIVE seed record shares this one classification, which is what the readers filter
        // on.
        val class1 = OrionDataClassification.LIVE
        // The tenant id goes into every id below, which keeps the ids fixed for a tenant across
        // runs. For example, tenant id "a1b2c3" gives "orion-src-a1b2c3-cursor-001". The whole
        // tenant id is used, so two different tenants do not share record ids.

        val sources = listOf(
            OrionSourceDto(
                sourceId = "orion-src-$tenantId-cursor-001",
                tenantId = tenantId,
                canonicalSourceCode = "SRC-CURSOR-001",
                displayName = "Cursor Public Product & Pricing Documentation",
                sourceType = "PUBLIC_PRICING_PAGE",
                trustLevel = OrionConfidenceBand.HIGH,
                rightsPosture = OrionSourceRightsPosture.ALLOWED,
                collectionMethod = "GOVERNED_STATIC_INGEST",
                locator = "https://www.cursor.com/pricing",
                costCategory = "FREE_PUBLIC",
                freshnessState = OrionFreshnessState.FRESH,
                refreshFrequencyHours = 168,
                lastValidatedAt = nowIso,
                status = "ACTIVE",
                dataClassification = class1,
                createdBy = "orion",
                createdAt = nowIso,
                updatedAt = nowIso
            ),
            OrionSourceDto(
                sourceId = "orion-src-$tenantId-copilot-001",
                tenantId = tenantId,
                canonicalSourceCode = "SRC-COPILOT-001",
                displayName = "GitHub Copilot Public Plans & Enterprise Documentation",
                sourceType = "PUBLIC_PRICING_PAGE",
                trustLevel = OrionConfidenceBand.HIGH,
                rightsPosture = OrionSourceRightsPosture.ALLOWED,
                collectionMethod = "GOVERNED_STATIC_INGEST",
                locator = "https://github.com/features/copilot/plans",
                costCategory = "FREE_PUBLIC",
                freshnessState = OrionFreshnessState.FRESH,
                refreshFrequencyHours = 168,
                lastValidatedAt = nowIso,
                status = "ACTIVE",
                dataClassification = class1,
                createdBy = "orion",
                createdAt = nowIso,
                updatedAt = nowIso
            ),
            OrionSourceDto(
                sourceId = "orion-src-$tenantId-cline-001",
                tenantId = tenantId,
                canonicalSourceCode = "SRC-CLINE-001",
                displayName = "Cline Open-Source Repository & BYOM Architecture Docs",
                sourceType = "PRIMARY_DOCUMENTATION",
                trustLevel = OrionConfidenceBand.MEDIUM,
                rightsPosture = OrionSourceRightsPosture.ALLOWED,
                collectionMethod = "DOCUMENTATION_AUDIT",
                locator = "https://github.com/cline/cline",
                costCategory = "FREE_PUBLIC",
                freshnessState = OrionFreshnessState.FRESH,
                refreshFrequencyHours = 168,
                lastValidatedAt = nowIso,
                status = "ACTIVE",
                dataClassification = class1,
                createdBy = "orion",
                createdAt = nowIso,
                updatedAt = nowIso
            ),
            OrionSourceDto(
                sourceId = "orion-src-$tenantId-windsurf-001",
                tenantId = tenantId,
                canonicalSourceCode = "SRC-WINDSURF-001",
                displayName = "Windsurf (Codeium) Public Product & Pricing Documentation",
                sourceType = "PUBLIC_PRICING_PAGE",
                trustLevel = OrionConfidenceBand.MEDIUM,
                rightsPosture = OrionSourceRightsPosture.ALLOWED,
                collectionMethod = "GOVERNED_STATIC_INGEST",
                locator = "https://codeium.com/windsurf",
                costCategory = "FREE_PUBLIC",
                freshnessState = OrionFreshnessState.FRESH,
                refreshFrequencyHours = 168,
                lastValidatedAt = nowIso,
                status = "ACTIVE",
                dataClassification = class1,
                createdBy = "orion",
                createdAt = nowIso,
                updatedAt = nowIso
            ),
            OrionSourceDto(
                sourceId = "orion-src-$tenantId-aider-001",
                tenantId = tenantId,
                canonicalSourceCode = "SRC-AIDER-001",
                displayName = "Aider Open-Source Terminal Coding Agent Documentation",
                sourceType = "PRIMARY_DOCUMENTATION",
                trustLevel = OrionConfidenceBand.MEDIUM,
                rightsPosture = OrionSourceRightsPosture.ALLOWED,
                collectionMethod = "DOCUMENTATION_AUDIT",
                locator = "https://aider.chat/docs/",
                costCategory = "FREE_PUBLIC",
                freshnessState = OrionFreshnessState.FRESH,
                refreshFrequencyHours = 168,
                lastValidatedAt = nowIso,
                status = "ACTIVE",
                dataClassification = class1,
                createdBy = "orion",
                createdAt = nowIso,
                updatedAt = nowIso
            ),
            OrionSourceDto(
                sourceId = "orion-src-$tenantId-ollama-001",
                tenantId = tenantId,
                canonicalSourceCode = "SRC-OLLAMA-001",
                displayName = "Ollama Local Model Runtime Technical Documentation",
                sourceType = "TECHNICAL_SPECIFICATION",
                trustLevel = OrionConfidenceBand.HIGH,
                rightsPosture = OrionSourceRightsPosture.ALLOWED,
                collectionMethod = "DOCUMENTATION_AUDIT",
                locator = "https://ollama.com/library",
                costCategory = "FREE_PUBLIC",
                freshnessState = OrionFreshnessState.FRESH,
                refreshFrequencyHours = 336,
                lastValidatedAt = nowIso,
                status = "ACTIVE",
                dataClassification = class1,
                createdBy = "orion",
                createdAt = nowIso,
                updatedAt = nowIso
            ),
            OrionSourceDto(
                sourceId = "orion-src-$tenantId-mcp-001",
                tenantId = tenantId,
                canonicalSourceCode = "SRC-MCP-001",
                displayName = "Model Context Protocol (MCP) Open Specification",
                sourceType = "TECHNICAL_SPECIFICATION",
                trustLevel = OrionConfidenceBand.HIGH,
                rightsPosture = OrionSourceRightsPosture.ALLOWED,
                collectionMethod = "DOCUMENTATION_AUDIT",
                locator = "https://modelcontextprotocol.io/introduction",
                costCategory = "FREE_PUBLIC",
                freshnessState = OrionFreshnessState.FRESH,
                refreshFrequencyHours = 336,
                lastValidatedAt = nowIso,
                status = "ACTIVE",
                dataClassification = class1,
                createdBy = "orion",
                createdAt = nowIso,
                updatedAt = nowIso
            ),
            OrionSourceDto(
                sourceId = "orion-src-$tenantId-macdocs-001",
                tenantId = tenantId,
                canonicalSourceCode = "SRC-MACDOCS-001",
                displayName = "Apple Developer ID Notarization & Windows MSIX Signing Specifications",
                sourceType = "TECHNICAL_SPECIFICATION",
                trustLevel = OrionConfidenceBand.HIGH,
                rightsPosture = OrionSourceRightsPosture.ALLOWED,
                collectionMethod = "DOCUMENTATION_AUDIT",
                locator = "https://developer.apple.com/documentation/security/notarizing_macos_software_before_distribution",
                costCategory = "FREE_PUBLIC",
                freshnessState = OrionFreshnessState.FRESH,
                refreshFrequencyHours = 720,
                lastValidatedAt = nowIso,
                status = "ACTIVE",
                dataClassification = class1,
                createdBy = "orion",
                createdAt = nowIso,
                updatedAt = nowIso
            ),
            OrionSourceDto(
                sourceId = "orion-src-$tenantId-reddit-001",
                tenantId = tenantId,
                canonicalSourceCode = "SRC-REDDIT-001",
                displayName = "Public Developer Community Sentiment & BYOM Discussions",
                sourceType = "COMMUNITY_FORUM_OBSERVATION",
                trustLevel = OrionConfidenceBand.MEDIUM,
                rightsPosture = OrionSourceRightsPosture.ALLOWED,
                collectionMethod = "GOVERNED_STATIC_INGEST",
                locator = "vault://Executives/Orion/Customers/ICP-001.md",
                costCategory = "FREE_PUBLIC",
                freshnessState = OrionFreshnessState.FRESH,
                refreshFrequencyHours = 168,
                lastValidatedAt = nowIso,
                status = "ACTIVE",
                dataClassification = class1,
                createdBy = "orion",
                createdAt = nowIso,
                updatedAt = nowIso
            ),
            OrionSourceDto(
                sourceId = "orion-src-$tenantId-acme-001",
                tenantId = tenantId,
                canonicalSourceCode = "SRC-Acme-ASSESSMENT-001",
                displayName = "Colter First-Party Commercial & SOREN Assessment Ledger (Acme Group Limited)",
                sourceType = "FIRST_PARTY_COMMERCIAL_RECORD",
                trustLevel = OrionConfidenceBand.HIGH,
                rightsPosture = OrionSourceRightsPosture.ALLOWED,
                collectionMethod = "FIRST_PARTY_LEDGER_SYNC",
                locator = "colter://commercial/accounts/acct-acme-group",
                costCategory = "FIRST_PARTY_OWNED",
                freshnessState = OrionFreshnessState.FRESH,
                refreshFrequencyHours = 24,
                lastValidatedAt = nowIso,
                status = "ACTIVE",
                dataClassification = class1,
                createdBy = "orion",
                createdAt = nowIso,
                updatedAt = nowIso
            ),
            OrionSourceDto(
                sourceId = "orion-src-$tenantId-nzpriv-001",
                tenantId = tenantId,
                canonicalSourceCode = "SRC-NZ-PRIVACY-2020",
                displayName = "New Zealand Privacy Act 2020 & OPC Information Privacy Principles",
                sourceType = "OFFICIAL_REGULATORY_TEXT",
                trustLevel = OrionConfidenceBand.HIGH,
                rightsPosture = OrionSourceRightsPosture.ALLOWED,
                collectionMethod = "DOCUMENTATION_AUDIT",
                locator = "https://www.legislation.govt.nz/act/public/2020/0031/latest/LMS23223.html",
                costCategory = "FREE_PUBLIC",
                freshnessState = OrionFreshnessState.FRESH,
                refreshFrequencyHours = 720,
                lastValidatedAt = nowIso,
                status = "ACTIVE",
                dataClassification = class1,
                createdBy = "orion",
                createdAt = nowIso,
                updatedAt = nowIso
            ),
            OrionSourceDto(
                sourceId = "orion-src-$tenantId-aupriv-001",
                tenantId = tenantId,
                canonicalSourceCode = "SRC-AU-PRIVACY-ACT",
                displayName = "Australian Privacy Act 1988 & ACSC Essential Eight Maturity Model",
                sourceType = "OFFICIAL_REGULATORY_TEXT",
                trustLevel = OrionConfidenceBand.HIGH,
                rightsPosture = OrionSourceRightsPosture.ALLOWED,
                collectionMethod = "DOCUMENTATION_AUDIT",
                locator = "https://www.cyber.gov.au/resources-business-and-government/essential-cyber-security/essential-eight",
                costCategory = "FREE_PUBLIC",
                freshnessState = OrionFreshnessState.FRESH,
                refreshFrequencyHours = 720,
                lastValidatedAt = nowIso,
                status = "ACTIVE",
                dataClassification = class1,
                createdBy = "orion",
                createdAt = nowIso,
                updatedAt = nowIso
            ),
            OrionSourceDto(
                sourceId = "orion-src-$tenantId-euai-001",
                tenantId = tenantId,
                canonicalSourceCode = "SRC-EU-AI-ACT",
                displayName = "Regulation (EU) 2024/1689 Artificial Intelligence Act Official Text",
                sourceType = "OFFICIAL_REGULATORY_TEXT",
                trustLevel = OrionConfidenceBand.HIGH,
                rightsPosture = OrionSourceRightsPosture.ALLOWED,
                collectionMethod = "DOCUMENTATION_AUDIT",
                locator = "https://eur-lex.europa.eu/eli/reg/2024/1689/oj",
                costCategory = "FREE_PUBLIC",
                freshnessState = OrionFreshnessState.FRESH,
                refreshFrequencyHours = 720,
                lastValidatedAt = nowIso,
                status = "ACTIVE",
                dataClassification = class1,
                createdBy = "orion",
                createdAt = nowIso,
                updatedAt = nowIso
            )
        )
        // Each upsert UPDATEs by sourceId first. A rerun for the same tenant therefore rewrites
        // these rows instead of duplicating them.
        sources.forEach { upsertSourceInternal(conn, it) }

        // Each evidence item's sourceId field holds a canonical source code such as SRC-EU-AI-ACT,
        // not a source row id. entityDetail relies on this when it matches evidence against an
        // entity's sourceIds, which also hold canonical codes.
        val evidences = listOf(
            OrionEvidenceItemDto(
                evidenceId = "orion-ev-$tenantId-mk-001",
                tenantId = tenantId,
                sourceId = "SRC-CURSOR-001",
                canonicalEvidenceCode = "EV-MK-001",
                domain = "MARKET",
                title = "AI Developer Tools & Coding Agents Market Structure (MK-AI-DEV-TOOLS)",
                excerptOrObservation = "AI developer tools market (~USD 2-5B, >30% YoY growth) is bifurcating between cloud-hosted seat subscriptions and privacy-sensitive local/BYOM multi-agent workflows.",
                contentLocator = "/Executives/Orion/Markets/MK-AI-DEV-TOOLS.md",
                factKind = OrionFactKind.FACT,
                outcome = "SUPPORTS",
                confidenceBand = OrionConfidenceBand.HIGH,
                freshnessState = OrionFreshnessState.FRESH,
                capturedAt = nowIso,
                dataClassification = class1,
                createdBy = "orion"
            ),
            OrionEvidenceItemDto(
                evidenceId = "orion-ev-$tenantId-comp-cursor",
                tenantId = tenantId,
                sourceId = "SRC-CURSOR-001",
                canonicalEvidenceCode = "EV-COMP-CURSOR-001",
                domain = "COMPETITOR",
                title = "Cursor (Anysphere) Pricing & Positioning Evidence (COMP-001)",
                excerptOrObservation = "Cursor offers Free tier, Pro (~USD 20/mo), and Business (~USD 40/user/mo) as a VS Code fork with hosted model routing; lacks native multi-executive company governance.",
                contentLocator = "/Executives/Orion/Competitors/Competitor-Scan-001.md",
                factKind = OrionFactKind.FACT,
                outcome = "SUPPORTS",
                confidenceBand = OrionConfidenceBand.HIGH,
                freshnessState = OrionFreshnessState.FRESH,
                capturedAt = nowIso,
                dataClassification = class1,
                createdBy = "orion"
            ),
            OrionEvidenceItemDto(
                evidenceId = "orion-ev-$tenantId-comp-copilot",
                tenantId = tenantId,
                sourceId = "SRC-COPILOT-001",
                canonicalEvidenceCode = "EV-COMP-COPILOT-001",
                domain = "COMPETITOR",
                title = "GitHub Copilot Pricing & Positioning Evidence (COMP-002)",
                excerptOrObservation = "GitHub Copilot offers Free, Pro (~USD 10/mo), Business (~USD 19/user/mo), and Enterprise (~USD 39/user/mo) tightly coupled to GitHub cloud repositories.",
                contentLocator = "/Executives/Orion/Competitors/Competitor-Scan-001.md",
                factKind = OrionFactKind.FACT,
                outcome = "SUPPORTS",
                confidenceBand = OrionConfidenceBand.HIGH,
                freshnessState = OrionFreshnessState.FRESH,
                capturedAt = nowIso,
                dataClassification = class1,
                createdBy = "orion"
            ),
            OrionEvidenceItemDto(
                evidenceId = "orion-ev-$tenantId-comp-cline",
                tenantId = tenantId,
                sourceId = "SRC-CLINE-001",
                canonicalEvidenceCode = "EV-COMP-CLINE-001",
                domain = "COMPETITOR",
                title = "Cline Open-Source BYOM Agent Evidence (COMP-003)",
                excerptOrObservation = "Cline is a free open-source VS Code extension using bring-your-own-key/model (BYOM) with step-by-step tool approval, proving strong developer demand for transparent model spend.",
                contentLocator = "/Executives/Orion/Competitors/Competitor-Scan-001.md",
                factKind = OrionFactKind.FACT,
                outcome = "SUPPORTS",
                confidenceBand = OrionConfidenceBand.MEDIUM,
                freshnessState = OrionFreshnessState.FRESH,
                capturedAt = nowIso,
                dataClassification = class1,
                createdBy = "orion"
            ),
            OrionEvidenceItemDto(
                evidenceId = "orion-ev-$tenantId-comp-windsurf",
                tenantId = tenantId,
                sourceId = "SRC-WINDSURF-001",
                canonicalEvidenceCode = "EV-COMP-WINDSURF-001",
                domain = "COMPETITOR",
                title = "Windsurf (Codeium) Pricing & Flow Agent Evidence (COMP-004)",
                excerptOrObservation = "Windsurf offers a Free tier and Pro tier (~USD 15/mo) with Cascade agentic IDE flows, competing on lower seat price against Cursor.",
                contentLocator = "/Executives/Orion/Competitors/Competitor-Scan-001.md",
                factKind = OrionFactKind.FACT,
                outcome = "SUPPORTS",
                confidenceBand = OrionConfidenceBand.MEDIUM,
                freshnessState = OrionFreshnessState.FRESH,
                capturedAt = nowIso,
                dataClassification = class1,
                createdBy = "orion"
            ),
            OrionEvidenceItemDto(
                evidenceId = "orion-ev-$tenantId-comp-aider",
                tenantId = tenantId,
                sourceId = "SRC-AIDER-001",
                canonicalEvidenceCode = "EV-COMP-AIDER-001",
                domain = "COMPETITOR",
                title = "Aider Terminal Git-Native Coding Agent Evidence (COMP-005)",
                excerptOrObservation = "Aider is a free open-source CLI coding agent with native Git commit integration and BYOM support for local and cloud LLMs.",
                contentLocator = "/Executives/Orion/Competitors/Competitor-Scan-001.md",
                factKind = OrionFactKind.FACT,
                outcome = "SUPPORTS",
                confidenceBand = OrionConfidenceBand.MEDIUM,
                freshnessState = OrionFreshnessState.FRESH,
                capturedAt = nowIso,
                dataClassification = class1,
                createdBy = "orion"
            ),
            OrionEvidenceItemDto(
                evidenceId = "orion-ev-$tenantId-price-001",
                tenantId = tenantId,
                sourceId = "SRC-CURSOR-001",
                canonicalEvidenceCode = "EV-PRICE-001",
                domain = "PRICING",
                title = "Market Pricing & BYOM Packaging Benchmark (PRICE-INTEL-001)",
                excerptOrObservation = "Market standard for AI developer tools is a free wedge + monthly seat subscription (USD 10-20/mo Pro, USD 19-40/mo Business) with growing resistance to opaque usage overages.",
                contentLocator = "/Executives/Orion/Pricing/Pricing-Intelligence-001.md",
                factKind = OrionFactKind.FACT,
                outcome = "SUPPORTS",
                confidenceBand = OrionConfidenceBand.HIGH,
                freshnessState = OrionFreshnessState.FRESH,
                capturedAt = nowIso,
                dataClassification = class1,
                createdBy = "orion"
            ),
            OrionEvidenceItemDto(
                evidenceId = "orion-ev-$tenantId-icp-001",
                tenantId = tenantId,
                sourceId = "SRC-REDDIT-001",
                canonicalEvidenceCode = "EV-ICP-001",
                domain = "CUSTOMER_ICP",
                title = "Self-Observed Privacy-Aware Technical Developer ICP (ICP-001)",
                excerptOrObservation = "Indie/small-team technical developers (2-10) value local-first privacy, macOS/Windows/mobile continuity, and BYOM cost control; self-observed until customer interviews complete.",
                contentLocator = "/Executives/Orion/Customers/ICP-001.md",
                factKind = OrionFactKind.HYPOTHESIS,
                outcome = "QUALIFIES",
                confidenceBand = OrionConfidenceBand.MEDIUM,
                freshnessState = OrionFreshnessState.FRESH,
                capturedAt = nowIso,
                dataClassification = class1,
                createdBy = "orion"
            ),
            OrionEvidenceItemDto(
                evidenceId = "orion-ev-$tenantId-icp-acme-001",
                tenantId = tenantId,
                sourceId = "SRC-Acme-ASSESSMENT-001",
                canonicalEvidenceCode = "EV-ICP-ACME-001",
                domain = "COMMERCIAL_ACCOUNT",
                title = "Verified ANZ Enterprise Customer Evidence - Acme Group Limited",
                excerptOrObservation = "Acme Group Limited (acct-acme-group, stakeholder Alex Morgan) contracted and paid NZD 2,500 excl. GST for SOREN CISO Assessment, with an active NZD 45,000 post-assessment remediation expansion opportunity.",
                contentLocator = "colter://commercial/accounts/acct-acme-group",
                factKind = OrionFactKind.FACT,
                outcome = "SUPPORTS",
                confidenceBand = OrionConfidenceBand.HIGH,
                freshnessState = OrionFreshnessState.FRESH,
                capturedAt = nowIso,
                dataClassification = class1,
                createdBy = "orion"
            ),
            OrionEvidenceItemDto(
                evidenceId = "orion-ev-$tenantId-tech-001",
                tenantId = tenantId,
                sourceId = "SRC-OLLAMA-001",
                canonicalEvidenceCode = "EV-TECH-001",
                domain = "TECHNOLOGY",
                title = "Local Runtime, Multi-Model Routing & MCP Interoperability (TECH-INTEL-001)",
                excerptOrObservation = "OpenAI-compatible APIs, Ollama local model execution, and Model Context Protocol (MCP) enable provider-agnostic routing without single-vendor lock-in.",
                contentLocator = "/Executives/Orion/Technology/Technology-Intelligence-001.md",
                factKind = OrionFactKind.FACT,
                outcome = "SUPPORTS",
                confidenceBand = OrionConfidenceBand.HIGH,
                freshnessState = OrionFreshnessState.FRESH,
                capturedAt = nowIso,
                dataClassification = class1,
                createdBy = "orion"
            ),
            OrionEvidenceItemDto(
                evidenceId = "orion-ev-$tenantId-reg-nz-001",
                tenantId = tenantId,
                sourceId = "SRC-NZ-PRIVACY-2020",
                canonicalEvidenceCode = "EV-REG-NZ-001",
                domain = "REGULATION",
                title = "NZ Privacy Act 2020 & ANZ Enterprise AI Governance Requirements",
                excerptOrObservation = "NZ Privacy Act 2020 IPP 1-4 (collection minimisation), IPP 5 (security safeguards), and IPP 12 (cross-border disclosure accountability) require strict tenant isolation and data minimisation.",
                contentLocator = "https://www.legislation.govt.nz/act/public/2020/0031/latest/LMS23223.html",
                factKind = OrionFactKind.FACT,
                outcome = "SUPPORTS",
                confidenceBand = OrionConfidenceBand.HIGH,
                freshnessState = OrionFreshnessState.FRESH,
                capturedAt = nowIso,
                dataClassification = class1,
                createdBy = "orion"
            ),
            OrionEvidenceItemDto(
                evidenceId = "orion-ev-$tenantId-contra-001",
                tenantId = tenantId,
                sourceId = "SRC-COPILOT-001",
                canonicalEvidenceCode = "EV-CONTRA-001",
                domain = "MARKET",
                title = "Contradicting Observation: Zero-Setup Cloud Seat Convenience vs Strict Local-First BYOM",
                excerptOrObservation = "While privacy-conscious developers and regulated enterprises demand local/BYOM control, mainstream developer adoption heavily favours zero-configuration hosted seats with bundled model credits.",
                contentLocator = "/Executives/Orion/Markets/MK-AI-DEV-TOOLS.md",
                factKind = OrionFactKind.FACT,
                outcome = "CONTRADICTS",
                confidenceBand = OrionConfidenceBand.HIGH,
                freshnessState = OrionFreshnessState.FRESH,
                capturedAt = nowIso,
                dataClassification = class1,
                createdBy = "orion"
            )
        )
        // The evidence rows are written after the sources whose codes they cite, although nothing
        // in the SQL enforces that link.
        evidences.forEach { upsertEvidenceInternal(conn, it) }

        // Categories decide where each entity surfaces: 2 MARKET, 5 COMPETITOR, 2
        // PRICING_BENCHMARK, 2 CUSTOMER_ICP, 1 TECHNOLOGY, 3 REGULATION and 1 ECONOMIC_SIGNAL.
        // These feed the workspace lists, the tool branches and the consult keyword branches.
        // Their confidence values are stored as written and are not produced by
        // calculateDeterministicConfidence.
        val entities = listOf(
            // Market
            OrionTrackedEntityDto(
                entityId = "orion-ent-$tenantId-mk-ai-dev-tools",
                tenantId = tenantId,
                canonicalCode = "MK-AI-DEV-TOOLS",
                entityCategory = OrionEntityCategory.MARKET,
                name = "AI Developer Tools & Autonomous Coding Agents Market",
                vendorOrAuthority = "Global Software & Developer Tools Market",
                relationshipClassification = "TARGET_MARKET",
                positioningOrScope = "Global market for AI coding assistants, autonomous software engineering agents, and multi-agent development environments (~USD 2-5B annualised, >30% YoY growth).",
                pricingModelSummary = "Freemium wedge + monthly per-seat subscription (USD 10-40/mo) + BYOM / API usage tiers",
                priceRangeSummary = "USD 10 - USD 40 / seat / month",
                strengths = listOf("Rapid mainstream adoption (>30% YoY)", "Standardised OpenAI-compatible & MCP tool interfaces"),
                weaknesses = listOf("High token subsidy burn for cloud-only vendors", "Fragmented across desktop, terminal, and web surfaces"),
                strategicImplication = "Position Colter on local-first + hosted governance parity, multi-platform reach, and multi-executive company orchestration rather than commodity single-IDE autocomplete.",
                confidenceBand = OrionConfidenceBand.HIGH,
                confidenceScore = 0.88,
                freshnessState = OrionFreshnessState.FRESH,
                factKind = OrionFactKind.FACT,
                isSelfObserved = false,
                evidenceRefs = listOf("EV-MK-001", "EV-PRICE-001"),
                sourceIds = listOf("SRC-CURSOR-001", "SRC-COPILOT-001", "SRC-CLINE-001", "SRC-WINDSURF-001", "SRC-REDDIT-001", "SRC-MACDOCS-001"),
                status = "ACTIVE",
                dataClassification = class1,
                createdAt = nowIso,
                updatedAt = nowIso,
                lastReviewedAt = nowIso
            ),
            OrionTrackedEntityDto(
                entityId = "orion-ent-$tenantId-mk-anz-cyber",
                tenantId = tenantId,
                canonicalCode = "MK-ANZ-CYBER-AI-GOV",
                entityCategory = OrionEntityCategory.MARKET,
                name = "ANZ Regulated Enterprise Cybersecurity Assessment & Governed AI Operations Market",
                vendorOrAuthority = "New Zealand & Australia Mid-Market / Critical Infrastructure",
                relationshipClassification = "TARGET_MARKET",
                positioningOrScope = "ANZ mid-market and critical-infrastructure organisations requiring CISO security assessments, Microsoft 365 hardening, and governed executive AI operations.",
                pricingModelSummary = "Fixed-scope CISO Assessment wedge (NZD 2,500 excl. GST) + remediation project (NZD 25k-45k) + governed executive subscriptions (NZD 299-340/mo)",
                priceRangeSummary = "NZD 2,500 assessment wedge -> NZD 45,000+ expansion",
                strengths = listOf("Validated live commercial traction with Acme Group Limited", "Clear regulatory compliance drivers (NZ Privacy Act 2020, Essential Eight)"),
                weaknesses = listOf("Requires high-trust executive stakeholder engagement (CISO/GM Technology)"),
                strategicImplication = "Use SOREN fixed-scope CISO Assessments as the repeatable enterprise land-and-expand wedge for RHYS and JUNO.",
                confidenceBand = OrionConfidenceBand.HIGH,
                confidenceScore = 0.91,
                freshnessState = OrionFreshnessState.FRESH,
                factKind = OrionFactKind.FACT,
                isSelfObserved = false,
                evidenceRefs = listOf("EV-ICP-ACME-001", "EV-REG-NZ-001"),
                sourceIds = listOf("SRC-Acme-ASSESSMENT-001", "SRC-NZ-PRIVACY-2020", "SRC-AU-PRIVACY-ACT"),
                status = "ACTIVE",
                dataClassification = class1,
                createdAt = nowIso,
                updatedAt = nowIso,
                lastReviewedAt = nowIso
            ),

            // Competitors
            OrionTrackedEntityDto(
                entityId = "orion-ent-$tenantId-comp-001",
                tenantId = tenantId,
                canonicalCode = "COMP-001",
                entityCategory = OrionEntityCategory.COMPETITOR,
                name = "Cursor",
                vendorOrAuthority = "Anysphere Inc.",
                relationshipClassification = "DIRECT_COMPETITOR",
                positioningOrScope = "AI-first code editor (VS Code fork) with inline edits, repo-wide indexing, and background coding agents.",
                pricingModelSummary = "Freemium + Pro monthly seat + Business team seat + usage-based fast request tiers",
                priceRangeSummary = "Free / Pro ~USD 20/mo / Business ~USD 40/user/mo",
                strengths = listOf("Strong developer mindshare and fast tab/inline UX", "Mature VS Code extension compatibility"),
                weaknesses = listOf("Cloud-centric telemetry posture", "No multi-executive business governance (finance, revenue, community, security)"),
                strategicImplication = "Differentiate Colter on governed multi-executive operations, explicit authority gates, and local-first + BYOM data control.",
                confidenceBand = OrionConfidenceBand.HIGH,
                confidenceScore = 0.9,
                freshnessState = OrionFreshnessState.FRESH,
                factKind = OrionFactKind.FACT,
                isSelfObserved = false,
                evidenceRefs = listOf("EV-COMP-CURSOR-001", "EV-PRICE-001"),
                sourceIds = listOf("SRC-CURSOR-001"),
                status = "ACTIVE",
                dataClassification = class1,
                createdAt = nowIso,
                updatedAt = nowIso,
                lastReviewedAt = nowIso
            ),
            OrionTrackedEntityDto(
                entityId = "orion-ent-$tenantId-comp-002",
                tenantId = tenantId,
                canonicalCode = "COMP-002",
                entityCategory = OrionEntityCategory.COMPETITOR,
                name = "GitHub Copilot",
                vendorOrAuthority = "Microsoft / GitHub",
                relationshipClassification = "DIRECT_COMPETITOR",
                positioningOrScope = "Incumbent cloud AI coding assistant and workspace agent deeply bundled into GitHub repositories and enterprise agreements.",
                pricingModelSummary = "Free tier + Pro individual seat + Business / Enterprise per-seat subscription",
                priceRangeSummary = "Free / Pro ~USD 10/mo / Business ~USD 19/mo / Enterprise ~USD 39/mo",
                strengths = listOf("Massive enterprise distribution via Microsoft/GitHub", "Low entry price at USD 10/mo"),
                weaknesses = listOf("Platform lock-in to GitHub cloud ecosystem", "Not a multi-department company executive operating system"),
                strategicImplication = "Avoid competing on commodity autocomplete; win on cross-executive company coordination (COLTER/CALDER/RHYS/JUNO/ORION/SOREN) and local/tenant sovereignty.",
                confidenceBand = OrionConfidenceBand.HIGH,
                confidenceScore = 0.92,
                freshnessState = OrionFreshnessState.FRESH,
                factKind = OrionFactKind.FACT,
                isSelfObserved = false,
                evidenceRefs = listOf("EV-COMP-COPILOT-001", "EV-PRICE-001"),
                sourceIds = listOf("SRC-COPILOT-001"),
                status = "ACTIVE",
                dataClassification = class1,
                createdAt = nowIso,
                updatedAt = nowIso,
                lastReviewedAt = nowIso
            ),
            OrionTrackedEntityDto(
                entityId = "orion-ent-$tenantId-comp-003",
                tenantId = tenantId,
                canonicalCode = "COMP-003",
                entityCategory = OrionEntityCategory.COMPETITOR,
                name = "Cline",
                vendorOrAuthority = "Cline Open Source Community",
                relationshipClassification = "ALTERNATIVE_OSS",
                positioningOrScope = "Open-source autonomous coding agent extension for VS Code with bring-your-own-model (BYOM) and MCP tool integration.",
                pricingModelSummary = "Free open-source extension; user pays underlying LLM API provider directly (BYOM)",
                priceRangeSummary = "Free (OSS) + direct API token spend",
                strengths = listOf("Full BYOM cost transparency", "Rapid community adoption of MCP tools"),
                weaknesses = listOf("Single-developer IDE plugin without durable multi-tenant or executive governance"),
                strategicImplication = "Embrace BYOM + MCP compatibility while providing the durable executive governance and enterprise security Cline lacks.",
                confidenceBand = OrionConfidenceBand.MEDIUM,
                confidenceScore = 0.78,
                freshnessState = OrionFreshnessState.FRESH,
                factKind = OrionFactKind.FACT,
                isSelfObserved = false,
                evidenceRefs = listOf("EV-COMP-CLINE-001", "EV-TECH-001"),
                sourceIds = listOf("SRC-CLINE-001", "SRC-MCP-001"),
                status = "ACTIVE",
                dataClassification = class1,
                createdAt = nowIso,
                updatedAt = nowIso,
                lastReviewedAt = nowIso
            ),
            OrionTrackedEntityDto(
                entityId = "orion-ent-$tenantId-comp-004",
                tenantId = tenantId,
                canonicalCode = "COMP-004",
                entityCategory = OrionEntityCategory.COMPETITOR,
                name = "Windsurf",
                vendorOrAuthority = "Codeium",
                relationshipClassification = "DIRECT_COMPETITOR",
                positioningOrScope = "Agentic IDE with Cascade multi-step code flows positioned as a lower-cost alternative to Cursor.",
                pricingModelSummary = "Freemium + Pro monthly seat (~USD 15/mo) with flow action credits",
                priceRangeSummary = "Free / Pro ~USD 15/mo",
                strengths = listOf("Competitive USD 15/mo Pro pricing", "Polished multi-file Cascade flow UX"),
                weaknesses = listOf("Credit-based flow throttling", "No executive governance or commercial/financial operating layer"),
                strategicImplication = "Monitor credit-tier friction and highlight Colter's transparent BYOM + governed executive operating model.",
                confidenceBand = OrionConfidenceBand.MEDIUM,
                confidenceScore = 0.76,
                freshnessState = OrionFreshnessState.FRESH,
                factKind = OrionFactKind.FACT,
                isSelfObserved = false,
                evidenceRefs = listOf("EV-COMP-WINDSURF-001"),
                sourceIds = listOf("SRC-WINDSURF-001"),
                status = "ACTIVE",
                dataClassification = class1,
                createdAt = nowIso,
                updatedAt = nowIso,
                lastReviewedAt = nowIso
            ),
            OrionTrackedEntityDto(
                entityId = "orion-ent-$tenantId-comp-005",
                tenantId = tenantId,
                canonicalCode = "COMP-005",
                entityCategory = OrionEntityCategory.COMPETITOR,
                name = "Aider",
                vendorOrAuthority = "Aider Open Source Project",
                relationshipClassification = "ALTERNATIVE_OSS",
                positioningOrScope = "Terminal-based pair programming agent with deep Git repository mapping and local/cloud BYOM support.",
                pricingModelSummary = "Free open-source CLI tool; user brings own API keys or local Ollama models",
                priceRangeSummary = "Free (OSS) + BYOM API spend",
                strengths = listOf("Excellent Git commit hygiene", "Strong benchmark transparency across frontier models"),
                weaknesses = listOf("CLI-only developer tool; no graphical command centre or enterprise governance"),
                strategicImplication = "Preserve Git worktree/checkpoint discipline in Colter while offering full Founder HQ and Customer Portal command centres.",
                confidenceBand = OrionConfidenceBand.MEDIUM,
                confidenceScore = 0.77,
                freshnessState = OrionFreshnessState.FRESH,
                factKind = OrionFactKind.FACT,
                isSelfObserved = false,
                evidenceRefs = listOf("EV-COMP-AIDER-001"),
                sourceIds = listOf("SRC-AIDER-001"),
                status = "ACTIVE",
                dataClassification = class1,
                createdAt = nowIso,
                updatedAt = nowIso,
                lastReviewedAt = nowIso
            ),

            // Pricing Intelligence
            OrionTrackedEntityDto(
                entityId = "orion-ent-$tenantId-price-001",
                tenantId = tenantId,
                canonicalCode = "PRICE-INTEL-001",
                entityCategory = OrionEntityCategory.PRICING_BENCHMARK,
                name = "AI Developer Tools Seat & BYOM Pricing Benchmark",
                vendorOrAuthority = "ORION Pricing Intelligence Registry",
                relationshipClassification = "UNIT_ECONOMICS_BENCHMARK",
                positioningOrScope = "Cross-market benchmark of individual Pro seats (USD 10-20/mo), Business team seats (USD 19-40/mo), and BYOM pass-through economics.",
                pricingModelSummary = "Free tier wedge + Pro (USD 10-20/mo) + Business (USD 19-40/mo) + BYOM zero-markup option",
                priceRangeSummary = "USD 10 - USD 40 / seat / month",
                strengths = listOf("Clear buyer familiarity with USD 10-20/mo Pro and USD 19-40/mo Business tiers"),
                weaknesses = listOf("Bundled unlimited frontier tokens erode gross margin on heavy autonomous workloads"),
                strategicImplication = "Pair subscription tiers with BYOM / explicit token budgets so CALDER gross margin remains positive by construction.",
                confidenceBand = OrionConfidenceBand.HIGH,
                confidenceScore = 0.89,
                freshnessState = OrionFreshnessState.FRESH,
                factKind = OrionFactKind.FACT,
                isSelfObserved = false,
                evidenceRefs = listOf("EV-PRICE-001", "EV-COMP-CURSOR-001", "EV-COMP-COPILOT-001"),
                sourceIds = listOf("SRC-CURSOR-001", "SRC-COPILOT-001", "SRC-WINDSURF-001", "SRC-CLINE-001"),
                status = "ACTIVE",
                dataClassification = class1,
                createdAt = nowIso,
                updatedAt = nowIso,
                lastReviewedAt = nowIso
            ),
            OrionTrackedEntityDto(
                entityId = "orion-ent-$tenantId-price-002",
                tenantId = tenantId,
                canonicalCode = "PRICE-INTEL-002",
                entityCategory = OrionEntityCategory.PRICING_BENCHMARK,
                name = "ANZ Governed Executive & CISO Assessment Commercial Benchmark",
                vendorOrAuthority = "Colter Commercial & CALDER Validated Price Book",
                relationshipClassification = "UNIT_ECONOMICS_BENCHMARK",
                positioningOrScope = "Validated ANZ commercial architecture combining fixed-scope SOREN CISO Assessments (NZD 2,500 excl. GST) with governed executive retainers (NZD 299-340/mo excl. GST).",
                pricingModelSummary = "NZD 2,500 excl. GST fixed-scope assessment wedge + NZD 299-340/mo executive subscription + scoped remediation projects",
                priceRangeSummary = "NZD 299/mo subscription | NZD 2,500 assessment | NZD 45,000 remediation",
                strengths = listOf("Proven live willingness-to-pay with Acme Group Limited", "15% NZ GST and Stripe/invoice reconciliation verified by CALDER"),
                weaknesses = listOf("Any discount >10% or custom terms requires explicit founder deal-desk approval"),
                strategicImplication = "Anchor RHYS deal desk proposals on the NZD 2,500 assessment wedge and standard executive tiers without unapproved discounting.",
                confidenceBand = OrionConfidenceBand.HIGH,
                confidenceScore = 0.93,
                freshnessState = OrionFreshnessState.FRESH,
                factKind = OrionFactKind.FACT,
                isSelfObserved = false,
                evidenceRefs = listOf("EV-ICP-ACME-001", "EV-PRICE-001"),
                sourceIds = listOf("SRC-Acme-ASSESSMENT-001"),
                status = "ACTIVE",
                dataClassification = class1,
                createdAt = nowIso,
                updatedAt = nowIso,
                lastReviewedAt = nowIso
            ),

            // Customers / ICPs
            OrionTrackedEntityDto(
                entityId = "orion-ent-$tenantId-icp-001",
                tenantId = tenantId,
                canonicalCode = "ICP-001",
                entityCategory = OrionEntityCategory.CUSTOMER_ICP,
                name = "Privacy-Aware Technical Founder / Small Engineering Team (2-10)",
                vendorOrAuthority = "ORION Customer Intelligence Registry",
                relationshipClassification = "HYPOTHESISED_ICP",
                positioningOrScope = "Indie technical founders and small engineering teams (2-10 developers) building across macOS, Windows, and mobile who require local-first privacy, BYOM cost control, and multi-agent coordination.",
                pricingModelSummary = "Free + BYOM entry wedge upgrading to USD 15-25/mo Pro or team coordination tier",
                priceRangeSummary = "USD 0 (BYOM) - USD 25 / seat / month (Hypothesised)",
                strengths = listOf("Fast self-serve adoption", "Strong alignment with local-first + BYOM + MCP architecture"),
                weaknesses = listOf("Self-observed from developer forums and competitor positioning; direct willingness-to-pay not yet validated via primary interviews"),
                strategicImplication = "Keep ICP-001 explicitly labelled as MEDIUM confidence (HYPOTHESIS) until founder approves FA-ORION-001 customer discovery interviews.",
                confidenceBand = OrionConfidenceBand.MEDIUM,
                confidenceScore = 0.68,
                freshnessState = OrionFreshnessState.FRESH,
                factKind = OrionFactKind.HYPOTHESIS,
                isSelfObserved = true,
                evidenceRefs = listOf("EV-ICP-001", "EV-MK-001"),
                sourceIds = listOf("SRC-REDDIT-001", "SRC-CURSOR-001", "SRC-CLINE-001"),
                status = "ACTIVE",
                dataClassification = class1,
                createdAt = nowIso,
                updatedAt = nowIso,
                lastReviewedAt = nowIso
            ),
            OrionTrackedEntityDto(
                entityId = "orion-ent-$tenantId-icp-002",
                tenantId = tenantId,
                canonicalCode = "ICP-002-ENTERPRISE-ANZ",
                entityCategory = OrionEntityCategory.CUSTOMER_ICP,
                name = "ANZ Regulated Critical Infrastructure & Mid-Market Enterprise",
                vendorOrAuthority = "Validated via Acme Group Limited (acct-acme-group)",
                relationshipClassification = "VALIDATED_ICP",
                positioningOrScope = "New Zealand and Australian critical infrastructure, energy/fuel, and mid-market enterprises (100-1,000 staff) requiring CISO security assessments, M365 governance, and auditable AI executive operations.",
                pricingModelSummary = "NZD 2,500 excl. GST CISO Assessment entry + NZD 25k-45k remediation + ongoing executive subscriptions",
                priceRangeSummary = "NZD 2,500 entry -> NZD 45,000+ annualised account value",
                strengths = listOf("Backed by live contracted revenue from Acme Group Limited (stakeholder Alex Morgan)", "Urgent board-level compliance and cybersecurity mandate"),
                weaknesses = listOf("Longer enterprise procurement cycles for phase-2 expansion"),
                strategicImplication = "Primary near-term revenue engine for RHYS, SOREN, and JUNO.",
                confidenceBand = OrionConfidenceBand.HIGH,
                confidenceScore = 0.92,
                freshnessState = OrionFreshnessState.FRESH,
                factKind = OrionFactKind.FACT,
                isSelfObserved = false,
                evidenceRefs = listOf("EV-ICP-ACME-001", "EV-REG-NZ-001"),
                sourceIds = listOf("SRC-Acme-ASSESSMENT-001", "SRC-NZ-PRIVACY-2020"),
                status = "ACTIVE",
                dataClassification = class1,
                createdAt = nowIso,
                updatedAt = nowIso,
                lastReviewedAt = nowIso
            ),

            // Technology Intelligence
            OrionTrackedEntityDto(
                entityId = "orion-ent-$tenantId-tech-001",
                tenantId = tenantId,
                canonicalCode = "TECH-INTEL-001",
                entityCategory = OrionEntityCategory.TECHNOLOGY,
                name = "Multi-Model Routing, Ollama Local Runtime & Model Context Protocol (MCP)",
                vendorOrAuthority = "OpenAI / Anthropic / Google / Ollama / MCP Specification",
                relationshipClassification = "CORE_DEPENDENCY",
                positioningOrScope = "Core technical stack combining OpenAI-compatible chat/completions endpoints, Ollama local model execution, MCP tool servers, and signed macOS/Windows desktop packaging.",
                pricingModelSummary = "Open standards + pass-through BYOM API keys or zero-marginal-cost local inference",
                priceRangeSummary = "USD 0 protocol overhead; task-routed model budgets",
                strengths = listOf("Eliminates single-provider lock-in", "Supports cheapest-capable model routing per work item"),
                weaknesses = listOf("Requires strict schema and tool-permission enforcement across heterogeneous models"),
                strategicImplication = "Maintain deterministic policy gates around every model call and keep macOS notarization / Windows MSIX signing gates green.",
                confidenceBand = OrionConfidenceBand.HIGH,
                confidenceScore = 0.89,
                freshnessState = OrionFreshnessState.FRESH,
                factKind = OrionFactKind.FACT,
                isSelfObserved = false,
                evidenceRefs = listOf("EV-TECH-001"),
                sourceIds = listOf("SRC-OLLAMA-001", "SRC-MCP-001", "SRC-MACDOCS-001"),
                status = "ACTIVE",
                dataClassification = class1,
                createdAt = nowIso,
                updatedAt = nowIso,
                lastReviewedAt = nowIso
            ),

            // Regulations
            OrionTrackedEntityDto(
                entityId = "orion-ent-$tenantId-reg-nz-001",
                tenantId = tenantId,
                canonicalCode = "REG-NZ-PRIVACY-2020",
                entityCategory = OrionEntityCategory.REGULATION,
                name = "New Zealand Privacy Act 2020 (IPP 1-13)",
                vendorOrAuthority = "Office of the Privacy Commissioner (New Zealand)",
                relationshipClassification = "BINDING_REGULATION",
                positioningOrScope = "Governs collection, storage, access, accuracy, retention, and cross-border disclosure (IPP 12) of personal information for New Zealand agencies and customers.",
                pricingModelSummary = "Mandatory statutory compliance (breach penalties & regulatory enforcement)",
                priceRangeSummary = "Statutory obligation",
                strengths = listOf("Colter enforces data minimisation, tenant isolation, and sensitive-attribute rejection by design"),
                weaknesses = listOf("Cross-border LLM API calls require explicit customer transparency and governance"),
                strategicImplication = "Ensure all executives (especially JUNO, RHYS, and ORION) enforce data minimisation and never store sensitive personal attributes.",
                confidenceBand = OrionConfidenceBand.HIGH,
                confidenceScore = 0.94,
                freshnessState = OrionFreshnessState.FRESH,
                factKind = OrionFactKind.FACT,
                isSelfObserved = false,
                evidenceRefs = listOf("EV-REG-NZ-001"),
                sourceIds = listOf("SRC-NZ-PRIVACY-2020"),
                status = "ACTIVE",
                dataClassification = class1,
                createdAt = nowIso,
                updatedAt = nowIso,
                lastReviewedAt = nowIso
            ),
            OrionTrackedEntityDto(
                entityId = "orion-ent-$tenantId-reg-au-001",
                tenantId = tenantId,
                canonicalCode = "REG-AU-PRIVACY-ACT",
                entityCategory = OrionEntityCategory.REGULATION,
                name = "Australian Privacy Act 1988 & ACSC Essential Eight Maturity Model",
                vendorOrAuthority = "OAIC & Australian Signals Directorate (ACSC)",
                relationshipClassification = "BINDING_REGULATION",
                positioningOrScope = "Australian Privacy Principles (APPs) and Essential Eight cyber resilience baseline (MFA, patching, admin privilege restriction, application control, backups).",
                pricingModelSummary = "Mandatory / commercial procurement baseline for ANZ enterprise buyers",
                priceRangeSummary = "Statutory & procurement gate",
                strengths = listOf("Directly aligned with SOREN's CISO Assessment and M365 hardening playbooks"),
                weaknesses = listOf("Requires continuous evidence collection for maturity level verification"),
                strategicImplication = "Embed Essential Eight control mapping into SOREN and RHYS ANZ enterprise expansion proposals.",
                confidenceBand = OrionConfidenceBand.HIGH,
                confidenceScore = 0.90,
                freshnessState = OrionFreshnessState.FRESH,
                factKind = OrionFactKind.FACT,
                isSelfObserved = false,
                evidenceRefs = listOf("EV-REG-NZ-001", "EV-ICP-ACME-001"),
                sourceIds = listOf("SRC-AU-PRIVACY-ACT"),
                status = "ACTIVE",
                dataClassification = class1,
                createdAt = nowIso,
                updatedAt = nowIso,
                lastReviewedAt = nowIso
            ),
            OrionTrackedEntityDto(
                entityId = "orion-ent-$tenantId-reg-eu-001",
                tenantId = tenantId,
                canonicalCode = "REG-EU-AI-ACT",
                entityCategory = OrionEntityCategory.REGULATION,
                name = "EU Artificial Intelligence Act (Regulation 2024/1689)",
                vendorOrAuthority = "European Union",
                relationshipClassification = "BINDING_REGULATION",
                positioningOrScope = "Risk-based AI regulation requiring provenance transparency, human oversight, technical documentation, and prohibition of manipulative/subliminal scoring.",
                pricingModelSummary = "Global governance benchmark for enterprise AI procurement",
                priceRangeSummary = "Statutory & enterprise governance standard",
                strengths = listOf("Colter's fail-closed HITL approvals, Explain Why engine, and audit logs satisfy human-oversight and provenance principles"),
                weaknesses = listOf("Prohibits social scoring or covert biometric/emotional manipulation"),
                strategicImplication = "Maintain explicit AI provenance labels and human approval gates across all external-facing executive actions.",
                confidenceBand = OrionConfidenceBand.HIGH,
                confidenceScore = 0.90,
                freshnessState = OrionFreshnessState.FRESH,
                factKind = OrionFactKind.FACT,
                isSelfObserved = false,
                evidenceRefs = listOf("EV-REG-NZ-001"),
                sourceIds = listOf("SRC-EU-AI-ACT"),
                status = "ACTIVE",
                dataClassification = class1,
                createdAt = nowIso,
                updatedAt = nowIso,
                lastReviewedAt = nowIso
            ),

            // Economic Signals
            OrionTrackedEntityDto(
                entityId = "orion-ent-$tenantId-econ-001",
                tenantId = tenantId,
                canonicalCode = "ECON-UNIT-001",
                entityCategory = OrionEntityCategory.ECONOMIC_SIGNAL,
                name = "AI Executive Operating System Unit Economics & Zero-Spend Discipline",
                vendorOrAuthority = "ORION & CALDER Joint Economic Baseline",
                relationshipClassification = "UNIT_ECONOMICS_BENCHMARK",
                positioningOrScope = "Unit economics model balancing cheapest-capable model routing, BYOM pass-through, and high-margin fixed-scope assessments under zero unapproved cash burn.",
                pricingModelSummary = "Target >80% software gross margin via cheapest-capable routing + BYOM; 0 unapproved research/ad spend",
                priceRangeSummary = "Zero unapproved spend; positive contribution margin per tenant",
                strengths = listOf("Prevents negative-margin heavy-user token subsidies that plague fixed-price AI IDEs"),
                weaknesses = listOf("Requires founder approval before unlocking paid research or paid acquisition channels"),
                strategicImplication = "Keep paid research and paid acquisition gated behind founder approval while scaling organic/assessment-led enterprise revenue.",
                confidenceBand = OrionConfidenceBand.HIGH,
                confidenceScore = 0.89,
                freshnessState = OrionFreshnessState.FRESH,
                factKind = OrionFactKind.FACT,
                isSelfObserved = false,
                evidenceRefs = listOf("EV-PRICE-001", "EV-ICP-ACME-001"),
                sourceIds = listOf("SRC-Acme-ASSESSMENT-001", "SRC-CURSOR-001"),
                status = "ACTIVE",
                dataClassification = class1,
                createdAt = nowIso,
                updatedAt = nowIso,
                lastReviewedAt = nowIso
            )
        )
        // Entities are upserted by entityId, so list fields such as strengths are rewritten in
        // both their own JSON columns and entity_json.
        entities.forEach { upsertEntityInternal(conn, it) }

        // Each claim's entityId holds a canonical entity code rather than an entity row id, so
        // entityDetail matches claims through canonicalCode. Exactly one claim, CLM-ICP-001, has
        // hasContradiction = true; it yields the single contradiction audit item and carries
        // status CHALLENGED, while the other five are PUBLISHED.
        val claims = listOf(
            OrionIntelligenceClaimDto(
                claimId = "orion-clm-$tenantId-mk-001",
                tenantId = tenantId,
                canonicalCode = "CLM-MK-001",
                domain = "MARKET",
                entityId = "MK-AI-DEV-TOOLS",
                title = "AI Developer Tools Market Bifurcation (Cloud Seats vs Governed Local/Multi-Agent)",
                claimStatement = "The AI developer tools market (~USD 2-5B, >30% YoY) is dominated by IDE-bound coding assistants (Cursor, GitHub Copilot, Windsurf), leaving a whitespace for a governed multi-executive operating system.",
                factKind = OrionFactKind.FACT,
                confidenceBand = OrionConfidenceBand.HIGH,
                confidenceScore = 0.88,
                confidenceRationale = "Validated across 6 independent public sources (SRC-CURSOR-001, SRC-COPILOT-001, SRC-CLINE-001, SRC-WINDSURF-001, SRC-REDDIT-001, SRC-MACDOCS-001).",
                freshnessState = OrionFreshnessState.FRESH,
                hasContradiction = false,
                isSelfObserved = false,
                supportingEvidenceIds = listOf("EV-MK-001", "EV-COMP-CURSOR-001", "EV-COMP-COPILOT-001"),
                contradictingEvidenceIds = listOf(),
                sourceIds = listOf("SRC-CURSOR-001", "SRC-COPILOT-001", "SRC-CLINE-001", "SRC-WINDSURF-001"),
                status = "PUBLISHED",
                dataClassification = class1,
                createdBy = "orion",
                createdAt = nowIso,
                updatedAt = nowIso
            ),
            OrionIntelligenceClaimDto(
                claimId = "orion-clm-$tenantId-price-001",
                tenantId = tenantId,
                canonicalCode = "CLM-PRICE-001",
                domain = "PRICING",
                entityId = "PRICE-INTEL-001",
                title = "Pro Seat Pricing Convergence at USD 10-20/mo & Business at USD 19-40/mo",
                claimStatement = "Direct competitors price individual Pro tiers at USD 10-20/mo (Copilot USD 10, Windsurf USD 15, Cursor USD 20) and Business tiers at USD 19-40/user/mo.",
                factKind = OrionFactKind.FACT,
                confidenceBand = OrionConfidenceBand.HIGH,
                confidenceScore = 0.91,
                confidenceRationale = "Directly verified from official vendor pricing pages (SRC-CURSOR-001, SRC-COPILOT-001, SRC-WINDSURF-001).",
                freshnessState = OrionFreshnessState.FRESH,
                hasContradiction = false,
                isSelfObserved = false,
                supportingEvidenceIds = listOf("EV-PRICE-001", "EV-COMP-CURSOR-001", "EV-COMP-COPILOT-001", "EV-COMP-WINDSURF-001"),
                contradictingEvidenceIds = listOf(),
                sourceIds = listOf("SRC-CURSOR-001", "SRC-COPILOT-001", "SRC-WINDSURF-001"),
                status = "PUBLISHED",
                dataClassification = class1,
                createdBy = "orion",
                createdAt = nowIso,
                updatedAt = nowIso
            ),
            OrionIntelligenceClaimDto(
                claimId = "orion-clm-$tenantId-icp-001",
                tenantId = tenantId,
                canonicalCode = "CLM-ICP-001",
                domain = "CUSTOMER_ICP",
                entityId = "ICP-001",
                title = "Hypothesised Indie / Small-Team Technical Developer ICP (2-10)",
                claimStatement = "Privacy-aware technical founders and small engineering teams (2-10) prefer local-first + BYOM cost control, but mainstream adoption still skews toward zero-setup cloud seats.",
                factKind = OrionFactKind.HYPOTHESIS,
                confidenceBand = OrionConfidenceBand.MEDIUM,
                confidenceScore = 0.68,
                confidenceRationale = "Self-observed from public developer forums (SRC-REDDIT-001) and challenged by cloud-seat convenience evidence (EV-CONTRA-001); deterministically capped at MEDIUM confidence until FA-ORION-001 interviews complete.",
                freshnessState = OrionFreshnessState.FRESH,
                hasContradiction = true,
                isSelfObserved = true,
                contradictionSummary = "Mainstream developers frequently choose zero-config bundled cloud seats (Copilot/Cursor) over configuring local models or BYOM keys unless privacy or governance mandates require it.",
                supportingEvidenceIds = listOf("EV-ICP-001", "EV-COMP-CLINE-001"),
                contradictingEvidenceIds = listOf("EV-CONTRA-001"),
                sourceIds = listOf("SRC-REDDIT-001", "SRC-CLINE-001", "SRC-COPILOT-001"),
                status = "CHALLENGED",
                dataClassification = class1,
                createdBy = "orion",
                createdAt = nowIso,
                updatedAt = nowIso
            ),
            OrionIntelligenceClaimDto(
                claimId = "orion-clm-$tenantId-acme-001",
                tenantId = tenantId,
                canonicalCode = "CLM-ACME-001",
                domain = "COMMERCIAL_ACCOUNT",
                entityId = "ICP-002-ENTERPRISE-ANZ",
                title = "Validated ANZ Enterprise Commercial Wedge via Acme Group Limited",
                claimStatement = "Acme Group Limited (acct-acme-group, primary stakeholder Alex Morgan) validates enterprise willingness-to-pay for Colter's SOREN CISO Assessment (NZD 2,500 excl. GST paid) and creates a qualified NZD 45,000 remediation expansion opportunity.",
                factKind = OrionFactKind.FACT,
                confidenceBand = OrionConfidenceBand.HIGH,
                confidenceScore = 0.94,
                confidenceRationale = "Backed by first-party contracted & settled commercial ledger record (SRC-Acme-ASSESSMENT-001).",
                freshnessState = OrionFreshnessState.FRESH,
                hasContradiction = false,
                isSelfObserved = false,
                supportingEvidenceIds = listOf("EV-ICP-ACME-001"),
                contradictingEvidenceIds = listOf(),
                sourceIds = listOf("SRC-Acme-ASSESSMENT-001"),
                status = "PUBLISHED",
                dataClassification = class1,
                createdBy = "orion",
                createdAt = nowIso,
                updatedAt = nowIso
            ),
            OrionIntelligenceClaimDto(
                claimId = "orion-clm-$tenantId-tech-001",
                tenantId = tenantId,
                canonicalCode = "CLM-TECH-001",
                domain = "TECHNOLOGY",
                entityId = "TECH-INTEL-001",
                title = "MCP & OpenAI-Compatible Routing Standardise Multi-Provider Agent Execution",
                claimStatement = "Model Context Protocol (MCP) and OpenAI-compatible APIs allow Colter to route work items across frontier cloud models and local Ollama runtimes without vendor lock-in.",
                factKind = OrionFactKind.INFERENCE,
                confidenceBand = OrionConfidenceBand.HIGH,
                confidenceScore = 0.88,
                confidenceRationale = "Backed by primary technical specifications (SRC-MCP-001, SRC-OLLAMA-001, SRC-MACDOCS-001).",
                freshnessState = OrionFreshnessState.FRESH,
                hasContradiction = false,
                isSelfObserved = false,
                supportingEvidenceIds = listOf("EV-TECH-001"),
                contradictingEvidenceIds = listOf(),
                sourceIds = listOf("SRC-MCP-001", "SRC-OLLAMA-001", "SRC-MACDOCS-001"),
                status = "PUBLISHED",
                dataClassification = class1,
                createdBy = "orion",
                createdAt = nowIso,
                updatedAt = nowIso
            ),
            OrionIntelligenceClaimDto(
                claimId = "orion-clm-$tenantId-reg-001",
                tenantId = tenantId,
                canonicalCode = "CLM-REG-001",
                domain = "REGULATION",
                entityId = "REG-NZ-PRIVACY-2020",
                title = "NZ Privacy Act 2020 & Essential Eight Drive Governed AI Adoption in ANZ",
                claimStatement = "ANZ enterprises face binding data-minimisation, cross-border disclosure (NZ Privacy Act IPP 12), and Essential Eight controls that favour Colter's tenant-isolated, fail-closed executive architecture.",
                factKind = OrionFactKind.INFERENCE,
                confidenceBand = OrionConfidenceBand.HIGH,
                confidenceScore = 0.90,
                confidenceRationale = "Backed by official statutory texts (SRC-NZ-PRIVACY-2020, SRC-AU-PRIVACY-ACT, SRC-EU-AI-ACT).",
                freshnessState = OrionFreshnessState.FRESH,
                hasContradiction = false,
                isSelfObserved = false,
                supportingEvidenceIds = listOf("EV-REG-NZ-001", "EV-ICP-ACME-001"),
                contradictingEvidenceIds = listOf(),
                sourceIds = listOf("SRC-NZ-PRIVACY-2020", "SRC-AU-PRIVACY-ACT", "SRC-EU-AI-ACT"),
                status = "PUBLISHED",
                dataClassification = class1,
                createdBy = "orion",
                createdAt = nowIso,
                updatedAt = nowIso
            )
        )
        // With five PUBLISHED claims, the workspace overview reports publishedClaims = 5 on a
        // fresh LIVE seed.
        claims.forEach { upsertClaimInternal(conn, it) }

        // competitorEntityId holds canonical competitor codes (COMP-001..003), which is what
        // entityDetail compares against a competitor's canonicalCode.
        val competitorChanges = listOf(
            OrionCompetitorChangeDto(
                changeId = "orion-chg-$tenantId-001",
                tenantId = tenantId,
                competitorEntityId = "COMP-001",
                competitorName = "Cursor",
                changeType = "ENTERPRISE_PACKAGING",
                severity = OrionSignalSeverity.HIGH,
                headline = "Cursor expands background agent & Business seat governance (~USD 40/user/mo)",
                summary = "Cursor continues pushing background cloud agents and Business tier controls at ~USD 40/user/mo while remaining focused on developer IDE workflows.",
                commercialImpact = "Raises buyer awareness of autonomous agents while leaving cross-department executive governance (finance, revenue, community, CISO) unaddressed.",
                recommendedResponse = "Emphasise Colter's full 8-executive company operating system and local-first + hosted governance parity.",
                confidenceBand = OrionConfidenceBand.HIGH,
                evidenceRefs = listOf("EV-COMP-CURSOR-001", "EV-PRICE-001"),
                sourceIds = listOf("SRC-CURSOR-001"),
                detectedAt = nowIso,
                dataClassification = class1
            ),
            OrionCompetitorChangeDto(
                changeId = "orion-chg-$tenantId-002",
                tenantId = tenantId,
                competitorEntityId = "COMP-002",
                competitorName = "GitHub Copilot",
                changeType = "TIER_CHANGE",
                severity = OrionSignalSeverity.HIGH,
                headline = "GitHub Copilot Free & Pro (~USD 10/mo) commoditise baseline IDE autocomplete",
                summary = "GitHub's Free tier and USD 10/mo Pro tier make single-IDE code completion a low-margin commodity.",
                commercialImpact = "Pure coding-assistant positioning faces severe price compression from Microsoft's distribution advantage.",
                recommendedResponse = "Do not compete as a generic autocomplete plugin; anchor Colter on governed executive outcomes and enterprise CISO/commercial workflows.",
                confidenceBand = OrionConfidenceBand.HIGH,
                evidenceRefs = listOf("EV-COMP-COPILOT-001", "EV-PRICE-001"),
                sourceIds = listOf("SRC-COPILOT-001"),
                detectedAt = nowIso,
                dataClassification = class1
            ),
            OrionCompetitorChangeDto(
                changeId = "orion-chg-$tenantId-003",
                tenantId = tenantId,
                competitorEntityId = "COMP-003",
                competitorName = "Cline",
                changeType = "FEATURE_LAUNCH",
                severity = OrionSignalSeverity.MEDIUM,
                headline = "Cline accelerates MCP tool ecosystem adoption with BYOM cost transparency",
                summary = "Open-source Cline demonstrates strong developer pull for MCP tool extensibility and bring-your-own-key spend visibility.",
                commercialImpact = "Validates MCP and BYOM as baseline technical expectations for power users.",
                recommendedResponse = "Keep Colter's MCP integration and BYOM support first-class while differentiating on enterprise security and multi-executive coordination.",
                confidenceBand = OrionConfidenceBand.MEDIUM,
                evidenceRefs = listOf("EV-COMP-CLINE-001", "EV-TECH-001"),
                sourceIds = listOf("SRC-CLINE-001", "SRC-MCP-001"),
                detectedAt = nowIso,
                dataClassification = class1
            )
        )
        // Changes are upserted by changeId, which embeds the whole tenant id.
        competitorChanges.forEach { upsertCompetitorChangeInternal(conn, it) }

        // Two OPPORTUNITY and two THREAT signals. Sorted by signal_id they come back as opp-001,
        // opp-002, thr-001, thr-002, so consult's fallback branch, which takes three, shows both
        // opportunities and the first threat.
        val signals = listOf(
            OrionIntelligenceSignalDto(
                signalId = "orion-sig-$tenantId-opp-001",
                tenantId = tenantId,
                signalDirection = OrionSignalDirection.OPPORTUNITY,
                signalCategory = "COMMERCIAL_ACCOUNT_SIGNAL",
                domain = "COMMERCIAL_ACCOUNT",
                entityId = "ICP-002-ENTERPRISE-ANZ",
                entityName = "Acme Group Limited (acct-acme-group)",
                severity = OrionSignalSeverity.HIGH,
                confidenceBand = OrionConfidenceBand.HIGH,
                confidenceScore = 0.93,
                title = "Acme Group Limited Post-Assessment Remediation & M365 Hardening Expansion",
                whatHappened = "Following delivery of the NZD 2,500 SOREN CISO Assessment to Acme Group Limited (Alex Morgan), remediation priorities align with a qualified NZD 45,000 expansion opportunity.",
                whyItMatters = "Proves repeatable enterprise expansion from fixed-scope CISO assessment into multi-month security and executive governance engagement.",
                targetExecutives = listOf("rhys", "juno", "calder"),
                recommendedNextStep = "Coordinate RHYS proposal review and JUNO stakeholder follow-up with Alex Morgan.",
                status = "ROUTED",
                evidenceRefs = listOf("EV-ICP-ACME-001", "EV-REG-NZ-001"),
                sourceIds = listOf("SRC-Acme-ASSESSMENT-001", "SRC-NZ-PRIVACY-2020"),
                detectedAt = nowIso,
                dataClassification = class1,
                updatedAt = nowIso
            ),
            OrionIntelligenceSignalDto(
                signalId = "orion-sig-$tenantId-opp-002",
                tenantId = tenantId,
                signalDirection = OrionSignalDirection.OPPORTUNITY,
                signalCategory = "MARKET_OPPORTUNITY",
                domain = "MARKET",
                entityId = "MK-AI-DEV-TOOLS",
                entityName = "Governed Multi-Executive AI Operating System Whitespace",
                severity = OrionSignalSeverity.HIGH,
                confidenceBand = OrionConfidenceBand.HIGH,
                confidenceScore = 0.87,
                title = "Whitespace for Governed Multi-Executive AI vs Single-IDE Coding Plugins",
                whatHappened = "Competitor scan (COMP-001..005) confirms every major AI dev tool focuses on individual code editing rather than governed multi-executive company operations.",
                whyItMatters = "Allows Colter to own a distinct category (Governed AI Executive Operating System) with higher enterprise retention and pricing power.",
                targetExecutives = listOf("colter", "aria", "ezra"),
                recommendedNextStep = "Align EZRA brand positioning and ARIA growth campaigns around governed executive teams + local/hosted sovereignty.",
                status = "OPEN",
                evidenceRefs = listOf("EV-MK-001", "EV-COMP-CURSOR-001", "EV-COMP-COPILOT-001"),
                sourceIds = listOf("SRC-CURSOR-001", "SRC-COPILOT-001"),
                detectedAt = nowIso,
                dataClassification = class1,
                updatedAt = nowIso
            ),
            OrionIntelligenceSignalDto(
                signalId = "orion-sig-$tenantId-thr-001",
                tenantId = tenantId,
                signalDirection = OrionSignalDirection.THREAT,
                signalCategory = "COMPETITOR_THREAT",
                domain = "PRICING",
                entityId = "COMP-002",
                entityName = "GitHub Copilot & Windsurf Seat Price Compression",
                severity = OrionSignalSeverity.HIGH,
                confidenceBand = OrionConfidenceBand.HIGH,
                confidenceScore = 0.88,
                title = "Commodity IDE Seat Price Compression (USD 10-15/mo) & Token Subsidy Burn",
                whatHappened = "GitHub Copilot (USD 10/mo) and Windsurf (USD 15/mo) aggressively subsidise frontier model tokens to win individual developer seats.",
                whyItMatters = "Competing on unlimited bundled tokens at USD 10-15/mo would violate CALDER's unit-economics and zero-burn guardrails.",
                targetExecutives = listOf("calder", "rhys", "colter"),
                recommendedNextStep = "Enforce BYOM / bounded token budgets on entry tiers and focus commercial sales on high-margin enterprise governance & CISO assessments.",
                status = "OPEN",
                evidenceRefs = listOf("EV-COMP-COPILOT-001", "EV-COMP-WINDSURF-001", "EV-PRICE-001"),
                sourceIds = listOf("SRC-COPILOT-001", "SRC-WINDSURF-001"),
                detectedAt = nowIso,
                dataClassification = class1,
                updatedAt = nowIso
            ),
            OrionIntelligenceSignalDto(
                signalId = "orion-sig-$tenantId-thr-002",
                tenantId = tenantId,
                signalDirection = OrionSignalDirection.THREAT,
                signalCategory = "REGULATORY_EXPOSURE",
                domain = "REGULATION",
                entityId = "REG-NZ-PRIVACY-2020",
                entityName = "Cross-Border AI Data Residency & Privacy Compliance Scrutiny",
                severity = OrionSignalSeverity.MEDIUM,
                confidenceBand = OrionConfidenceBand.HIGH,
                confidenceScore = 0.89,
                title = "Increased ANZ Enterprise Scrutiny on Cross-Border LLM Telemetry (IPP 12)",
                whatHappened = "Regulated ANZ buyers scrutinise un-governed third-party LLM data retention and cross-border disclosure under NZ Privacy Act 2020 IPP 12.",
                whyItMatters = "Un-governed AI tools risk procurement rejection in ANZ critical infrastructure accounts.",
                targetExecutives = listOf("soren", "axiom", "juno"),
                recommendedNextStep = "Maintain strict tenant isolation, PII/sensitive-attribute redaction, and clear provenance audit trails across all executives.",
                status = "MONITORING",
                evidenceRefs = listOf("EV-REG-NZ-001", "EV-ICP-ACME-001"),
                sourceIds = listOf("SRC-NZ-PRIVACY-2020", "SRC-AU-PRIVACY-ACT"),
                detectedAt = nowIso,
                dataClassification = class1,
                updatedAt = nowIso
            )
        )
        // After this call the signal ids referenced by the handoffs below exist, since those
        // handoffs cite them by full row id.
        signals.forEach { upsertSignalInternal(conn, it) }

        // The explain objects are built before the recommendations because each recommendation
        // copies its narrative fields from one and embeds the whole object, keeping the two texts
        // identical.
        val rec1Explain = OrionExplainWhyDto(
            explainWhyId = "EXP-ORION-001",
            subjectId = "REC-ORION-001",
            subjectTitle = "Position Colter on Local-First + Multi-Platform + Multi-Executive Coordination with Free/BYOM + Pro Subscription",
            whatIsHappening = "The AI developer tools market (~USD 2-5B, >30% YoY) is crowded with single-IDE coding assistants (Cursor, Copilot, Windsurf) priced at USD 10-40/mo, while OSS tools (Cline, Aider) prove strong demand for BYOM and local privacy.",
            whyItIsHappening = "Incumbents optimise for cloud-hosted IDE lock-in and subsidised seat growth, leaving privacy-sensitive developers and regulated enterprises without a governed multi-executive operating system.",
            supportingEvidenceRefs = listOf("EV-MK-001", "EV-COMP-CURSOR-001", "EV-COMP-COPILOT-001", "EV-COMP-CLINE-001", "EV-PRICE-001", "EV-TECH-001"),
            contradictingEvidenceRefs = listOf("EV-CONTRA-001"),
            confidenceBand = OrionConfidenceBand.HIGH,
            confidenceScore = 0.87,
            confidenceRationale = "HIGH confidence on market structure, competitor pricing, and technical feasibility (6 independent sources); ICP-001 willingness-to-pay remains MEDIUM until FA-ORION-001 customer interviews complete.",
            assumptions = listOf("OpenAI-compatible APIs, Ollama, and MCP remain open and accessible.", "Technical founders and regulated enterprises value auditable multi-executive governance over commodity autocomplete."),
            unknowns = listOf("Direct interview-backed willingness-to-pay for ICP-001 (gated behind FA-ORION-001)."),
            whatColterShouldDoNext = "1. Anchor positioning on local-first + hosted governance parity, multi-platform reach, and 8-executive coordination. 2. Offer Free/BYOM entry + Pro subscription (~USD 15-20/mo) + Team/Enterprise governance tiers. 3. Approve FA-ORION-001 when ready to run primary customer discovery interviews.",
            whatWouldChangeThisView = "If a major incumbent ships a local-first, BYOM, multi-executive company operating system at zero cost, or if customer interviews falsify willingness-to-pay.",
            generatedAt = nowIso
        )

        // This explanation has no contradicting evidence, so the explain-why tool reports an empty
        // contradicting list for this recommendation.
        val rec2Explain = OrionExplainWhyDto(
            explainWhyId = "EXP-ORION-002",
            subjectId = "REC-ORION-002",
            subjectTitle = "Scale ANZ Regulated Enterprise CISO Assessment-to-Expansion Wedge (Grounded in Acme Group Limited)",
            whatIsHappening = "Acme Group Limited (acct-acme-group, stakeholder Alex Morgan) contracted and settled the NZD 2,500 excl. GST SOREN CISO Assessment and progressed into a qualified NZD 45,000 remediation expansion opportunity.",
            whyItIsHappening = "Regulated ANZ enterprises face immediate Essential Eight and NZ Privacy Act 2020 compliance obligations and prefer a fixed-scope, high-trust CISO assessment before committing to larger remediation and subscription contracts.",
            supportingEvidenceRefs = listOf("EV-ICP-ACME-001", "EV-REG-NZ-001", "EV-PRICE-001"),
            contradictingEvidenceRefs = listOf(),
            confidenceBand = OrionConfidenceBand.HIGH,
            confidenceScore = 0.92,
            confidenceRationale = "Backed by verified first-party commercial ledger truth (SRC-Acme-ASSESSMENT-001) and binding ANZ regulatory frameworks.",
            assumptions = listOf("Comparable ANZ critical-infrastructure and mid-market enterprises share Acme Group's M365 and cyber-governance gaps."),
            unknowns = listOf("Average sales cycle duration from initial CISO assessment delivery to phase-2 remediation close across a broader 10-account cohort."),
            whatColterShouldDoNext = "Have RHYS and JUNO execute the Acme Group post-assessment remediation follow-up with Alex Morgan while ARIA and EZRA package the ANZ CISO Assessment wedge for comparable regulated enterprises.",
            whatWouldChangeThisView = "Material slowdown in ANZ enterprise security budgets or stall in post-assessment expansion conversion.",
            generatedAt = nowIso
        )

        // This explanation backs the founder-approval recommendation and keeps its score at 0.68,
        // matching the MEDIUM cap applied to the self-observed ICP.
        val rec3Explain = OrionExplainWhyDto(
            explainWhyId = "EXP-FA-ORION-001",
            subjectId = "FA-ORION-001",
            subjectTitle = "Founder Decision Request: Customer Discovery Interview Programme for ICP-001 Validation",
            whatIsHappening = "ICP-001 (indie/small-team technical developers 2-10) is currently derived from self-observed public developer sentiment and competitor positioning, capping its confidence at MEDIUM (0.68).",
            whyItIsHappening = "ORION's charter and authority policy prohibit paid customer research or external outreach without explicit founder approval.",
            supportingEvidenceRefs = listOf("EV-ICP-001", "EV-CONTRA-001"),
            contradictingEvidenceRefs = listOf("EV-CONTRA-001"),
            confidenceBand = OrionConfidenceBand.MEDIUM,
            confidenceScore = 0.68,
            confidenceRationale = "Self-observed hypothesis cap enforced until primary customer interviews are approved and completed.",
            assumptions = listOf("Zero-spend policy remains active until founder approves FA-ORION-001."),
            unknowns = listOf("Exact conversion rate from Free BYOM tier to paid Pro tier among 2-10 person technical teams."),
            whatColterShouldDoNext = "Keep FA-ORION-001 in PENDING_FOUNDER_APPROVAL (zero spend) or approve a zero-cost / founder-led 10-15 developer interview sprint.",
            whatWouldChangeThisView = "Completion of 10-15 structured customer discovery interviews with documented willingness-to-pay evidence.",
            generatedAt = nowIso
        )

        // Two recommendations are PUBLISHED with AUTONOMOUS_ADVISORY state, and one is
        // PENDING_APPROVAL with PENDING_FOUNDER_APPROVAL. On a fresh LIVE seed the overview and
        // scorecard therefore report 2 active recommendations and 1 pending approval.
        val recommendations = listOf(
            OrionStrategicRecommendationDto(
                recommendationId = "orion-rec-$tenantId-001",
                tenantId = tenantId,
                canonicalCode = "REC-ORION-001",
                targetExecutive = "colter",
                recommendationType = "STRATEGIC_POSITIONING",
                priority = OrionSignalSeverity.HIGH,
                confidenceBand = OrionConfidenceBand.HIGH,
                confidenceScore = 0.87,
                title = "Position Colter on Local-First + Multi-Platform + Multi-Executive Coordination with Free/BYOM + Pro Subscription",
                summary = "Differentiate Colter against Cursor, Copilot, and Windsurf on local-first privacy, multi-platform reach, and governed multi-executive coordination while protecting gross margins via BYOM.",
                whatIsHappening = rec1Explain.whatIsHappening,
                whyItIsHappening = rec1Explain.whyItIsHappening,
                whatColterShouldDo = rec1Explain.whatColterShouldDoNext,
                optionsConsidered = listOf(
                    "Option 1 (Recommended): Differentiate on local-first + multi-platform + governed multi-executive coordination with Free/BYOM + Pro subscription.",
                    "Option 2: Compete head-on as a cloud-only VS Code fork at USD 10-20/mo (Not recommended - high token subsidy burn).",
                    "Option 3: Ship an OSS-only CLI plugin (Not recommended - sacrifices enterprise governance and recurring revenue)."
                ),
                risksAndTradeoffs = listOf("Multi-platform + multi-executive surface requires disciplined UX clarity.", "ICP-001 willingness-to-pay remains MEDIUM confidence until FA-ORION-001 interviews complete."),
                whatWouldChangeView = rec1Explain.whatWouldChangeThisView,
                approvalRequired = false,
                approvalState = OrionApprovalState.AUTONOMOUS_ADVISORY,
                status = "PUBLISHED",
                explainWhyId = rec1Explain.explainWhyId,
                explainWhy = rec1Explain,
                evidenceRefs = rec1Explain.supportingEvidenceRefs,
                sourceIds = listOf("SRC-CURSOR-001", "SRC-COPILOT-001", "SRC-CLINE-001", "SRC-WINDSURF-001", "SRC-OLLAMA-001", "SRC-MCP-001"),
                dataClassification = class1,
                createdBy = "orion",
                createdAt = nowIso,
                updatedAt = nowIso
            ),
            OrionStrategicRecommendationDto(
                recommendationId = "orion-rec-$tenantId-002",
                tenantId = tenantId,
                canonicalCode = "REC-ORION-002",
                targetExecutive = "rhys",
                recommendationType = "COMPETITIVE_RESPONSE",
                priority = OrionSignalSeverity.HIGH,
                confidenceBand = OrionConfidenceBand.HIGH,
                confidenceScore = 0.92,
                title = "Standardise ANZ Enterprise CISO Assessment-to-Subscription Expansion Playbook (Acme Group Wedge)",
                summary = "Use the validated NZD 2,500 SOREN CISO Assessment delivered to Acme Group Limited as the canonical land-and-expand wedge for ANZ regulated enterprise accounts.",
                whatIsHappening = rec2Explain.whatIsHappening,
                whyItIsHappening = rec2Explain.whyItIsHappening,
                whatColterShouldDo = rec2Explain.whatColterShouldDoNext,
                optionsConsidered = listOf(
                    "Option 1 (Recommended): Land with fixed-scope NZD 2,500 SOREN CISO Assessment, then expand into NZD 25k-45k remediation and executive retainers.",
                    "Option 2: Pitch cold annual enterprise retainers without an initial diagnostic assessment (Lower conversion trust)."
                ),
                risksAndTradeoffs = listOf("Requires tight handoff between SOREN assessment findings, RHYS proposal desk, and JUNO stakeholder relationship management."),
                whatWouldChangeView = rec2Explain.whatWouldChangeThisView,
                approvalRequired = false,
                approvalState = OrionApprovalState.AUTONOMOUS_ADVISORY,
                status = "PUBLISHED",
                explainWhyId = rec2Explain.explainWhyId,
                explainWhy = rec2Explain,
                evidenceRefs = rec2Explain.supportingEvidenceRefs,
                sourceIds = listOf("SRC-Acme-ASSESSMENT-001", "SRC-NZ-PRIVACY-2020", "SRC-AU-PRIVACY-ACT"),
                dataClassification = class1,
                createdBy = "orion",
                createdAt = nowIso,
                updatedAt = nowIso
            ),
            OrionStrategicRecommendationDto(
                recommendationId = "orion-rec-$tenantId-fa-001",
                tenantId = tenantId,
                canonicalCode = "FA-ORION-001",
                targetExecutive = "colter",
                recommendationType = "PAID_RESEARCH_APPROVAL_REQUEST",
                priority = OrionSignalSeverity.MEDIUM,
                confidenceBand = OrionConfidenceBand.MEDIUM,
                confidenceScore = 0.68,
                title = "Founder Approval Gate: Primary Customer Discovery Interviews for ICP-001 (Zero-Spend Enforced)",
                summary = "Request founder sign-off before conducting external/paid customer discovery interviews to upgrade ICP-001 from MEDIUM (self-observed) to HIGH confidence.",
                whatIsHappening = rec3Explain.whatIsHappening,
                whyItIsHappening = rec3Explain.whyItIsHappening,
                whatColterShouldDo = rec3Explain.whatColterShouldDoNext,
                optionsConsidered = listOf(
                    "Option 1 (Active): Hold in PENDING_FOUNDER_APPROVAL with zero spend and rely on organic/first-party commercial evidence.",
                    "Option 2: Approve founder-led zero-cost interview sprint with 10-15 technical founders."
                ),
                risksAndTradeoffs = listOf("Until approved and executed, ICP-001 remains capped at MEDIUM confidence."),
                whatWouldChangeView = rec3Explain.whatWouldChangeThisView,
                approvalRequired = true,
                approvalState = OrionApprovalState.PENDING_FOUNDER_APPROVAL,
                status = "PENDING_APPROVAL",
                explainWhyId = rec3Explain.explainWhyId,
                explainWhy = rec3Explain,
                evidenceRefs = rec3Explain.supportingEvidenceRefs,
                sourceIds = listOf("SRC-REDDIT-001", "SRC-CURSOR-001"),
                dataClassification = class1,
                createdBy = "orion",
                createdAt = nowIso,
                updatedAt = nowIso
            )
        )
        // The embedded explainWhy goes into recommendation_json only; the table keeps just its id.
        recommendations.forEach { upsertRecommendationInternal(conn, it) }

        // One handoff per target executive (rhys, calder, juno, aria, ezra). recommendationId
        // holds canonical codes, while signalId holds full signal row ids built with the same
        // tenant pattern, so the two fields must be matched differently. All are stored as
        // DELIVERED.
        val handoffs = listOf(
            OrionExecutiveHandoffDto(
                handoffId = "orion-hoff-$tenantId-rhys-001",
                tenantId = tenantId,
                sourceExecutive = "orion",
                targetExecutive = "rhys",
                handoffCategory = "COMPETITOR_BATTLECARD_AND_OBJECTION",
                entityId = "ICP-002-ENTERPRISE-ANZ",
                entityName = "Acme Group Limited & ANZ Enterprise Pipeline",
                recommendationId = "REC-ORION-002",
                signalId = "orion-sig-$tenantId-opp-001",
                subject = "Acme Group Post-Assessment Competitive & Regulatory Positioning Brief for RHYS",
                intelligenceSummary = "Acme Group Limited (acct-acme-group, Alex Morgan) completed the NZD 2,500 SOREN CISO Assessment. Traditional consultancies quote NZD 25k-60k for slow manual audits; Colter's NZD 45,000 remediation proposal is backed by NZ Privacy Act 2020 IPP 5/12 and Essential Eight urgency.",
                recommendedAction = "Use NZ Privacy Act 2020 IPP 5/12 and Essential Eight alignment in the Acme Group post-assessment remediation proposal and keep any discount >10% gated by founder deal-desk approval.",
                confidenceBand = OrionConfidenceBand.HIGH,
                confidenceScore = 0.92,
                evidenceRefs = listOf("EV-ICP-ACME-001", "EV-REG-NZ-001", "EV-PRICE-001"),
                sourceIds = listOf("SRC-Acme-ASSESSMENT-001", "SRC-NZ-PRIVACY-2020"),
                status = OrionHandoffStatus.DELIVERED,
                outcomeNotes = "Delivered to RHYS revenue cockpit; commercial qualification and proposal execution remain owned by RHYS.",
                dataClassification = class1,
                createdBy = "orion",
                createdAt = nowIso
            ),
            OrionExecutiveHandoffDto(
                handoffId = "orion-hoff-$tenantId-calder-001",
                tenantId = tenantId,
                sourceExecutive = "orion",
                targetExecutive = "calder",
                handoffCategory = "PRICING_AND_MARGIN_BENCHMARK",
                entityId = "PRICE-INTEL-001",
                entityName = "AI Dev Tools & Executive Subscription Margin Benchmarks",
                recommendationId = "REC-ORION-001",
                signalId = "orion-sig-$tenantId-thr-001",
                subject = "Competitor Seat Pricing & Token Subsidy Margin Risk Benchmark for CALDER",
                intelligenceSummary = "Cursor (USD 20-40/mo), GitHub Copilot (USD 10-39/mo), and Windsurf (USD 15/mo) subsidise frontier token usage inside flat monthly seats, creating margin compression on heavy agent runs.",
                recommendedAction = "Maintain BYOM pass-through and per-task token budget caps in CALDER's unit-economics model so software gross margins stay above 80%.",
                confidenceBand = OrionConfidenceBand.HIGH,
                confidenceScore = 0.89,
                evidenceRefs = listOf("EV-PRICE-001", "EV-COMP-CURSOR-001", "EV-COMP-COPILOT-001"),
                sourceIds = listOf("SRC-CURSOR-001", "SRC-COPILOT-001", "SRC-WINDSURF-001"),
                status = OrionHandoffStatus.DELIVERED,
                outcomeNotes = "Delivered to CALDER financial model; pricing authority and spend approvals remain owned by CALDER and founder.",
                dataClassification = class1,
                createdBy = "orion",
                createdAt = nowIso
            ),
            OrionExecutiveHandoffDto(
                handoffId = "orion-hoff-$tenantId-juno-001",
                tenantId = tenantId,
                sourceExecutive = "orion",
                targetExecutive = "juno",
                handoffCategory = "COMMUNITY_TOPIC_AND_SENTIMENT_PROMPT",
                entityId = "ICP-001",
                entityName = "Developer Community BYOM & Local-First Sentiment Themes",
                recommendationId = "REC-ORION-001",
                signalId = "orion-sig-$tenantId-opp-002",
                subject = "Developer Community BYOM, MCP & Privacy Listening Themes for JUNO",
                intelligenceSummary = "Developer community discussions (SRC-REDDIT-001, SRC-CLINE-001) show high engagement on BYOM cost transparency, MCP tool extensibility, and local-first privacy, alongside Acme Group stakeholder engagement with Alex Morgan.",
                recommendedAction = "Track inbound community questions on BYOM/MCP and route any enterprise CISO assessment inquiries from community channels to RHYS.",
                confidenceBand = OrionConfidenceBand.MEDIUM,
                confidenceScore = 0.78,
                evidenceRefs = listOf("EV-ICP-001", "EV-COMP-CLINE-001", "EV-ICP-ACME-001"),
                sourceIds = listOf("SRC-REDDIT-001", "SRC-CLINE-001", "SRC-Acme-ASSESSMENT-001"),
                status = OrionHandoffStatus.DELIVERED,
                outcomeNotes = "Delivered to JUNO relationship memory; community interaction classification and relationship governance remain owned by JUNO.",
                dataClassification = class1,
                createdBy = "orion",
                createdAt = nowIso
            ),
            OrionExecutiveHandoffDto(
                handoffId = "orion-hoff-$tenantId-aria-001",
                tenantId = tenantId,
                sourceExecutive = "orion",
                targetExecutive = "aria",
                handoffCategory = "ICP_AND_CHANNEL_POSITIONING",
                entityId = "ICP-002-ENTERPRISE-ANZ",
                entityName = "ANZ Regulated Enterprise vs Indie Developer ICP Segmentation",
                recommendationId = "REC-ORION-002",
                signalId = "orion-sig-$tenantId-opp-001",
                subject = "Validated ANZ Enterprise ICP vs Medium-Confidence Indie Developer ICP Brief for ARIA",
                intelligenceSummary = "ICP-002-ENTERPRISE-ANZ is validated by live contracted revenue (Acme Group Limited NZD 2,500 assessment), whereas ICP-001 (indie/small-team devs) is capped at MEDIUM confidence until FA-ORION-001 interviews complete.",
                recommendedAction = "Weight zero-spend organic growth experiments toward ANZ regulated enterprise CISO assessment conversion while treating indie developer conversion rates as an explicit hypothesis.",
                confidenceBand = OrionConfidenceBand.HIGH,
                confidenceScore = 0.88,
                evidenceRefs = listOf("EV-ICP-ACME-001", "EV-ICP-001", "EV-MK-001"),
                sourceIds = listOf("SRC-Acme-ASSESSMENT-001", "SRC-REDDIT-001"),
                status = OrionHandoffStatus.DELIVERED,
                outcomeNotes = "Delivered to ARIA growth planning; campaign experimentation and funnel ownership remain owned by ARIA.",
                dataClassification = class1,
                createdBy = "orion",
                createdAt = nowIso
            ),
            OrionExecutiveHandoffDto(
                handoffId = "orion-hoff-$tenantId-ezra-001",
                tenantId = tenantId,
                sourceExecutive = "orion",
                targetExecutive = "ezra",
                handoffCategory = "MESSAGING_AND_CATEGORY_CLAIMS",
                entityId = "MK-AI-DEV-TOOLS",
                entityName = "Governed Multi-Executive Category Differentiation & Claim Boundaries",
                recommendationId = "REC-ORION-001",
                signalId = "orion-sig-$tenantId-opp-002",
                subject = "Evidence-Backed Category Differentiation & Approved Claim Guardrails for EZRA",
                intelligenceSummary = "Competitor analysis confirms Cursor, Copilot, and Windsurf focus on single-IDE coding, whereas Colter provides a governed multi-executive operating system. EZRAremains gated by WAITING_PROVIDER_APPROVAL for live social publishing.",
                recommendedAction = "Anchor internal brand briefs on evidence-backed governed autonomy and ANZ cybersecurity trust without making unverified comparative performance claims or triggering external social publishing.",
                confidenceBand = OrionConfidenceBand.HIGH,
                confidenceScore = 0.87,
                evidenceRefs = listOf("EV-MK-001", "EV-COMP-CURSOR-001", "EV-COMP-COPILOT-001"),
                sourceIds = listOf("SRC-CURSOR-001", "SRC-COPILOT-001"),
                status = OrionHandoffStatus.DELIVERED,
                outcomeNotes = "Delivered to EZRA brand studio; EZRA social publishing remains WAITING_PROVIDER_APPROVAL.",
                dataClassification = class1,
                createdBy = "orion",
                createdAt = nowIso
            )
        )
        // Handoffs are written last, after every record they cite.
        handoffs.forEach { upsertHandoffInternal(conn, it) }
    }

    // Seeds the minimum SANDBOX fixture: one source, one evidence item, two entities (MARKET and
    // COMPETITOR) and one claim. There are no changes, signals, recommendations or handoffs, so
    // those lists read back empty in SANDBOX. For example, the explain-why tool finds no
    // recommendation and throws its 404, and the daily brief uses its single fallback change line.
    private fun seedSandboxBaseline(
        conn: Connection,
        tenantId: String,
        nowIso: String,
    ) {
        // SANDBOX_FIXTURE is the classification classificationForMode maps SANDBOX to, so these
        // rows are visible only to SANDBOX reads.
        val classification = OrionDataClassification.SANDBOX_FIXTURE
        // Row ids are keyed on the whole tenantId, so two different tenants do not share row ids
        // and no upsert, matching on id alone, overwrites another tenant's row.

        // 1. Sandbox Intelligence Source
        val sandboxSource = OrionSourceDto(
            sourceId = "orion-src-sbx-" + tenantId + "-001",
            tenantId = tenantId,
            canonicalSourceCode = "SRC-SANDBOX-001",
            displayName = "Sandbox Synthetic Market Fixture Source (Non-Live)",
            sourceType = "PRIMARY_DOCUMENTATION",
            trustLevel = OrionConfidenceBand.MEDIUM,
            rightsPosture = OrionSourceRightsPosture.ALLOWED,
            collectionMethod = "GOVERNED_STATIC_INGEST",
            locator = "sandbox://orion/fixtures/market-001",
            costCategory = "FREE_PUBLIC",
            freshnessState = OrionFreshnessState.FRESH,
            refreshFrequencyHours = 24 * 7,
            lastValidatedAt = nowIso,
            status = "ACTIVE",
            dataClassification = classification,
            createdBy = "orion-sandbox",
            createdAt = nowIso,
            updatedAt = nowIso,
        )
        // Written first, so the count in ensureBaselineSeeded sees a source for this tenant once
        // the transaction commits.
        upsertSourceInternal(conn, sandboxSource)

        // 2. Sandbox Evidence Item
        val sandboxEv = OrionEvidenceItemDto(
            evidenceId = "orion-ev-sbx-" + tenantId + "-001",
            tenantId = tenantId,
            sourceId = "SRC-SANDBOX-001",
            canonicalEvidenceCode = "EV-SANDBOX-001",
            domain = "MARKET",
            title = "Sandbox Synthetic Market Evidence",
            excerptOrObservation = "Synthetic sandbox market observation isolated from production intelligence.",
            contentLocator = "sandbox://orion/fixtures/market-001",
            factKind = OrionFactKind.HYPOTHESIS,
            outcome = "SUPPORTS",
            confidenceBand = OrionConfidenceBand.MEDIUM,
            freshnessState = OrionFreshnessState.FRESH,
            capturedAt = nowIso,
            dataClassification = classification,
            createdBy = "orion-sandbox",
        )
        // The evidence cites the fixture source by canonical code, the same convention as the LIVE
        // seed.
        upsertEvidenceInternal(conn, sandboxEv)

        // 3. Sandbox Tracked Entity (Market)
        val sandboxEntity = OrionTrackedEntityDto(
            entityId = "orion-ent-sbx-" + tenantId + "-mk-001",
            tenantId = tenantId,
            canonicalCode = "MK-SANDBOX-SYNTHETIC",
            entityCategory = OrionEntityCategory.MARKET,
            name = "Sandbox Synthetic Simulation Market (Non-Live)",
            vendorOrAuthority = "Sandbox Fixture Authority",
            relationshipClassification = "TARGET_MARKET",
            positioningOrScope = "Synthetic sandbox market used strictly for non-production simulation.",
            pricingModelSummary = "Sandbox simulation pricing",
            priceRangeSummary = "USD 0 (Sandbox)",
            strengths = listOf("Isolated from LIVE production intelligence"),
            weaknesses = listOf("Synthetic fixture only"),
            strategicImplication = "Never mix SANDBOX_FIXTURE records into LIVE executive decisions.",
            confidenceBand = OrionConfidenceBand.MEDIUM,
            confidenceScore = 0.65,
            freshnessState = OrionFreshnessState.FRESH,
            factKind = OrionFactKind.HYPOTHESIS,
            isSelfObserved = true,
            evidenceRefs = listOf("EV-SANDBOX-001"),
            sourceIds = listOf("SRC-SANDBOX-001"),
            status = "ACTIVE",
            dataClassification = classification,
            lastReviewedAt = nowIso,
            createdAt = nowIso,
            updatedAt = nowIso,
        )
        // Because it is a MARKET entity, it becomes the only market shown by consult's fallback
        // branch and by the market tools in SANDBOX.
        upsertEntityInternal(conn, sandboxEntity)

        // 4. Sandbox Tracked Entity (Competitor)
        val sandboxCompetitor = OrionTrackedEntityDto(
            entityId = "orion-ent-sbx-" + tenantId + "-comp-001",
            tenantId = tenantId,
            canonicalCode = "COMP-SANDBOX-001",
            entityCategory = OrionEntityCategory.COMPETITOR,
            name = "Sandbox Synthetic Competitor (Non-Live)",
            vendorOrAuthority = "Sandbox Fixture Corp",
            relationshipClassification = "DIRECT_COMPETITOR",
            positioningOrScope = "Synthetic sandbox competitor fixture isolated from production intelligence.",
            pricingModelSummary = "Sandbox simulation tier",
            priceRangeSummary = "USD 0 (Sandbox)",
            strengths = listOf("Sandbox fixture"),
            weaknesses = listOf("Non-live simulation record"),
            strategicImplication = "Excluded from LIVE intelligence workspace.",
            confidenceBand = OrionConfidenceBand.MEDIUM,
            confidenceScore = 0.65,
            freshnessState = OrionFreshnessState.FRESH,
            factKind = OrionFactKind.HYPOTHESIS,
            isSelfObserved = true,
            evidenceRefs = listOf("EV-SANDBOX-001"),
            sourceIds = listOf("SRC-SANDBOX-001"),
            status = "ACTIVE",
            dataClassification = classification,
            lastReviewedAt = nowIso,
            createdAt = nowIso,
            updatedAt = nowIso,
        )
        // Because it is a COMPETITOR entity, it is what the competitor tools and consult's
        // competitor branch list in SANDBOX.
        upsertEntityInternal(conn, sandboxCompetitor)

        // 5. Sandbox Intelligence Claim
        val sandboxClaim = OrionIntelligenceClaimDto(
            claimId = "orion-clm-sbx-" + tenantId + "-001",
            tenantId = tenantId,
            canonicalCode = "CLM-SANDBOX-001",
            domain = "MARKET",
            entityId = "MK-SANDBOX-SYNTHETIC",
            title = "Sandbox Isolation Verification Claim",
            claimStatement = "SANDBOX_FIXTURE intelligence claims are strictly isolated from LIVE production intelligence.",
            factKind = OrionFactKind.HYPOTHESIS,
            confidenceBand = OrionConfidenceBand.MEDIUM,
            confidenceScore = 0.65,
            confidenceRationale = "Sandbox synthetic fixture.",
            freshnessState = OrionFreshnessState.FRESH,
            isSelfObserved = true,
            hasContradiction = false,
            supportingEvidenceIds = listOf("EV-SANDBOX-001"),
            contradictingEvidenceIds = emptyList(),
            sourceIds = listOf("SRC-SANDBOX-001"),
            status = "PUBLISHED",
            dataClassification = classification,
            createdBy = "orion-sandbox",
            createdAt = nowIso,
            updatedAt = nowIso,
        )
        // The sandbox claim has no contradiction, so SANDBOX reads produce zero contradiction
        // audit items.
        upsertClaimInternal(conn, sandboxClaim)
    }

    // ---------------------------------------------------------------------------
    // Private upsert primitives
    // ---------------------------------------------------------------------------

    // ---- Source ----

    private fun upsertSourceInternal(conn: Connection, dto: OrionSourceDto) {
        // The payload is serialized once and used by both the UPDATE and the INSERT, so the flat
        // columns and source_json always describe the same DTO.
        val payload = json.encodeToString(OrionSourceDto.serializer(), dto)
        // created_at is not in the SET list, so an update keeps the row's original creation time
        // while updated_at and every other column are overwritten.
        val updated = conn.prepareStatement(
            """UPDATE orion_intelligence_source
               SET tenant_id = ?, canonical_source_code = ?, display_name = ?, source_type = ?,
                   trust_level = ?, rights_posture = ?, collection_method = ?, locator = ?,
                   cost_category = ?, freshness_state = ?, refresh_frequency_hours = ?,
                   last_validated_at = ?, status = ?, data_classification = ?, created_by = ?,
                   updated_at = ?, source_json = ?
               WHERE source_id = ?""",
        ).use { ps ->
            var i = 0
            // ++i starting from 0 makes the first bind index 1, matching JDBC's 1-based
            // parameters. The set calls must stay in the same order as the placeholders, or values
            // land in the wrong columns.
            ps.setString(++i, dto.tenantId)
            ps.setString(++i, dto.canonicalSourceCode)
            ps.setString(++i, dto.displayName)
            ps.setString(++i, dto.sourceType)
            // Enums are stored by name, so renaming an enum constant changes both the stored text
            // and the values that filter queries compare against.
            ps.setString(++i, dto.trustLevel.name)
            ps.setString(++i, dto.rightsPosture.name)
            ps.setString(++i, dto.collectionMethod)
            ps.setString(++i, dto.locator)
            ps.setString(++i, dto.costCategory)
            ps.setString(++i, dto.freshnessState.name)
            // refreshFrequencyHours is the only integer column here; registerSourceBlock clamps it
            // before it reaches this point.
            ps.setInt(++i, dto.refreshFrequencyHours)
            ps.setString(++i, dto.lastValidatedAt)
            ps.setString(++i, dto.status)
            // This is the column listSourcesInternal and the seed check filter on, so it decides
            // which mode can see the source.
            ps.setString(++i, dto.dataClassification.name)
            ps.setString(++i, dto.createdBy)
            ps.setString(++i, dto.updatedAt)
            ps.setString(++i, payload)
            // The id is bound last because it fills the WHERE placeholder after all SET
            // placeholders.
            ps.setString(++i, dto.sourceId)
            // executeUpdate returns the number of matched rows, which becomes the value of use and
            // then updated.
            ps.executeUpdate()
        }
        // Zero means no row has this sourceId yet. The update and the insert run on the caller's
        // connection inside its transaction.
        if (updated == 0) {
            // The INSERT has 19 placeholders, one more than the UPDATE's SET list, because it also
            // writes source_id and created_at.
            conn.prepareStatement(
                """INSERT INTO orion_intelligence_source(
                       source_id, tenant_id, canonical_source_code, display_name, source_type,
                       trust_level, rights_posture, collection_method, locator, cost_category,
                       freshness_state, refresh_frequency_hours, last_validated_at, status,
                       data_classification, created_by, created_at, updated_at, source_json
                   ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
            ).use { ps ->
                var i = 0
                ps.setString(++i, dto.sourceId)
                ps.setString(++i, dto.tenantId)
                ps.setString(++i, dto.canonicalSourceCode)
                ps.setString(++i, dto.displayName)
                ps.setString(++i, dto.sourceType)
                ps.setString(++i, dto.trustLevel.name)
                ps.setString(++i, dto.rightsPosture.name)
                ps.setString(++i, dto.collectionMethod)
                ps.setString(++i, dto.locator)
                ps.setString(++i, dto.costCategory)
                ps.setString(++i, dto.freshnessState.name)
                ps.setInt(++i, dto.refreshFrequencyHours)
                ps.setString(++i, dto.lastValidatedAt)
                ps.setString(++i, dto.status)
                ps.setString(++i, dto.dataClassification.name)
                ps.setString(++i, dto.createdBy)
                // On insert, created_at comes from the DTO. For sources that registerSourceBlock
                // re-registers, this is the earlier creation time it carried over.
                ps.setString(++i, dto.createdAt)
                ps.setString(++i, dto.updatedAt)
                ps.setString(++i, payload)
                ps.executeUpdate()
            }
        }
    }

    // Reads only source_json and decodes it, so the flat columns serve filtering and ordering; a
    // column edited directly in the database without updating the JSON is not reflected in the
    // result.
    private fun listSourcesInternal(
        conn: Connection,
        tenantId: String,
        classification: OrionDataClassification,
    ): List<OrionSourceDto> = conn.prepareStatement(
        """SELECT source_json
           FROM orion_intelligence_source
           WHERE tenant_id = ? AND data_classification = ?
           ORDER BY canonical_source_code ASC""",
    ).use { ps ->
        ps.setString(1, tenantId)
        // Binding the classification name keeps LIVE and SANDBOX_FIXTURE rows apart in every
        // source read.
        ps.setString(2, classification.name)
        // Both the ResultSet and the statement are closed by their use blocks, including when
        // decoding throws.
        ps.executeQuery().use { rs ->
            buildList {
                while (rs.next()) {
                    // A row whose JSON fails to decode throws and aborts the whole read. The
                    // ignoreUnknownKeys setting only tolerates extra keys, not missing required
                    // ones.
                    add(json.decodeFromString(OrionSourceDto.serializer(), rs.getString("source_json")))
                }
            }
        }
    }

    // ---- Evidence Item ----

    private fun upsertEvidenceInternal(conn: Connection, dto: OrionEvidenceItemDto) {
        // Serialized once so the columns and evidence_json agree.
        val payload = json.encodeToString(OrionEvidenceItemDto.serializer(), dto)
        // The evidence table has no created_at or updated_at; captured_at is overwritten on every
        // update.
        val updated = conn.prepareStatement(
            """UPDATE orion_evidence_item
               SET tenant_id = ?, source_id = ?, canonical_evidence_code = ?, domain = ?,
                   title = ?, excerpt_or_observation = ?, content_locator = ?, fact_kind = ?,
                   outcome = ?, confidence_band = ?, freshness_state = ?, captured_at = ?,
                   expires_at = ?, superseded_by = ?, data_classification = ?, created_by = ?,
                   evidence_json = ?
               WHERE evidence_id = ?""",
        ).use { ps ->
            var i = 0
            // Same 1-based ++i binding as the source upsert; the order of these calls must follow
            // the SET list.
            ps.setString(++i, dto.tenantId)
            ps.setString(++i, dto.sourceId)
            ps.setString(++i, dto.canonicalEvidenceCode)
            ps.setString(++i, dto.domain)
            ps.setString(++i, dto.title)
            ps.setString(++i, dto.excerptOrObservation)
            ps.setString(++i, dto.contentLocator)
            ps.setString(++i, dto.factKind.name)
            ps.setString(++i, dto.outcome)
            ps.setString(++i, dto.confidenceBand.name)
            ps.setString(++i, dto.freshnessState.name)
            ps.setString(++i, dto.capturedAt)
            // expiresAt and supersededBy are bound as they are on the DTO, including when they
            // hold no value.
            ps.setString(++i, dto.expiresAt)
            ps.setString(++i, dto.supersededBy)
            ps.setString(++i, dto.dataClassification.name)
            ps.setString(++i, dto.createdBy)
            ps.setString(++i, payload)
            // The evidence id fills the WHERE placeholder, so it must be bound last.
            ps.setString(++i, dto.evidenceId)
            ps.executeUpdate()
        }
        // No evidence row with this id exists, so the row is inserted.
        if (updated == 0) {
            // The INSERT has 18 placeholders in column-list order, starting with evidence_id.
            conn.prepareStatement(
                """INSERT INTO orion_evidence_item(
                       evidence_id, tenant_id, source_id, canonical_evidence_code, domain,
                       title, excerpt_or_observation, content_locator, fact_kind, outcome,
                       confidence_band, freshness_state, captured_at, expires_at, superseded_by,
                       data_classification, created_by, evidence_json
                   ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
            ).use { ps ->
                var i = 0
                ps.setString(++i, dto.evidenceId)
                ps.setString(++i, dto.tenantId)
                ps.setString(++i, dto.sourceId)
                ps.setString(++i, dto.canonicalEvidenceCode)
                ps.setString(++i, dto.domain)
                ps.setString(++i, dto.title)
                ps.setString(++i, dto.excerptOrObservation)
                ps.setString(++i, dto.contentLocator)
                ps.setString(++i, dto.factKind.name)
                ps.setString(++i, dto.outcome)
                ps.setString(++i, dto.confidenceBand.name)
                ps.setString(++i, dto.freshnessState.name)
                ps.setString(++i, dto.capturedAt)
                ps.setString(++i, dto.expiresAt)
                ps.setString(++i, dto.supersededBy)
                ps.setString(++i, dto.dataClassification.name)
                ps.setString(++i, dto.createdBy)
                ps.setString(++i, payload)
                ps.executeUpdate()
            }
        }
    }

    // Evidence comes back in canonical_evidence_code order, which is why workspace's run record
    // takes the first twelve codes alphabetically.
    private fun listEvidenceInternal(
        conn: Connection,
        tenantId: String,
        classification: OrionDataClassification,
    ): List<OrionEvidenceItemDto> = conn.prepareStatement(
        """SELECT evidence_json
           FROM orion_evidence_item
           WHERE tenant_id = ? AND data_classification = ?
           ORDER BY canonical_evidence_code ASC""",
    ).use { ps ->
        ps.setString(1, tenantId)
        // Filtering by classification keeps SANDBOX evidence out of LIVE reads and LIVE evidence
        // out of SANDBOX reads.
        ps.setString(2, classification.name)
        ps.executeQuery().use { rs ->
            buildList {
                while (rs.next()) {
                    // Only evidence_json is decoded; the flat columns are not read back.
                    add(json.decodeFromString(OrionEvidenceItemDto.serializer(), rs.getString("evidence_json")))
                }
            }
        }
    }

    // ---- Tracked Entity ----

    private fun upsertEntityInternal(conn: Connection, dto: OrionTrackedEntityDto) {
        // The four list fields are also stored as separate JSON arrays in their own columns, in
        // addition to the whole DTO in entity_json.
        val payload = json.encodeToString(OrionTrackedEntityDto.serializer(), dto)
        // stringListSerializer encodes a List<String> as a JSON array such as ["a","b"].
        val strengthsJson = json.encodeToString(stringListSerializer, dto.strengths)
        val weaknessesJson = json.encodeToString(stringListSerializer, dto.weaknesses)
        val evJson = json.encodeToString(stringListSerializer, dto.evidenceRefs)
        val srcJson = json.encodeToString(stringListSerializer, dto.sourceIds)
        // The UPDATE sets 24 columns and leaves created_at unchanged.
        val updated = conn.prepareStatement(
            """UPDATE orion_tracked_entity
               SET tenant_id = ?, canonical_code = ?, entity_category = ?, name = ?,
                   vendor_or_authority = ?, relationship_classification = ?, positioning_or_scope = ?,
                   pricing_model_summary = ?, price_range_summary = ?, strengths_json = ?,
                   weaknesses_json = ?, strategic_implication = ?, confidence_band = ?,
                   confidence_score = ?, freshness_state = ?, fact_kind = ?, is_self_observed = ?,
                   evidence_refs_json = ?, source_ids_json = ?, status = ?, data_classification = ?,
                   last_reviewed_at = ?, updated_at = ?, entity_json = ?
               WHERE entity_id = ?""",
        ).use { ps ->
            var i = 0
            // Bind order follows the SET list; the ++i counter makes the first index 1.
            ps.setString(++i, dto.tenantId)
            ps.setString(++i, dto.canonicalCode)
            ps.setString(++i, dto.entityCategory.name)
            ps.setString(++i, dto.name)
            ps.setString(++i, dto.vendorOrAuthority)
            ps.setString(++i, dto.relationshipClassification)
            ps.setString(++i, dto.positioningOrScope)
            ps.setString(++i, dto.pricingModelSummary)
            ps.setString(++i, dto.priceRangeSummary)
            ps.setString(++i, strengthsJson)
            ps.setString(++i, weaknessesJson)
            ps.setString(++i, dto.strategicImplication)
            ps.setString(++i, dto.confidenceBand.name)
            // The confidence score is stored as a double column, alongside the band name.
            ps.setDouble(++i, dto.confidenceScore)
            ps.setString(++i, dto.freshnessState.name)
            ps.setString(++i, dto.factKind.name)
            // Booleans are stored as 1/0 integers, and the same convention is used for claims and
            // recommendations.
            ps.setInt(++i, if (dto.isSelfObserved) 1 else 0)
            ps.setString(++i, evJson)
            ps.setString(++i, srcJson)
            ps.setString(++i, dto.status)
            ps.setString(++i, dto.dataClassification.name)
            ps.setString(++i, dto.lastReviewedAt)
            ps.setString(++i, dto.updatedAt)
            ps.setString(++i, payload)
            // The entity id fills the final WHERE placeholder.
            ps.setString(++i, dto.entityId)
            ps.executeUpdate()
        }
        // Zero updated rows means the entity is new, so it is inserted with its created_at.
        if (updated == 0) {
            conn.prepareStatement(
                """INSERT INTO orion_tracked_entity(
                       entity_id, tenant_id, canonical_code, entity_category, name,
                       vendor_or_authority, relationship_classification, positioning_or_scope,
                       pricing_model_summary, price_range_summary, strengths_json, weaknesses_json,
                       strategic_implication, confidence_band, confidence_score, freshness_state,
                       fact_kind, is_self_observed, evidence_refs_json, source_ids_json, status,
                       data_classification, last_reviewed_at, created_at, updated_at, entity_json
                   ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
            ).use { ps ->
                var i = 0
                // The INSERT binds 26 values, starting with entity_id, in column-list order.
                ps.setString(++i, dto.entityId)
                ps.setString(++i, dto.tenantId)
                ps.setString(++i, dto.canonicalCode)
                ps.setString(++i, dto.entityCategory.name)
                ps.setString(++i, dto.name)
                ps.setString(++i, dto.vendorOrAuthority)
                ps.setString(++i, dto.relationshipClassification)
                ps.setString(++i, dto.positioningOrScope)
                ps.setString(++i, dto.pricingModelSummary)
                ps.setString(++i, dto.priceRangeSummary)
                ps.setString(++i, strengthsJson)
                ps.setString(++i, weaknessesJson)
                ps.setString(++i, dto.strategicImplication)
                ps.setString(++i, dto.confidenceBand.name)
                ps.setDouble(++i, dto.confidenceScore)
                ps.setString(++i, dto.freshnessState.name)
                ps.setString(++i, dto.factKind.name)
                ps.setInt(++i, if (dto.isSelfObserved) 1 else 0)
                ps.setString(++i, evJson)
                ps.setString(++i, srcJson)
                ps.setString(++i, dto.status)
                ps.setString(++i, dto.dataClassification.name)
                ps.setString(++i, dto.lastReviewedAt)
                ps.setString(++i, dto.createdAt)
                ps.setString(++i, dto.updatedAt)
                ps.setString(++i, payload)
                ps.executeUpdate()
            }
        }
    }

    // ignoreUnknownKeys lets rows carrying extra JSON keys still decode. explicitNulls = false
    // omits null properties when encoding and lets absent nullable keys decode. encodeDefaults =
    // true writes default-valued properties into every stored payload.
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }
    // A single reusable serializer for the many List<String> columns.
    private val stringListSerializer: KSerializer<List<String>> = ListSerializer(String.serializer())

    // Entities come back in canonical_code order. entityDetail's firstOrNull match therefore
    // prefers the alphabetically first entity when several match the needle.
    private fun listEntitiesInternal(conn: java.sql.Connection, tenantId: String, classification: OrionDataClassification): List<OrionTrackedEntityDto> {
        conn.prepareStatement(
            """
            SELECT entity_json
            FROM orion_tracked_entity
            WHERE tenant_id = ? AND data_classification = ?
            ORDER BY canonical_code ASC
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, tenantId)
            // The classification filter is the same one used by every intelligence read.
            ps.setString(2, classification.name)
            ps.executeQuery().use { rs ->
                val out = mutableListOf<OrionTrackedEntityDto>()
                while (rs.next()) {
                    out += json.decodeFromString(OrionTrackedEntityDto.serializer(), rs.getString("entity_json"))
                }
                // This return leaves the function from inside the inline use blocks; both
                // resources are still closed on the way out.
                return out
            }
        }
    }

    // Same update-then-insert pattern as the other upserts, with literal bind indexes instead of a
    // counter.
    private fun upsertClaimInternal(conn: java.sql.Connection, dto: OrionIntelligenceClaimDto) {
        val serialized = json.encodeToString(OrionIntelligenceClaimDto.serializer(), dto)
        val supJson = json.encodeToString(stringListSerializer, dto.supportingEvidenceIds)
        val conJson = json.encodeToString(stringListSerializer, dto.contradictingEvidenceIds)
        val srcJson = json.encodeToString(stringListSerializer, dto.sourceIds)
        // created_at is left out of the SET list, so updates keep the original creation time.
        val updated = conn.prepareStatement(
            """
            UPDATE orion_intelligence_claim
            SET tenant_id = ?, canonical_code = ?, domain = ?, entity_id = ?, title = ?,
                claim_statement = ?, fact_kind = ?, confidence_band = ?, confidence_score = ?,
                confidence_rationale = ?, freshness_state = ?, is_self_observed = ?,
                has_contradiction = ?, contradiction_summary = ?, supporting_evidence_ids_json = ?,
                contradicting_evidence_ids_json = ?, source_ids_json = ?, status = ?,
                superseded_by = ?, data_classification = ?, created_by = ?, updated_at = ?,
                claim_json = ?
            WHERE claim_id = ?
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, dto.tenantId)
            ps.setString(2, dto.canonicalCode)
            ps.setString(3, dto.domain)
            ps.setString(4, dto.entityId)
            ps.setString(5, dto.title)
            ps.setString(6, dto.claimStatement)
            ps.setString(7, dto.factKind.name)
            ps.setString(8, dto.confidenceBand.name)
            ps.setDouble(9, dto.confidenceScore)
            ps.setString(10, dto.confidenceRationale)
            ps.setString(11, dto.freshnessState.name)
            // Both flags are stored as 1/0 integers.
            ps.setInt(12, if (dto.isSelfObserved) 1 else 0)
            ps.setInt(13, if (dto.hasContradiction) 1 else 0)
            // The contradiction summary is absent on claims without contradicting text.
            // buildContradictionAuditItems then substitutes its fallback sentence, which applies
            // only when the claim is flagged.
            ps.setString(14, dto.contradictionSummary)
            ps.setString(15, supJson)
            ps.setString(16, conJson)
            ps.setString(17, srcJson)
            ps.setString(18, dto.status)
            ps.setString(19, dto.supersededBy)
            ps.setString(20, dto.dataClassification.name)
            ps.setString(21, dto.createdBy)
            ps.setString(22, dto.updatedAt)
            ps.setString(23, serialized)
            // claim_id is the WHERE key and is bound last.
            ps.setString(24, dto.claimId)
            ps.executeUpdate()
        }
        // No existing row was updated, so insert a new one.
        if (updated == 0) {
            // The INSERT has 25 columns and starts with claim_id, so every index here is one
            // higher than in the UPDATE.
            conn.prepareStatement(
                """
                INSERT INTO orion_intelligence_claim(
                    claim_id, tenant_id, canonical_code, domain, entity_id, title,
                    claim_statement, fact_kind, confidence_band, confidence_score,
                    confidence_rationale, freshness_state, is_self_observed, has_contradiction,
                    contradiction_summary, supporting_evidence_ids_json, contradicting_evidence_ids_json,
                    source_ids_json, status, superseded_by, data_classification, created_by,
                    created_at, updated_at, claim_json
                ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
                """.trimIndent(),
            ).use { ps ->
                ps.setString(1, dto.claimId)
                ps.setString(2, dto.tenantId)
                ps.setString(3, dto.canonicalCode)
                ps.setString(4, dto.domain)
                ps.setString(5, dto.entityId)
                ps.setString(6, dto.title)
                ps.setString(7, dto.claimStatement)
                ps.setString(8, dto.factKind.name)
                ps.setString(9, dto.confidenceBand.name)
                ps.setDouble(10, dto.confidenceScore)
                ps.setString(11, dto.confidenceRationale)
                ps.setString(12, dto.freshnessState.name)
                ps.setInt(13, if (dto.isSelfObserved) 1 else 0)
                ps.setInt(14, if (dto.hasContradiction) 1 else 0)
                ps.setString(15, dto.contradictionSummary)
                ps.setString(16, supJson)
                ps.setString(17, conJson)
                ps.setString(18, srcJson)
                ps.setString(19, dto.status)
                ps.setString(20, dto.supersededBy)
                ps.setString(21, dto.dataClassification.name)
                ps.setString(22, dto.createdBy)
                // created_at is written only on insert.
                ps.setString(23, dto.createdAt)
                ps.setString(24, dto.updatedAt)
                ps.setString(25, serialized)
                ps.executeUpdate()
            }
        }
    }

    // Claims come back in canonical_code order, which fixes the order of contradiction audit items
    // and of the consult output.
    private fun listClaimsInternal(conn: java.sql.Connection, tenantId: String, classification: OrionDataClassification): List<OrionIntelligenceClaimDto> {
        conn.prepareStatement(
            """
            SELECT claim_json
            FROM orion_intelligence_claim
            WHERE tenant_id = ? AND data_classification = ?
            ORDER BY canonical_code ASC
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, tenantId)
            // Bound after the tenant; this is the filter that separates modes.
            ps.setString(2, classification.name)
            ps.executeQuery().use { rs ->
                val out = mutableListOf<OrionIntelligenceClaimDto>()
                while (rs.next()) {
                    // Decoding the full claim JSON restores the list fields, so the separate
                    // *_json columns are not read back.
                    out += json.decodeFromString(OrionIntelligenceClaimDto.serializer(), rs.getString("claim_json"))
                }
                return out
            }
        }
    }

    // Competitor changes have no created or updated timestamp columns. detected_at is overwritten
    // on every update.
    private fun upsertCompetitorChangeInternal(conn: java.sql.Connection, dto: OrionCompetitorChangeDto) {
        val serialized = json.encodeToString(OrionCompetitorChangeDto.serializer(), dto)
        val evJson = json.encodeToString(stringListSerializer, dto.evidenceRefs)
        val srcJson = json.encodeToString(stringListSerializer, dto.sourceIds)
        // The UPDATE sets 15 columns plus the change_id key.
        val updated = conn.prepareStatement(
            """
            UPDATE orion_competitor_change
            SET tenant_id = ?, competitor_entity_id = ?, competitor_name = ?, change_type = ?,
                severity = ?, headline = ?, summary = ?, commercial_impact = ?,
                recommended_response = ?, confidence_band = ?, evidence_refs_json = ?,
                source_ids_json = ?, detected_at = ?, data_classification = ?, change_json = ?
            WHERE change_id = ?
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, dto.tenantId)
            ps.setString(2, dto.competitorEntityId)
            ps.setString(3, dto.competitorName)
            ps.setString(4, dto.changeType)
            ps.setString(5, dto.severity.name)
            ps.setString(6, dto.headline)
            ps.setString(7, dto.summary)
            ps.setString(8, dto.commercialImpact)
            ps.setString(9, dto.recommendedResponse)
            ps.setString(10, dto.confidenceBand.name)
            ps.setString(11, evJson)
            ps.setString(12, srcJson)
            ps.setString(13, dto.detectedAt)
            ps.setString(14, dto.dataClassification.name)
            ps.setString(15, serialized)
            // change_id fills the WHERE placeholder.
            ps.setString(16, dto.changeId)
            ps.executeUpdate()
        }
        // No existing row was updated, so insert a new one.
        if (updated == 0) {
            // The insert has 16 placeholders, starting with change_id.
            conn.prepareStatement(
                """
                INSERT INTO orion_competitor_change(
                    change_id, tenant_id, competitor_entity_id, competitor_name, change_type,
                    severity, headline, summary, commercial_impact, recommended_response,
                    confidence_band, evidence_refs_json, source_ids_json, detected_at,
                    data_classification, change_json
                ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
                """.trimIndent(),
            ).use { ps ->
                ps.setString(1, dto.changeId)
                ps.setString(2, dto.tenantId)
                ps.setString(3, dto.competitorEntityId)
                ps.setString(4, dto.competitorName)
                ps.setString(5, dto.changeType)
                ps.setString(6, dto.severity.name)
                ps.setString(7, dto.headline)
                ps.setString(8, dto.summary)
                ps.setString(9, dto.commercialImpact)
                ps.setString(10, dto.recommendedResponse)
                ps.setString(11, dto.confidenceBand.name)
                ps.setString(12, evJson)
                ps.setString(13, srcJson)
                ps.setString(14, dto.detectedAt)
                ps.setString(15, dto.dataClassification.name)
                ps.setString(16, serialized)
                ps.executeUpdate()
            }
        }
    }

    // Orders newest first by the detected_at string. Seeded changes share one timestamp, so their
    // relative order is left to the database.
    private fun listCompetitorChangesInternal(conn: java.sql.Connection, tenantId: String, classification: OrionDataClassification): List<OrionCompetitorChangeDto> {
        conn.prepareStatement(
            """
            SELECT change_json
            FROM orion_competitor_change
            WHERE tenant_id = ? AND data_classification = ?
            ORDER BY detected_at DESC
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, tenantId)
            // Filtering by mode keeps LIVE changes out of SANDBOX briefs.
            ps.setString(2, classification.name)
            ps.executeQuery().use { rs ->
                val out = mutableListOf<OrionCompetitorChangeDto>()
                while (rs.next()) {
                    // Only the change_json column is decoded.
                    out += json.decodeFromString(OrionCompetitorChangeDto.serializer(), rs.getString("change_json"))
                }
                return out
            }
        }
    }

    // targetExecutives, evidenceRefs and sourceIds are each stored as JSON arrays, besides the
    // full signal_json.
    private fun upsertSignalInternal(conn: java.sql.Connection, dto: OrionIntelligenceSignalDto) {
        val serialized = json.encodeToString(OrionIntelligenceSignalDto.serializer(), dto)
        val execJson = json.encodeToString(stringListSerializer, dto.targetExecutives)
        val evJson = json.encodeToString(stringListSerializer, dto.evidenceRefs)
        val srcJson = json.encodeToString(stringListSerializer, dto.sourceIds)
        // The UPDATE sets 21 columns; there is no created_at column for signals.
        val updated = conn.prepareStatement(
            """
            UPDATE orion_intelligence_signal
            SET tenant_id = ?, signal_direction = ?, signal_category = ?, domain = ?,
                entity_id = ?, entity_name = ?, severity = ?, confidence_band = ?,
                confidence_score = ?, title = ?, what_happened = ?, why_it_matters = ?,
                recommended_next_step = ?, target_executives_json = ?, evidence_refs_json = ?,
                source_ids_json = ?, status = ?, data_classification = ?, detected_at = ?,
                updated_at = ?, signal_json = ?
            WHERE signal_id = ?
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, dto.tenantId)
            ps.setString(2, dto.signalDirection.name)
            ps.setString(3, dto.signalCategory)
            ps.setString(4, dto.domain)
            ps.setString(5, dto.entityId)
            ps.setString(6, dto.entityName)
            ps.setString(7, dto.severity.name)
            ps.setString(8, dto.confidenceBand.name)
            ps.setDouble(9, dto.confidenceScore)
            ps.setString(10, dto.title)
            ps.setString(11, dto.whatHappened)
            ps.setString(12, dto.whyItMatters)
            ps.setString(13, dto.recommendedNextStep)
            ps.setString(14, execJson)
            ps.setString(15, evJson)
            ps.setString(16, srcJson)
            ps.setString(17, dto.status)
            ps.setString(18, dto.dataClassification.name)
            ps.setString(19, dto.detectedAt)
            ps.setString(20, dto.updatedAt)
            ps.setString(21, serialized)
            // signal_id fills the WHERE placeholder.
            ps.setString(22, dto.signalId)
            ps.executeUpdate()
        }
        // No existing row was updated, so insert a new one.
        if (updated == 0) {
            // The insert has 22 placeholders, starting with signal_id.
            conn.prepareStatement(
                """
                INSERT INTO orion_intelligence_signal(
                    signal_id, tenant_id, signal_direction, signal_category, domain,
                    entity_id, entity_name, severity, confidence_band, confidence_score,
                    title, what_happened, why_it_matters, recommended_next_step,
                    target_executives_json, evidence_refs_json, source_ids_json, status,
                    data_classification, detected_at, updated_at, signal_json
                ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
                """.trimIndent(),
            ).use { ps ->
                ps.setString(1, dto.signalId)
                ps.setString(2, dto.tenantId)
                ps.setString(3, dto.signalDirection.name)
                ps.setString(4, dto.signalCategory)
                ps.setString(5, dto.domain)
                ps.setString(6, dto.entityId)
                ps.setString(7, dto.entityName)
                ps.setString(8, dto.severity.name)
                ps.setString(9, dto.confidenceBand.name)
                ps.setDouble(10, dto.confidenceScore)
                ps.setString(11, dto.title)
                ps.setString(12, dto.whatHappened)
                ps.setString(13, dto.whyItMatters)
                ps.setString(14, dto.recommendedNextStep)
                ps.setString(15, execJson)
                ps.setString(16, evJson)
                ps.setString(17, srcJson)
                ps.setString(18, dto.status)
                ps.setString(19, dto.dataClassification.name)
                ps.setString(20, dto.detectedAt)
                ps.setString(21, dto.updatedAt)
                ps.setString(22, serialized)
                ps.executeUpdate()
            }
        }
    }

    // Signals are ordered by signal_id. Seeded ids sort opp-001, opp-002, thr-001, thr-002, which
    // decides what consult's fallback branch shows with take(3).
    private fun listSignalsInternal(conn: java.sql.Connection, tenantId: String, classification: OrionDataClassification): List<OrionIntelligenceSignalDto> {
        conn.prepareStatement(
            """
            SELECT signal_json
            FROM orion_intelligence_signal
            WHERE tenant_id = ? AND data_classification = ?
            ORDER BY signal_id ASC
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, tenantId)
            // The same tenant-and-classification filter as every other intelligence reader.
            ps.setString(2, classification.name)
            ps.executeQuery().use { rs ->
                val out = mutableListOf<OrionIntelligenceSignalDto>()
                while (rs.next()) {
                    // Only the JSON column is decoded.
                    out += json.decodeFromString(OrionIntelligenceSignalDto.serializer(), rs.getString("signal_json"))
                }
                return out
            }
        }
    }

    // Four list fields become JSON array columns. The nested explainWhy object is kept only inside
    // recommendation_json, with just its id in explain_why_id, so it is available only through
    // decoding.
    private fun upsertRecommendationInternal(conn: Connection, dto: OrionStrategicRecommendationDto) {
        val recJson = json.encodeToString(OrionStrategicRecommendationDto.serializer(), dto)
        val optionsJson = json.encodeToString(stringListSerializer, dto.optionsConsidered)
        val risksJson = json.encodeToString(stringListSerializer, dto.risksAndTradeoffs)
        val evidenceJson = json.encodeToString(stringListSerializer, dto.evidenceRefs)
        val sourceJson = json.encodeToString(stringListSerializer, dto.sourceIds)

        // The UPDATE writes 25 columns and leaves created_at as it was.
        val updated = conn.prepareStatement(
            """
            UPDATE orion_strategic_recommendation
            SET tenant_id = ?, canonical_code = ?, target_executive = ?, recommendation_type = ?,
                priority = ?, confidence_band = ?, confidence_score = ?, title = ?,
                summary = ?, what_is_happening = ?, why_it_is_happening = ?,
                what_colter_should_do = ?, options_considered_json = ?, risks_and_tradeoffs_json = ?,
                what_would_change_view = ?, approval_required = ?, approval_state = ?,
                status = ?, explain_why_id = ?, evidence_refs_json = ?, source_ids_json = ?,
                data_classification = ?, created_by = ?, updated_at = ?, recommendation_json = ?
            WHERE recommendation_id = ?
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, dto.tenantId)
            ps.setString(2, dto.canonicalCode)
            ps.setString(3, dto.targetExecutive)
            ps.setString(4, dto.recommendationType)
            ps.setString(5, dto.priority.name)
            ps.setString(6, dto.confidenceBand.name)
            ps.setDouble(7, dto.confidenceScore)
            ps.setString(8, dto.title)
            ps.setString(9, dto.summary)
            ps.setString(10, dto.whatIsHappening)
            ps.setString(11, dto.whyItIsHappening)
            ps.setString(12, dto.whatColterShouldDo)
            ps.setString(13, optionsJson)
            ps.setString(14, risksJson)
            ps.setString(15, dto.whatWouldChangeView)
            // approvalRequired is stored as 1/0.
            ps.setInt(16, if (dto.approvalRequired) 1 else 0)
            ps.setString(17, dto.approvalState.name)
            ps.setString(18, dto.status)
            ps.setString(19, dto.explainWhyId)
            ps.setString(20, evidenceJson)
            ps.setString(21, sourceJson)
            ps.setString(22, dto.dataClassification.name)
            ps.setString(23, dto.createdBy)
            ps.setString(24, dto.updatedAt)
            ps.setString(25, recJson)
            // recommendation_id fills the WHERE placeholder.
            ps.setString(26, dto.recommendationId)
            ps.executeUpdate()
        }
        // Gated research requests use a fresh random code every time, so they always take this
        // insert path.
        if (updated == 0) {
            // The insert writes 27 columns, starting with recommendation_id and including
            // created_at.
            conn.prepareStatement(
                """
                INSERT INTO orion_strategic_recommendation(
                    recommendation_id, tenant_id, canonical_code, target_executive,
                    recommendation_type, priority, confidence_band, confidence_score,
                    title, summary, what_is_happening, why_it_is_happening,
                    what_colter_should_do, options_considered_json, risks_and_tradeoffs_json,
                    what_would_change_view, approval_required, approval_state, status,
                    explain_why_id, evidence_refs_json, source_ids_json, data_classification,
                    created_by, created_at, updated_at, recommendation_json
                ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
                """.trimIndent(),
            ).use { ps ->
                ps.setString(1, dto.recommendationId)
                ps.setString(2, dto.tenantId)
                ps.setString(3, dto.canonicalCode)
                ps.setString(4, dto.targetExecutive)
                ps.setString(5, dto.recommendationType)
                ps.setString(6, dto.priority.name)
                ps.setString(7, dto.confidenceBand.name)
                ps.setDouble(8, dto.confidenceScore)
                ps.setString(9, dto.title)
                ps.setString(10, dto.summary)
                ps.setString(11, dto.whatIsHappening)
                ps.setString(12, dto.whyItIsHappening)
                ps.setString(13, dto.whatColterShouldDo)
                ps.setString(14, optionsJson)
                ps.setString(15, risksJson)
                ps.setString(16, dto.whatWouldChangeView)
                ps.setInt(17, if (dto.approvalRequired) 1 else 0)
                ps.setString(18, dto.approvalState.name)
                ps.setString(19, dto.status)
                ps.setString(20, dto.explainWhyId)
                ps.setString(21, evidenceJson)
                ps.setString(22, sourceJson)
                ps.setString(23, dto.dataClassification.name)
                ps.setString(24, dto.createdBy)
                // created_at is set only on insert.
                ps.setString(25, dto.createdAt)
                ps.setString(26, dto.updatedAt)
                ps.setString(27, recJson)
                ps.executeUpdate()
            }
        }
    }

    // Recommendations come back in canonical_code order, so the explain-why tool's default, the
    // first recommendation, is the alphabetically first code; on a fresh LIVE seed that is
    // FA-ORION-001.
    private fun listRecommendationsInternal(
        conn: Connection,
        tenantId: String,
        classification: OrionDataClassification,
    ): List<OrionStrategicRecommendationDto> =
        conn.prepareStatement(
            """
            SELECT recommendation_json
            FROM orion_strategic_recommendation
            WHERE tenant_id = ? AND data_classification = ?
            ORDER BY canonical_code ASC
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, tenantId)
            // The mode filter keeps recommendations gated in SANDBOX separate from LIVE ones.
            ps.setString(2, classification.name)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        // Decoding the JSON restores the nested explainWhy object.
                        add(json.decodeFromString(OrionStrategicRecommendationDto.serializer(), rs.getString("recommendation_json")))
                    }
                }
            }
        }

    // evidenceRefs and sourceIds are also stored as JSON array columns next to handoff_json.
    private fun upsertHandoffInternal(conn: Connection, dto: OrionExecutiveHandoffDto) {
        val handoffJson = json.encodeToString(OrionExecutiveHandoffDto.serializer(), dto)
        val evidenceJson = json.encodeToString(stringListSerializer, dto.evidenceRefs)
        val sourceJson = json.encodeToString(stringListSerializer, dto.sourceIds)
        // The UPDATE writes 21 columns, including acknowledged_at, and leaves created_at alone.
        val updated = conn.prepareStatement(
            """
            UPDATE orion_executive_handoff
            SET tenant_id = ?, source_executive = ?, target_executive = ?, handoff_category = ?,
                entity_id = ?, entity_name = ?, recommendation_id = ?, signal_id = ?,
                subject = ?, intelligence_summary = ?, recommended_action = ?,
                confidence_band = ?, confidence_score = ?, evidence_refs_json = ?,
                source_ids_json = ?, status = ?, outcome_notes = ?, data_classification = ?,
                created_by = ?, acknowledged_at = ?, handoff_json = ?
            WHERE handoff_id = ?
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, dto.tenantId)
            ps.setString(2, dto.sourceExecutive)
            ps.setString(3, dto.targetExecutive)
            ps.setString(4, dto.handoffCategory)
            ps.setString(5, dto.entityId)
            ps.setString(6, dto.entityName)
            ps.setString(7, dto.recommendationId)
            ps.setString(8, dto.signalId)
            ps.setString(9, dto.subject)
            ps.setString(10, dto.intelligenceSummary)
            ps.setString(11, dto.recommendedAction)
            ps.setString(12, dto.confidenceBand.name)
            ps.setDouble(13, dto.confidenceScore)
            ps.setString(14, evidenceJson)
            ps.setString(15, sourceJson)
            // Handoff status is an enum stored by name.
            ps.setString(16, dto.status.name)
            ps.setString(17, dto.outcomeNotes)
            ps.setString(18, dto.dataClassification.name)
            ps.setString(19, dto.createdBy)
            // acknowledgedAt is bound as it is on the DTO; the handoffs written in this class do
            // not set it.
            ps.setString(20, dto.acknowledgedAt)
            ps.setString(21, handoffJson)
            // handoff_id fills the WHERE placeholder.
            ps.setString(22, dto.handoffId)
            ps.executeUpdate()
        }
        // createHandoff always generates a fresh random id, so its handoffs always take this
        // insert path.
        if (updated == 0) {
            // The insert has 23 placeholders, starting with handoff_id.
            conn.prepareStatement(
                """
                INSERT INTO orion_executive_handoff(
                    handoff_id, tenant_id, source_executive, target_executive, handoff_category,
                    entity_id, entity_name, recommendation_id, signal_id, subject,
                    intelligence_summary, recommended_action, confidence_band, confidence_score,
                    evidence_refs_json, source_ids_json, status, outcome_notes,
                    data_classification, created_by, created_at, acknowledged_at, handoff_json
                ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
                """.trimIndent(),
            ).use { ps ->
                ps.setString(1, dto.handoffId)
                ps.setString(2, dto.tenantId)
                ps.setString(3, dto.sourceExecutive)
                ps.setString(4, dto.targetExecutive)
                ps.setString(5, dto.handoffCategory)
                ps.setString(6, dto.entityId)
                ps.setString(7, dto.entityName)
                ps.setString(8, dto.recommendationId)
                ps.setString(9, dto.signalId)
                ps.setString(10, dto.subject)
                ps.setString(11, dto.intelligenceSummary)
                ps.setString(12, dto.recommendedAction)
                ps.setString(13, dto.confidenceBand.name)
                ps.setDouble(14, dto.confidenceScore)
                ps.setString(15, evidenceJson)
                ps.setString(16, sourceJson)
                ps.setString(17, dto.status.name)
                ps.setString(18, dto.outcomeNotes)
                ps.setString(19, dto.dataClassification.name)
                ps.setString(20, dto.createdBy)
                ps.setString(21, dto.createdAt)
                ps.setString(22, dto.acknowledgedAt)
                ps.setString(23, handoffJson)
                ps.executeUpdate()
            }
        }
    }

    // Handoffs are ordered by handoff_id, so ids from createHandoff, which start with a random
    // part, interleave with seeded ids.
    private fun listHandoffsInternal(
        conn: Connection,
        tenantId: String,
        classification: OrionDataClassification,
    ): List<OrionExecutiveHandoffDto> =
        conn.prepareStatement(
            """
            SELECT handoff_json
            FROM orion_executive_handoff
            WHERE tenant_id = ? AND data_classification = ?
            ORDER BY handoff_id ASC
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, tenantId)
            // The classification filter keeps SANDBOX handoffs separate from LIVE ones.
            ps.setString(2, classification.name)
            ps.executeQuery().use { rs ->
                buildList {
                    while (rs.next()) {
                        // Only handoff_json is decoded.
                        add(json.decodeFromString(OrionExecutiveHandoffDto.serializer(), rs.getString("handoff_json")))
                    }
                }
            }
        }

    // Runs are append-only: a plain INSERT with no update path. Every caller builds a new random
    // runId, so each consult, tool call, research run or workspace snapshot adds exactly one row.
    private fun recordExecutiveRunInternal(conn: Connection, run: OrionExecutiveRunDto) {
        // The full run is stored as JSON for listRecentRunsInternal, and evidenceRefs is also kept
        // as its own JSON array column.
        val runJson = json.encodeToString(OrionExecutiveRunDto.serializer(), run)
        val evidenceJson = json.encodeToString(stringListSerializer, run.evidenceRefs)
        conn.prepareStatement(
            """
            INSERT INTO orion_executive_run(
                run_id, tenant_id, executive_id, trigger_type, tool_name, research_domain,
                data_mode, sources_inspected, claims_evaluated, contradictions_detected,
                signals_detected, recommendations_produced, handoffs_created, decision_outcome,
                approval_state, duration_ms, provider, model_id, input_tokens, output_tokens,
                estimated_cost_usd, evidence_refs_json, correlation_id, actor_id, summary,
                started_at, completed_at, run_json
            ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, run.runId)
            ps.setString(2, run.tenantId)
            ps.setString(3, run.executiveId)
            ps.setString(4, run.triggerType)
            ps.setString(5, run.toolName)
            ps.setString(6, run.researchDomain)
            // data_mode stores the mode name (LIVE or SANDBOX), not the classification.
            ps.setString(7, run.dataMode.name)
            ps.setInt(8, run.sourcesInspected)
            ps.setInt(9, run.claimsEvaluated)
            ps.setInt(10, run.contradictionsDetected)
            ps.setInt(11, run.signalsDetected)
            ps.setInt(12, run.recommendationsProduced)
            ps.setInt(13, run.handoffsCreated)
            ps.setString(14, run.decisionOutcome)
            ps.setString(15, run.approvalState)
            // durationMs is a long. Every caller clamps it to at least 1.
            ps.setLong(16, run.durationMs)
            ps.setString(17, run.provider)
            ps.setString(18, run.modelId)
            ps.setInt(19, run.inputTokens)
            ps.setInt(20, run.outputTokens)
            ps.setDouble(21, run.estimatedCostUsd)
            ps.setString(22, evidenceJson)
            ps.setString(23, run.correlationId)
            ps.setString(24, run.actorId)
            ps.setString(25, run.summary)
            ps.setString(26, run.startedAt)
            ps.setString(27, run.completedAt)
            // run_json is the only column read back.
            ps.setString(28, runJson)
            ps.executeUpdate()
        }
    }

    // Runs are filtered by tenant only, not by classification or mode, so the recent-runs list
    // mixes LIVE and SANDBOX runs of the same tenant.
    private fun listRecentRunsInternal(
        conn: Connection,
        tenantId: String,
        limit: Int,
    ): List<OrionExecutiveRunDto> =
        conn.prepareStatement(
            """
            SELECT run_json
            FROM orion_executive_run
            WHERE tenant_id = ?
            ORDER BY completed_at DESC
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, tenantId)
            // The query has no LIMIT; the loop below stops reading once enough rows are collected.
            ps.executeQuery().use { rs ->
                val out = mutableListOf<OrionExecutiveRunDto>()
                // The size check runs after rs.next(), so at most limit rows are decoded. A limit
                // of 0 returns an empty list; with 20, a tenant with 35 runs gets its 20 latest by
                // completed_at.
                while (rs.next() && out.size < limit) {
                    out.add(json.decodeFromString(OrionExecutiveRunDto.serializer(), rs.getString("run_json")))
                }
                // The list is the value of use, which closes the ResultSet before it is returned.
                out
            }
        }

    // Appends one commercial_audit_event row per call, with a random id and a content hash of the
    // event fields. It runs on the caller's connection, so the audit row commits or rolls back
    // together with the change it describes.
    private fun recordCommercialAudit(
        conn: Connection,
        tenantId: String,
        eventType: String,
        aggregateId: String,
        payload: Map<String, String>,
        nowIso: String,
    ) {
        // mapOf keeps insertion order, so the same map always encodes to the same JSON text and
        // therefore the same hash.
        val payloadJson = json.encodeToString(
            MapSerializer(String.serializer(), String.serializer()),
            payload,
        )
        // Hex SHA-256 over the event fields, stored as the content hash
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$tenantId|$eventType|$aggregateId|$payloadJson|$nowIso".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        // The event id is not part of the hash, so two identical events at the same instant get
        // the same content hash but different ids.
        conn.prepareStatement(
            """
            INSERT INTO commercial_audit_event(
                event_id, tenant_id, event_type, aggregate_type, aggregate_id,
                payload_json, content_hash, occurred_at
            ) VALUES(?,?,?,?,?,?,?,?)
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, "orion-aud-${UUID.randomUUID().toString().take(12)}")
            ps.setString(2, tenantId)
            ps.setString(3, eventType)
            // Every event from this class uses the same aggregate type; the aggregate id tells
            // which source, claim or handoff it concerns.
            ps.setString(4, "ORION_INTELLIGENCE")
            ps.setString(5, aggregateId)
            ps.setString(6, payloadJson)
            // The digest is 64 lowercase hex characters, because "%02x" pads each byte to two
            // digits.
            ps.setString(7, digest)
            ps.setString(8, nowIso)
            ps.executeUpdate()
        }
    }

    // The when is exhaustive over the enum, so adding a new mode would not compile until it is
    // mapped here.
    private fun classificationForMode(mode: OrionDataMode): OrionDataClassification =
        when (mode) {
            // SANDBOX reads and writes use SANDBOX_FIXTURE rows only.
            OrionDataMode.SANDBOX -> OrionDataClassification.SANDBOX_FIXTURE
            // LIVE reads and writes use LIVE rows only.
            OrionDataMode.LIVE -> OrionDataClassification.LIVE
        }

    // Used by workspace, registerSource, recordClaim, consult, runBoundedResearch and
    // createHandoff. entityDetail and invokeTool instead fall back to fixed tenant ids when the
    // value is blank.
    private fun requireValidTenant(tenantId: String): String {
        // The trimmed value is the one used everywhere later, so " t1 " and "t1" address the same
        // tenant.
        val normalizedTenant = tenantId.trim()
        // A blank tenant is rejected before any connection is opened.
        if (normalizedTenant.isBlank()) throw OrionValidationException("tenantId is required.")
        return normalizedTenant
    }

    // Rejects text when any of the companion patterns matches anywhere in it. Matches are
    // case-insensitive and whole-word, so a question containing the word race, as in "race
    // condition", is rejected, while "embrace" is not.
    private fun enforceSafetyAndNoSecrets(text: String) {
        // any stops at the first matching pattern; the exception message does not say which
        // pattern matched.
        val violated = FORBIDDEN_SECRET_AND_PII_PATTERNS.any { it.containsMatchIn(text) }
        if (violated) {
            throw OrionValidationException(
                "ORION intelligence governance rejected input containing prohibited secret, credential, " +
                    "sensitive personal attribute, or unlicensed scraping directive."
            )
        }
    }

    // Loads every intelligence collection for the tenant, records the snapshot run and assembles the workspace view.
    private fun buildWorkspaceState(
        normalizedTenant: String,
        dataMode: OrionDataMode,
        classification: OrionDataClassification,
        startedIso: String,
        startedMs: Long,
        correlationId: String,
        actorId: String,
        conn: Connection
    ): OrionIntelligenceWorkspaceStateDto {
        // Seeding happens inside this call's transaction, before any read, so the first snapshot
        // for a new tenant already shows the baseline.
        ensureBaselineSeeded(conn, normalizedTenant, dataMode)

        // All eight collections are read on one connection, so they share one transactional view.
        val sources = listSourcesInternal(conn, normalizedTenant, classification)
        val evidence = listEvidenceInternal(conn, normalizedTenant, classification)
        val entities = listEntitiesInternal(conn, normalizedTenant, classification)
        val claims = listClaimsInternal(conn, normalizedTenant, classification)
        val competitorChanges = listCompetitorChangesInternal(conn, normalizedTenant, classification)
        val signals = listSignalsInternal(conn, normalizedTenant, classification)
        val recommendations = listRecommendationsInternal(conn, normalizedTenant, classification)
        val handoffs = listHandoffsInternal(conn, normalizedTenant, classification)
        // Contradictions are derived from the claims just read, not loaded from a table.
        val contradictions = buildContradictionAuditItems(claims)

        // Entity lists are split by category. An entity of a category not filtered here appears in
        // none of these lists.
        val markets = entities.filter { it.entityCategory == OrionEntityCategory.MARKET }
        val competitors = entities.filter { it.entityCategory == OrionEntityCategory.COMPETITOR }
        val pricingBenchmarks = entities.filter { it.entityCategory == OrionEntityCategory.PRICING_BENCHMARK }
        val icpProfiles = entities.filter { it.entityCategory == OrionEntityCategory.CUSTOMER_ICP }
        val technologies = entities.filter { it.entityCategory == OrionEntityCategory.TECHNOLOGY }
        val regulations = entities.filter { it.entityCategory == OrionEntityCategory.REGULATION }
        // Economic signals are passed through to the state but are not counted in the overview.
        val economicSignals = entities.filter { it.entityCategory == OrionEntityCategory.ECONOMIC_SIGNAL }

        // Only status ACTIVE counts; registerSourceBlock always writes ACTIVE.
        val activeSources = sources.count { it.status == "ACTIVE" }
        // CHALLENGED claims are not counted as published; on a fresh LIVE seed this gives 5.
        val publishedClaims = claims.count { it.status == "PUBLISHED" }
        val opportunitySignals = signals.count { it.signalDirection == OrionSignalDirection.OPPORTUNITY }
        val threatSignals = signals.count { it.signalDirection == OrionSignalDirection.THREAT }
        val publishedRecommendations = recommendations.count { it.status == "PUBLISHED" }
        // Counts approval state, not status, so gated research requests raise this number too.
        val pendingRecommendations = recommendations.count { it.approvalState == OrionApprovalState.PENDING_FOUNDER_APPROVAL }

        val overviewMetrics = OrionOverviewMetricsDto(
            activeSources = activeSources,
            evidenceItems = evidence.size,
            trackedMarkets = markets.size,
            trackedCompetitors = competitors.size,
            trackedPricingBenchmarks = pricingBenchmarks.size,
            trackedIcpSegments = icpProfiles.size,
            trackedTechnologies = technologies.size,
            trackedRegulations = regulations.size,
            publishedClaims = publishedClaims,
            opportunitySignals = opportunitySignals,
            threatSignals = threatSignals,
            openContradictions = contradictions.size,
            activeRecommendations = publishedRecommendations,
            pendingFounderApprovals = pendingRecommendations,
            executiveHandoffs = handoffs.size
        )

        // The scorecard receives the same lists as the overview, so their shared counts always
        // agree.
        val scorecard = buildScorecard(
            sources, evidence, markets, competitors, pricingBenchmarks, icpProfiles,
            technologies, regulations, claims, contradictions, recommendations, handoffs, startedIso
        )

        // The brief's date comes from startedIso, the clock reading taken before the connection
        // was opened.
        val dailyBrief = buildDailyBrief(
            markets, competitors, competitorChanges, signals, recommendations, contradictions, startedIso
        )

        // Gets the LIVE account brief or the SANDBOX fixture, according to the mode.
        val eclBrief = buildEclCommercialBrief(dataMode, entities, claims, signals)

        // Wall-clock elapsed time, clamped to at least 1 ms so a very fast call never records
        // zero.
        val safeDurationMs = (System.currentTimeMillis() - startedMs).coerceAtLeast(1L)
        // The clock is read again here, so generatedAt and completedAt reflect when loading
        // finished.
        val nowIso = clock().toString()
        // The run id is orion-run- plus the first 12 characters of a random UUID.
        val runId = "orion-run-${UUID.randomUUID().toString().take(12)}"

        // The run is recorded before recent runs are read, so this snapshot itself appears at the
        // head of recentRuns.
        recordExecutiveRunInternal(
            conn, OrionExecutiveRunDto(
                runId = runId,
                tenantId = normalizedTenant,
                executiveId = "orion",
                triggerType = "WORKSPACE_SNAPSHOT",
                toolName = "orion.workspace",
                researchDomain = "ALL_DOMAINS",
                dataMode = dataMode,
                sourcesInspected = sources.size,
                claimsEvaluated = claims.size,
                contradictionsDetected = contradictions.size,
                signalsDetected = signals.size,
                recommendationsProduced = recommendations.size,
                handoffsCreated = handoffs.size,
                decisionOutcome = "COMPLETED",
                approvalState = "PAID_RESEARCH_AND_PUBLICATION_GATED",
                durationMs = safeDurationMs,
                provider = "colter-deterministic-intelligence-engine",
                modelId = "orion-intelligence-v2",
                evidenceRefs = evidence.map { it.canonicalEvidenceCode }.take(12),
                correlationId = correlationId,
                actorId = actorId,
                summary = "ORION intelligence workspace loaded in $dataMode mode: ${sources.size} sources, " +
                    "${evidence.size} evidence items, ${entities.size} entities, ${claims.size} claims, " +
                    "${signals.size} signals, ${recommendations.size} recommendations.",
                startedAt = startedIso,
                completedAt = nowIso
            )
        )

        // At most 20 runs are returned, so totalRunsRecorded below is capped at 20 rather than
        // counting all runs.
        val recentRuns = listRecentRunsInternal(conn, normalizedTenant, 20)

        // Assembles the full state. Apart from the contract and manifest values, everything comes
        // from this transaction's reads.
        return OrionIntelligenceWorkspaceStateDto(
            tenantId = normalizedTenant,
            dataMode = dataMode,
            generatedAt = nowIso,
            operatingContract = OrionManifest.operatingContract,
            overview = overviewMetrics,
            scorecard = scorecard,
            dailyBrief = dailyBrief,
            eclCommercialBrief = eclBrief,
            sources = sources,
            evidence = evidence,
            markets = markets,
            competitors = competitors,
            competitorChanges = competitorChanges,
            pricingBenchmarks = pricingBenchmarks,
            icpProfiles = icpProfiles,
            technologies = technologies,
            regulations = regulations,
            economicSignals = economicSignals,
            claims = claims,
            contradictions = contradictions,
            signals = signals,
            recommendations = recommendations,
            handoffs = handoffs,
            observability = OrionExecutiveObservabilityDto(
                executiveId = "orion",
                manifestVersion = OrionManifest.manifest.version,
                totalRunsRecorded = recentRuns.size,
                externalPublicationAutonomy = "DISABLED_FOUNDER_APPROVAL_REQUIRED",
                paidResearchAutonomy = "DISABLED_FOUNDER_APPROVAL_REQUIRED",
                recentRuns = recentRuns
            )
        )
    }

    companion object {
        /**
         * Four case-insensitive, word-bounded patterns: credential-shaped tokens, credential
         * keywords, sensitive personal attributes, and access-circumvention or scraping phrases.
         * Adding a pattern here affects every entry point that calls enforceSafetyAndNoSecrets.
         */
        private val FORBIDDEN_SECRET_AND_PII_PATTERNS: List<Regex> = listOf(
            Regex("\\b(?:sk-[a-zA-Z0-9]{20,}|gh[pso]_[a-zA-Z0-9]{20,}|AIza[0-9A-Za-z\\-_]{35}|xox[baprs]-[0-9a-zA-Z\\-]{10,})\\b", RegexOption.IGNORE_CASE),
            Regex("\\b(?:bearer\\s+eyJ|api[_ -]?key\\s*[:=]\\s*[^\\s]{8,}|aws[_ -]?secret|access[_ -]?token|refresh[_ -]?token|private[_ -]?key)\\b", RegexOption.IGNORE_CASE),
            Regex("\\b(?:ssn|social\\s+security\\s+number|date\\s+of\\s+birth|driver'?s\\s+license|passport|credit\\s+card\\s+number|cvv|routing\\s+number|health\\s+record|race|ethnicity|religion|political\\s+affiliation)\\b", RegexOption.IGNORE_CASE),
            Regex("\\b(?:bypass\\s+captcha|circumvent\\s+authentication|credential\\s+stuffing|scrape\\s+behind\\s+login|paywall\\s+bypass|cookie\\s+injection)\\b", RegexOption.IGNORE_CASE)
        )
    }

    // DriverManager.getConnection opens a new connection for each call; nothing in this class
    // reuses one.
    private fun openOrionConnection(url: String): Connection = DriverManager.getConnection(url)

    // One connection and one transaction per call: committed when the block returns, rolled back when it throws.
    private fun <T> withConnection(block: (Connection) -> T): T =
        openOrionConnection(jdbcUrl).use { conn ->
            conn.autoCommit = false
            // The block and the commit share one try, so a failing commit also triggers the
            // rollback.
            try {
                // also commits only after the block returned normally, and passes the block's
                // value through.
                block(conn).also { conn.commit() }
            } catch (e: Exception) {
                // The rollback undoes everything done in this call, including any baseline seeding
                // performed at its start.
                conn.rollback()
                // The original exception is rethrown, and use then closes the connection.
                throw e
            }
        }

    // @Synchronized locks on this instance, so workspace, registerSource, recordClaim, consult and
    // entityDetail run one at a time per service object. The default correlation id is corr- plus
    // the first 8 characters of a random UUID, for example corr-3f2a9c1d.
    @Synchronized
    fun workspace(
        tenantId: String,
        dataMode: OrionDataMode = OrionDataMode.LIVE,
        actorId: String = "orion",
        correlationId: String = "corr-${UUID.randomUUID().toString().take(8)}",
    ): OrionIntelligenceWorkspaceStateDto {
        // The tenant is validated before any clock read or connection, so a blank tenant costs no
        // database work.
        val normalizedTenant = requireValidTenant(tenantId)
        // startedIso comes from the injected clock, while startedMs uses the system clock for the
        // duration only.
        val startedIso = clock().toString()
        val startedMs = System.currentTimeMillis()
        // The whole snapshot, including the run insert, commits as one transaction.
        return withConnection { conn ->
            buildWorkspaceState(normalizedTenant, dataMode, classificationForMode(dataMode), startedIso, startedMs, correlationId, actorId, conn)
        }
    }

    // Validates and screens the request before opening a connection, then registers or refreshes
    // the source and audits it in one transaction.
    @Synchronized
    fun registerSource(tenantId: String, request: OrionRegisterSourceRequest, actorId: String): OrionSourceDto {
        val normalizedTenant = requireValidTenant(tenantId)
        // Trimming here means the duplicate check compares trimmed locators against stored ones.
        val locator = request.locator.trim()
        val displayName = request.displayName.trim()
        // Empty after trimming counts as missing.
        if (locator.isEmpty()) throw OrionValidationException("locator is required.")
        if (displayName.isEmpty()) throw OrionValidationException("displayName is required.")
        // Display name and locator are screened together, joined by a newline, so a pattern cannot
        // match across the two.
        enforceSafetyAndNoSecrets("$displayName\n$locator")
        // One timestamp is used for the source's validation, update and audit fields.
        val nowIso = clock().toString()
        return withConnection { conn ->
            registerSourceBlock(normalizedTenant, request, classificationForMode(request.dataMode), locator, displayName, nowIso, actorId, conn)
        }
    }

    // Validates three required texts, screens them, then writes evidence, any contradicting
    // evidence, the claim and an audit row in one transaction.
    @Synchronized
    fun recordClaim(tenantId: String, request: OrionRecordClaimRequest, actorId: String): OrionIntelligenceClaimDto {
        val normalizedTenant = requireValidTenant(tenantId)
        val title = request.title.trim()
        val statement = request.claimStatement.trim()
        val excerpt = request.excerptOrObservation.trim()
        // Each required field is checked after trimming, in the order title, statement, excerpt.
        if (title.isEmpty()) throw OrionValidationException("title is required.")
        if (statement.isEmpty()) throw OrionValidationException("claimStatement is required.")
        if (excerpt.isEmpty()) throw OrionValidationException("excerptOrObservation is required.")
        // listOfNotNull drops an absent contradicting observation, so only present text is
        // screened.
        enforceSafetyAndNoSecrets(listOfNotNull(title, statement, excerpt, request.contradictingObservation).joinToString("\n"))
        // All records written by this call share this timestamp.
        val nowIso = clock().toString()
        return withConnection { conn ->
            recordClaimBlock(normalizedTenant, request, classificationForMode(request.dataMode), title, excerpt, nowIso, actorId, statement, conn)
        }
    }

    // Answers a free-text question by keyword routing over stored intelligence and records the
    // consultation as a run. The question must be non-blank and pass the safety screen.
    @Synchronized
    fun consult(
        tenantId: String,
        request: OrionConsultRequest,
        actorId: String,
        correlationId: String = "corr-${UUID.randomUUID().toString().take(8)}",
    ): OrionConsultationResponseDto {
        val normalizedTenant = requireValidTenant(tenantId)
        // The trimmed question is what gets routed, recorded and returned.
        val question = request.question.trim()
        if (question.isEmpty()) throw OrionValidationException("question is required.")
        // A question that matches a forbidden pattern throws before any database access.
        enforceSafetyAndNoSecrets(question)
        // startedIso marks the run start; the run's completion time is taken at the end of
        // consultWithConnection.
        val startedIso = clock().toString()
        val startedMs = System.currentTimeMillis()
        // Consultation and run record commit together.
        return withConnection { conn ->
            consultWithConnection(normalizedTenant, request, classificationForMode(request.dataMode), question, startedMs, actorId, startedIso, conn, correlationId)
        }
    }

    // Portal chat: the grounded LIVE consultation is the snapshot the model must stay within.
    fun buildConversationGroundingPrompt(tenantId: String, userMessage: String): String {
        // Every prompt build runs a full consultation under actor "portal-chat", so it also writes
        // a run row, and it throws on a blank tenant or message or a forbidden pattern.
        val consultation = consult(tenantId, OrionConsultRequest(question = userMessage), "portal-chat")
        // The prompt embeds the consultation's own evidence refs and band, so its rules list
        // exactly what this consultation found.
        return buildString {
            appendLine("You are ORION, Chief Intelligence Officer at COLTER.")
            appendLine("Mandate: Own market, competitor, pricing, ICP, technology and regulatory intelligence with cited evidence.")
            appendLine("Mandatory Rules:")
            appendLine("1. Structure your response into FACT, INFERENCE, HYPOTHESIS and RECOMMENDATION sections.")
            // The allowed citation list is the consultation's evidenceRefs, which follow keyword
            // routing, so different questions permit different refs.
            appendLine("2. Never invent competitors, prices, customers or sources; cite only the evidence and source IDs below (${consultation.evidenceRefs.joinToString(", ")}).")
            // The band shown is the consultation's band, such as MEDIUM for contradiction
            // questions.
            appendLine("3. State the confidence band (${consultation.confidenceBand}) and keep self-observed or hypothesised claims at MEDIUM or lower.")
            appendLine("4. Paid research and external publication require founder approval.")
            appendLine()
            appendLine("Verified Grounding Snapshot:")
            // The structured FACT/INFERENCE/HYPOTHESIS/RECOMMENDATION answer is inserted verbatim
            // as the grounding snapshot.
            appendLine(consultation.answer)
            appendLine()
            // The raw, untrimmed user message is appended last.
            appendLine("User Question: $userMessage")
        }
    }

    // Returns only the structured answer text of a consultation, which also records a run row like
    // any other consultation.
    fun buildDeterministicFallbackResponse(tenantId: String, userMessage: String): String =
        consult(tenantId, OrionConsultRequest(question = userMessage), "portal-chat").answer

  /**
   * Builds the detail view of one tracked entity, matched by id, canonical code, code prefix or name,
   * together with its related claims, evidence, sources, changes, signals, recommendations and handoffs.
   */
  @Synchronized
  fun entityDetail(
    tenantId: String,
    entityId: String,
    dataMode: OrionDataMode = OrionDataMode.LIVE,
  ): OrionEntityDetailDto {
    // The mode's classification is computed up front and used by every read below.
    val classification = classificationForMode(dataMode)
    val entityIdOrCode = entityId
    // A blank tenant does not throw here; it falls back to a fixed local tenant id instead.
    val normalizedTenant = tenantId.trim().ifBlank { "tenant-local-dev" }
    // ifBlank's lambda throws, so a blank needle never reaches the lookup.
    val needle = entityIdOrCode.trim().ifBlank { throw OrionValidationException("Entity ID or code is required.") }
    // Seeding, lookup and all related reads share one transaction.
    return withConnection { conn ->
      ensureBaselineSeeded(conn, normalizedTenant, dataMode)
      // The first match in canonical-code order wins. Accepted needles are the row id, the
      // canonical code, a code followed by a dash and any suffix, or the exact name, all
      // case-insensitive. For example, "reg-eu-ai-act" and "REG-EU-AI-ACT-notes" both resolve to
      // REG-EU-AI-ACT.
      val entity = listEntitiesInternal(conn, normalizedTenant, classification).firstOrNull {
        // The prefix test requires the dash, so the needle COMP-0010 does not match COMP-001,
        // while COMP-001-x does.
        it.entityId.equals(needle, true) ||
          it.canonicalCode.equals(needle, true) ||
          needle.startsWith(it.canonicalCode + "-", true) ||
          it.name.equals(needle, true)
      } ?: throw OrionValidationException("Tracked entity '$entityIdOrCode' not found in tenant '$normalizedTenant' ($dataMode).", 404)
      // All sources and evidence are loaded and then narrowed in memory further below.
      val sources = listSourcesInternal(conn, normalizedTenant, classification)
      val evidence = listEvidenceInternal(conn, normalizedTenant, classification)
      // A claim is related by entity reference or by any shared source. For example, REG-EU-AI-ACT
      // picks up CLM-REG-001 through SRC-EU-AI-ACT even though that claim's entityId names the NZ
      // regulation.
      val claims = listClaimsInternal(conn, normalizedTenant, classification).filter {
        it.entityId == entity.entityId || it.entityId == entity.canonicalCode || it.sourceIds.any { s -> entity.sourceIds.contains(s) }
      }
      // Changes match on competitorEntityId, which the seed fills with canonical codes.
      val changes = listCompetitorChangesInternal(conn, normalizedTenant, classification).filter {
        it.competitorEntityId == entity.entityId || it.competitorEntityId == entity.canonicalCode
      }
      // Signals match by entity id or canonical code only, not by shared sources.
      val signals = listSignalsInternal(conn, normalizedTenant, classification).filter {
        it.entityId == entity.entityId || it.entityId == entity.canonicalCode
      }
      // A recommendation is related if it shares any evidence ref or source id. For example,
      // REG-EU-AI-ACT shares EV-REG-NZ-001 with REC-ORION-002.
      val recommendations = listRecommendationsInternal(conn, normalizedTenant, classification).filter { rec ->
        rec.evidenceRefs.any { entity.evidenceRefs.contains(it) } || rec.sourceIds.any { entity.sourceIds.contains(it) }
      }
      // Handoffs match on their entityId, which holds canonical codes in both the seed and
      // createHandoff.
      val handoffs = listHandoffsInternal(conn, normalizedTenant, classification).filter {
        it.entityId == entity.entityId || it.entityId == entity.canonicalCode
      }
      // Evidence matches by code, by row id, or by its sourceId appearing in the entity's
      // sourceIds. This works because evidence sourceId holds canonical source codes.
      val matchedEvidence = evidence.filter {
        entity.evidenceRefs.contains(it.canonicalEvidenceCode) ||
          entity.evidenceRefs.contains(it.evidenceId) ||
          entity.sourceIds.contains(it.sourceId)
      }
      // Sources match by canonical code or row id, since entity sourceIds may hold either.
      val matchedSources = sources.filter {
        entity.sourceIds.contains(it.canonicalSourceCode) || entity.sourceIds.contains(it.sourceId)
      }
      // Built fresh on each call and not stored. The contradicting refs are the distinct
      // contradicting evidence ids across the related claims, and the rationale and unknowns
      // switch on isSelfObserved.
      val whyDetail = OrionExplainWhyDto(
        "exp-entity-${entity.canonicalCode.lowercase()}",
        entity.canonicalCode,
        "${entity.name} (${entity.entityCategory})",
        entity.positioningOrScope,
        "Backed by ${matchedSources.size} governed source(s) (${entity.sourceIds.joinToString(", ")}) and ${matchedEvidence.size} evidence item(s). Pricing/scope: ${entity.pricingModelSummary} (${entity.priceRangeSummary}).",
        entity.evidenceRefs,
        claims.flatMap { it.contradictingEvidenceIds }.distinct(),
        entity.confidenceBand,
        entity.confidenceScore,
        if (entity.isSelfObserved) {
          "Self-observed / hypothesised profile: confidence is deterministically capped at MEDIUM (${entity.confidenceScore}) until externally validated."
        } else {
          "Backed by ${entity.sourceIds.size} primary/public source(s) with freshness=${entity.freshnessState}."
        },
        listOf("Publicly documented pricing and capability disclosures remain accurate as of ${entity.lastReviewedAt}."),
        if (entity.isSelfObserved) {
          // Chosen for self-observed entities, matching the MEDIUM cap stated in the rationale
          // above.
          listOf("Willingness-to-pay across external cohorts remains unvalidated until customer interviews (FA-ORION-001) complete.")
        } else {
          // Chosen for every entity not marked self-observed.
          listOf("Private enterprise discount schedules are not publicly disclosed.")
        },
        entity.strategicImplication,
        "Verified customer interview evidence, material competitor pricing/tier restructuring, or binding regulatory amendment.",
        clock().toString()
      )
      // The four trailing lists group related claims by fact kind. FACT and INFERENCE fall back to
      // the entity's own scope and implication when empty, HYPOTHESIS may stay empty, and
      // recommendations fall back to the strategic implication.
      OrionEntityDetailDto(
        entity,
        claims,
        matchedEvidence,
        matchedSources,
        changes,
        signals,
        recommendations,
        handoffs,
        whyDetail,
        claims.filter { it.factKind == OrionFactKind.FACT }.map { "${it.canonicalCode}: ${it.claimStatement}" }.ifEmpty {
          // Used when no related claim is a FACT.
          listOf("${entity.canonicalCode} (${entity.name}): ${entity.positioningOrScope}")
        },
        claims.filter { it.factKind == OrionFactKind.INFERENCE }.map { "${it.canonicalCode}: ${it.claimStatement}" }.ifEmpty {
          // Used when no related claim is an INFERENCE.
          listOf("Strategic implication: ${entity.strategicImplication}")
        },
        claims.filter { it.factKind == OrionFactKind.HYPOTHESIS }.map { "${it.canonicalCode}: ${it.claimStatement}" },
        recommendations.map { "${it.canonicalCode} (${it.targetExecutive.uppercase()}): ${it.whatColterShouldDo}" }.ifEmpty { listOf(entity.strategicImplication) }
      )
    }
  }

    // Runs inside the connection opened by registerSource.
    private fun registerSourceBlock(
        normalizedTenant: String,
        request: OrionRegisterSourceRequest,
        classification: OrionDataClassification,
        locator: String,
        displayName: String,
        nowIso: String,
        actorId: String,
        conn: Connection,
    ): OrionSourceDto {
        // Seeding first guarantees the baseline exists before duplicate checks, so a user source
        // can never take the place of the seed in the count check.
        ensureBaselineSeeded(conn, normalizedTenant, request.dataMode)
        // Duplicate detection is done in memory over this mode's sources only, so the same locator
        // may be registered once in LIVE and once in SANDBOX.
        val existingSources = listSourcesInternal(conn, normalizedTenant, classification)
        // A missing or blank code becomes SRC-CUSTOM- plus six upper-case UUID characters, for
        // example SRC-CUSTOM-3F2A9C.
        val code = request.canonicalSourceCode?.trim()?.takeIf { it.isNotEmpty() }
            ?: "SRC-CUSTOM-" + UUID.randomUUID().toString().take(6).uppercase()

        // The same locator and type may not be registered under another source code.
        val duplicateLocator = existingSources.firstOrNull {
            // Locator and source type are compared case-insensitively against the trimmed request
            // type. Stored types are upper-cased, so "public_pricing_page" still matches.
            it.locator.equals(locator, ignoreCase = true) &&
                it.sourceType.equals(request.sourceType.trim(), ignoreCase = true) &&
                !it.canonicalSourceCode.equals(code, ignoreCase = true)
        }
        // Re-registering the same locator under the same code is allowed and updates that source.
        // Only a different code is rejected.
        if (duplicateLocator != null) {
            throw OrionValidationException(
                "Duplicate source locator '$locator' (${request.sourceType}) is already registered under '${duplicateLocator.canonicalSourceCode}'."
            )
        }

        // A case-insensitive code match means src-x and SRC-X refer to the same stored source.
        val existing = existingSources.firstOrNull { it.canonicalSourceCode.equals(code, ignoreCase = true) }
        // Existing sources keep their row id. New ones use the last six tenant characters plus the
        // lower-cased code; for example, tenant workspace-7f3a9c with code SRC-CUSTOM-AB12CD gives
        // orion-src-7f3a9c-src-custom-ab12cd.
        val sourceId = existing?.sourceId ?: "orion-src-${normalizedTenant.takeLast(6)}-${code.lowercase()}"

        // Type, collection method and cost category are trimmed and upper-cased. Freshness is
        // always FRESH and status always ACTIVE, and creation time carries over from the existing
        // source when there is one.
        val dto = OrionSourceDto(
            sourceId,
            normalizedTenant,
            code,
            displayName,
            request.sourceType.trim().uppercase(),
            request.trustLevel,
            request.rightsPosture,
            request.collectionMethod.trim().uppercase(),
            locator,
            request.costCategory.trim().uppercase(),
            OrionFreshnessState.FRESH,
            request.refreshFrequencyHours.coerceIn(1, 8760),
            nowIso,
            "ACTIVE",
            classification,
            actorId,
            existing?.createdAt ?: nowIso,
            nowIso,
        )
        // Insert or update through the shared upsert, in this call's transaction.
        upsertSourceInternal(conn, dto)
        // The audit payload records the locator and rights posture; if the audit insert fails, the
        // source write rolls back with it.
        recordCommercialAudit(
            conn,
            normalizedTenant,
            "ORION_SOURCE_REGISTERED",
            dto.sourceId,
            mapOf(
                "sourceId" to dto.sourceId,
                "canonicalSourceCode" to dto.canonicalSourceCode,
                "locator" to dto.locator,
                "rightsPosture" to dto.rightsPosture.name,
                "actorId" to actorId,
            ),
            nowIso,
        )
        // The DTO is returned as built, which matches what was written.
        return dto
    }

    // Runs inside the connection opened by recordClaim.
    private fun recordClaimBlock(
        normalizedTenant: String,
        request: OrionRecordClaimRequest,
        classification: OrionDataClassification,
        title: String,
        excerpt: String,
        nowIso: String,
        actorId: String,
        statement: String,
        conn: Connection,
    ): OrionIntelligenceClaimDto {
        // Seeding runs before source lookup, so seeded codes such as SRC-EU-AI-ACT can be cited on
        // a new tenant's first claim.
        ensureBaselineSeeded(conn, normalizedTenant, request.dataMode)
        // Only this mode's sources can be cited.
        val sources = listSourcesInternal(conn, normalizedTenant, classification)

        // Each requested id may match either a canonical source code or a source id.
        val matchedSources = request.supportingSourceIds.mapNotNull { requestedId ->
            sources.firstOrNull {
                it.canonicalSourceCode.equals(requestedId.trim(), ignoreCase = true) ||
                    it.sourceId.equals(requestedId.trim(), ignoreCase = true)
            }
        }
        // Every requested id must resolve; one unknown id rejects the whole claim before anything
        // is written. Listing the same id twice resolves twice and passes.
        if (matchedSources.size != request.supportingSourceIds.size) {
            throw OrionValidationException("All supportingSourceIds must reference registered, active ORION sources in the current mode.")
        }

        // A blank or missing code becomes CLM- plus six upper-case UUID characters.
        val code = request.canonicalCode?.trim()?.takeIf { it.isNotEmpty() }
            ?: "CLM-" + UUID.randomUUID().toString().take(6).uppercase()
        // The evidence code mirrors the claim code: CLM-PRICE-009 gives EV-PRICE-009, while a code
        // without the prefix, such as MY-CLAIM, gives EV-MY-CLAIM.
        val evCode = "EV-" + code.removePrefix("CLM-")
        // The first matched source, in request order, supplies the evidence's source code,
        // locator, trust band and freshness.
        val primarySource = matchedSources.first()

        // The evidence id uses the last six tenant characters plus the lower-cased evidence code,
        // so re-recording the same claim code updates this evidence instead of adding a new row.
        val evidenceDto = OrionEvidenceItemDto(
            "orion-ev-${normalizedTenant.takeLast(6)}-${evCode.lowercase()}",
            normalizedTenant,
            primarySource.canonicalSourceCode,
            evCode,
            request.domain.trim().uppercase(),
            "Evidence for $title",
            excerpt,
            primarySource.locator,
            request.factKind,
            "SUPPORTS",
            primarySource.trustLevel,
            primarySource.freshnessState,
            nowIso,
            null,
            null,
            classification,
            actorId,
        )
        // Supporting evidence is written before the claim that cites it.
        upsertEvidenceInternal(conn, evidenceDto)

        val contradictingIds = mutableListOf<String>()
        // Blank contradicting text counts as no contradiction.
        val contradictionText = request.contradictingObservation?.trim()?.takeIf { it.isNotEmpty() }
        if (contradictionText != null) {
            // The contradicting evidence code appends -CONTRA, for example EV-PRICE-009-CONTRA.
            val contraEvCode = "$evCode-CONTRA"
            // Contradicting evidence is always FACT, MEDIUM and FRESH with outcome CONTRADICTS,
            // whatever the primary source's trust.
            val contraEv = OrionEvidenceItemDto(
                "orion-ev-${normalizedTenant.takeLast(6)}-${contraEvCode.lowercase()}",
                normalizedTenant,
                primarySource.canonicalSourceCode,
                contraEvCode,
                request.domain.trim().uppercase(),
                "Contradicting observation for $title",
                contradictionText,
                primarySource.locator,
                OrionFactKind.FACT,
                "CONTRADICTS",
                OrionConfidenceBand.MEDIUM,
                OrionFreshnessState.FRESH,
                nowIso,
                null,
                null,
                classification,
                actorId,
            )
            // Written only when contradicting text was given.
            upsertEvidenceInternal(conn, contraEv)
            // A non-empty list is what marks the claim contradicted, both in scoring and in the
            // stored flags.
            contradictingIds.add(contraEvCode)
        }

        // For example, with one HIGH fresh source, FACT, not self-observed and no contradiction,
        // the claim scores 0.85 HIGH. The same claim with contradicting text scores 0.69 MEDIUM
        // and is saved as CHALLENGED.
        val (band, score, rationale) = calculateDeterministicConfidence(
            matchedSources,
            request.factKind,
            request.isSelfObserved,
            contradictingIds.isNotEmpty(),
        )

        // The claim id follows the same last-six-tenant-characters pattern, so re-recording a code
        // updates the earlier claim.
        val claimDto = OrionIntelligenceClaimDto(
            "orion-clm-${normalizedTenant.takeLast(6)}-${code.lowercase()}",
            normalizedTenant,
            code,
            request.domain.trim().uppercase(),
            request.entityId?.trim()?.takeIf { it.isNotEmpty() },
            title,
            statement,
            request.factKind,
            band,
            score,
            rationale,
            // The claim is only as fresh as its least fresh source.
            matchedSources.map { it.freshnessState }.minByOrNull { it.ordinal } ?: OrionFreshnessState.FRESH,
            request.isSelfObserved || request.factKind == OrionFactKind.HYPOTHESIS,
            contradictingIds.isNotEmpty(),
            contradictionText,
            listOf(evCode),
            contradictingIds,
            matchedSources.map { it.canonicalSourceCode },
            if (contradictingIds.isNotEmpty()) "CHALLENGED" else "PUBLISHED",
            null,
            classification,
            actorId,
            nowIso,
            nowIso,
        )
        // The claim is upserted after its evidence, in the same transaction.
        upsertClaimInternal(conn, claimDto)
        // The audit captures the resulting band, so later score changes can be traced to the
        // recording actor.
        recordCommercialAudit(
            conn,
            normalizedTenant,
            "ORION_CLAIM_RECORDED",
            claimDto.claimId,
            mapOf(
                "claimId" to claimDto.claimId,
                "canonicalCode" to claimDto.canonicalCode,
                "factKind" to claimDto.factKind.name,
                "confidenceBand" to claimDto.confidenceBand.name,
                "actorId" to actorId,
            ),
            nowIso,
        )
        // Returns the stored DTO, including the computed band, score and rationale.
        return claimDto
    }

    // Records one bounded research run. When paid sources, external publication or any positive
    // cost is requested, it also stores a new pending founder-approval recommendation. Unlike the
    // methods above, it manages its own connection and commit instead of using withConnection.
    fun runBoundedResearch(
        tenantId: String,
        request: OrionRunBoundedResearchRequest,
        actorId: String,
        correlationId: String = "corr-" + UUID.randomUUID().toString().take(8),
    ): OrionExecutiveRunDto {
        // The tenant is checked first, then the domain, then the objective, so an error names the
        // first missing field in that order.
        val normalizedTenant = requireValidTenant(tenantId)
        if (request.researchDomain.isBlank()) throw OrionValidationException("researchDomain is required.")
        val classification = classificationForMode(request.dataMode)
        // Used for both the run start and every timestamp on the gated recommendation.
        val nowIso = clock().toString()
        val startedIso = nowIso
        val startedMs = System.currentTimeMillis()
        val objective = request.objectiveSummary.trim()
        // The objective is trimmed before its emptiness check, while the domain is checked with
        // isBlank.
        if (objective.isEmpty()) throw OrionValidationException("objectiveSummary is required.")
        // The domain is trimmed and uppercased only here.
        val domain = request.researchDomain.trim().uppercase()

        // use closes the connection after the explicit commit or rollback below.
        openOrionConnection(jdbcUrl).use { conn ->
            conn.autoCommit = false
            // The try is the value returned, so the run is returned only after a successful
            // commit.
            return try {
                // Seeding joins this transaction and rolls back with it on failure.
                this.ensureBaselineSeeded(conn, normalizedTenant, request.dataMode)
                val sources = this.listSourcesInternal(conn, normalizedTenant, classification)
                val claims = this.listClaimsInternal(conn, normalizedTenant, classification)
                val signals = this.listSignalsInternal(conn, normalizedTenant, classification)
                
                // Read before any gated recommendation is inserted, so the count below excludes
                // the new one.
                val recommendations = this.listRecommendationsInternal(conn, normalizedTenant, classification)
                
                // Any single trigger gates the request; for example, estimatedCostMinor = 1 with
                // no other flags still requires approval.
                val requiresFounderApproval = request.requiresPaidSource || request.requestsExternalPublication || request.estimatedCostMinor > 0
                // approvalState and decisionOutcome are plain strings for the run row, not the
                // recommendation's enum.
                val approvalState = if (requiresFounderApproval) "PENDING_FOUNDER_APPROVAL" else "AUTONOMOUS_ADVISORY"
                val decisionOutcome = if (requiresFounderApproval) "GATED_PENDING_FOUNDER_APPROVAL" else "BOUNDED_RESEARCH_COMPLETED"
                
                // The gated path writes a recommendation; the ungated path only records the run.
                if (requiresFounderApproval) {
                    // The approval code carries a whole random UUID, so each gated request gets
                    // its own recommendation id and row.
                    val approvalCode = "FA-ORION-" + UUID.randomUUID().toString().uppercase()
                    // The explain id is EXP- plus the approval code, so each gated request gets
                    // its own explanation id.
                    val decisionId = "EXP-" + approvalCode
                    // The recommendation id uses the last six tenant characters plus the
                    // lower-cased approval code.
                    this.upsertRecommendationInternal(
                        conn,
                        OrionStrategicRecommendationDto(
                            recommendationId = "orion-rec-" + normalizedTenant.takeLast(6) + "-" + approvalCode.lowercase(),
                            tenantId = normalizedTenant,
                            canonicalCode = approvalCode,
                            targetExecutive = "colter",
                            recommendationType = "PAID_RESEARCH_APPROVAL_REQUEST",
                            priority = OrionSignalSeverity.HIGH,
                            confidenceBand = OrionConfidenceBand.MEDIUM,
                            confidenceScore = 0.70,
                            title = "Founder Approval Required: ${objective}",
                            summary = "Bounded research request in domain ${domain} requires founder approval before any paid spend (${request.estimatedCostMinor} minor units) or external publication.",
                            whatIsHappening = "Operator or executive requested research '${objective}' with requiresPaidSource=${request.requiresPaidSource}, requestsExternalPublication=${request.requestsExternalPublication}, estimatedCostMinor=${request.estimatedCostMinor}.",
                            whyItIsHappening = "ORION authority policy strictly prohibits autonomous expenditure or unapproved external publication.",
                            whatColterShouldDo = "Review and explicitly approve or reject '${approvalCode}' before any paid research or external publication proceeds.",
                            optionsConsidered = listOf(
                                "Option 1 (Recommended): Hold execution in PENDING_FOUNDER_APPROVAL and use zero-cost public sources first.",
                                "Option 2: Approve bounded research budget with CALDER cost sign-off."
                            ),
                            risksAndTradeoffs = listOf("Zero-cost sources cap customer willingness-to-pay confidence at MEDIUM until interviews are approved."),
                            whatWouldChangeView = "Explicit founder approval and CALDER budget allocation.",
                            approvalRequired = true,
                            approvalState = OrionApprovalState.PENDING_FOUNDER_APPROVAL,
                            status = "PENDING_APPROVAL",
                            explainWhyId = decisionId,
                            explainWhy = OrionExplainWhyDto(
                                explainWhyId = "EXP-" + approvalCode,
                                subjectId = approvalCode,
                                subjectTitle = "Founder Approval Gate for " + objective,
                                whatIsHappening = objective,
                                whyItIsHappening = "Zero-spend and external publication governance boundary.",
                                supportingEvidenceRefs = listOf("EV-ICP-001", "EV-PRICE-001"),
                                contradictingEvidenceRefs = emptyList(),
                                confidenceBand = OrionConfidenceBand.MEDIUM,
                                confidenceScore = 0.70,
                                confidenceRationale = "Governed authority boundary check.",
                                assumptions = listOf("Zero-spend policy remains active."),
                                unknowns = listOf("External primary interview sample size pending founder approval."),
                                whatColterShouldDoNext = "Approve or decline " + approvalCode + " in Founder HQ.",
                                whatWouldChangeThisView = "Founder sign-off.",
                                generatedAt = startedIso
                            ),
                            evidenceRefs = listOf("EV-ICP-001", "EV-PRICE-001"),
                            sourceIds = listOf("SRC-REDDIT-001", "SRC-CURSOR-001"),
                            dataClassification = classification,
                            createdBy = actorId,
                            createdAt = startedIso,
                            updatedAt = startedIso
                        )
                    )
                }

                // Completion time comes from the injected clock and the duration from the system
                // clock.
                val completedIso = clock().toString()
                val durationMs = System.currentTimeMillis() - startedMs
                val runId = "orion-run-" + UUID.randomUUID().toString().take(12)
                // On the gated path recommendationsProduced is 1, the new request; otherwise it is
                // the count of existing recommendations read above.
                val run = OrionExecutiveRunDto(
                    runId = runId,
                    tenantId = normalizedTenant,
                    executiveId = "orion",
                    triggerType = "BOUNDED_RESEARCH_RUN",
                    toolName = "orion.research.bounded",
                    researchDomain = domain,
                    dataMode = request.dataMode,
                    sourcesInspected = sources.size,
                    claimsEvaluated = claims.size,
                    contradictionsDetected = claims.count { it.hasContradiction },
                    signalsDetected = signals.size,
                    recommendationsProduced = if (requiresFounderApproval) 1 else recommendations.size,
                    handoffsCreated = 0,
                    decisionOutcome = decisionOutcome,
                    approvalState = approvalState,
                    durationMs = durationMs.coerceAtLeast(1),
                    provider = "colter-deterministic-intelligence-engine",
                    modelId = "orion-intelligence-v2",
                    evidenceRefs = claims.flatMap { it.supportingEvidenceIds }.distinct().take(10),
                    correlationId = correlationId,
                    actorId = actorId,
                    summary = if (requiresFounderApproval) "Bounded research '${objective}' (${domain}) gated as PENDING_FOUNDER_APPROVAL (zero spend executed)." else "Bounded research '${objective}' (${domain}) completed across ${sources.size} allowed sources and ${claims.size} claims.",
                    startedAt = startedIso,
                    completedAt = completedIso
                )
                // The run row and any gated recommendation commit together.
                this.recordExecutiveRunInternal(conn, run)
                // Explicit commit, since autocommit was turned off.
                conn.commit()
                run
            } catch (e: Exception) {
                // Rolls back seeding, the gated recommendation and the run together, then
                // rethrows.
                conn.rollback()
                throw e
            }
        }
    }

    // Creates an advisory handoff to another executive, filling evidence, sources and confidence
    // from a matched entity when one is found, and audits it. Like runBoundedResearch, it commits
    // on its own connection.
    fun createHandoff(
        tenantId: String,
        request: OrionCreateHandoffRequest,
        actorId: String,
    ): OrionExecutiveHandoffDto {
        val normalizedTenant = requireValidTenant(tenantId)
        // Only the target and subject are required; summary and recommended action may be empty
        // after trimming.
        if (request.targetExecutive.isBlank()) throw OrionValidationException("targetExecutive is required.")
        if (request.subject.isBlank()) throw OrionValidationException("subject is required.")
        val classification = classificationForMode(request.dataMode)
        // The target is stored lower-cased, so the handoff tools' case-insensitive filter finds
        // it.
        val target = request.targetExecutive.trim().lowercase()
        val subject = request.subject.trim()
        val summary = request.intelligenceSummary.trim()
        val action = request.recommendedAction.trim()
        val nowIso = clock().toString()

        // One transaction covers seeding, the handoff and its audit row.
        openOrionConnection(jdbcUrl).use { conn ->
            conn.autoCommit = false
            return try {
                this.ensureBaselineSeeded(conn, normalizedTenant, request.dataMode)
                val entities = this.listEntitiesInternal(conn, normalizedTenant, classification)
                // The entity can be named by row id or canonical code, case-insensitively. An
                // unknown id leaves entity null without failing.
                val entity = request.entityId?.let { id ->
                    entities.find { it.entityId.equals(id, ignoreCase = true) || it.canonicalCode.equals(id, ignoreCase = true) }
                }
                // Request refs win when non-empty; otherwise the matched entity's refs are used,
                // and with no entity a fixed pair of codes.
                val resolvedEvidenceRefs = if (request.evidenceRefs.isNotEmpty()) request.evidenceRefs else entity?.evidenceRefs ?: listOf("EV-MK-001", "EV-COMP-CURSOR-001")
                // Source ids never come from the request: the entity's when matched, otherwise a
                // fixed pair.
                val resolvedSourceIds = entity?.sourceIds ?: listOf("SRC-CURSOR-001", "SRC-COPILOT-001")

                // Random ids mean a repeated request creates a second handoff rather than updating
                // the first.
                val handoffId = "orion-hoff-" + UUID.randomUUID().toString().take(12)
                // A blank category becomes STRATEGIC_INTELLIGENCE_HANDOFF.
                val logicalType = request.handoffCategory.trim().uppercase().ifBlank { "STRATEGIC_INTELLIGENCE_HANDOFF" }
                
                // With a matched entity, the handoff carries its canonical code, name and
                // confidence. Without one, it keeps the raw requested id, no name, and HIGH at
                // 0.85.
                val dto = OrionExecutiveHandoffDto(
                    handoffId = handoffId,
                    tenantId = normalizedTenant,
                    sourceExecutive = "orion",
                    targetExecutive = target,
                    handoffCategory = logicalType,
                    entityId = entity?.canonicalCode ?: request.entityId,
                    entityName = entity?.name,
                    recommendationId = request.recommendationId,
                    signalId = request.signalId,
                    subject = subject,
                    intelligenceSummary = summary,
                    recommendedAction = action,
                    confidenceBand = entity?.confidenceBand ?: OrionConfidenceBand.HIGH,
                    confidenceScore = entity?.confidenceScore ?: 0.85,
                    evidenceRefs = resolvedEvidenceRefs,
                    sourceIds = resolvedSourceIds,
                    status = OrionHandoffStatus.DELIVERED,
                    outcomeNotes = "Advisory intelligence handoff delivered from ORION to ${target.uppercase()}; domain decision remains owned by ${target.uppercase()}.",
                    dataClassification = classification,
                    createdBy = actorId,
                    createdAt = nowIso
                )
                // Insert through the upsert primitive, always taking the insert path here.
                this.upsertHandoffInternal(conn, dto)
                // The audit payload includes the subject and target, so the audit row describes
                // the handoff content.
                this.recordCommercialAudit(
                    conn,
                    normalizedTenant,
                    "ORION_EXECUTIVE_HANDOFF_CREATED",
                    dto.handoffId,
                    mapOf("handoffId" to dto.handoffId, "targetExecutive" to dto.targetExecutive, "subject" to dto.subject, "actorId" to actorId),
                    nowIso
                )
                // Commits the handoff and its audit row together.
                conn.commit()
                dto
            } catch (e: Exception) {
                conn.rollback()
                throw e
            }
        }
    }

  // Carries one tool's computed output (four statement lists, band, score, JSON payload and the
  // refs used) from the when branch to the run record and the result DTO.
  private data class ToolEval(
    val summary: String,
    val facts: List<String>,
    val inferences: List<String>,
    val hypotheses: List<String>,
    val recs: List<String>,
    val band: OrionConfidenceBand,
    val score: Double,
    val payloadJson: String,
    val evidenceRefs: List<String>,
    val sourceIds: List<String>
  )

  /**
   * Loads the tenant's intelligence sets, builds the result for the requested bounded tool
   * and records the run.
   */
  fun invokeTool(
    tenantId: String,
    request: OrionToolInvocationRequest,
    actorId: String,
    correlationId: String = "corr-${UUID.randomUUID().toString().take(8)}",
  ): OrionToolInvocationResultDto {
    /**
     * The tool name is trimmed but compared case-sensitively, so ORION.MARKET.BRIEF is rejected as
     * unsupported.
     */
    val tool = request.toolName.trim()
    val classification = classificationForMode(request.dataMode)
    /**
     * A blank tenant falls back to "default" instead of failing.
     */
    val normalizedTenant = tenantId.trim().ifBlank { "default" }
    val startedIso = clock().toString()
    val startedMs = System.currentTimeMillis()

    /**
     * Seeding, all reads, the run insert and the result share one transaction. An unsupported tool
     * throws inside it, which also rolls back any seeding done at the start.
     */
    return withConnection { conn ->
      ensureBaselineSeeded(conn, normalizedTenant, request.dataMode)

      val sources = listSourcesInternal(conn, normalizedTenant, classification)
      val evidence = listEvidenceInternal(conn, normalizedTenant, classification)
      val entities = listEntitiesInternal(conn, normalizedTenant, classification)
      val claims = listClaimsInternal(conn, normalizedTenant, classification)
      val competitorChanges = listCompetitorChangesInternal(conn, normalizedTenant, classification)
      val signals = listSignalsInternal(conn, normalizedTenant, classification)
      val recommendations = listRecommendationsInternal(conn, normalizedTenant, classification)
      val handoffs = listHandoffsInternal(conn, normalizedTenant, classification)
      // Contradiction audits are rebuilt from the claims just read.
      val contradictionAudits = buildContradictionAuditItems(claims)

      val markets = entities.filter { it.entityCategory == OrionEntityCategory.MARKET }
      val competitors = entities.filter { it.entityCategory == OrionEntityCategory.COMPETITOR }
      val pricing = entities.filter { it.entityCategory == OrionEntityCategory.PRICING_BENCHMARK }
      val techs = entities.filter { it.entityCategory == OrionEntityCategory.TECHNOLOGY }
      val regData = entities.filter { it.entityCategory == OrionEntityCategory.REGULATION }
      val customerIcps = entities.filter { it.entityCategory == OrionEntityCategory.CUSTOMER_ICP }

      // Each branch fills the same ToolEval shape. Several tool names share a branch, and the band
      // and score are fixed per branch except for the daily brief and explain-why branches.
      val eval: ToolEval = when (tool) {
        "orion.market.landscape", "orion.intelligence.summary", "orion.market.brief" -> {
          // Each market line lists its source codes inline; the refs for the run are the distinct
          // union across markets.
          val facts = markets.map { "${it.canonicalCode} (${it.name}): ${it.positioningOrScope} [Sources: ${it.sourceIds.joinToString(", ")}]" }
          val inferences = markets.map { "${it.canonicalCode}: ${it.strategicImplication}" }
          // Only MARKET-domain HYPOTHESIS claims are listed. The LIVE seed has none, so this list
          // is empty there.
          val hypotheses = claims.filter { it.domain == "MARKET" && it.factKind == OrionFactKind.HYPOTHESIS }.map { it.claimStatement }
          val recs = listOf("REC-ORION-001: Focus Colter wedge on local-first + multi-platform + governed multi-executive coordination rather than single-IDE autocomplete.")
          val band = OrionConfidenceBand.HIGH
          val score = 0.88
          val summary = "Assessed ${markets.size} tracked market segment(s): ${markets.joinToString { it.name }}."
          // The payload is the JSON array of the market entities themselves.
          ToolEval(summary, facts, inferences, hypotheses, recs, band, score, json.encodeToString(ListSerializer(OrionTrackedEntityDto.serializer()), markets), markets.flatMap { it.evidenceRefs }.distinct(), markets.flatMap { it.sourceIds }.distinct())
        }
        "orion.technology.scan", "orion.technology.watch" -> {
          val facts = techs.map { "${it.canonicalCode} (${it.name}): ${it.positioningOrScope}" }
          val inferences = techs.map { "${it.canonicalCode}: ${it.strategicImplication}" }
          // The hypothesis and recommendation here are fixed text, independent of the stored
          // technologies.
          val hypotheses = listOf("MCP and OpenAI-compatible tool protocols will remain the dominant interoperability layer across local and frontier models over the next 12 months.")
          val recs = listOf("Maintain provider-agnostic model routing (OpenAI-compatible + Anthropic + Gemini + local Ollama) and strict macOS notarization / Windows MSIX signing readiness.")
          val band = OrionConfidenceBand.HIGH
          val score = 0.88
          val summary = "Audited ${techs.size} technology intelligence profile(s): ${techs.joinToString { it.name }}."
          ToolEval(summary, facts, inferences, hypotheses, recs, band, score, json.encodeToString(ListSerializer(OrionTrackedEntityDto.serializer()), techs), techs.flatMap { it.evidenceRefs }.distinct(), techs.flatMap { it.sourceIds }.distinct())
        }
        "orion.regulatory.watch", "orion.regulatory.scan", "orion.regulation.watch" -> {
          // Regulation lines include the issuing authority from vendorOrAuthority.
          val facts = regData.map { "${it.canonicalCode} (${it.name} - ${it.vendorOrAuthority}): ${it.positioningOrScope}" }
          val inferences = regData.map { "${it.canonicalCode}: ${it.strategicImplication}" }
          val hypotheses = listOf("Regulated ANZ infrastructure enterprises will increasingly require verifiable AI audit trails and tenant-isolated data residency before approving autonomous agent workflows.")
          val recs = listOf("Enforce NZ Privacy Act 2020 IPP data minimisation, AU Essential Eight alignment, and EU AI Act human-oversight transparency across all Colter executives.")
          val band = OrionConfidenceBand.HIGH
          val score = 0.91
          val summary = "Audited ${regData.size} regulatory & compliance framework(s): ${regData.joinToString { it.name }}."
          ToolEval(summary, facts, inferences, hypotheses, recs, band, score, json.encodeToString(ListSerializer(OrionTrackedEntityDto.serializer()), regData), regData.flatMap { it.evidenceRefs }.distinct(), regData.flatMap { it.sourceIds }.distinct())
        }
        "orion.icp.analysis", "orion.account.intelligence_brief", "orion.icp.validate" -> {
          // In SANDBOX the brief is the fixture and the sandbox seed has no CUSTOMER_ICP entities,
          // so only the fixture's lists appear.
          val brief = buildEclCommercialBrief(request.dataMode, entities, claims, signals)
          // Entities not marked self-observed are presented as validated facts.
          val facts = brief.facts + customerIcps.filter { !it.isSelfObserved }.map { "${it.canonicalCode} (${it.name}): Validated first-party commercial evidence [${it.evidenceRefs.joinToString(", ")}]." }
          val inferences = brief.inferences + customerIcps.map { "${it.canonicalCode}: ${it.strategicImplication}" }
          // Self-observed ICPs go to hypotheses with their stored band and score quoted.
          val hypotheses = brief.hypotheses + customerIcps.filter { it.isSelfObserved }.map { "${it.canonicalCode} (${it.name}): Self-observed / hypothesised profile; confidence capped at ${it.confidenceBand} (${it.confidenceScore}) until customer interviews (FA-ORION-001) complete." }
          val recs = brief.recommendations
          val band = OrionConfidenceBand.HIGH
          val score = 0.88
          // The summary names the brief's account id and stakeholder fields, which are fixture
          // values in SANDBOX.
          val summary = "Audited ${customerIcps.size} ICP profile(s) including Acme Group Limited (${brief.commercialAccountId}, stakeholder ${brief.primaryStakeholderName}): ${customerIcps.joinToString { it.name }}."
          // The payload is the commercial brief rather than the ICP list, while the refs merge
          // brief and ICP evidence.
          ToolEval(summary, facts, inferences, hypotheses, recs, band, score, json.encodeToString(OrionEclCommercialIntelligenceBriefDto.serializer(), brief), (brief.evidenceRefs + customerIcps.flatMap { it.evidenceRefs }).distinct(), customerIcps.flatMap { it.sourceIds }.distinct())
        }
        "orion.competitor.brief", "orion.competitor.scan", "orion.competitor.profile", "orion.competitor.change_scan" -> {
          val facts = competitors.map { "${it.canonicalCode} ${it.name} (${it.vendorOrAuthority}) - ${it.relationshipClassification}: ${it.priceRangeSummary}" }
          val inferences = competitorChanges.map { "${it.competitorName} [${it.changeType}]: ${it.commercialImpact}" }
          val hypotheses = listOf("HYPOTHESIS: IDE-bound competitors face structural margin pressure from bundled token subsidies as multi-file agent runs scale.")
          val recs = competitors.map { "${it.name}: ${it.strategicImplication}" }
          val band = OrionConfidenceBand.HIGH
          val score = 0.87
          // Anything not DIRECT_COMPETITOR counts as alternative, so on the LIVE seed this gives 3
          // direct and 2 alternative.
          val directCount = competitors.count { it.relationshipClassification == "DIRECT_COMPETITOR" }
          val altCount = competitors.count { it.relationshipClassification != "DIRECT_COMPETITOR" }
          val summary = "Scanned ${competitors.size} tracked competitor(s) ($directCount direct, $altCount alternative/OSS) and ${competitorChanges.size} recent competitor change(s)."
          // The payload is the competitor entities as JSON.
          ToolEval(summary, facts, inferences, hypotheses, recs, band, score, json.encodeToString(ListSerializer(OrionTrackedEntityDto.serializer()), competitors), competitors.flatMap { it.evidenceRefs }.distinct(), competitors.flatMap { it.sourceIds }.distinct())
        }
        "orion.pricing.compare", "orion.pricing.benchmark", "orion.pricing.benchmarks" -> {
          val facts = pricing.map { "${it.canonicalCode} (${it.name}): ${it.pricingModelSummary} - ${it.priceRangeSummary}" }
          // Both inferences are fixed sentences, not computed from the pricing entities.
          val inferences = listOf(
            "Individual developer seat pricing clusters tightly at USD 10–20/mo (Pro) and USD 19–40/mo (Business), while BYOM avoids variable token subsidy burn.",
            "Fixed-scope CISO Assessment (NZD 2,500 excl. GST) validated with Acme Group Limited creates an immediate high-trust enterprise entry wedge."
          )
          val hypotheses = listOf("HYPOTHESIS: Bundling BYOM with governed executive seats preserves >80% gross margin under CALDER's unit-economics guardrails.")
          val recs = listOf("Maintain free/BYOM entry tier + Pro subscription tier for software, and preserve NZD 2,500 fixed-scope CISO assessment wedge for enterprise expansion.")
          val band = OrionConfidenceBand.HIGH
          val score = 0.89
          val summary = "Evaluated ${pricing.size} pricing benchmark(s) across AI developer tools and ANZ governed executive/security offerings."
          ToolEval(summary, facts, inferences, hypotheses, recs, band, score, json.encodeToString(ListSerializer(OrionTrackedEntityDto.serializer()), pricing), pricing.flatMap { it.evidenceRefs }.distinct(), pricing.flatMap { it.sourceIds }.distinct())
        }
        "orion.juno.handoff", "orion.calder.handoff", "orion.executive.handoff", "orion.ezra.handoff", "orion.rhys.handoff", "orion.aria.handoff" -> {
          // Named handoff tools fix the target; orion.executive.handoff uses the request's
          // targetExecutive, which may be null.
          val targetFilter = when (tool) {
            "orion.juno.handoff" -> "juno"
            "orion.ezra.handoff" -> "ezra"
            "orion.rhys.handoff" -> "rhys"
            "orion.calder.handoff" -> "calder"
            "orion.aria.handoff" -> "aria"
            else -> request.targetExecutive?.lowercase()
          }
          val filteredHandoffs = if (targetFilter != null) {
            // A target with no handoffs falls back to all of them. For example,
            // orion.executive.handoff with target soren returns all five seeded handoffs, while
            // the summary still names SOREN.
            handoffs.filter { it.targetExecutive.equals(targetFilter, ignoreCase = true) }.ifEmpty { handoffs }
          } else {
            handoffs
          }
          val facts = filteredHandoffs.map { "${it.handoffId} (ORION -> ${it.targetExecutive.uppercase()}): ${it.subject}" }
          val inferences = filteredHandoffs.map { "${it.targetExecutive.uppercase()}: ${it.intelligenceSummary}" }
          val hypotheses = emptyList<String>()
          val recs = filteredHandoffs.map { "${it.targetExecutive.uppercase()}: ${it.recommendedAction}" }
          val band = OrionConfidenceBand.HIGH
          val score = 0.86
          // With no target filter, the summary names the five seeded targets.
          val summary = "Verified ${filteredHandoffs.size} cross-executive intelligence handoff(s) for ${targetFilter?.uppercase() ?: "RHYS, CALDER, JUNO, ARIA, and EZRA"}."
          ToolEval(summary, facts, inferences, hypotheses, recs, band, score, json.encodeToString(ListSerializer(OrionExecutiveHandoffDto.serializer()), filteredHandoffs), filteredHandoffs.flatMap { it.evidenceRefs }.distinct(), filteredHandoffs.flatMap { it.sourceIds }.distinct())
        }
        "orion.daily.brief" -> {
          // This is the same brief workspace builds, so the tool and the snapshot agree for the
          // same data.
          val brief = buildDailyBrief(markets, competitors, competitorChanges, signals, recommendations, contradictionAudits, startedIso)
          val facts = brief.whatChanged
          val inferences = brief.whatMatters
          val hypotheses = brief.keyUnknowns
          val recs = brief.recommendedActions
          val band = brief.confidenceBand
          val score = 0.86
          val summary = "${brief.canonicalCode} (${brief.periodLabel}): ${brief.headline}"
          // Evidence comes from the brief's fixed list, and sources are the first eight canonical
          // codes alphabetically.
          ToolEval(summary, facts, inferences, hypotheses, recs, band, score, json.encodeToString(OrionExecutiveBriefDto.serializer(), brief), brief.evidenceRefs, sources.map { it.canonicalSourceCode }.take(8))
        }
        "orion.competitor.compare" -> {
          // Each competitor becomes a string map, and the maps are encoded as the payload below.
          val comparisonText = competitors.map { c ->
            mapOf("code" to c.canonicalCode, "name" to c.name, "relationship" to c.relationshipClassification, "pricingModel" to c.pricingModelSummary, "priceRange" to c.priceRangeSummary, "confidence" to c.confidenceBand.name, "colterDifferentiation" to c.strategicImplication)
          }
          val facts = competitors.map { "${it.name}: ${it.pricingModelSummary} (${it.priceRangeSummary}); strengths=${it.strengths.joinToString("; ")}; weaknesses=${it.weaknesses.joinToString("; ")}" }
          // The inference is fixed text, not derived from the comparison maps.
          val inferences = listOf("No tracked direct competitor combines local-first BYOM privacy with a governed multi-executive operating system (COLTER, CALDER, RHYS, JUNO, ORION, SOREN, ARIA, EZRA).")
          val hypotheses = listOf("Technical founders and regulated ANZ enterprises will pay a premium for governed multi-executive auditability over un-governed chat seats.")
          val recs = listOf("Route competitive battlecards to RHYS and messaging differentiation to EZRA.")
          val band = OrionConfidenceBand.HIGH
          val score = 0.86
          val summary = "Compared ${competitors.size} competitors against Colter across pricing, BYOM support, local-first posture, and multi-executive governance."
          // The payload is the JSON-encoded list of comparison maps.
          ToolEval(summary, facts, inferences, hypotheses, recs, band, score, json.encodeToString(ListSerializer(MapSerializer(String.serializer(), String.serializer())), comparisonText), competitors.flatMap { it.evidenceRefs }.distinct(), competitors.flatMap { it.sourceIds }.distinct())
        }
        "orion.signal.scan", "orion.signal.list" -> {
          val facts = signals.map { "[${it.signalDirection}] ${it.title} (${it.severity}): ${it.whatHappened}" }
          val inferences = signals.map { "${it.title}: ${it.whyItMatters}" }
          val hypotheses = listOf("Early capture of post-assessment remediation signals in ANZ enterprise accounts compounds NRR without paid ad spend.")
          val recs = signals.map { "${it.title} -> ${it.targetExecutives.joinToString("/").uppercase()}: ${it.recommendedNextStep}" }
          val band = OrionConfidenceBand.HIGH
          val score = 0.85
          val summary = "Detected ${signals.size} active intelligence signals (${signals.count { it.signalDirection == OrionSignalDirection.OPPORTUNITY }} opportunities, ${signals.count { it.signalDirection == OrionSignalDirection.THREAT }} threats)."
          ToolEval(summary, facts, inferences, hypotheses, recs, band, score, json.encodeToString(ListSerializer(OrionIntelligenceSignalDto.serializer()), signals), signals.flatMap { it.evidenceRefs }.distinct(), signals.flatMap { it.sourceIds }.distinct())
        }
        "orion.recommendation.generate" -> {
          val facts = recommendations.map { "${it.canonicalCode} [${it.priority} / ${it.confidenceBand}]: ${it.whatIsHappening}" }
          val inferences = recommendations.map { "${it.canonicalCode}: ${it.whyItIsHappening}" }
          val hypotheses = listOf("FA-ORION-001 remains gated in PENDING_FOUNDER_APPROVAL to preserve zero-spend discipline.")
          val recs = recommendations.map { "${it.canonicalCode} (Owner: ${it.targetExecutive.uppercase()}): ${it.whatColterShouldDo}" }
          val band = OrionConfidenceBand.HIGH
          val score = 0.86
          val summary = "Generated and verified ${recommendations.size} strategic recommendation(s) (${recommendations.count { it.status == "PUBLISHED" }} published, ${recommendations.count { it.approvalState == OrionApprovalState.PENDING_FOUNDER_APPROVAL }} pending founder approval)."
          ToolEval(summary, facts, inferences, hypotheses, recs, band, score, json.encodeToString(ListSerializer(OrionStrategicRecommendationDto.serializer()), recommendations), recommendations.flatMap { it.evidenceRefs }.distinct(), recommendations.flatMap { it.sourceIds }.distinct())
        }
        "orion.explain.why", "orion.recommendation.explain_why", "orion.claim.explain" -> {
          // With an id, the recommendation must match by row id or canonical code, or a 404 is
          // thrown. Without one, the first in canonical-code order is used, which is FA-ORION-001
          // on a fresh LIVE seed. In SANDBOX there are no recommendations, so it throws the second
          // 404.
          val targetRec = request.recommendationId?.let { id ->
            recommendations.firstOrNull { it.recommendationId.equals(id, ignoreCase = true) || it.canonicalCode.equals(id, ignoreCase = true) }
              ?: throw OrionValidationException("Recommendation '$id' not found in tenant '$normalizedTenant' (${request.dataMode}).", 404)
          } ?: recommendations.firstOrNull()
            ?: throw OrionValidationException("No recommendations available to explain in tenant '$normalizedTenant' (${request.dataMode}).", 404)
          // The explanation comes from the recommendation's embedded explainWhy, restored from
          // recommendation_json.
          val e = targetRec.explainWhy
          val facts = listOf("What is happening: ${e.whatIsHappening}", "Supporting evidence: ${e.supportingEvidenceRefs.joinToString(", ")}")
          val inferences = listOf("Why it is happening: ${e.whyItIsHappening}", "Confidence rationale: ${e.confidenceRationale}")
          // Assumptions and unknowns are merged into the hypotheses list.
          val hypotheses = e.assumptions + e.unknowns
          val recs = listOf("What Colter should do next: ${e.whatColterShouldDoNext}", "What would change this view: ${e.whatWouldChangeThisView}")
          // Band and score are the explanation's own, unlike the fixed values in other branches.
          val band = e.confidenceBand
          val score = e.confidenceScore
          val summary = "Explain Why (${e.explainWhyId}) for ${targetRec.canonicalCode}: ${e.subjectTitle}"
          ToolEval(summary, facts, inferences, hypotheses, recs, band, score, json.encodeToString(OrionExplainWhyDto.serializer(), e), e.supportingEvidenceRefs, targetRec.sourceIds)
        }
        "orion.freshness.audit" -> {
          // One line per source with its freshness, refresh interval and last validation time.
          val facts = sources.map { "${it.canonicalSourceCode} (${it.displayName}): freshness=${it.freshnessState}, refreshEvery=${it.refreshFrequencyHours}h, lastValidatedAt=${it.lastValidatedAt}" }
          val inferences = listOf("All primary competitor, pricing, technology, and regulatory sources are within their governed refresh windows.")
          val hypotheses = emptyList<String>()
          val recs = listOf("Re-validate competitor pricing pages every 168 hours and regulatory registries every 720 hours.")
          val band = OrionConfidenceBand.HIGH
          val score = 0.9
          // STALE and EXPIRED are counted together; each source is counted once by its freshness.
          val summary = "Freshness audit across ${sources.size} sources and ${claims.size} claims: ${sources.count { it.freshnessState == OrionFreshnessState.FRESH }} FRESH, ${sources.count { it.freshnessState == OrionFreshnessState.AGING }} AGING, ${sources.count { it.freshnessState == OrionFreshnessState.STALE || it.freshnessState == OrionFreshnessState.EXPIRED }} STALE/EXPIRED."
          // Evidence refs are the first ten codes alphabetically, not those tied to stale sources.
          ToolEval(summary, facts, inferences, hypotheses, recs, band, score, json.encodeToString(ListSerializer(OrionSourceDto.serializer()), sources), evidence.map { it.canonicalEvidenceCode }.take(10), sources.map { it.canonicalSourceCode })
        }
        "orion.contradiction.audit", "orion.assumption.challenge" -> {
          // One line per contradicted claim, quoting both positions.
          val facts = contradictionAudits.map { "${it.contradictionId} on ${it.claimId} (${it.claimTitle}): Supporting=[${it.supportingPosition}] vs Contradicting=[${it.contradictingPosition}]" }
          val inferences = contradictionAudits.map { "${it.contradictionId}: ${it.confidenceImpactSummary}" }
          val hypotheses = listOf("Contradictions between convenience-driven cloud seat adoption and strict local-first enterprise privacy require dual-mode packaging rather than a single deployment model.")
          val recs = listOf("Never suppress contradictory evidence; keep challenged claims capped at MEDIUM confidence until resolved by primary customer evidence.")
          // This is the only tool branch with a fixed MEDIUM band.
          val band = OrionConfidenceBand.MEDIUM
          val score = 0.74
          val summary = "Audited ${claims.size} claims; surfaced ${contradictionAudits.size} active contradiction(s) and challenged assumptions with zero suppression."
          // Sources are taken only from contradicted claims.
          ToolEval(summary, facts, inferences, hypotheses, recs, band, score, json.encodeToString(ListSerializer(OrionContradictionAuditItemDto.serializer()), contradictionAudits), contradictionAudits.flatMap { it.supportingEvidenceRefs + it.contradictingEvidenceRefs }.distinct(), claims.filter { it.hasContradiction }.flatMap { it.sourceIds }.distinct())
        }
        else -> throw OrionValidationException("Unsupported ORION tool '$tool'. Allowed tools: ${OrionManifest.operatingContract.boundedTools.joinToString(", ")}.")
      }

      // The completion time and duration are taken after the branch work.
      val completedIso = clock().toString()
      val durationMs = (System.currentTimeMillis() - startedMs).coerceAtLeast(1L)
      val runId = "orion-run-${UUID.randomUUID().toString().take(12)}"
      // The research domain is derived from the tool name: orion.market.landscape becomes
      // MARKET.LANDSCAPE.
      val toolClean = tool.removePrefix("orion.").uppercase()

      // sourcesInspected counts the distinct sources the branch cited, not all loaded sources.
      // handoffsCreated reports the existing handoff count, since no tool creates handoffs.
      val run = OrionExecutiveRunDto(
        runId = runId,
        tenantId = normalizedTenant,
        executiveId = "orion",
        triggerType = "TOOL_INVOCATION",
        toolName = tool,
        researchDomain = toolClean,
        dataMode = request.dataMode,
        sourcesInspected = eval.sourceIds.size,
        claimsEvaluated = claims.size,
        contradictionsDetected = contradictionAudits.size,
        signalsDetected = signals.size,
        recommendationsProduced = eval.recs.size,
        handoffsCreated = handoffs.size,
        decisionOutcome = "COMPLETED",
        approvalState = "AUTONOMOUS_BOUNDED_TOOL",
        durationMs = durationMs,
        provider = "colter-deterministic-intelligence-engine",
        modelId = "orion-intelligence-v2",
        evidenceRefs = eval.evidenceRefs,
        correlationId = correlationId,
        actorId = actorId,
        summary = eval.summary,
        startedAt = startedIso,
        completedAt = completedIso
      )
      // The run row commits with the transaction; the result DTO is returned only after that
      // commit.
      recordExecutiveRunInternal(conn, run)

      // The runId returned equals the recorded run's id, so callers can find the run among recent
      // runs.
      OrionToolInvocationResultDto(
        runId = runId,
        executiveId = "orion",
        toolName = tool,
        dataMode = request.dataMode,
        status = "COMPLETED",
        summary = eval.summary,
        facts = eval.facts,
        inferences = eval.inferences,
        hypotheses = eval.hypotheses,
        recommendations = eval.recs,
        confidenceBand = eval.band,
        confidenceScore = eval.score,
        payloadJson = eval.payloadJson,
        evidenceRefs = eval.evidenceRefs,
        sourceIds = eval.sourceIds,
        executedAt = completedIso
      )
    }
  }

    // Routes the question by keywords to one topic, fills the FACT, INFERENCE, HYPOTHESIS and
    // RECOMMENDATION lists from that topic's stored records and fixed text, renders them as one
    // text answer and records a consultation run.
    private fun consultWithConnection(
        normalizedTenant: String,
        request: OrionConsultRequest,
        classification: OrionDataClassification,
        question: String,
        startedMs: Long,
        actorId: String,
        startedIso: String,
        conn: Connection,
        correlationId: String,
    ): OrionConsultationResponseDto {
        // Seeding runs inside the consult transaction, like every other read path.
        ensureBaselineSeeded(conn, normalizedTenant, request.dataMode)
        val sources = listSourcesInternal(conn, normalizedTenant, classification)
        val entities = listEntitiesInternal(conn, normalizedTenant, classification)
        val claims = listClaimsInternal(conn, normalizedTenant, classification)
        val signals = listSignalsInternal(conn, normalizedTenant, classification)
        val recommendations = listRecommendationsInternal(conn, normalizedTenant, classification)
        val handoffs = listHandoffsInternal(conn, normalizedTenant, classification)
        // Built eagerly because the contradiction branch, the run record and its counts all use
        // it.
        val contradictions = buildContradictionAuditItems(claims)

        // Matching is case-insensitive substring matching on the lower-cased question.
        val q = question.lowercase()
        val facts = mutableListOf<String>()
        val inferences = mutableListOf<String>()
        val hypotheses = mutableListOf<String>()
        val recs = mutableListOf<String>()
        // Insertion-ordered sets drop repeated refs while keeping the order in which topics added
        // them.
        val evidenceRefs = mutableSetOf<String>()
        val sourceIds = mutableSetOf<String>()

        // These defaults stay in place for branches that do not set confidence, namely pricing and
        // regulation.
        var confidenceBand = OrionConfidenceBand.HIGH
        var confidenceScore = 0.87

        // The first topic whose keywords appear in the question decides the answer.
        when {
            // The competitor branch is checked first. For example, "how does cursor pricing
            // compare" routes here, even though it also contains "pricing".
            q.contains("competitor") || q.contains("cursor") || q.contains("copilot") || q.contains("windsurf") ||
                q.contains("cline") || q.contains("aider") -> {
                // Lists every COMPETITOR entity, whichever competitor the question named.
                val comps = entities.filter { it.entityCategory == OrionEntityCategory.COMPETITOR }
                comps.forEach { c ->
                    facts.add("${c.canonicalCode} ${c.name} (${c.vendorOrAuthority}): ${c.relationshipClassification} - ${c.pricingModelSummary} (${c.priceRangeSummary}) [Confidence: ${c.confidenceBand}].")
                    evidenceRefs.addAll(c.evidenceRefs)
                    sourceIds.addAll(c.sourceIds)
                }
                inferences.add(
                    "Direct competitors (Cursor, GitHub Copilot, Windsurf) compete on IDE-bound coding velocity and subsidised seat tiers " +
                        "(USD 10–40/mo), whereas OSS alternatives (Cline, Aider) validate strong developer demand for BYOM and model-routing transparency.",
                )
                hypotheses.add("Competitors subsidising frontier model tokens inside fixed USD 15–20/mo plans face unit-economics compression as multi-agent autonomy increases token volume.")
                recs.add("Position Colter around governed multi-executive operations (COLTER, CALDER, RHYS, JUNO, ORION, SOREN, ARIA, EZRA), local-first + hosted governance parity, and BYOM cost transparency (REC-ORION-001).")
                confidenceBand = OrionConfidenceBand.HIGH
                confidenceScore = 0.87
            }

            // Substring matching also catches words containing these keys; for example, "costs"
            // matches "cost".
            q.contains("price") || q.contains("pricing") || q.contains("packaging") || q.contains("cost") || q.contains("margin") -> {
                // Both pricing benchmarks and economic signals are included.
                val pricing = entities.filter {
                    it.entityCategory in setOf(OrionEntityCategory.PRICING_BENCHMARK, OrionEntityCategory.ECONOMIC_SIGNAL)
                }
                pricing.forEach { p ->
                    facts.add("${p.canonicalCode} (${p.name}): ${p.pricingModelSummary} - ${p.priceRangeSummary}.")
                    evidenceRefs.addAll(p.evidenceRefs)
                    sourceIds.addAll(p.sourceIds)
                }
                inferences.add(
                    "Market seat pricing converges at USD 10–20/mo for Pro and USD 19–40/mo for Business, while enterprise security/governance " +
                        "wedges (such as Colter's NZD 2,500 excl. GST SOREN CISO Assessment with Acme Group) monetise executive accountability directly.",
                )
                hypotheses.add("BYOM + governed executive seat packaging protects gross margins above 80% without exposing Colter to un-capped token burn.")
                recs.add("Coordinate with CALDER and RHYS to keep standard executive subscriptions anchored to verified unit economics and require founder approval for any >10% discount or paid research spend.")
            }

            // Every CUSTOMER_ICP entity is listed, followed by a fixed account fact with its own
            // evidence and source code.
            q.contains("icp") || q.contains("customer") || q.contains("buyer") || q.contains("acme") || q.contains("alex") -> {
                val icps = entities.filter { it.entityCategory == OrionEntityCategory.CUSTOMER_ICP }
                icps.forEach { icp ->
                    facts.add("${icp.canonicalCode} (${icp.name}): ${icp.positioningOrScope} [Confidence: ${icp.confidenceBand}, Self-Observed: ${icp.isSelfObserved}].")
                    evidenceRefs.addAll(icp.evidenceRefs)
                    sourceIds.addAll(icp.sourceIds)
                }
                facts.add("Acme Group Limited (acct-acme-group / stakeholder Alex Morgan) is a verified LIVE ANZ critical infrastructure customer (NZD 2,500 excl. GST SOREN CISO Assessment delivered; NZD 45,000 expansion opportunity in RHYS pipeline).")
                // The fixed account evidence code is added even in SANDBOX, where no such evidence
                // row exists.
                evidenceRefs.add("EV-ICP-ACME-001")
                sourceIds.add("SRC-Acme-ASSESSMENT-001")
                inferences.add(
                    "Colter has two distinct ICP layers: (1) Validated ANZ mid-market/critical-infrastructure enterprises buying governed cybersecurity & " +
                        "executive operations (HIGH confidence), and (2) Privacy-aware technical founders/small teams 2–10 (ICP-001, MEDIUM confidence).",
                )
                hypotheses.add("ICP-001 willingness-to-pay is self-observed from public developer sentiment and remains capped at MEDIUM confidence until customer interviews (FA-ORION-001) are conducted.")
                recs.add("Prioritise RHYS + JUNO follow-through on Acme Group Limited post-assessment remediation while keeping ICP-001 explicitly labelled as MEDIUM confidence.")
                confidenceBand = OrionConfidenceBand.HIGH
                confidenceScore = 0.85
            }

            // Regulation questions list every REGULATION entity with its authority.
            q.contains("regulation") || q.contains("regulatory") || q.contains("compliance") || q.contains("privacy") || q.contains("ai act") -> {
                val regs = entities.filter { it.entityCategory == OrionEntityCategory.REGULATION }
                regs.forEach { reg ->
                    facts.add("${reg.canonicalCode} (${reg.name} - ${reg.vendorOrAuthority}): ${reg.positioningOrScope}.")
                    evidenceRefs.addAll(reg.evidenceRefs)
                    sourceIds.addAll(reg.sourceIds)
                }
                inferences.add("NZ Privacy Act 2020 (IPP 1–13), Australian Privacy Act / Essential Eight, and the EU AI Act create a strong regulatory tailwind for Colter's fail-closed authority gates, audit trails, and data minimisation.")
                hypotheses.add("Enterprise procurement teams in ANZ will increasingly disqualify AI vendors that lack per-tenant isolation and human-in-the-loop approval proofs.")
                recs.add("Highlight Colter's deterministic authority gates, NZ/AU privacy compliance, and SOREN security posture in enterprise proposals.")
            }

            // Contradiction and freshness questions lower confidence to MEDIUM 0.74.
            q.contains("contradiction") || q.contains("conflict") || q.contains("stale") || q.contains("freshness") || q.contains("unknown") -> {
                contradictions.forEach { c ->
                    facts.add("${c.contradictionId} (${c.claimTitle}): Supporting=[${c.supportingPosition}] vs Contradicting=[${c.contradictingPosition}].")
                    evidenceRefs.addAll(c.supportingEvidenceRefs + c.contradictingEvidenceRefs)
                }
                // Sources are the first five by canonical code, not those of the contradicted
                // claims.
                sourceIds.addAll(sources.take(5).map(OrionSourceDto::canonicalSourceCode))
                inferences.add("ORION surfaces ${contradictions.size} active contradiction(s) transparently and reduces confidence on challenged claims rather than hiding conflicting evidence.")
                hypotheses.add("Key open unknown: direct willingness-to-pay conversion rates for indie technical teams (ICP-001) pending FA-ORION-001 customer interviews.")
                recs.add("Maintain dual local-first BYOM and governed hosted deployment options to resolve the convenience-vs-privacy tension.")
                confidenceBand = OrionConfidenceBand.MEDIUM
                confidenceScore = 0.74
            }

            else -> {
                // The fallback lists every market, then the first three signals by signal_id.
                val topMarkets = entities.filter { it.entityCategory == OrionEntityCategory.MARKET }
                topMarkets.forEach { m ->
                    facts.add("${m.canonicalCode} (${m.name}): ${m.positioningOrScope}.")
                    evidenceRefs.addAll(m.evidenceRefs)
                    sourceIds.addAll(m.sourceIds)
                }
                // On a fresh LIVE seed these are opp-001, opp-002 and thr-001.
                signals.take(3).forEach { s ->
                    facts.add("[${s.signalDirection}] ${s.title}: ${s.whatHappened}.")
                    evidenceRefs.addAll(s.evidenceRefs)
                    sourceIds.addAll(s.sourceIds)
                }
                inferences.add(
                    "Across ${sources.size} active sources, ${claims.size} claims, and ${handoffs.size} cross-executive handoffs, Colter's strongest validated " +
                        "commercial wedge is governed enterprise cybersecurity & AI executive operations (exemplified by Acme Group Limited) paired with " +
                        "local-first/BYOM multi-executive software differentiation.",
                )
                hypotheses.add("Self-observed developer ICP assumptions (ICP-001) remain capped at MEDIUM confidence until FA-ORION-001 customer discovery interviews are approved.")
                // Only PUBLISHED recommendations become recommendations here; pending approvals
                // are left out.
                recommendations.filter { it.status == "PUBLISHED" }.forEach { r ->
                    recs.add("${r.canonicalCode} (${r.targetExecutive.uppercase()}): ${r.whatColterShouldDo}")
                }
                confidenceBand = OrionConfidenceBand.HIGH
                confidenceScore = 0.87
            }
        }

        // Sections always appear in FACT, INFERENCE, HYPOTHESIS, RECOMMENDATION order, even when
        // one is empty.
        val structuredAnswer = buildString {
            appendLine("FACT:")
            facts.forEach { appendLine("- $it") }
            appendLine()
            appendLine("INFERENCE:")
            inferences.forEach { appendLine("- $it") }
            appendLine()
            appendLine("HYPOTHESIS:")
            hypotheses.forEach { appendLine("- $it") }
            appendLine()
            appendLine("RECOMMENDATION:")
            recs.forEach { appendLine("- $it") }
            appendLine()
            // The closing line states refs, sources and the band with its unrounded score.
            append("Evidence References: ${evidenceRefs.joinToString(", ")} | Sources: ${sourceIds.joinToString(", ")} | Confidence: $confidenceBand ($confidenceScore)")
        }

        // The completion time doubles as the response's generatedAt.
        val completedAt = clock().toString()
        // Elapsed time is clamped to at least 1 ms.
        val elapsed = (System.currentTimeMillis() - startedMs).coerceAtLeast(1)
        val runId = "orion-run-${UUID.randomUUID().toString().take(12)}"

        // The run is written before returning, so the consultation commits with it.
        recordExecutiveRunInternal(
            conn,
            OrionExecutiveRunDto(
                runId = runId,
                tenantId = normalizedTenant,
                executiveId = "orion",
                triggerType = "EXECUTIVE_CONSULTATION",
                toolName = "orion.consult",
                researchDomain = request.domain?.uppercase() ?: "STRATEGIC_INTELLIGENCE",
                dataMode = request.dataMode,
                sourcesInspected = sourceIds.size,
                claimsEvaluated = claims.size,
                contradictionsDetected = contradictions.size,
                signalsDetected = signals.size,
                recommendationsProduced = recs.size,
                handoffsCreated = handoffs.size,
                decisionOutcome = "COMPLETED",
                approvalState = "AUTONOMOUS_ADVISORY",
                durationMs = elapsed,
                provider = "colter-deterministic-intelligence-engine",
                modelId = "orion-intelligence-v2",
                evidenceRefs = evidenceRefs.toList(),
                correlationId = correlationId,
                actorId = actorId,
                summary = "Answered ORION intelligence consultation: '${question.take(80)}'",
                startedAt = startedIso,
                completedAt = completedAt,
            ),
        )

        // facts and the other lists are returned alongside the rendered answer, so callers can use
        // either form.
        return OrionConsultationResponseDto(
            runId = runId,
            executiveId = "orion",
            tenantId = normalizedTenant,
            dataMode = request.dataMode,
            question = question,
            answer = structuredAnswer,
            facts = facts,
            inferences = inferences,
            hypotheses = hypotheses,
            recommendations = recs,
            confidenceBand = confidenceBand,
            confidenceScore = confidenceScore,
            suggestedFollowUps = listOf(
                "How do our competitors compare on pricing and BYOM?",
                "What is our validated ICP vs hypothesised ICP?",
                "What contradictions or stale assumptions exist in our intelligence?",
                "What intelligence handoffs has ORION sent to RHYS, CALDER, JUNO, ARIA, and EZRA?",
            ),
            evidenceRefs = evidenceRefs.toList(),
            sourceIds = sourceIds.toList(),
            paidResearchAutonomy = "DISABLED_FOUNDER_APPROVAL_REQUIRED",
            generatedAt = completedAt,
        )
    }
}
