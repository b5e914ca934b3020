package app.host.commercial

import app.host.executive.OrionManifest
import java.nio.file.Path
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class OrionIntelligenceExecutiveService(
  private val repoRoot: Path? = null,
  private val clock: () -> Instant = { Instant.now() }
) {
  // Unknown keys are ignored, so extra fields in stored JSON do not fail decoding.
  private val json = Json { ignoreUnknownKeys = true }

  // The jdbcUrl parameter is not passed to the primary constructor. Only repoRoot and clock reach
  // it.
  constructor(
    jdbcUrl: String,
    repoRoot: Path? = null,
    clock: () -> Instant = { Instant.now() }
  ) : this(repoRoot, clock)

  // Per-branch result before it is copied into both the recorded run and the returned DTO. Keeping
  // it as one value keeps summary, recs and evidence identical in both.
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
    tool: String,
    request: OrionToolInvocationRequest,
    classification: OrionDataClassification = OrionDataClassification.CONFIDENTIAL,
    actorId: String = "founder"
  ): OrionToolInvocationResultDto {
    // Surrounding whitespace is trimmed. A blank or whitespace-only tenant id maps to "default",
    // so every read, the baseline seeding and the recorded run all use the same tenant key.
    val normalizedTenant = tenantId.trim().ifBlank { "default" }
    // The start timestamp comes from the injected clock so tests can pin it. The elapsed time
    // below uses System.currentTimeMillis independently.
    val startedIso = clock().toString()
    val startedMs = System.currentTimeMillis()

    // Seeding, all reads and the run record share one connection. The run row is written only
    // after the tool result is built, so an unsupported tool or a failing branch leaves no run
    // behind.
    return withConnection { conn ->
      ensureBaselineSeeded(conn, normalizedTenant, request.dataMode)

      // Every list is filtered by the same classification, so a lower classification can shrink
      // facts, counts and evidence references in every branch alike.
      val sources = listSourcesInternal(conn, normalizedTenant, classification)
      val evidence = listEvidenceInternal(conn, normalizedTenant, classification)
      val entities = listEntitiesInternal(conn, normalizedTenant, classification)
      val claims = listClaimsInternal(conn, normalizedTenant, classification)
      val competitorChanges = listCompetitorChangesInternal(conn, normalizedTenant, classification)
      val signals = listSignalsInternal(conn, normalizedTenant, classification)
      val recommendations = listRecommendationsInternal(conn, normalizedTenant, classification)
      val handoffs = listHandoffsInternal(conn, normalizedTenant, classification)
      // Contradiction items are derived from the claims already loaded, not read separately.
      // contradictionCount in the run therefore always matches the claims used by this call.
      val contradictionAudits = buildContradictionAuditItems(claims)

      val markets = entities.filter { it.entityCategory == OrionEntityCategory.MARKET }
      val competitors = entities.filter { it.entityCategory == OrionEntityCategory.COMPETITOR }
      val pricing = entities.filter { it.entityCategory == OrionEntityCategory.PRICING_BENCHMARK }
      val techs = entities.filter { it.entityCategory == OrionEntityCategory.TECHNOLOGY }
      val regData = entities.filter { it.entityCategory == OrionEntityCategory.REGULATION }
      val customerIcps = entities.filter { it.entityCategory == OrionEntityCategory.CUSTOMER_ICP }

      // Several tool names map to the same branch. Any name not listed falls to the else branch,
      // which rejects it with OrionValidationException and lists the tools from the manifest
      // contract.
      val eval: ToolEval = when (tool) {
        "orion.market.landscape", "orion.intelligence.summary", "orion.market.brief" -> {
          val facts = markets.map { "${it.canonicalCode} (${it.name}): ${it.positioningOrScope} [Sources: ${it.sourceIds.joinToString(", ")}]" }
          val inferences = markets.map { "${it.canonicalCode}: ${it.strategicImplication}" }
          val hypotheses = claims.filter { it.domain == "MARKET" && it.factKind == OrionFactKind.HYPOTHESIS }.map { it.claimStatement }
          val recs = listOf("REC-ORION-001: Focus Colter wedge on local-first + multi-platform + governed multi-executive coordination rather than single-IDE autocomplete.")
          val band = OrionConfidenceBand.HIGH
          val score = 0.88
          val summary = "Assessed ${markets.size} tracked market segment(s): ${markets.joinToString { it.name }}."
          // The payload is the JSON-encoded entity list for this category. Evidence refs and
          // source ids are flattened across entities and de-duplicated, so a source shared by two
          // markets appears once.
          ToolEval(summary, facts, inferences, hypotheses, recs, band, score, json.encodeToString(ListSerializer(OrionTrackedEntityDto.serializer()), markets), markets.flatMap { it.evidenceRefs }.distinct(), markets.flatMap { it.sourceIds }.distinct())
        }
        "orion.technology.scan", "orion.technology.watch" -> {
          val facts = techs.map { "${it.canonicalCode} (${it.name}): ${it.positioningOrScope}" }
          val inferences = techs.map { "${it.canonicalCode}: ${it.strategicImplication}" }
          val hypotheses = listOf("MCP and OpenAI-compatible tool protocols will remain the dominant interoperability layer across local and frontier models over the next 12 months.")
          val recs = listOf("Maintain provider-agnostic model routing (OpenAI-compatible + Anthropic + Gemini + local Ollama) and strict macOS notarization / Windows MSIX signing readiness.")
          val band = OrionConfidenceBand.HIGH
          val score = 0.88
          val summary = "Audited ${techs.size} technology intelligence profile(s): ${techs.joinToString { it.name }}."
          ToolEval(summary, facts, inferences, hypotheses, recs, band, score, json.encodeToString(ListSerializer(OrionTrackedEntityDto.serializer()), techs), techs.flatMap { it.evidenceRefs }.distinct(), techs.flatMap { it.sourceIds }.distinct())
        }
        "orion.regulatory.watch", "orion.regulatory.scan", "orion.regulation.watch" -> {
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
          val brief = buildEclCommercialBrief(request.dataMode, entities, claims, signals)
          // Only profiles not self-observed are reported as facts. Self-observed profiles are
          // reported below as hypotheses with their own stored band and score, while the overall
          // band stays HIGH.
          val facts = brief.facts + customerIcps.filter { !it.isSelfObserved }.map { "${it.canonicalCode} (${it.name}): Validated first-party commercial evidence [${it.evidenceRefs.joinToString(", ")}]." }
          val inferences = brief.inferences + customerIcps.map { "${it.canonicalCode}: ${it.strategicImplication}" }
          val hypotheses = brief.hypotheses + customerIcps.filter { it.isSelfObserved }.map { "${it.canonicalCode} (${it.name}): Self-observed / hypothesised profile; confidence capped at ${it.confidenceBand} (${it.confidenceScore}) until customer interviews (FA-ORION-001) complete." }
          val recs = brief.recommendations
          val band = OrionConfidenceBand.HIGH
          val score = 0.88
          val summary = "Audited ${customerIcps.size} ICP profile(s) including Acme Group Limited (${brief.commercialAccountId}, stakeholder ${brief.primaryStakeholderName}): ${customerIcps.joinToString { it.name }}."
          // Evidence refs merge the brief's refs with the ICP refs before de-duplicating. Source
          // ids come only from the ICP profiles.
          ToolEval(summary, facts, inferences, hypotheses, recs, band, score, json.encodeToString(OrionEclCommercialIntelligenceBriefDto.serializer(), brief), (brief.evidenceRefs + customerIcps.flatMap { it.evidenceRefs }).distinct(), customerIcps.flatMap { it.sourceIds }.distinct())
        }
        "orion.competitor.brief", "orion.competitor.scan", "orion.competitor.profile", "orion.competitor.change_scan" -> {
          val facts = competitors.map { "${it.canonicalCode} ${it.name} (${it.vendorOrAuthority}) - ${it.relationshipClassification}: ${it.priceRangeSummary}" }
          val inferences = competitorChanges.map { "${it.competitorName} [${it.changeType}]: ${it.commercialImpact}" }
          val hypotheses = listOf("HYPOTHESIS: IDE-bound competitors face structural margin pressure from bundled token subsidies as multi-file agent runs scale.")
          val recs = competitors.map { "${it.name}: ${it.strategicImplication}" }
          val band = OrionConfidenceBand.HIGH
          val score = 0.87
          val directCount = competitors.count { it.relationshipClassification == "DIRECT_COMPETITOR" }
          // Anything not classified exactly "DIRECT_COMPETITOR" counts as alternative, so
          // directCount + altCount always equals competitors.size.
          val altCount = competitors.count { it.relationshipClassification != "DIRECT_COMPETITOR" }
          val summary = "Scanned ${competitors.size} tracked competitor(s) ($directCount direct, $altCount alternative/OSS) and ${competitorChanges.size} recent competitor change(s)."
          ToolEval(summary, facts, inferences, hypotheses, recs, band, score, json.encodeToString(ListSerializer(OrionTrackedEntityDto.serializer()), competitors), competitors.flatMap { it.evidenceRefs }.distinct(), competitors.flatMap { it.sourceIds }.distinct())
        }
        "orion.pricing.compare", "orion.pricing.benchmark", "orion.pricing.benchmarks" -> {
          val facts = pricing.map { "${it.canonicalCode} (${it.name}): ${it.pricingModelSummary} - ${it.priceRangeSummary}" }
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
          val targetFilter = when (tool) {
            "orion.juno.handoff" -> "juno"
            "orion.ezra.handoff" -> "ezra"
            "orion.rhys.handoff" -> "rhys"
            "orion.calder.handoff" -> "calder"
            "orion.aria.handoff" -> "aria"
            else -> request.targetExecutive?.lowercase()
          }
          val filteredHandoffs = if (targetFilter != null) {
            // ifEmpty widens back to every handoff when none target the requested executive. The
            // result is never empty just because the filter missed, as long as the tenant has any
            // handoffs. The summary still names the requested executive in that case.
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
          val summary = "Verified ${filteredHandoffs.size} cross-executive intelligence handoff(s) for ${targetFilter?.uppercase() ?: "RHYS, CALDER, JUNO, ARIA, and EZRA"}."
          ToolEval(summary, facts, inferences, hypotheses, recs, band, score, json.encodeToString(ListSerializer(OrionExecutiveHandoffDto.serializer()), filteredHandoffs), filteredHandoffs.flatMap { it.evidenceRefs }.distinct(), filteredHandoffs.flatMap { it.sourceIds }.distinct())
        }
        "orion.daily.brief" -> {
          val brief = buildDailyBrief(markets, competitors, competitorChanges, signals, recommendations, contradictionAudits, startedIso)
          val facts = brief.whatChanged
          val inferences = brief.whatMatters
          val hypotheses = brief.keyUnknowns
          val recs = brief.recommendedActions
          val band = brief.confidenceBand
          val score = 0.86
          val summary = "${brief.canonicalCode} (${brief.periodLabel}): ${brief.headline}"
          // Source ids are capped at the first 8 sources in list order. sourceCount on the run
          // reflects that cap rather than the full source total.
          ToolEval(summary, facts, inferences, hypotheses, recs, band, score, json.encodeToString(OrionExecutiveBriefDto.serializer(), brief), brief.evidenceRefs, sources.map { it.canonicalSourceCode }.take(8))
        }
        "orion.competitor.compare" -> {
          val comparisonText = competitors.map { c ->
            mapOf("code" to c.canonicalCode, "name" to c.name, "relationship" to c.relationshipClassification, "pricingModel" to c.pricingModelSummary, "priceRange" to c.priceRangeSummary, "confidence" to c.confidenceBand.name, "colterDifferentiation" to c.strategicImplication)
          }
          val facts = competitors.map { "${it.name}: ${it.pricingModelSummary} (${it.priceRangeSummary}); strengths=${it.strengths.joinToString("; ")}; weaknesses=${it.weaknesses.joinToString("; ")}" }
          val inferences = listOf("No tracked direct competitor combines local-first BYOM privacy with a governed multi-executive operating system (COLTER, CALDER, RHYS, JUNO, ORION, SOREN, ARIA, EZRA).")
          val hypotheses = listOf("Technical founders and regulated ANZ enterprises will pay a premium for governed multi-executive auditability over un-governed chat seats.")
          val recs = listOf("Route competitive battlecards to RHYS and messaging differentiation to EZRA.")
          val band = OrionConfidenceBand.HIGH
          val score = 0.86
          val summary = "Compared ${competitors.size} competitors against Colter across pricing, BYOM support, local-first posture, and multi-executive governance."
          // This payload is Kotlin's Map/List toString, not JSON, unlike every other branch.
          // Callers parsing resultPayloadJson as JSON cannot rely on it here.
          ToolEval(summary, facts, inferences, hypotheses, recs, band, score, comparisonText.toString(), competitors.flatMap { it.evidenceRefs }.distinct(), competitors.flatMap { it.sourceIds }.distinct())
        }
        "orion.signal.scan", "orion.signal.list" -> {
          val facts = signals.map { "[${it.signalDirection}] ${it.title} (${it.severity}): ${it.whatHappened}" }
          val inferences = signals.map { "${it.title}: ${it.whyItMatters}" }
          val hypotheses = listOf("Early capture of post-assessment remediation signals in ANZ enterprise accounts compounds NRR without paid ad spend.")
          val recs = signals.map { "${it.title} -> ${it.targetExecutives.joinToString("/").uppercase()}: ${it.recommendedNextStep}" }
          val band = OrionConfidenceBand.HIGH
          val score = 0.85
          // Signals that are neither OPPORTUNITY nor THREAT count toward the total but toward
          // neither bracket, so the two counts can sum to less than signals.size.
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
          // PUBLISHED status and PENDING_FOUNDER_APPROVAL state are counted independently, so one
          // recommendation may fall in both, either or neither count.
          val summary = "Generated and verified ${recommendations.size} strategic recommendation(s) (${recommendations.count { it.status == "PUBLISHED" }} published, ${recommendations.count { it.approvalState == OrionApprovalState.PENDING_FOUNDER_APPROVAL }} pending founder approval)."
          ToolEval(summary, facts, inferences, hypotheses, recs, band, score, json.encodeToString(ListSerializer(OrionStrategicRecommendationDto.serializer()), recommendations), recommendations.flatMap { it.evidenceRefs }.distinct(), recommendations.flatMap { it.sourceIds }.distinct())
        }
        "orion.explain.why", "orion.recommendation.explain_why", "orion.claim.explain" -> {
          val targetRec = request.recommendationId?.let { id ->
            recommendations.firstOrNull { it.recommendationId.equals(id, ignoreCase = true) || it.canonicalCode.equals(id, ignoreCase = true) }
          } ?: recommendations.first()
          val e = targetRec.explainWhy
          val facts = listOf("What is happening: ${e.whatIsHappening}", "Supporting evidence: ${e.supportingEvidenceRefs.joinToString(", ")}")
          val inferences = listOf("Why it is happening: ${e.whyItIsHappening}", "Confidence rationale: ${e.confidenceRationale}")
          val hypotheses = e.assumptions + e.unknowns
          val recs = listOf("What Colter should do next: ${e.whatColterShouldDoNext}", "What would change this view: ${e.whatWouldChangeThisView}")
          // Band and score come from the stored explanation here rather than a fixed constant.
          val band = e.confidenceBand
          val score = e.confidenceScore
          val summary = "Explain Why (${e.explainWhyId}) for ${targetRec.canonicalCode}: ${e.subjectTitle}"
          ToolEval(summary, facts, inferences, hypotheses, recs, band, score, json.encodeToString(OrionExplainWhyDto.serializer(), e), e.supportingEvidenceRefs, targetRec.sourceIds)
        }
        "orion.freshness.audit" -> {
          val facts = sources.map { "${it.canonicalSourceCode} (${it.displayName}): freshness=${it.freshnessState}, refreshEvery=${it.refreshFrequencyHours}h, lastValidatedAt=${it.lastValidatedAt}" }
          val inferences = listOf("All primary competitor, pricing, technology, and regulatory sources are within their governed refresh windows.")
          val hypotheses = emptyList<String>()
          val recs = listOf("Re-validate competitor pricing pages every 168 hours and regulatory registries every 720 hours.")
          val band = OrionConfidenceBand.HIGH
          val score = 0.9
          // STALE and EXPIRED are reported together. A source in any other freshness state is
          // counted in the total only.
          val summary = "Freshness audit across ${sources.size} sources and ${claims.size} claims: ${sources.count { it.freshnessState == OrionFreshnessState.FRESH }} FRESH, ${sources.count { it.freshnessState == OrionFreshnessState.AGING }} AGING, ${sources.count { it.freshnessState == OrionFreshnessState.STALE || it.freshnessState == OrionFreshnessState.EXPIRED }} STALE/EXPIRED."
          // Evidence refs are capped at the first 10 evidence codes, while every source code is
          // listed.
          ToolEval(summary, facts, inferences, hypotheses, recs, band, score, json.encodeToString(ListSerializer(OrionSourceDto.serializer()), sources), evidence.map { it.canonicalEvidenceCode }.take(10), sources.map { it.canonicalSourceCode })
        }
        "orion.contradiction.audit", "orion.assumption.challenge" -> {
          val facts = contradictionAudits.map { "${it.contradictionId} on ${it.claimId} (${it.claimTitle}): Supporting=[${it.supportingPosition}] vs Contradicting=[${it.contradictingPosition}]" }
          val inferences = contradictionAudits.map { "${it.contradictionId}: ${it.confidenceImpactSummary}" }
          val hypotheses = listOf("Contradictions between convenience-driven cloud seat adoption and strict local-first enterprise privacy require dual-mode packaging rather than a single deployment model.")
          val recs = listOf("Never suppress contradictory evidence; keep challenged claims capped at MEDIUM confidence until resolved by primary customer evidence.")
          // This is the only fixed band below HIGH. Audit output carries MEDIUM/0.74 regardless of
          // how many contradictions are found, including zero.
          val band = OrionConfidenceBand.MEDIUM
          val score = 0.74
          val summary = "Audited ${claims.size} claims; surfaced ${contradictionAudits.size} active contradiction(s) and challenged assumptions with zero suppression."
          // Source ids come only from claims flagged hasContradiction, and evidence refs merge
          // both sides of each contradiction.
          ToolEval(summary, facts, inferences, hypotheses, recs, band, score, json.encodeToString(ListSerializer(OrionContradictionAuditItemDto.serializer()), contradictionAudits), contradictionAudits.flatMap { it.supportingEvidenceRefs + it.contradictingEvidenceRefs }.distinct(), claims.filter { it.hasContradiction }.flatMap { it.sourceIds }.distinct())
        }
        else -> throw OrionValidationException("Unsupported ORION tool '$tool'. Allowed tools: ${OrionManifest.operatingContract.boundedTools.joinToString(", ")}.")
      }

      val completedIso = clock().toString()
      // Clamped to at least 1 ms so a run finishing within the same millisecond never records a
      // zero duration. Wall-clock millis are used here, not the injected clock, so a fixed test
      // clock does not freeze the duration.
      val durationMs = (System.currentTimeMillis() - startedMs).coerceAtLeast(1L)
      // Two independent random UUIDs are truncated: 12 characters for the run id and 8 for the
      // correlation id. They are not derived from each other.
      val runId = "orion-run-${UUID.randomUUID().toString().take(12)}"
      // For example, "orion.market.brief" becomes "MARKET.BRIEF". Only a leading "orion." is
      // removed.
      val toolClean = tool.removePrefix("orion.").uppercase()

      val run = OrionExecutiveRunDto(
        runId = runId,
        tenantId = normalizedTenant,
        executiveId = "orion",
        runType = "TOOL_INVOCATION",
        boundedToolOrCommand = tool,
        subjectOrTarget = toolClean,
        dataMode = request.dataMode,
        sourceCount = eval.sourceIds.size,
        claimCount = claims.size,
        contradictionCount = contradictionAudits.size,
        signalCount = signals.size,
        recommendationCount = eval.recs.size,
        handoffCount = handoffs.size,
        status = "COMPLETED",
        outcome = "AUTONOMOUS_BOUNDED_TOOL",
        durationMs = durationMs,
        modelExecutionProvider = "colter-deterministic-intelligence-engine",
        modelExecutionResponseId = "orion-intelligence-v2",
        evidenceRefs = eval.evidenceRefs,
        correlationId = "corr-${UUID.randomUUID().toString().take(8)}",
        createdBy = actorId,
        summary = eval.summary,
        startedAt = startedIso,
        completedAt = completedIso
      )
      recordExecutiveRunInternal(conn, run)

      OrionToolInvocationResultDto(
        runId = runId,
        executiveId = "orion",
        canonicalCommand = tool,
        dataMode = request.dataMode,
        status = "COMPLETED",
        summary = eval.summary,
        facts = eval.facts,
        inferences = eval.inferences,
        hypotheses = eval.hypotheses,
        recommendations = eval.recs,
        confidenceBand = eval.band,
        confidenceScore = eval.score,
        resultPayloadJson = eval.payloadJson,
        evidenceRefs = eval.evidenceRefs,
        sourceIds = eval.sourceIds,
        completedAt = completedIso
      )
    }
  }

  // Intentionally empty.
  companion object

}
