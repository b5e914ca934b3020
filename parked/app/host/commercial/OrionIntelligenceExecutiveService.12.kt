package app.host.commercial

import java.sql.Connection
import java.time.Instant
import java.util.UUID

// Builds grounded ORION consultation answers from tracked entities, signals, sources, claims and
// recommendations, and records each consultation as an executive run.
class OrionIntelligenceExecutiveService(
    private val clock: () -> Instant = { Instant.now() },
) {

    // Answers one consultation on the caller's connection and records it as an executive run
    // before returning. The run is written before the response is built, so if recording throws,
    // the caller gets no answer.
    private fun consultWithConnection(
        normalizedTenant: String,
        request: OrionConsultRequest,
        classification: OrionDataClassification,
        question: String,
        startedMs: Long,
        actorId: String,
        startedIso: String,
        conn: Connection,
    ): OrionConsultationResponseDto {
        // Seeding runs before any list is read, so every read below sees the baseline rows for
        // this tenant and data mode.
        ensureBaselineSeeded(conn, normalizedTenant, request.dataMode)
        val sources = listSourcesInternal(conn, normalizedTenant, classification)
        val entities = listEntitiesInternal(conn, normalizedTenant, classification)
        val claims = listClaimsInternal(conn, normalizedTenant, classification)
        val signals = listSignalsInternal(conn, normalizedTenant, classification)
        val recommendations = listRecommendationsInternal(conn, normalizedTenant, classification)
        val handoffs = listHandoffsInternal(conn, normalizedTenant, classification)
        val contradictions = buildContradictionAuditItems(claims)

        // Lowercased once so every keyword test below is case-insensitive. The tests are plain
        // substring checks, so "cost" also matches "costs" and "costing".
        val q = question.lowercase()
        val facts = mutableListOf<String>()
        val inferences = mutableListOf<String>()
        val hypotheses = mutableListOf<String>()
        val recs = mutableListOf<String>()
        // Sets drop references that several entities share. mutableSetOf keeps insertion order, so
        // cited references appear in the order they were first added.
        val evidenceRefs = mutableSetOf<String>()
        val sourceIds = mutableSetOf<String>()

        // These defaults stand for any branch that does not assign its own band and score. The
        // pricing and regulation branches rely on them and report HIGH (0.87).
        var confidenceBand = OrionConfidenceBand.HIGH
        var confidenceScore = 0.87

        // The first topic whose keywords appear in the question decides the answer.
        when {
            // Branch order sets precedence. A question like "competitor pricing" lands here and
            // never reaches the pricing branch.
            q.contains("competitor") || q.contains("cursor") || q.contains("copilot") || q.contains("windsurf") ||
                q.contains("cline") || q.contains("aider") -> {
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

            q.contains("price") || q.contains("pricing") || q.contains("packaging") || q.contains("cost") || q.contains("margin") -> {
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

            q.contains("icp") || q.contains("customer") || q.contains("buyer") || q.contains("acme") || q.contains("alex") -> {
                val icps = entities.filter { it.entityCategory == OrionEntityCategory.CUSTOMER_ICP }
                icps.forEach { icp ->
                    facts.add("${icp.canonicalCode} (${icp.name}): ${icp.positioningOrScope} [Confidence: ${icp.confidenceBand}, Self-Observed: ${icp.isSelfObserved}].")
                    evidenceRefs.addAll(icp.evidenceRefs)
                    sourceIds.addAll(icp.sourceIds)
                }
                facts.add("Acme Group Limited (acct-acme-group / stakeholder Alex Morgan) is a verified LIVE ANZ critical infrastructure customer (NZD 2,500 excl. GST SOREN CISO Assessment delivered; NZD 45,000 expansion opportunity in RHYS pipeline).")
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

            // Unlike the other branches, this one reads the contradiction audit rather than
            // entities. With no contradictions it still returns the sources and fixed text, and
            // the count reads 0.
            q.contains("contradiction") || q.contains("conflict") || q.contains("stale") || q.contains("freshness") || q.contains("unknown") -> {
                contradictions.forEach { c ->
                    facts.add("${c.contradictionId} (${c.claimTitle}): Supporting=[${c.supportingPosition}] vs Contradicting=[${c.contradictingPosition}].")
                    evidenceRefs.addAll(c.supportingEvidenceRefs + c.contradictingEvidenceRefs)
                }
                // Contradiction items carry no source ids of their own, so the first five listed
                // sources are cited instead.
                sourceIds.addAll(sources.take(5).map(OrionSourceDto::canonicalSourceCode))
                inferences.add("ORION surfaces ${contradictions.size} active contradiction(s) transparently and reduces confidence on challenged claims rather than hiding conflicting evidence.")
                hypotheses.add("Key open unknown: direct willingness-to-pay conversion rates for indie technical teams (ICP-001) pending FA-ORION-001 customer interviews.")
                recs.add("Maintain dual local-first BYOM and governed hosted deployment options to resolve the convenience-vs-privacy tension.")
                confidenceBand = OrionConfidenceBand.MEDIUM
                confidenceScore = 0.74
            }

            else -> {
                val topMarkets = entities.filter { it.entityCategory == OrionEntityCategory.MARKET }
                topMarkets.forEach { m ->
                    facts.add("${m.canonicalCode} (${m.name}): ${m.positioningOrScope}.")
                    evidenceRefs.addAll(m.evidenceRefs)
                    sourceIds.addAll(m.sourceIds)
                }
                // Only the first three signals in list order are cited, which keeps the default
                // answer short regardless of how many signals exist.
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
                // Only recommendations with status exactly "PUBLISHED" are surfaced. Any other
                // status is left out of the answer.
                recommendations.filter { it.status == "PUBLISHED" }.forEach { r ->
                    recs.add("${r.canonicalCode} (${r.targetExecutive.uppercase()}): ${r.whatColterShouldDo}")
                }
                confidenceBand = OrionConfidenceBand.HIGH
                confidenceScore = 0.87
            }
        }

        // All four headings are always written, even when a section has no lines, so consumers can
        // split the text on fixed section names.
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
            // The confidence shown here matches the band and score in the response DTO, because
            // both are read after the topic branch has finished.
            append("Evidence References: ${evidenceRefs.joinToString(", ")} | Sources: ${sourceIds.joinToString(", ")} | Confidence: $confidenceBand ($confidenceScore)")
        }

        val completedAt = clock().toString()
        // Clamped to at least 1 ms. A run that finishes in the same millisecond it started records
        // 1 rather than 0, and a clock step backwards cannot yield a negative duration.
        val elapsed = (System.currentTimeMillis() - startedMs).coerceAtLeast(1)
        // Taking 12 characters of the UUID keeps the first hex group, the hyphen and three more
        // hex digits, e.g. "orion-run-1a2b3c4d-5e6".
        val runId = "orion-run-${UUID.randomUUID().toString().take(12)}"

        // The counts recorded here mix two scopes. Sources and recommendations count only what
        // this answer cited, while claims, contradictions and signals count everything listed for
        // the tenant.
        recordExecutiveRunInternal(
            conn,
            OrionExecutiveRunDto(
                executiveRunId = runId,
                tenantId = normalizedTenant,
                agentId = "orion",
                runType = "EXECUTIVE_CONSULTATION",
                capabilityCode = "orion.consult",
                domain = request.domain?.uppercase() ?: "STRATEGIC_INTELLIGENCE",
                dataMode = request.dataMode,
                sourcesReviewedCount = sourceIds.size,
                claimsRegisteredCount = claims.size,
                contradictionsDetectedCount = contradictions.size,
                signalsTrackedCount = signals.size,
                recommendationsIssuedCount = recs.size,
                growthOpportunitiesFlaggedCount = handoffs.size,
                status = "COMPLETED",
                actionClass = "AUTONOMOUS_ADVISORY",
                durationMs = elapsed,
                modelSelected = "colter-deterministic-intelligence-engine",
                promptVersion = "orion-intelligence-v2",
                evidenceRefs = evidenceRefs.toList(),
                correlationId = "corr-${UUID.randomUUID().toString().take(8)}",
                actorId = actorId,
                summaryMessage = "Answered ORION intelligence consultation: '${question.take(80)}'",
                startedAt = startedIso,
                completedAt = completedAt,
            ),
        )

        // The response reuses the same runId that was recorded, so the answer can be traced back
        // to its executive run.
        return OrionConsultationResponseDto(
            executiveRunId = runId,
            agentId = "orion",
            tenantId = normalizedTenant,
            dataMode = request.dataMode,
            question = question,
            structuredAnswer = structuredAnswer,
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
            citedEvidenceRefs = evidenceRefs.toList(),
            citedSourceIds = sourceIds.toList(),
            governedExecutionStatus = "DISABLED_FOUNDER_APPROVAL_REQUIRED",
            completedAt = completedAt,
        )
    }

    companion object
}
