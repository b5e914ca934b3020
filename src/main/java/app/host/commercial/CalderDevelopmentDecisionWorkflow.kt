/*
 * Turns a development brief, plus the evidence retrieved for each of its metrics, into a fixed
 * eight-section decision assurance report. It also produces a plain-text summary and a hash over
 * the whole report. Before any text is built, `build` checks that the tenant scope, the optional
 * decision request and every metric match a retrieved source exactly. Local helpers then turn
 * metrics, brief advice and runway floor comparisons into items. Each item points back to evidence
 * ids through a subject-to-evidence map. The report is hashed with its hash field still at the
 * default, and the result is copied into that field.
 */
package app.host.commercial

import app.host.commercial.integration.CsvFinanceImportAdapter
import app.host.executive.ExecutiveRecommendationValidator
import app.host.executive.FinancialCashFlowProjection
import app.host.executive.FinancialCommitmentComparison
import app.host.executive.FinancialDecisionMethodPlanner
import app.host.executive.FinancialRunwayCriterionOptions
import app.shared.contracts.http.DecisionAssuranceEpistemicStatus
import app.shared.contracts.http.DecisionAssuranceItemDto
import app.shared.contracts.http.DecisionAssuranceLineageDto
import app.shared.contracts.http.DecisionAssuranceSection
import app.shared.contracts.http.DecisionAssuranceSectionDto
import app.shared.contracts.http.DecisionAssuranceSectionStatus
import app.shared.contracts.http.DecisionAssuranceSourceDto
import app.shared.contracts.http.ExecutiveFinancialDecisionRequestDto
import app.shared.contracts.http.ExecutiveFinancialRunwayComparison
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationEvidenceDto
import app.shared.contracts.http.RecommendationEvidenceState
import app.shared.contracts.http.RecommendationRetrievalStatus
import app.shared.contracts.http.RichDataReferenceDto
import app.shared.domain.TenantContext
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.math.BigDecimal

/**
 * Builds one synthetic development decision report from a bound input brief, imported source rows,
 * retrieved metric evidence and deterministic runway floor comparisons.
 * Scope: synthetic development transformation, not certified financial analysis.
 */
object CalderDevelopmentDecisionWorkflow {
  /**
   * `encodeDefaults = true` puts default-valued fields such as `schemaVersion`, `purpose` and the
   * unset `reportSha256` into the encoded JSON. Without it, both hashes below would leave those
   * fields out.
   */
  private val json = Json { encodeDefaults = true }

  /**
   * Serializable result. `schemaVersion`, `purpose`, `financialQuality` and `questionOrigin` carry
   * defaults; `build` overrides only `questionOrigin`. `reportSha256` is filled last, over an
   * encoding made while it still held its default.
   */
  @Serializable
  data class Report(
    val schemaVersion: String = "calder-development-decision-workflow-v1",
    val purpose: String = "SYNTHETIC_DEVELOPMENT_NOT_CERTIFIED",
    val financialQuality: String = "NOT_MEASURED",
    val questionOrigin: String = "OPERATOR_SELECTED_FOCUS_NOT_BUSINESS_OBJECTIVE",
    val tenantId: String,
    val companyId: String,
    val dataset: RichDataReferenceDto?,
    val inputBriefSha256: String,
    val sourceSnapshotSha256: String,
    val sections: List<DecisionAssuranceSectionDto>,
    val evidence: List<RecommendationEvidenceDto>,
    val summary: String,
    val builtAt: Instant,
    val reportSha256: String = "",
  )

  /**
   * Convenience overload with no decision request, so the decision-to-brief consistency check
   * below passes trivially.
   */
  internal fun build(
    ctx: TenantContext,
    brief: CalderDevelopmentBriefService.Brief,
    evidence: List<RecommendationEvidenceDto>,
    dataset: RichDataReferenceDto?,
  ): Report = build(ctx, brief, evidence, dataset, null)

  /**
   * Every `require` runs before any text is built. A mismatch ends in `IllegalArgumentException`,
   * and no partial report is produced.
   */
  internal fun build(
    ctx: TenantContext,
    brief: CalderDevelopmentBriefService.Brief,
    evidence: List<RecommendationEvidenceDto>,
    dataset: RichDataReferenceDto?,
    decision: ExecutiveFinancialDecisionRequestDto?,
  ): Report {
    /**
     * Only a context whose environment is `RUNTIME_PROOF`, whose tenant owns the brief, and whose
     * brief is marked synthetic may proceed.
     */
    require(
      ctx.environment == "RUNTIME_PROOF" &&
        brief.tenantId == ctx.tenantId &&
        brief.purpose == "SYNTHETIC_DEVELOPMENT_NOT_CERTIFIED"
    ) { "Development decision workflow requires the matching synthetic tenant scope" }
    /**
     * When a decision request is given, converting it back into a brief request must give exactly
     * the request the brief was built from. This ties the report to the decision that was asked
     * for.
     */
    require(decision == null || CalderDevelopmentBriefService.Request.fromDecision(decision) == brief.request) {
      "FINANCIAL_DECISION_WORKFLOW_MISMATCH"
    }
    /**
     * Evidence count must equal metric count, and evidence ids must be unique. Together with the
     * per-metric `singleOrNull` below, this gives a one-to-one pairing of metrics and retrieved
     * sources.
     */
    require(evidence.size == brief.metrics.size && evidence.map { it.id }.distinct().size == evidence.size) {
      "Development workflow requires one unique retrieved source per metric"
    }
    /**
     * `sources` keeps the brief's metric order. `singleOrNull` yields null on zero or on several
     * matches, and either case throws, naming the metric.
     */
    val sources = brief.metrics.map { metric ->
      evidence.singleOrNull { item ->
        val lineage = item.sourceLineage
        // A source matches only when all of these agree with the metric and brief: subject, value,
        // unit and currency; tenant and company; snapshot hash as version and as lineage
        // reference; timestamp equal to the parsed calculation time; retrieved and complete state.
        // Its classification must also be UNKNOWN for a null value, or ASSUMPTION otherwise.
        item.subject == metric.id && item.value == metric.value &&
          item.unit == metric.unit && item.currency == metric.currency &&
          item.tenantId == ctx.tenantId && item.companyId == ctx.customerId &&
          item.sourceVersion == brief.sourceSnapshotSha256 &&
          lineage?.sourceReference == brief.sourceSnapshotSha256 &&
          item.sourceTimestamp == Instant.parse(brief.analysis.computedAt) &&
          item.retrievalStatus == RecommendationRetrievalStatus.RETRIEVED &&
          item.state == RecommendationEvidenceState.COMPLETE &&
          item.classification ==
          if (metric.value == null) RecommendationClaimClassification.UNKNOWN
          else RecommendationClaimClassification.ASSUMPTION
      } ?: throw IllegalArgumentException("Development metric ${metric.id} does not match its retrieved synthetic source")
    }
    /**
     * A dataset reference must be present exactly when the brief has metrics. Null with no metrics
     * passes, and so does non-null with at least one metric.
     */
    require((dataset != null) == brief.metrics.isNotEmpty()) { "Development dataset must match the available metrics" }
    /**
     * A matched source's subject equals its metric id, so this map turns metric ids into evidence
     * ids.
     */
    val bySubject = sources.associateBy { it.subject }
    /**
     * Builds one item. Its `ids` are metric ids, and `getValue` throws `NoSuchElementException`
     * for any id with no matched metric. Callers that name fixed ids such as "runway" must
     * therefore make sure those metrics exist.
     */
    fun item(
      label: String,
      text: String,
      epistemic: DecisionAssuranceEpistemicStatus,
      ids: List<String> = emptyList(),
    ): DecisionAssuranceItemDto = DecisionAssuranceItemDto(
      label = label,
      text = text,
      epistemic = epistemic,
      evidenceIds = ids.map { id -> bySubject.getValue(id).id },
    )
    /**
     * Wraps items into a section whose lineage lists the distinct evidence ids its items cite.
     * `gaps` become the section's missing-information list.
     */
    fun section(
      part: DecisionAssuranceSection,
      status: DecisionAssuranceSectionStatus,
      items: List<DecisionAssuranceItemDto>,
      gaps: List<String> = emptyList(),
    ): DecisionAssuranceSectionDto {
      // Ids are deduplicated in first-cited order, but the `sources` list below keeps metric
      // order. For example, items citing B then A give itemEvidenceIds [B, A] and sources [A, B]
      // when A is the earlier metric.
      val ids = items.flatMap { listed -> listed.evidenceIds }.distinct()
      return DecisionAssuranceSectionDto(
        section = part,
        status = status,
        items = items,
        lineage = DecisionAssuranceLineageDto(
          sources = sources.filter { listed -> listed.id in ids }.map { listed ->
            DecisionAssuranceSourceDto(
              evidenceId = listed.id,
              sourceType = listed.sourceType,
              sourceVersion = listed.sourceVersion,
              sourceTimestamp = listed.sourceTimestamp,
            )
          },
          itemEvidenceIds = ids,
        ),
        missingInformation = gaps,
      )
    }
    /**
     * Summarises the date span of the source rows of one record type.
     */
    fun rowSummary(type: String): String {
      val rows = brief.sourceRows.filter { listed -> listed.recordType == type }
      // Returning early matters here, because `minOf` and `maxOf` throw on an empty list.
      if (rows.isEmpty()) return "$type=NONE"
      // For three rows of type X, this yields "X=<earliest>..<latest> (rows=3)", using the
      // smallest and largest row dates.
      val firstDate = rows.minOf { listed -> listed.date }
      val lastDate = rows.maxOf { listed -> listed.date }
      return "$type=$firstDate..$lastDate (rows=${rows.size})"
    }
    /**
     * One supporting item per metric, citing that metric's own evidence. For example, value 1200,
     * currency EUR, unit "per month" and basis "B." give "1200 EUR per month. B.". A null value
     * and null currency print as "UNKNOWN <unit>. <basis>".
     */
    val figures = brief.metrics.map { metric ->
      item(
        label = metric.id,
        text = "${metric.value ?: "UNKNOWN"} ${metric.currency?.let { "$it " }.orEmpty()}${metric.unit}. ${metric.basis}",
        epistemic = when {
          // A null value takes precedence, so a SIMULATED metric with no value is still UNKNOWN.
          metric.value == null -> DecisionAssuranceEpistemicStatus.UNKNOWN
          metric.status == "SIMULATED" -> DecisionAssuranceEpistemicStatus.SIMULATION
          else -> DecisionAssuranceEpistemicStatus.CALCULATION
        },
        ids = listOf(metric.id),
      )
    }
    /**
     * Every adapter record type name is listed, plus any other row type. Types with no rows
     * therefore show up as "=NONE" instead of being silently absent.
     */
    val importedRecordTypes = CsvFinanceImportAdapter.RecordType.entries
      .map { listed -> listed.name } + brief.sourceRows.map { listed -> listed.recordType }
    /**
     * Types are deduplicated and sorted, then summarised and joined with "; ".
     */
    val importedRecordDateSummary = importedRecordTypes.distinct().sorted().joinToString("; ", transform = ::rowSummary)
    val recencyGap = "Financial input recency is not established; financial-source timezone and acceptable age are unspecified."
    val operatorQuestion = brief.request.businessQuestion
    val intakeMetadata = decision?.questionIntake
    /**
     * Without an operator question, a neutral exploration sentence is built from the focus, the
     * cost multiplier and, only if set, the revenue multiplier.
     */
    val question = operatorQuestion
      ?: "Explore ${brief.request.focus} using the imported synthetic data and cost multiplier ${brief.request.costMultiplier}${brief.request.revenueMultiplier?.let { ", revenue multiplier $it (operator DEV assumption)" }.orEmpty()}."
    /**
     * Gap wording follows the same three cases used for the item label and `questionOrigin`: no
     * question, a question matched to a template, or a question left uninterpreted.
     */
    val questionGap = when {
      operatorQuestion == null ->
        "An explicit business decision/objective and broader business-risk criteria were not supplied."
      intakeMetadata != null ->
        "Only the named bounded template was interpreted; financial suitability and broader business-risk criteria remain unverified."
      else -> "Formula suitability for the operator's question and broader business-risk criteria are not established."
    }

    val alternatives = mutableListOf<DecisionAssuranceItemDto>()
    /**
     * `singleOrNull` returns null both when the metric is absent and when it is duplicated. Either
     * case turns off every runway-based branch below.
     */
    val baselineRunway = brief.metrics.singleOrNull { listed -> listed.id == "runway" }
    val scenarioRunway = brief.metrics.singleOrNull { listed -> listed.id == "scenario-runway" }
    /**
     * The runway floor comes from the request, and everything floor-related depends on whether it
     * is set.
     */
    val minimumRunway = brief.request.minimumRunwayMonths?.toBigDecimal()
    val requestedRevenue = brief.request.revenueMultiplier
    /**
     * Holds at most one item, present only when a revenue multiplier was requested. It cites no
     * evidence.
     */
    val revenueAssumptions = buildList {
      if (requestedRevenue != null) {
        add(
          item(
            label = "Operator-supplied DEV revenue sensitivity",
            text = "revenueMultiplier=$requestedRevenue scales only scenario revenue. It is bound in the input brief, not retrieved company evidence, a revenue forecast or proof of a causal link between revenue and costs.",
            epistemic = DecisionAssuranceEpistemicStatus.ASSUMPTION,
          ),
        )
      }
    }
    /**
     * Policy items exist only with a floor: the floor assumption itself, then one comparison item
     * each for baseline and scenario runway.
     */
    val policyItems = buildList {
      if (minimumRunway != null) {
        // A floor without both runway metrics in months is rejected outright. This also guarantees
        // the non-null uses of `scenarioRunway` further down.
        require(baselineRunway != null && scenarioRunway != null && baselineRunway.unit == "months" && scenarioRunway.unit == "months") {
          "Development runway floor requires published baseline and scenario metrics in months"
        }
        add(
          item(
            label = "Operator-supplied DEV constraint",
            text = "minimumRunwayMonths=${brief.request.minimumRunwayMonths} months is an operator-supplied DEV assumption bound in the input brief, not retrieved company policy or accepted financial risk tolerance.",
            epistemic = DecisionAssuranceEpistemicStatus.ASSUMPTION,
          ),
          )
        // Each comparison item is HOST_DERIVED when the metric has a value and UNKNOWN when it
        // does not, and it cites that metric's evidence.
        addAll(
          listOf(baselineRunway, scenarioRunway).map { metric ->
            item(
              label = "${metric.id} versus operator DEV floor",
              text = "${buildComparison(metric, minimumRunway)}: published ${metric.id}=${metric.value ?: "UNKNOWN"} months; operator DEV floor=${brief.request.minimumRunwayMonths} months. Published figures are rounded; equality does not establish a confirmed buffer.",
              epistemic = if (metric.value == null) DecisionAssuranceEpistemicStatus.UNKNOWN else DecisionAssuranceEpistemicStatus.HOST_DERIVED,
              ids = listOf(metric.id),
            )
          },
        )
      }
    }
    /**
     * This is null when no floor was set, so no constraint-response recommendation is produced.
     */
    val scenarioComparison = minimumRunway
      ?.let { requirement -> buildComparison(requireNotNull(scenarioRunway), requirement) }
    /**
     * Every comparison outcome maps to fixed advice text. The `!!` on `scenarioRunway` holds
     * because of the floor `require` above.
     */
    val comparisonAdvice = when (scenarioComparison) {
      ExecutiveFinancialRunwayComparison.BELOW_OPERATOR_DEV_FLOOR ->
        "Published scenario runway ${scenarioRunway!!.value} months is BELOW the operator-supplied DEV floor ${brief.request.minimumRunwayMonths} months. Revise the scenario or compare alternatives; do not treat it as meeting that constraint."
      ExecutiveFinancialRunwayComparison.ABOVE_OPERATOR_DEV_FLOOR ->
        "Published scenario runway ${scenarioRunway!!.value} months is ABOVE the operator DEV floor ${brief.request.minimumRunwayMonths} months. This is a numeric comparison only, not validated affordability, financial judgement or spending approval; verify feasibility and cash timing."
      ExecutiveFinancialRunwayComparison.DISPLAY_BOUNDARY_UNCERTAIN ->
        "Published scenario runway equals the operator DEV floor of ${brief.request.minimumRunwayMonths} months after rounding. The boundary is UNCERTAIN, not a confirmed constraint pass; inspect unrounded inputs and cash timing."
      ExecutiveFinancialRunwayComparison.UNKNOWN_RUNWAY ->
        "Operator DEV floor=${brief.request.minimumRunwayMonths} months, but finite scenario runway is unknown. No constraint pass is established; resolve the input gaps."
      null -> null
    }

    /**
     * Both cost-envelope alternatives need the baseline and the scenario runway metrics. If either
     * is absent, neither is added.
     */
    if (baselineRunway != null && scenarioRunway != null) {
      alternatives += item(
        label = "Imported cost envelope",
        text = "Baseline runway is ${baselineRunway.value ?: "UNKNOWN"} months. Keeping imported costs unchanged avoids assuming cost changes are feasible, but does not establish that current spending is affordable.",
        epistemic = DecisionAssuranceEpistemicStatus.ASSUMPTION,
        ids = listOf(baselineRunway.id),
      )
      alternatives += item(
        label = if (requestedRevenue == null) "Requested cost sensitivity" else "Requested cost and revenue sensitivity",
        text = if (requestedRevenue == null) {
          "At cost multiplier ${brief.request.costMultiplier}, modeled runway is ${scenarioRunway.value ?: "UNKNOWN"} months. Revenue is held flat; supplier, staffing, service-quality and revenue effects are unknown."
        } else {
          "At cost multiplier ${brief.request.costMultiplier} and revenue multiplier $requestedRevenue, modeled runway is ${scenarioRunway.value ?: "UNKNOWN"} months. Both factors are DEV assumptions, not forecasts, demonstrated elasticity or proven feasible operating changes."
        },
        epistemic = DecisionAssuranceEpistemicStatus.SIMULATION,
        ids = listOf(scenarioRunway.id),
      )
    }
    /**
     * Added only when exactly one gross-margin metric exists.
     */
    brief.metrics.singleOrNull { listed -> listed.id == "gross-margin" }?.let { margin ->
      alternatives += item(
        label = "Direct-cost comparison versus a pricing decision",
        text = "Use gross margin to inspect imported revenue/direct costs, or obtain operating-cost, cash-timing and customer-response evidence before considering a pricing change. Gross margin alone is not profitability.",
        epistemic = DecisionAssuranceEpistemicStatus.ASSUMPTION,
        ids = listOf(margin.id),
      )
    }
    /**
     * All budget-variance metrics share a single item that cites every one of them. With none,
     * nothing is added.
     */
    brief.metrics.filter { listed -> listed.id.startsWith("budget-variance:") }.takeIf { it.isNotEmpty() }?.let { variances ->
      alternatives += item(
        label = "Reconcile versus revise",
        text = "Explain matched actual/budget differences before proposing a budget revision. Neither an imported budget nor a variance authorises spending or establishes that a cost should be cut.",
        epistemic = DecisionAssuranceEpistemicStatus.ASSUMPTION,
        ids = variances.map { listed -> listed.id },
      )
    }

    /**
     * Sensitivity text is requested only when both runway metrics exist. The flag tells the
     * planner whether revenue was also scaled.
     */
    val runwayAdvice = if (baselineRunway != null && scenarioRunway != null) {
      FinancialDecisionMethodPlanner.describeRunwaySensitivity(
        baselineRunway.value,
        scenarioRunway.value,
        requestedRevenue != null,
      )
    } else null
    val recommendationItems = mutableListOf<DecisionAssuranceItemDto>()
    /**
     * The brief's own advice items come first, in brief order. Each cites the metric ids given
     * with that advice.
     */
    recommendationItems += brief.advice.map { advice ->
      item(
        label = "Conditional development recommendation",
        text = "${advice.proposedNextStep} Rationale: ${advice.rationale} Limitation: ${advice.limitation}",
        epistemic = DecisionAssuranceEpistemicStatus.RECOMMENDATION,
        ids = advice.metricIds,
      )
    }
    /**
     * Each later `add(0, …)` goes in front of the earlier ones. With every source present, the
     * final order is: commitment comparison, constraint response, runway sensitivity, brief
     * advice, and then headroom advice last.
     */
    if (runwayAdvice != null) recommendationItems.add(
      0,
      item(
        label = "Runway sensitivity",
        text = runwayAdvice,
        epistemic = DecisionAssuranceEpistemicStatus.RECOMMENDATION,
        ids = listOf("runway", "scenario-runway"),
      ),
    )
    if (comparisonAdvice != null) recommendationItems.add(
      0,
      item(
        label = "Operator DEV constraint response",
        text = comparisonAdvice,
        epistemic = DecisionAssuranceEpistemicStatus.RECOMMENDATION,
        ids = listOf("runway", "scenario-runway"),
      ),
    )
    /**
     * Headroom advice exists only when the headroom metric is present and has a value.
     */
    val criterionHeadroom = brief.metrics.singleOrNull { listed -> listed.id == "criterion-monthly-cost-headroom" }
    val criterionAdvice = criterionHeadroom?.value
      ?.let { headroom -> FinancialRunwayCriterionOptions.describeHeadroom(headroom) }
    criterionAdvice?.let { advice ->
      recommendationItems += item(
        label = "Conditional recurring-cost capacity",
        text = advice,
        epistemic = DecisionAssuranceEpistemicStatus.RECOMMENDATION,
        ids = listOf("criterion-monthly-cost-headroom"),
      )
    }
    /**
     * Unlike headroom, the commitment remainder is passed to `describe` even when its value is
     * null. Whatever that returns decides whether an item is added.
     */
    val commitment = brief.metrics.singleOrNull { listed -> listed.id == "commitment-monthly-cost-remainder" }
    val commitmentAdvice = commitment
      ?.let { remainder -> FinancialCommitmentComparison.describe(remainder.value) }
    /**
     * The commitment item cites `FinancialCommitmentComparison.metricIds`. Each of those ids must
     * be a metric in this brief, or `item` throws.
     */
    commitmentAdvice
      ?.let { advice ->
        recommendationItems.add(
          0,
          item(
            label = "Separate commitment capacity comparison",
            text = advice,
            epistemic = DecisionAssuranceEpistemicStatus.RECOMMENDATION,
            ids = FinancialCommitmentComparison.metricIds,
          ),
        )
      }
    /**
     * Liquidity advice is picked out by an exact match on the cash-flow projection's metric id
     * list. Duplicate matches yield no item.
     */
    val liquidityAdvice = brief.advice
      .singleOrNull { advice -> advice.metricIds == FinancialCashFlowProjection.metricIds }
    /**
     * `single` throws if the brief has this advice but no "projection-ending-cash" metric. A null
     * projection value marks the item UNKNOWN.
     */
    val liquidityAdviceItem = liquidityAdvice?.let { advice ->
      val projection = brief.metrics.single { listed -> listed.id == "projection-ending-cash" }
      item(
        label = "Operating cash-flow sensitivity",
        text = advice.rationale,
        epistemic = if (projection.value == null) DecisionAssuranceEpistemicStatus.UNKNOWN else DecisionAssuranceEpistemicStatus.SIMULATION,
        ids = advice.metricIds,
      )
    }
    /**
     * The cash-buffer and operating-burn advice are each found by an exact one-element id list.
     * Two matching advice entries give null, and so no item.
     */
    val cashBufferAdvice = brief.advice.singleOrNull { advice -> advice.metricIds == listOf("cash") }
    val cashBufferAdviceItem = cashBufferAdvice?.let { advice ->
      item(
        label = "Imported cash-buffer warning",
        text = advice.rationale,
        epistemic = DecisionAssuranceEpistemicStatus.HOST_DERIVED,
        ids = advice.metricIds,
      )
    }
    val operatingBurnAdvice = brief.advice.singleOrNull { advice -> advice.metricIds == listOf("net-monthly-burn") }
    val operatingBurnAdviceItem = operatingBurnAdvice?.let { advice ->
      item(
        label = "Imported operating-burn interpretation",
        text = advice.rationale,
        epistemic = DecisionAssuranceEpistemicStatus.HOST_DERIVED,
        ids = advice.metricIds,
      )
    }
    /**
     * Because the recency gap is always appended, the risks section's missing-information list is
     * never empty.
     */
    val inputGaps = (brief.missingInformation + recencyGap).distinct()
    /**
     * Risks are, in order: the brief's gaps, the recency gap, the brief's limitations, a
     * floor-dependent line, and a fixed caveat. They are deduplicated, so a brief limitation
     * repeating a gap appears once.
     */
    val risks = buildList {
      addAll(brief.missingInformation)
      add(recencyGap)
      addAll(brief.limitations)
      add(
        if (minimumRunway == null) {
          "No business risk tolerance, acceptable runway or pricing objective was supplied."
        } else {
          "The operator DEV floor is not validated company policy, adequate risk tolerance or a production mandate."
        },
      )
      add("Calculation correctness does not establish financial judgement or a suitable commercial decision.")
    }.distinct()
    /**
     * Follow-up text has a fixed refresh sentence, then a second sentence that depends on whether
     * a floor was set.
     */
    val followUp = "After the next relevant synthetic import, recompute the same methods, compare the source snapshot and review changed or still-unknown figures. " +
      if (minimumRunway == null) {
        "No financial target, review date or accountable action owner was supplied."
      } else {
        "Recheck the same operator-supplied DEV floor, without treating it as validated company policy. A validated financial outcome, decision review date and accountable owner remain unspecified."
      }

    /**
     * Eight sections in fixed order. Only the authority section is COMPLETE. The
     * supporting-evidence, alternatives, implications and recommendation sections become MISSING
     * when their item list is empty. The others are always PARTIAL.
     */
    val sections = listOf(
      section(
        DecisionAssuranceSection.DECISION_OR_QUESTION,
        DecisionAssuranceSectionStatus.PARTIAL,
        listOf(
          item(
            "${if (operatorQuestion == null) "Operator-selected calculation focus" else if (intakeMetadata != null) "Operator question matched to a bounded template" else "Operator-provided question, not interpreted"}",
            question,
            DecisionAssuranceEpistemicStatus.HOST_DERIVED,
          ),
        ),
        listOf(questionGap),
      ),
      section(
        DecisionAssuranceSection.VERIFIED_SUPPORTING_EVIDENCE,
        if (figures.isEmpty()) DecisionAssuranceSectionStatus.MISSING else DecisionAssuranceSectionStatus.PARTIAL,
        figures,
        listOf(
          "These are calculations over synthetic assumptions, not independently verified company facts.",
          "Lineage binds the complete imported snapshot, not an operand-level derivation.",
        ),
      ),
      section(
        DecisionAssuranceSection.ALTERNATIVES_AND_TRADE_OFFS,
        if (alternatives.isEmpty()) DecisionAssuranceSectionStatus.MISSING else DecisionAssuranceSectionStatus.PARTIAL,
        alternatives,
        listOf("Operational feasibility and commercial trade-offs have not been established."),
      ),
      section(
        DecisionAssuranceSection.COMMERCIAL_AND_FINANCIAL_IMPLICATIONS,
        if (figures.isEmpty()) DecisionAssuranceSectionStatus.MISSING else DecisionAssuranceSectionStatus.PARTIAL,
        figures + policyItems + revenueAssumptions,
        listOf("Revenue effects, cash timing and full-company financial coverage are not established."),
      ),
      section(
        DecisionAssuranceSection.RISKS_UNCERTAINTY_AND_MISSING_INFORMATION,
        DecisionAssuranceSectionStatus.PARTIAL,
        risks.map { risk -> item("Uncertainty or limitation", risk, DecisionAssuranceEpistemicStatus.UNKNOWN) } +
          item(
            label = "Imported record dates (full snapshot)",
            text = "$importedRecordDateSummary. Recorded dates do not establish complete-period coverage or current cash. Budget dates are not transaction dates; recalculation does not refresh financial evidence.",
            epistemic = DecisionAssuranceEpistemicStatus.HOST_DERIVED,
            ids = brief.metrics.map { metric -> metric.id },
          ) + listOfNotNull(
            liquidityAdviceItem,
            cashBufferAdviceItem,
            operatingBurnAdviceItem,
          ),
        inputGaps,
      ),
      section(
        DecisionAssuranceSection.RECOMMENDED_ACTION_AND_RATIONALE,
        if (recommendationItems.isEmpty()) DecisionAssuranceSectionStatus.MISSING else DecisionAssuranceSectionStatus.PARTIAL,
        recommendationItems,
        listOf("Recommendations are deterministic DEV guidance, not validated financial judgement."),
      ),
      section(
        DecisionAssuranceSection.REQUIRED_APPROVALS_AND_AUTHORITY,
        DecisionAssuranceSectionStatus.COMPLETE,
        listOf(
          item(
            "Read-only development boundary",
            "Existing synthetic DEV authority permits this exploration. This report grants no spending, pricing, production, customer-facing or autonomous financial-action authority.",
            DecisionAssuranceEpistemicStatus.HOST_DERIVED,
          ),
        ),
      ),
      section(
        DecisionAssuranceSection.EXPECTED_OUTCOMES_AND_FOLLOW_UP,
        DecisionAssuranceSectionStatus.PARTIAL,
        listOf(
          item(
            "Evidence refresh and comparison",
            followUp,
            DecisionAssuranceEpistemicStatus.RECOMMENDATION,
            brief.metrics.map { metric -> metric.id },
          ),
        ),
        listOf(
          if (minimumRunway == null) {
            "Financial outcome, measurable target, review date and action owner are unspecified."
          } else {
            "The DEV floor is a comparison criterion, not a validated financial outcome; review date and action owner remain unspecified."
          },
        ),
      ),
    )
    /**
     * Counts metrics with values. The summary reports the rest as unknown, so 5 metrics with 1
     * null value give "4 … 1 unknown".
     */
    val known = brief.metrics.count { it.value != null }
    // First available next step by priority; the headroom advice is only appended without a commitment metric.
    val recommendation = commitmentAdvice
      ?: comparisonAdvice
      ?: cashBufferAdvice?.proposedNextStep
      ?: operatingBurnAdvice?.proposedNextStep
      ?: runwayAdvice
      ?: brief.advice.firstOrNull()?.proposedNextStep
      ?: "Resolve missing inputs before a recommendation."
    /**
     * Plain-text counterpart of the sections, one line per section name, after a fixed banner.
     * `trim` removes the final newline.
     */
    val legacySummary = buildString {
      appendLine("SYNTHETIC DEV - NOT CERTIFIED. Deterministic guidance, not model judgement.")
      append("${DecisionAssuranceSection.DECISION_OR_QUESTION}: $question ")
      appendLine(
        when {
          operatorQuestion == null -> "Business objective not supplied."
          intakeMetadata != null -> "Matched bounded question template '${intakeMetadata.templateId}' to ${intakeMetadata.objective}; this is not general language understanding or established financial suitability. Current cost multiplier=${brief.request.costMultiplier}${brief.request.revenueMultiplier?.let { "; DEV revenue multiplier=$it" }.orEmpty()}."
          else -> "Operator text recorded, not understood or answered by this calculation. Explicit focus=${brief.request.focus}; cost multiplier=${brief.request.costMultiplier}${brief.request.revenueMultiplier?.let { "; DEV revenue multiplier=$it" }.orEmpty()}."
        },
      )
      appendLine("${DecisionAssuranceSection.VERIFIED_SUPPORTING_EVIDENCE}: $known calculated/simulated figures; ${brief.metrics.size - known} unknown. Full synthetic snapshot ${brief.sourceSnapshotSha256}. Calculation time (UTC)=${brief.analysis.computedAt}; recorded input dates (full snapshot): $importedRecordDateSummary. Calculation freshness is not financial input recency.")
      appendLine("${DecisionAssuranceSection.ALTERNATIVES_AND_TRADE_OFFS}: Compare the imported baseline and requested sensitivities where available; feasibility is unproven.")
      appendLine("${DecisionAssuranceSection.COMMERCIAL_AND_FINANCIAL_IMPLICATIONS}: Inspect the source-linked table with its units/currencies; gross margin is not profitability and a budget variance is not spending authority. No full-company financial outcome is established.")
      appendLine("${DecisionAssuranceSection.RISKS_UNCERTAINTY_AND_MISSING_INFORMATION}: ${inputGaps.size} reported input gaps. ${inputGaps.joinToString("; ")} Completeness, cash timing and financial suitability remain unverified.${liquidityAdvice?.let { " " + it.rationale }.orEmpty()}${cashBufferAdvice?.let { " " + it.rationale }.orEmpty()}${operatingBurnAdvice?.let { " " + it.rationale }.orEmpty()}")
      // The liquidity next step comes first, then the single prioritised recommendation. Headroom
      // advice is added only when no commitment metric exists, so it never sits next to commitment
      // text.
      appendLine("${DecisionAssuranceSection.RECOMMENDED_ACTION_AND_RATIONALE}: ${listOfNotNull(liquidityAdvice?.proposedNextStep, recommendation, if (commitment == null) criterionAdvice else null).joinToString(" ")}")
      appendLine("${DecisionAssuranceSection.REQUIRED_APPROVALS_AND_AUTHORITY}: Read-only synthetic DEV only; no financial-action or production authority granted.")
      appendLine("${DecisionAssuranceSection.EXPECTED_OUTCOMES_AND_FOLLOW_UP}: ${if (minimumRunway == null) "Refresh imports and compare the same metrics; financial target, review date and owner are unspecified." else "Refresh imports and recheck the same operator DEV floor; validated outcome, review date and owner remain unspecified."}")
    }.trim()
    /**
     * `questionOrigin` uses the same three-way split as the question item's label. `evidence` is
     * copied into a new list. `builtAt` repeats the brief's calculation time instead of the clock,
     * so identical inputs give identical reports.
     */
    val unsigned = Report(
      tenantId = ctx.tenantId,
      companyId = ctx.customerId,
      dataset = dataset,
      questionOrigin = if (operatorQuestion == null) {
        "OPERATOR_SELECTED_FOCUS_NOT_BUSINESS_OBJECTIVE"
      } else if (intakeMetadata != null) {
        "OPERATOR_QUESTION_BOUNDED_TEMPLATE"
      } else {
        "OPERATOR_PROVIDED_QUESTION_NOT_INTERPRETED"
      },
      inputBriefSha256 = ExecutiveRecommendationValidator.sha256(
        json.encodeToString(CalderDevelopmentBriefService.Brief.serializer(), brief),
      ),
      sourceSnapshotSha256 = brief.sourceSnapshotSha256,
      sections = sections,
      evidence = evidence.toList(),
      summary = legacySummary,
      builtAt = Instant.parse(brief.analysis.computedAt),
    )
    /**
     * The report hash is computed over the encoding of `unsigned`, whose hash field is still at
     * its default. Recomputing it means resetting that field first and encoding with the same
     * `json` settings.
     */
    return unsigned.copy(
      reportSha256 = ExecutiveRecommendationValidator.sha256(json.encodeToString(Report.serializer(), unsigned)),
    )
  }

  /**
   * Delegates the floor comparison for one runway metric to the planner. The metric's value is
   * passed even when it is null.
   */
  private fun buildComparison(
    metric: CalderDevelopmentBriefService.Metric,
    minimumRunwayMonths: BigDecimal,
  ): ExecutiveFinancialRunwayComparison = FinancialDecisionMethodPlanner.compareRunway(
    metric.value,
    minimumRunwayMonths,
  )
}
