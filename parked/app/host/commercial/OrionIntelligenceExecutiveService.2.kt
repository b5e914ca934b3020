package app.host.commercial

import java.sql.Connection

class OrionIntelligenceExecutiveService {

    /**
     * Builds the daily brief from the given lists. Title counts and lists follow the inputs, while
     * market facts and evidence refs are fixed text.
     */
    private fun buildDailyBrief(
        markets: List<OrionTrackedEntityDto>,
        competitors: List<OrionTrackedEntityDto>,
        competitorChanges: List<OrionCompetitorChangeDto>,
        signals: List<OrionIntelligenceSignalDto>,
        recommendations: List<OrionStrategicRecommendationDto>,
        contradictions: List<OrionContradictionAuditItemDto>,
        nowIso: String,
    ): OrionExecutiveBriefDto {
        // Keeps the first 10 characters, the date part of an ISO timestamp: "2026-04-12T00:00:00Z"
        // gives "2026-04-12". Shorter input is returned whole.
        val dateIso = nowIso.take(10)
        val title = "AI Dev Tools & ANZ Enterprise Governance Intelligence Baseline - ${markets.size} Markets, ${competitors.size} Competitors, Acme Group Live Wedge Verified"

        // With no competitor changes, a single baseline line stands in so the list is never empty.
        val topChanges = competitorChanges.map { "${it.competitorName} (${it.changeType}): ${it.headline}" }
            .ifEmpty { listOf("Initial ORION intelligence baseline established across market, competitor, pricing, ICP, technology, and regulatory registries.") }

        val marketFacts = listOf(
            "Seat-based AI coding tools (Cursor USD 20–40/mo, GitHub Copilot USD 10–39/mo, Windsurf USD 15/mo) leave a clear strategic gap for local-first + hosted multi-executive governance.",
            "First-party ANZ enterprise traction with Acme Group Limited (acct-acme-group, stakeholder Alex Morgan) validates the NZD 2,500 SOREN CISO Assessment wedge and NZD 45,000 post-assessment remediation expansion pathway.",
            "Self-observed developer ICP (ICP-001) remains appropriately capped at MEDIUM confidence pending founder approval of FA-ORION-001 customer discovery interviews.",
        )

        // Signals in any other direction appear in neither opportunities nor threats.
        val opportunities = signals.filter { it.signalDirection == OrionSignalDirection.OPPORTUNITY }.map { "${it.title}: ${it.whyItMatters}" }
        val threats = signals.filter { it.signalDirection == OrionSignalDirection.THREAT }.map { "${it.title}: ${it.whyItMatters}" }

        // Filters on the status string "PUBLISHED", while the next list filters on approval state,
        // so one recommendation can appear in both lists or in neither.
        val coterPriorities = recommendations.filter { it.status == "PUBLISHED" }.map { "${it.canonicalCode} (${it.targetExecutive.uppercase()}): ${it.whatColterShouldDo}" }
        val juroPriorities = recommendations.filter { it.approvalState == OrionApprovalState.PENDING_FOUNDER_APPROVAL }.map { "${it.canonicalCode}: ${it.title} - ${it.whatColterShouldDo}" }

        val assumptions = listOf(
            "External indie/small-team conversion rate and willingness-to-pay (ICP-001) prior to FA-ORION-001 interviews.",
            "Contradiction monitoring (${contradictions.size} active): balancing zero-telemetry BYOM privacy with zero-setup cloud convenience.",
        )

        // Arguments are positional; their order must match the brief's constructor order. Id, file
        // path and evidence refs are fixed, so every daily brief shares the same identifiers.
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

    private fun buildEclCommercialBrief(
        dataMode: OrionDataMode,
        entities: List<OrionTrackedEntityDto>,
        claims: List<OrionIntelligenceClaimDto>,
        signals: List<OrionIntelligenceSignalDto>,
    ): OrionEclCommercialIntelligenceBriefDto {
        // SANDBOX returns a fixed fixture with the first flag false before any entity, claim or
        // signal is read, so live account data cannot leak into sandbox output.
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

        // Null when no entity has this code; the brief is still built from the fixed fields below.
        val eclEntity = entities.find { it.canonicalCode == "ICP-002-ENTERPRISE-ANZ" }
        // Signals match case-insensitively on the entity name or by domain alone, so any
        // COMMERCIAL_ACCOUNT signal is included even if it names another organisation.
        val eclSignals = signals.filter { it.entityName.contains("Acme Group", true) || it.domain == "COMMERCIAL_ACCOUNT" }

        val organisationName = "Acme Group Limited"
        val organisationId = "org-acme-group-ltd"
        val accountId = "acct-acme-group"
        val stakeholder = "Alex Morgan"
        val segment = "ANZ Critical Infrastructure & Regulated Enterprise (Fuel / Energy / Technical Services)"
        val offer = "SOREN CISO Security Assessment (NZD 2,500 excl. GST / NZD 2,875 incl. GST - Paid & Delivered)"
        val pricing = "NZD 2,500 excl. GST verified contracted/collected revenue; NZD 45,000 post-assessment remediation & M365 hardening expansion opportunity active with RHYS."
        val potential = "High-trust CISO assessment delivery creates a repeatable land-and-expand bridge into Microsoft 365 tenant security hardening and ongoing governed executive retainers."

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

        // Entity refs, then signal refs, then the fixed ref, with duplicates removed keeping
        // first-seen order. A missing entity adds nothing; "EV-ICP-ACME-001" is always present.
        val evidence = (eclEntity?.evidenceRefs.orEmpty() + eclSignals.flatMap { it.evidenceRefs } + "EV-ICP-ACME-001").distinct()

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
        // The count is scoped by the classification derived from the mode, so SANDBOX and LIVE are
        // seeded independently for the same tenant.
        val classification = classificationForMode(dataMode)

        val countCheck = conn.prepareStatement(
            "SELECT COUNT(*) FROM orion_intelligence_source WHERE tenant_id = ? AND data_classification = ?",
        ).use { stmt ->
            stmt.setString(1, tenantId)
            stmt.setString(2, classification.name)
            // An empty result set is read as zero, which lets seeding go ahead.
            stmt.executeQuery().use { rs -> if (rs.next()) rs.getInt(1) else 0 }
        }

        // Any existing source row for this tenant and classification counts as seeded, so a
        // partial seed is never topped up here.
        if (countCheck > 0) return

        // Fixed seed timestamp instead of the clock, so every seeded baseline carries the same
        // time no matter when the first request arrives.
        val nowIso = "2026-04-12T00:00:00Z"

        // SANDBOX returns early so the live baseline is never written under a sandbox request.
        if (dataMode == OrionDataMode.SANDBOX) {
            seedSandboxBaseline(conn, tenantId, nowIso)
            return
        }

        seedLiveBaseline(conn, tenantId, nowIso)
    }

}
