/*
 * Turns a free-text executive finance question into either a supported interpretation or a request
 * for clarification, and then into a decision request. It matches the text only against fixed
 * whole-question regexes: four plain templates plus four explicit what-if forms for a recurring
 * commitment, a revenue decline, a cost increase and a cost reduction. `interpret` and `decision`
 * both re-run the same pure matchers on the original question. `requireMatches` re-runs them on a
 * submitted request and rejects any interpretation or parameters that differ from what the
 * question itself yields.
 */
package app.host.executive

import app.shared.contracts.http.ExecutiveFinancialDecisionRequestDto
import app.shared.contracts.http.ExecutiveFinancialObjective
import app.shared.contracts.http.ExecutiveFinancialQuestionInterpretationDto
import app.shared.contracts.http.ExecutiveFinancialQuestionStatus
import app.shared.contracts.http.ExecutiveFinancialRecurringCommitmentDto
import java.math.BigDecimal
import java.util.Currency
import java.util.Locale

object FinancialQuestionIntake {
    /**
     * These ids are stored in each interpretation, and `requireMatches` compares them again, so
     * renaming one invalidates previously issued interpretations.
     */
    const val COMMITMENT_TEMPLATE_ID = "explicit-recurring-commitment"
    const val REVENUE_DECLINE_TEMPLATE_ID = "explicit-revenue-decline-runway"
    const val COST_INCREASE_TEMPLATE_ID = "explicit-cost-increase-runway"
    const val COST_REDUCTION_TEMPLATE_ID = "explicit-cost-reduction-runway"
    const val MAX_ANALYSIS_QUESTION_LENGTH = 512
    private data class Template(val id: String, val objective: ExecutiveFinancialObjective, val pattern: Regex)
    private val templates = listOf(
        Template("runway", ExecutiveFinancialObjective.RUNWAY_BUFFER, Regex("(?:what is|what's) (?:our|my|the) (?:cash )?runway|how (?:long|many months) (?:will|can) (?:our|my|the) cash last")),
        Template("hiring", ExecutiveFinancialObjective.HIRING_COMMITMENT, Regex("can we afford to hire|can (?:we|i) afford (?:a|another) (?:hire|employee)|should (?:we|i) hire")),
        Template("margin", ExecutiveFinancialObjective.PRICING_REVIEW, Regex("(?:what is|what's) (?:our|my|the) gross margin|(?:review|show|calculate) (?:our|my|the) gross margin")),
        Template("budget", ExecutiveFinancialObjective.BUDGET_RECONCILIATION, Regex("are we (?:over|under) budget|(?:review|show|reconcile) (?:our|my|the) budget(?: variance)?"))
    )
    private val limitations = listOf("Only a closed set of single English question templates is supported; this is not general language understanding.", "No figures, currencies, companies, periods, instructions or assumptions are extracted from question text.", "A new analysis starts with unchanged costs and revenues, no inferred runway criterion and no inferred projection horizon.", "Method routing does not establish complete accounts, hiring affordability, pricing suitability or permission to act.")
    /**
     * The backreference `\1` forces the upfront currency to repeat the monthly one. Each amount
     * has 1 to 12 integer digits and at most two decimals. An example that matches is "can we
     * afford eur 4000 per month with eur 1500.50 upfront while keeping 6 months of runway".
     */
    private val commitmentPattern = Regex("can (?:we|i) afford ([a-z]{3}) ([0-9]{1,12}(?:\\.[0-9]{1,2})?) per month with \\1 ([0-9]{1,12}(?:\\.[0-9]{1,2})?) upfront while keeping ([0-9]{1,12}(?:\\.[0-9]{1,2})?) months? of runway")
    // ISO currency codes, without the "unknown" and "no currency" placeholder codes
    private val currencies = Currency.getAvailableCurrencies().map { it.currencyCode }.toSet() - setOf("UNK", "XXX")
    private val commitmentLimitations = listOf(
        limitations.first(),
        "Only explicit matching ISO currency, monthly cost, upfront cost and positive runway criterion are extracted from this whole-question template.",
        "A new question analysis starts with unchanged imported operating costs and revenues; no projection horizon, cash timing or other assumption is inferred.",
        "Declared costs and criterion are operator assumptions, not verified quotes, company facts or policy.",
        limitations.last(),
    )
    private val revenueDeclinePattern =
        Regex("(?:what is|what's) (?:our|my|the) (?:cash )?runway if (?:our |my |the )?revenue (?:falls|declines|drops)(?: by)? ([0-9]{1,3}(?:\\.[0-9]{1,2})?)%")
    private val revenueDeclineLimitations = listOf(
        limitations.first(),
        "Only the explicit revenue decline percentage from 0 to 100, with at most two fractional digits, is interpreted.",
        "The revenue factor is an operator what-if assumption, not retrieved company evidence, a forecast or an expected outcome.",
        "Imported operating costs start unchanged; no cash amount, currency, runway criterion or projection horizon is inferred.",
        limitations.last(),
    )
    private val costIncreasePattern =
        Regex("(?:what is|what's) (?:our|my|the) (?:cash )?runway if (?:our |my |the )?costs (?:rise|increase)(?: by)? ([0-9]{1,3}(?:\\.[0-9]{1,2})?)%")
    private val costReductionPattern =
        Regex("(?:what is|what's) (?:our|my|the) (?:cash )?runway if (?:our |my |the )?costs (?:fall|decline|drop|decrease)(?: by)? ([0-9]{1,3}(?:\\.[0-9]{1,2})?)%")
    private val costIncreaseLimitations = costSensitivityLimitations("increase")
    /**
     * Reduction adds one extra limitation to the shared cost list, so it has one more entry than
     * the increase list.
     */
    private val costReductionLimitations = costSensitivityLimitations("reduction") +
        "Cost reductions require feasibility evidence; unmodeled effects on revenue, delivery, obligations and service quality remain unknown."
    private data class CommitmentQuestion(
        val proposal: ExecutiveFinancialRecurringCommitmentDto,
        val criterion: String,
    )
    private fun costSensitivityLimitations(direction: String) = listOf(
        limitations.first(),
        "Only the explicit cost $direction percentage from 0 to 100, with at most two fractional digits, is interpreted.",
        "The cost factor is an operator what-if assumption, not retrieved company evidence, a forecast or an expected outcome.",
        "All imported operating costs are scaled; revenue starts unchanged. No category-specific change, cash amount, currency, runway criterion or projection horizon is inferred.",
        limitations.last(),
    )

    /**
     * An example: "  Please What's  our runway?" becomes "what's our runway". Only one "?" and
     * then one "." are stripped, so "runway?." keeps its "?". Tabs never reach this code because
     * `interpret` rejects ISO control characters first.
     */
    private fun normalized(question: String): String = question.trim()
        .lowercase(Locale.ROOT)
        .removePrefix("please ")
        .removeSuffix("?")
        .removeSuffix(".")
        .trim()
        .replace(Regex(" +"), " ")
    /**
     * The amounts are kept exactly as written, so "1500.50" stays "1500.50". Zero monthly or
     * upfront costs pass, because only the runway criterion must be positive.
     */
    private fun commitment(question: String): CommitmentQuestion? {
        val match = commitmentPattern.matchEntire(normalized(question)) ?: return null
        val currency = match.groupValues[1].uppercase(Locale.ROOT)
        /**
         * The captured code is lowercase because of normalization, so it is uppercased before the
         * lookup. A three-letter word that is not a known code, or a criterion of "0", gives no
         * commitment.
         */
        if (currency !in currencies || BigDecimal(match.groupValues[4]).signum() <= 0) return null
        return CommitmentQuestion(
            proposal = ExecutiveFinancialRecurringCommitmentDto(
                monthlyCost = match.groupValues[2],
                upfrontCost = match.groupValues[3],
                currency = currency,
            ),
            criterion = match.groupValues[4],
        )
    }
    /**
     * The regex already limits the value to 3 integer digits and 2 decimals. This check
     * additionally rejects 100.01 to 999.99, so the result lies between 0 and 100 inclusive.
     */
    private fun percentage(question: String, pattern: Regex): BigDecimal? {
        val match = pattern.matchEntire(normalized(question)) ?: return null
        val percent = BigDecimal(match.groupValues[1])
        return percent.takeIf { it <= BigDecimal("100") }
    }

    /**
     * The factor is 1 minus the percent over 100, with trailing zeros stripped. For example, 12.5
     * gives 1 - 0.125 = "0.875", and 100 gives "0".
     */
    private fun revenueDecline(question: String): String? = percentage(question, revenueDeclinePattern)
        ?.let { (BigDecimal.ONE - it.movePointLeft(2)).stripTrailingZeros().toPlainString() }

    /**
     * For example, 10 gives 1.10, which becomes "1.1". The largest value, 100, gives "2".
     */
    private fun costIncrease(question: String): String? = percentage(question, costIncreasePattern)
        ?.let { (BigDecimal.ONE + it.movePointLeft(2)).stripTrailingZeros().toPlainString() }

    private fun costReduction(question: String): String? = percentage(question, costReductionPattern)
        ?.let { (BigDecimal.ONE - it.movePointLeft(2)).stripTrailingZeros().toPlainString() }

    /**
     * The results are ordered by precedence. Commitment wins, then revenue decline, then cost
     * increase, then cost reduction, then a plain template, and that order sets both the
     * `templateId` and the limitations.
     */
    fun interpret(question: String): ExecutiveFinancialQuestionInterpretationDto {
        // This fails with an exception for empty, over-long or multi-line input. Questions of 513
        // to 1024 characters still get a normal clarification result below.
        require(question.isNotBlank() && question.length <= 1024 && question.none { it.isISOControl() || it == '\u2028' || it == '\u2029' }) {
            "FINANCIAL_QUESTION_REQUIRES_1_TO_1024_SINGLE_LINE_CHARACTERS"
        }
        // The length is measured on the raw question, before trimming, so surrounding whitespace
        // counts toward the 512.
        if (question.length > MAX_ANALYSIS_QUESTION_LENGTH) {
            return ExecutiveFinancialQuestionInterpretationDto(
                status = ExecutiveFinancialQuestionStatus.CLARIFICATION_REQUIRED,
                clarification = "Shorten the question to at most 512 characters, including original whitespace; nothing was calculated or changed.",
                limitations = limitations,
            )
        }
        val parsed = commitment(question)
        val revenueFactor = revenueDecline(question)
        val costFactor = costIncrease(question)
        val reducedCostFactor = costReduction(question)
        // `singleOrNull` treats a question that matches several plain templates as matching none.
        // Because matching is whole-text, "what is our runway if revenue falls 10%" does not match
        // the plain runway template.
        val template = templates.singleOrNull { it.pattern.matches(normalized(question)) }
        val supported = template != null || parsed != null || revenueFactor != null || costFactor != null || reducedCostFactor != null
        return ExecutiveFinancialQuestionInterpretationDto(
            status = if (supported) ExecutiveFinancialQuestionStatus.SUPPORTED_TEMPLATE else ExecutiveFinancialQuestionStatus.CLARIFICATION_REQUIRED,
            objective = template?.objective ?: if (supported) ExecutiveFinancialObjective.RUNWAY_BUFFER else null,
            templateId = when {
                parsed != null -> COMMITMENT_TEMPLATE_ID
                revenueFactor != null -> REVENUE_DECLINE_TEMPLATE_ID
                costFactor != null -> COST_INCREASE_TEMPLATE_ID
                reducedCostFactor != null -> COST_REDUCTION_TEMPLATE_ID
                template != null -> template.id
                else -> null
            },
            clarification = if (!supported) "Ask one supported question, such as 'What is our runway?', 'Can we afford to hire?', 'What is our gross margin?' or 'Are we over budget?'. Use the existing explicit objective and assumption controls for figures, scenarios or other wording; nothing was calculated or changed." else null,
            limitations = when {
                parsed != null -> commitmentLimitations
                revenueFactor != null -> revenueDeclineLimitations
                costFactor != null -> costIncreaseLimitations
                reducedCostFactor != null -> costReductionLimitations
                else -> limitations
            },
        )
    }

    /**
     * This throws for any unsupported question. It then derives every parameter from the text
     * again rather than from the interpretation.
     */
    fun decision(question: String): ExecutiveFinancialDecisionRequestDto {
        val interpretation = interpret(question)
        require(interpretation.status == ExecutiveFinancialQuestionStatus.SUPPORTED_TEMPLATE) { "SUPPORTED_FINANCIAL_QUESTION_REQUIRED" }
        val parsed = commitment(question)
        return ExecutiveFinancialDecisionRequestDto(
            objective = requireNotNull(interpretation.objective),
            costMultiplier = costIncrease(question) ?: costReduction(question) ?: "1.00",
            revenueMultiplier = revenueDecline(question),
            minimumRunwayMonths = parsed?.criterion,
            businessQuestion = question,
            includeRunwayOptions = parsed != null,
            questionIntake = interpretation,
            recurringCommitment = parsed?.proposal,
        )
    }
    fun requireMatches(request: ExecutiveFinancialDecisionRequestDto) {
        // A request without a question intake returns without any check.
        val supplied = request.questionIntake ?: return
        val question = request.businessQuestion ?: throw IllegalArgumentException("QUESTION_INTAKE_REQUIRES_ORIGINAL_QUESTION")
        val actual = interpret(question)
        // The supplied interpretation must equal a fresh interpretation of the stored question,
        // and that interpretation must be supported and carry the request's objective. Only then
        // are the parameters compared.
        require(supplied == actual && actual.status == ExecutiveFinancialQuestionStatus.SUPPORTED_TEMPLATE && actual.objective == request.objective) {
            "FINANCIAL_QUESTION_INTERPRETATION_MISMATCH"
        }
        // Parameters are compared only for the what-if form that matched. For example, a
        // revenue-decline question leaves the cost multiplier unchecked.
        commitment(question)?.let {
            require(request.recurringCommitment == it.proposal && request.minimumRunwayMonths == it.criterion && request.includeRunwayOptions) {
                "FINANCIAL_QUESTION_PARAMETER_MISMATCH"
            }
        }
        revenueDecline(question)?.let { require(request.revenueMultiplier == it) { "FINANCIAL_QUESTION_PARAMETER_MISMATCH" } }
        (costIncrease(question) ?: costReduction(question))?.let {
            require(request.costMultiplier == it) { "FINANCIAL_QUESTION_PARAMETER_MISMATCH" }
        }
    }
}
