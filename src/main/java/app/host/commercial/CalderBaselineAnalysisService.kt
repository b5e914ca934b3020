/*
 * Builds a financial baseline for one tenant from imported rows. Cash comes from the latest
 * BALANCE rows per currency, and monthly revenue, direct-cost and opex averages come from
 * TRANSACTION rows. From those it derives gross margin, net burn, runway, a cost and revenue
 * scenario runway, and budget variances from BUDGET rows. Every gap is appended to an ordered
 * `unknowns` list instead of producing a number. The public `analyze` reads rows and may persist a
 * runway fact and unknown claims, while the development entry points require the RUNTIME_PROOF
 * environment and never persist. Input with several currency codes is also recalculated once per
 * currency.
 */
package app.host.commercial

import app.host.executive.FinancialCashFlowProjection
import app.shared.domain.FactClassification
import app.shared.domain.FactSourceType
import app.shared.domain.FinanceDomain
import app.shared.domain.TenantContext
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Currency
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.serialization.Serializable

/**
 * The repeatable Calder baseline analysis, run over tenant-scoped imported rows.
 *
 * Every figure carries its unit and calculation basis, and the service refuses to compute a
 * meaningless ratio rather than faking one. Anything it cannot ground is returned as an explicit
 * `unknown`, never an invented value. When persistence is requested, the runway figure is
 * registered as a fact referencing the imported rows, and missing cash/revenue evidence is
 * registered as unknown.
 */
class CalderBaselineAnalysisService(
    private val imports: FinanceImportService,
    private val facts: CompanyRealityFinanceService,
) {
    /**
     * Matched with `matches`, so the whole label must be four digits, a dash and a month 01–12;
     * "2024-13", "2024-1" or "2024-Q1" fail and withhold every monthly figure.
     */
    private val reportingMonth = Regex("[0-9]{4}-(?:0[1-9]|1[0-2])")

    /**
     * An unknown figure has a null value and `unknown = true`; known values come from `money()`,
     * so they are plain two-decimal strings such as "1500.00" that `decimal()` parses back without
     * loss.
     */
    @Serializable
    data class Figure(
        /** Decimal string for money/number; null when refused. Use [decimal] for arithmetic. */
        val value: String?,
        val currency: String,
        val unknown: Boolean = false,
        val basis: String,
    ) {
        /** Parses [value] back into a BigDecimal for arithmetic; null for an unknown figure. */
        fun decimal(): BigDecimal? = value?.let { BigDecimal(it) }
    }

    /**
     * `actual` is the absolute sum of matching TRANSACTION rows, and `variance` is actual minus
     * budget, so positive means spend above budget; both are null when the currency is unsupported
     * or no transaction row matches.
     */
    @Serializable
    data class BudgetVariance(
        val category: String,
        val period: String,
        val budget: String,
        val actual: String?,
        val variance: String?,
        val currency: String,
    )

    /**
     * Per-currency cash and monthly figures, present when imported rows carry more than one
     * currency code so the single [BaselineAnalysis] roll-up is never the whole truth.
     */
    @Serializable
    data class CurrencyBaseline(
        val cash: Figure,
        val revenue: Figure,
        val directCosts: Figure,
        val opex: Figure,
    )

    /**
     * The serialized result; `currency` is "UNK" unless every row shares one supported ISO code,
     * and in that case every cash and flow figure is unknown.
     */
    @Serializable
    data class BaselineAnalysis(
        val tenantId: String,
        val currency: String,
        val cash: Figure,
        val monthlyRevenue: Figure,
        val monthlyDirectCosts: Figure,
        val monthlyOpex: Figure,
        val grossMarginPercent: Figure,
        val netMonthlyBurn: Figure,
        val runwayMonths: Figure,
        val budgetVariances: List<BudgetVariance>,
        val scenarioDescription: String,
        val scenarioRunwayMonths: Figure,
        val unknowns: List<String>,
        val evidenceRefs: List<String>,
        val computedAt: String,
        val traceId: String,
        /**
         * Imported cash subtotal per balance currency, keyed by the currency code as imported.
         * Unsupported or date-ambiguous currencies are reported as unknown figures.
         */
        val cashByCurrency: Map<String, Figure> = emptyMap(),
        /**
         * The completeness/verification limits behind these figures, spelled out so a
         * downstream reader cannot mistake a derived number for proven company-wide fact.
         */
        val limitations: List<String> = emptyList(),
        /**
         * Per-currency cash/revenue/direct-cost/opex, keyed by the imported currency code.
         * Empty unless the imported rows carry more than one currency code.
         */
        val byCurrency: Map<String, CurrencyBaseline> = emptyMap(),
    )

    /**
     * `projectionBasis` is non-null only when `projectionGaps` is empty, so a caller can report
     * exactly which inputs blocked the projection.
     */
    data class Calculated(
        val baseline: BaselineAnalysis,
        val projectionBasis: FinancialCashFlowProjection.Basis?,
        val projectionGaps: List<String>,
    )

    /**
     * Reads the tenant's rows fresh and persists facts by default; the default multiplier 1.20
     * models costs 20% higher with revenue held flat.
     */
    fun analyze(
        ctx: TenantContext,
        scenarioCostMultiplier: BigDecimal = BigDecimal("1.20"),
        persistFacts: Boolean = true,
    ): BaselineAnalysis = analyzeRows(ctx, imports.rows(ctx), persistFacts, scenarioCostMultiplier)

    /** Calculates over the given rows without re-reading the imports. */
    internal fun analyzeRows(
        ctx: TenantContext,
        rows: List<FinanceImportService.StoredRow>,
        persistFacts: Boolean,
        scenarioCostMultiplier: BigDecimal = BigDecimal("1.20"),
    ): BaselineAnalysis = calculateRows(
        ctx,
        rows,
        persistFacts,
        scenarioCostMultiplier,
        scenarioRevenueMultiplier = null,
    ).baseline

    /**
     * Development-only sensitivity: scales costs by [scenarioCostMultiplier] and revenue by
     * [scenarioRevenueMultiplier] independently. Facts are never persisted.
     */
    internal fun analyzeDevelopmentRows(
        ctx: TenantContext,
        rows: List<FinanceImportService.StoredRow>,
        scenarioCostMultiplier: BigDecimal,
        scenarioRevenueMultiplier: BigDecimal,
    ): BaselineAnalysis {
        // Throws IllegalArgumentException before any calculation, so a revenue factor can never
        // reach a non-synthetic tenant; facts are not persisted either way.
        require(ctx.environment == "RUNTIME_PROOF") {
            "Revenue sensitivity requires the synthetic runtime-proof environment"
        }
        return calculateRows(
            ctx,
            rows,
            persistFacts = false,
            scenarioCostMultiplier = scenarioCostMultiplier,
            scenarioRevenueMultiplier = scenarioRevenueMultiplier,
        ).baseline
    }

    /** Returns the baseline and the monthly cash-flow projection from the same development rows. */
    internal fun analyzeDevelopmentProjectionRows(
        ctx: TenantContext,
        rows: List<FinanceImportService.StoredRow>,
        scenarioCostMultiplier: BigDecimal,
        scenarioRevenueMultiplier: BigDecimal?,
        months: Int,
    ): Pair<BaselineAnalysis, FinancialCashFlowProjection.Report> {
        require(ctx.environment == "RUNTIME_PROOF") {
            "Cash-flow sensitivity requires the synthetic runtime-proof environment"
        }
        // Persistence is off here, so a sensitivity run registers neither the runway fact nor
        // unknown claims.
        val calculated = calculateRows(ctx, rows, false, scenarioCostMultiplier, scenarioRevenueMultiplier)
        val baseline = calculated.baseline
        val basis = calculated.projectionBasis
        // A missing revenue factor means flat revenue, matching how the scenario runway treats a
        // null multiplier.
        val effectiveRevenueMultiplier = scenarioRevenueMultiplier ?: BigDecimal.ONE
        // The basis may be null; the projection then receives the gap list explaining which inputs
        // were missing.
        return baseline to FinancialCashFlowProjection.calculate(
            basis,
            months,
            scenarioCostMultiplier,
            effectiveRevenueMultiplier,
            calculated.projectionGaps,
        )
    }

    /** Returns the full development scenario calculation without persisting facts. */
    internal fun analyzeDevelopmentScenarioRows(
        ctx: TenantContext,
        rows: List<FinanceImportService.StoredRow>,
        scenarioCostMultiplier: BigDecimal,
        scenarioRevenueMultiplier: BigDecimal?,
    ): Calculated {
        // Same environment gate as the other development entry points; the caller gets the basis
        // and gaps along with the baseline.
        require(ctx.environment == "RUNTIME_PROOF") {
            "Scenario alternatives require the synthetic runtime-proof environment"
        }
        return calculateRows(ctx, rows, false, scenarioCostMultiplier, scenarioRevenueMultiplier)
    }

    /**
     * Steps run in a fixed order: currency first, because cash, totals and the projection all
     * depend on it, then cash, flows, margin, runway, budgets, scenario and persistence.
     * `unknowns` therefore lists gaps in that order.
     */
    private fun calculateRows(
        ctx: TenantContext,
        rows: List<FinanceImportService.StoredRow>,
        persistFacts: Boolean,
        scenarioCostMultiplier: BigDecimal,
        scenarioRevenueMultiplier: BigDecimal?,
    ): Calculated {
        // Generated per call, so each per-currency recalculation below gets its own trace id,
        // distinct from the outer one.
        val traceId = UUID.randomUUID().toString()
        val unknowns = mutableListOf<String>()
        // Every row, of any record type, becomes an evidence reference; only the first is attached
        // to the persisted runway fact.
        val evidenceRefs = rows.map { "row:${it.sourceRef}" }
        require(scenarioCostMultiplier >= BigDecimal.ZERO) { "scenario cost multiplier must not be negative" }
        require(scenarioRevenueMultiplier == null || scenarioRevenueMultiplier >= BigDecimal.ZERO) {
            "scenario revenue multiplier must not be negative"
        }

        // Examples: rows all "USD" give USD; "USD" and "EUR" give two distinct codes, so
        // `singleOrNull` is null and the result is UNK; no rows, or only "XXX", also give UNK.
        val currency = rows.map { it.currency }.distinct().singleOrNull()
            ?.takeIf(::supportedCurrency)
            ?: "UNK".also {
                // Multi-currency activity cannot be summed without verified FX: refuse, don't fake a total.
                unknowns += "single-currency assumption (mixed or absent currencies in source)"
            }

        // Sums signed amounts of TRANSACTION rows per period label; callers take the absolute
        // value for costs, so a refund inside a period nets against charges before the sign is
        // dropped.
        fun monthlySum(predicate: (FinanceImportService.StoredRow) -> Boolean) =
            rows.filter { it.recordType == "TRANSACTION" && predicate(it) }
                .groupBy { it.period }
                .mapValues { it.value.fold(BigDecimal.ZERO) { a, r -> a + BigDecimal(r.amount) } }

        // A null value becomes an unknown figure that keeps its basis text, so readers still see
        // what would have been computed.
        fun fig(value: BigDecimal?, cur: String, basis: String) =
            if (value == null) Figure(null, cur, unknown = true, basis = basis)
            else Figure(value.money(), cur, false, basis)

        // Only called under `persistFacts`, so development runs and per-currency recalculations
        // never write unknown claims.
        fun registerUnknown(domain: FinanceDomain, claim: String) = facts.registerUnknown(ctx, domain, claim)

        // --- Cash: latest snapshot per currency from BALANCE rows ---
        val balances = rows.filter { it.recordType == "BALANCE" }
        // The latest period is the maximum label by string order, which matches chronological
        // order only for zero-padded YYYY-MM labels.
        val latestBalances = balances.groupBy { it.currency }.mapValues { (_, rs) ->
            val latest = rs.maxOf { it.period }
            // Keeps every row of that latest period, so several accounts in the same month are
            // summed into one subtotal.
            rs.filter { it.period == latest }
        }
        // A month can contain several imported balance batches. Accepting all of them as one
        // "cash position" would turn same-period amounts into a double-count.
        val ambiguousCashCurrencies = latestBalances.filterValues { current ->
            current.map { it.date }.distinct().size > 1
        }.mapValues { (code, current) ->
            "cash balance ($code @ ${current.first().period} has multiple recorded dates; " +
                "provide one reconciled as-of snapshot rather than adding historical balances)"
        }
        // Per-currency balance subtotals; unsupported or date-ambiguous currencies are withheld.
        val cashByCurrency = latestBalances.mapValues { (code, current) ->
            val latest = current.first().period
            // Records the row count and period so a subtotal can be traced back to the rows it
            // added up.
            val subtotalBasis = "imported balance subtotal from ${current.size} row(s) @ $latest; account coverage unverified"
            val ambiguousDate = ambiguousCashCurrencies[code]
            // The currency check comes first, so a code that is both unsupported and
            // date-ambiguous adds only the unsupported-currency unknown.
            when {
                !supportedCurrency(code) -> {
                    unknowns += "cash subtotal (unsupported or missing currency '$code')"
                    Figure(
                        null,
                        code,
                        unknown = true,
                        basis = "cash subtotal withheld: unsupported or missing currency; $subtotalBasis"
                    )
                }
                ambiguousDate != null -> {
                    unknowns += ambiguousDate
                    Figure(
                        null,
                        code,
                        unknown = true,
                        basis = "cash subtotal withheld: $ambiguousDate; $subtotalBasis"
                    )
                }
                else -> {
                    // Only reached for a supported code whose latest rows share a single date.
                    val total = current.fold(BigDecimal.ZERO) { a, r -> a + BigDecimal(r.amount) }
                    Figure(total.money(), code, unknown = false, basis = subtotalBasis)
                }
            }
        }

        // For UNK no group normally matches, so this is empty unless rows literally carry the code
        // "UNK".
        val selectedCashRows = latestBalances[currency] ?: emptyList()
        val latestBalPeriod = selectedCashRows.firstOrNull()?.period
        // Null when the currency is UNK, no BALANCE rows exist, or the latest rows span several
        // dates; runway and the projection both depend on this null.
        val cashSubtotal = selectedCashRows.takeIf {
            currency != "UNK" && it.isNotEmpty() && currency !in ambiguousCashCurrencies
        }?.fold(BigDecimal.ZERO) { a, r -> a + BigDecimal(r.amount) }
        val cash = if (cashSubtotal == null) {
            // Refuse to invent a single cash number when currency or date evidence is ambiguous.
            val gapReason = when {
                currency == "UNK" -> "consolidated cash (currency evidence or verified FX missing)"
                currency in ambiguousCashCurrencies -> ambiguousCashCurrencies.getValue(currency)
                else -> "cash balance (no BALANCE rows imported)"
            }
            // The date-ambiguity reason may already have been added by the per-currency loop
            // above, so this check keeps it from appearing twice.
            if (gapReason !in unknowns) unknowns += gapReason
            // Registered even when the per-currency map already has a figure, because the claim
            // concerns the single consolidated cash number.
            if (persistFacts) registerUnknown(FinanceDomain.CASH, "$gapReason is unknown")
            Figure(
                value = null,
                currency = currency,
                unknown = true,
                basis = when {
                    currency == "UNK" -> "consolidated cash unavailable without verified currency conversion"
                    currency in ambiguousCashCurrencies -> gapReason
                    else -> "no BALANCE rows"
                }
            )
        } else {
            // `latestBalPeriod` cannot be null here, since a non-null subtotal needs at least one
            // selected row.
            Figure(cashSubtotal.money(), currency, unknown = false,
                basis = "imported balance subtotal @ $latestBalPeriod; account coverage unverified")
        }

        // --- Flow metrics: monthly averages from TRANSACTION rows ---
        val revenueByPeriod = monthlySum { it.category.startsWith("revenue") }
        // Cost amounts are compared by magnitude, whatever sign the import used.
        val directByPeriod = monthlySum { it.category.startsWith("direct-cost") }.mapValues { it.value.abs() }
        // Opex is every transaction category starting with neither "revenue" nor "direct-cost", so
        // unrecognised categories count as operating cost.
        val opexByPeriod = monthlySum { !it.category.startsWith("revenue") && !it.category.startsWith("direct-cost") }
            .mapValues { it.value.abs() }
        // The union of all periods is the denominator for every average, so a metric missing in
        // any one period cannot be averaged.
        val periods = (revenueByPeriod.keys + directByPeriod.keys + opexByPeriod.keys).sorted()
        // False for an empty period list, which withholds averages, runway and the scenario even
        // though the cadence unknown is only added for non-empty lists.
        val monthlyPeriodsKnown = periods.isNotEmpty() && periods.all { reportingMonth.matches(it) }
        if (periods.isNotEmpty() && !monthlyPeriodsKnown) {
            unknowns += "monthly cadence (reporting periods do not identify canonical YYYY-MM months; no cadence conversion inferred)"
        }
        // Used both to average totals and to rescale runway; it counts labels present, not
        // calendar months elapsed.
        val periodCount = BigDecimal(periods.size)

        // Sum over every period, or null when the currency is unknown or any period lacks this metric.
        fun total(byPeriod: Map<String, BigDecimal>): BigDecimal? =
            if (currency == "UNK" || periods.isEmpty() || periods.any { it !in byPeriod }) null
            else periods.fold(BigDecimal.ZERO) { a, p -> a + byPeriod.getValue(p) }

        // Example: a total of 1000 over 3 periods gives 333.33; totals are kept at full precision
        // and rounded only here.
        fun average(total: BigDecimal?): BigDecimal? =
            if (monthlyPeriodsKnown) total?.divide(periodCount, 2, RoundingMode.HALF_UP) else null

        // Withheld monthly figures keep their basis and gain a suffix explaining why the cadence
        // was rejected.
        fun monthlyFig(value: BigDecimal?, unit: String, basis: String) =
            fig(value, unit,
                if (monthlyPeriodsKnown) basis
                else "$basis; withheld: canonical YYYY-MM reporting periods required for monthly cadence")

        // Example: periods 2024-01 and 2024-02 with revenue only in 2024-01 make `revenueTotal`
        // null, so revenue, margin, burn, runway and the projection basis all become unknown.
        val revenueTotal = total(revenueByPeriod)
        val directTotal = total(directByPeriod)
        val opexTotal = total(opexByPeriod)
        val revenue = average(revenueTotal)
        val direct = average(directTotal)
        val opex = average(opexTotal)
        // Only revenue gaps are persisted as claims; direct-cost and opex gaps are added to
        // `unknowns` only.
        if (revenue == null || revenueByPeriod.isEmpty()) {
            unknowns += "monthly revenue (currency or category/period evidence incomplete)"
            if (persistFacts) {
                registerUnknown(FinanceDomain.REVENUE, "monthly revenue unknown: currency or category/period evidence incomplete")
            }
        }
        if (direct == null) unknowns += "direct costs (missing currency or category/period evidence)"
        if (opex == null) unknowns += "operating costs (missing currency or category/period evidence)"

        // Uses totals rather than averages, giving the same ratio without the cadence requirement;
        // example: revenue 10000 and direct 4000 give 60.00.
        val grossMargin = if (revenueTotal != null && revenueTotal > BigDecimal.ZERO && directTotal != null)
            ((revenueTotal - directTotal) * BigDecimal(100)).divide(revenueTotal, 2, RoundingMode.HALF_UP)
        else { unknowns += "gross margin (zero/unknown revenue or missing direct-cost evidence)"; null }
        // Positive means costs exceed revenue; zero or negative means no burn, and runway is then
        // reported unknown rather than infinite.
        val netBurnTotal = if (directTotal != null && opexTotal != null && revenueTotal != null)
            (directTotal + opexTotal) - revenueTotal else null
        val runwayUnknownReason = "runway (monthly cadence unavailable, unknown or negative cash, or non-positive net burn)"
        // Multiplying cash by the period count equals dividing by the average burn without
        // rounding the average first; example: cash 12000, 3 periods and total burn 9000 give 4.00
        // months.
        val runway = if (monthlyPeriodsKnown && netBurnTotal != null && netBurnTotal > BigDecimal.ZERO &&
            cashSubtotal != null && cashSubtotal >= BigDecimal.ZERO)
            (cashSubtotal * periodCount).divide(netBurnTotal, 2, RoundingMode.HALF_UP)
        else { unknowns += runwayUnknownReason; null }
        // Both successful and withheld runways go through `monthlyFig`, so the unit is always
        // "months".
        val runwayFig = monthlyFig(runway, "months", "cash / net monthly burn")

        // --- Budget variances + deterministic scenario ---
        val budgets = rows.filter { it.recordType == "BUDGET" }
        // Keyed by category, period and currency, so budgets in different currencies never
        // combine.
        val budgetByCatPeriod = budgets.groupBy { Triple(it.category, it.period, it.currency) }
            .mapValues { it.value.fold(BigDecimal.ZERO) { a, r -> a + BigDecimal(r.amount) } }
        // Actuals are absolute sums per key, comparable to budgets entered with either sign.
        val actualByCatPeriod = rows.filter { it.recordType == "TRANSACTION" }
            .groupBy { Triple(it.category, it.period, it.currency) }
            .mapValues { it.value.fold(BigDecimal.ZERO) { a, r -> a + BigDecimal(r.amount) }.abs() }
        // A supported-currency budget with no matching transactions gets a null actual without
        // adding an unknown.
        val variances = budgetByCatPeriod.map { (key, bud) ->
            val actual = if (supportedCurrency(key.third)) actualByCatPeriod[key] else {
                unknowns += "budget actual/variance (unsupported or missing currency '${key.third}' for ${key.first} @ ${key.second})"
                null
            }
            BudgetVariance(
                category = key.first,
                period = key.second,
                budget = bud.money(),
                actual = actual?.money(),
                variance = actual?.let { (it - bud).money() },
                currency = key.third,
            )
        }.sortedBy { "${it.period}/${it.category}" }

        // Example: direct plus opex 15000, revenue 6000, factor 1.20 and flat revenue give a burn
        // of 18000 − 6000 = 12000; with cash 12000 over 3 periods that is 36000 / 12000 = 3.00
        // months. A base burn of zero or less is allowed here.
        val scenarioRunway = if (monthlyPeriodsKnown && directTotal != null && opexTotal != null &&
            revenueTotal != null && cashSubtotal != null && cashSubtotal >= BigDecimal.ZERO) {
            val scenarioRevenue = revenueTotal * (scenarioRevenueMultiplier ?: BigDecimal.ONE)
            val scenarioBurn = (directTotal + opexTotal) * scenarioCostMultiplier - scenarioRevenue
            if (scenarioBurn > BigDecimal.ZERO)
                (cashSubtotal * periodCount).divide(scenarioBurn, 2, RoundingMode.HALF_UP)
            else { unknowns += "scenario runway (non-positive scenario net burn; no finite cash runway)"; null }
        } else {
            unknowns += "scenario runway (monthly cadence unavailable, missing cost, revenue or cash evidence, or negative cash)"
            null
        }
        // For example "costs x1.20, revenue flat"; a revenue factor is labelled as an operator
        // assumption.
        val scenarioDescription = buildString {
            append("costs x"); append(scenarioCostMultiplier); append(", ")
            append(if (scenarioRevenueMultiplier == null) "revenue flat"
            else "revenue x$scenarioRevenueMultiplier (operator DEV assumption, not a forecast)")
        }

        // Runway is recorded as UNKNOWN with confidence 0 or INFERRED with confidence 90, citing
        // only the first row reference.
        if (persistFacts) {
            facts.registerFact(
                ctx,
                FinanceDomain.RUNWAY,
                if (runwayFig.unknown) "$runwayUnknownReason is unknown" else "runway ${runwayFig.value} months",
                if (runwayFig.unknown) FactClassification.UNKNOWN else FactClassification.INFERRED,
                "calder-baseline-analysis",
                FactSourceType.EXECUTIVE_INFERENCE,
                "calder",
                evidenceRefs.firstOrNull(),
                if (runwayFig.unknown) 0 else 90,
                traceId = traceId,
            )
        }

        // The projection basis is only built when every input it needs is known.
        val projectionGaps = buildList {
            // Each entry matches one null that would stop the basis being built, which is what
            // makes the `requireNotNull` calls below succeed.
            if (currency == "UNK") add("Verified single currency")
            if (!monthlyPeriodsKnown) add("Canonical monthly reporting cadence")
            // A date-ambiguous cash currency reports its specific reason instead of the generic
            // missing-balance gap.
            if (cashSubtotal == null) add(ambiguousCashCurrencies[currency] ?: "Imported cash balance")
            if (revenueTotal == null) add("Complete imported monthly revenue")
            if (directTotal == null || opexTotal == null) add("Complete imported direct and operating costs")
        }
        // Costs are passed as one total (direct plus opex) alongside revenue and the period count
        // for the projection.
        val projectionBasis = projectionGaps.takeIf(List<String>::isEmpty)?.let {
            FinancialCashFlowProjection.Basis(
                requireNotNull(cashSubtotal),
                requireNotNull(revenueTotal),
                requireNotNull(directTotal) + requireNotNull(opexTotal),
                periods.size,
                currency,
            )
        }

        // Unknowns, cash and per-currency figures are all gathered above, so the result is
        // assembled only at the end.
        return Calculated(BaselineAnalysis(
            tenantId = ctx.tenantId,
            currency = currency,
            cash = cash,
            monthlyRevenue = monthlyFig(
                revenue,
                currency,
                "avg monthly revenue over ${periods.size} period(s)",
            ),
            monthlyDirectCosts = monthlyFig(
                direct,
                currency,
                "avg monthly direct costs over ${periods.size} period(s)",
            ),
            monthlyOpex = monthlyFig(
                opex,
                currency,
                "avg monthly opex over ${periods.size} period(s)",
            ),
            grossMarginPercent = fig(grossMargin, "%", "(revenue - direct) / revenue * 100"),
            netMonthlyBurn = monthlyFig(average(netBurnTotal), currency, "direct + opex - revenue (monthly avg)"),
            runwayMonths = runwayFig,
            budgetVariances = variances,
            scenarioDescription = scenarioDescription,
            scenarioRunwayMonths = monthlyFig(scenarioRunway, "months",
                "cash / (costs x $scenarioCostMultiplier - revenue${if (scenarioRevenueMultiplier == null) "" else " x $scenarioRevenueMultiplier"})"),
            unknowns = unknowns,
            evidenceRefs = evidenceRefs,
            computedAt = Clock.System.now().toString(),
            traceId = traceId,
            cashByCurrency = cashByCurrency,
            limitations = listOf(
                "Figures describe imported rows only. Full-company account and ledger completeness is not verified.",
                "Calendar-month labels support monthly arithmetic, not complete-month coverage or contiguous reporting periods.",
                "Runway and scenarios are imported-data calculations, not independently accepted financial advice.",
            ) + if (scenarioRevenueMultiplier == null) emptyList() else listOf(
                "Scenario cost and revenue factors are explicit DEV assumptions, not forecasts or proven feasible operating changes.",
            ),
            // Each currency's rows are recalculated on their own, so no figure sums across currencies.
            byCurrency = rows.groupBy { it.currency }
                .takeIf { it.size > 1 }
                ?.mapValues { (_, currencyRows) ->
                    val analysis = calculateRows(
                        ctx,
                        currencyRows,
                        persistFacts = false,
                        scenarioCostMultiplier = scenarioCostMultiplier,
                        scenarioRevenueMultiplier = scenarioRevenueMultiplier,
                    ).baseline
                    // Each group holds one currency code, so its recursive run has an empty
                    // `byCurrency` and recursion stops after one level; its cash and flow figures
                    // come from that currency's rows alone.
                    CurrencyBaseline(
                        cash = analysis.cash,
                        revenue = analysis.monthlyRevenue,
                        directCosts = analysis.monthlyDirectCosts,
                        opex = analysis.monthlyOpex,
                    )
                }
                ?: emptyMap(),
        ), projectionBasis, projectionGaps)
    }

    /**
     * Requires three uppercase letters, excludes the "UNK" placeholder and "XXX", and asks
     * `java.util.Currency` to confirm the ISO code, treating its IllegalArgumentException as
     * unsupported.
     */
    private fun supportedCurrency(code: String): Boolean =
        code matches Regex("[A-Z]{3}") && code !in setOf("UNK", "XXX") && try {
            Currency.getInstance(code)
            true
        } catch (e: IllegalArgumentException) {
            false
        }

    /**
     * Rounds half-up to two decimals and avoids exponent notation, so a value of 1E+3 becomes
     * "1000.00".
     */
    private fun BigDecimal.money(): String = setScale(2, RoundingMode.HALF_UP).toPlainString()
}
