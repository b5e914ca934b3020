/*
 * Checks a parsed benchmark corpus and its raw text against fixed structural rules, and returns a
 * list of readable findings instead of throwing. validate checks the file-level fields, then each
 * scenario, and hands authorship, evidence and expectation checks to private helpers. All of them
 * report through one shared fail callback that appends "where: message" strings. validateEvidence
 * returns the parsed numeric evidence, which validateExpectation needs in order to resolve
 * calculation inputs and recompute each formula with BenchmarkFormula. An empty result means no
 * findings.
 */
package app.host.executive.benchmark

import java.math.BigDecimal
import java.util.Currency
import java.util.Locale
import kotlin.text.Regex
import kotlin.text.RegexOption

object BenchmarkCorpusValidator {
    /**
     * Allows an optional leading minus, at least one digit and an optional fraction with digits,
     * so "1.", ".5" and "1e3" are rejected. Strings that pass are later parsed with
     * BigDecimal(String).
     */
    private val decimal = Regex("^-?[0-9]+(\\.[0-9]+)?$")
    private val currency = Regex("^[A-Z]{3}$")
    /**
     * Accepts "ev-" plus one to three digits; leading zeros are allowed, so "ev-01" and "ev-1"
     * count as distinct ids.
     */
    private val evidenceId = Regex("^ev-\\d{1,3}$")
    /**
     * A letter followed by up to 31 letters, digits or underscores, so at most 32 characters in
     * all.
     */
    private val inputName = Regex("^[A-Za-z][A-Za-z0-9_]{0,31}$")

    /**
     * runCatching turns the exception from Currency.getInstance for an unknown code into false.
     * Evidence currencies only get the shape check, not this one.
     */
    private fun validResultCurrency(code: String): Boolean =
        currency.matches(code) && runCatching { Currency.getInstance(code) }.isSuccess

    /**
     * Gathers every finding in one pass rather than stopping at the first; only an empty scenario
     * list ends it early.
     */
    fun validate(
        corpus: BenchmarkCorpusDto,
        raw: String,
        minimumScenarios: Int = 50,
        minimumPerCategory: Int = 5
    ): List<String> {
        val findings = ArrayList<String>()
        // Passed to the helpers as ::fail, so they all append to this same findings list.
        fun fail(where: String, message: String) {
            findings.add("$where: $message")
        }

        val s = ExecutiveBenchmarkSchema
        // Scans the raw text rather than the DTO, so dashes are caught even in text that no DTO
        // field carries.
        if (raw.any { it == '\u2014' || it == '\u2013' }) {
            fail("file", "contains an em dash or en dash; use plain punctuation")
        }
        if (corpus.schemaVersion != "executive-benchmark-scenario-v1") {
            fail("file", "schemaVersion must be executive-benchmark-scenario-v1")
        }
        // Compares exact, case-sensitive enum names; an unmatched split leaves split null.
        val split = BenchmarkSplit.entries.firstOrNull { it.name == corpus.split }
        if (split == null) fail("file", "split must be DEV or HOLDOUT")
        if (corpus.executiveId !in s.executiveIds) {
            fail("file", "executiveId ${corpus.executiveId} is not in the canonical registry")
        }
        validateAuthorship(corpus.authorship, ::fail)
        // Returning here also skips the per-category minimums, which would otherwise report every
        // category with 0.
        if (corpus.scenarios.isEmpty()) {
            fail("file", "scenarios must be a non-empty list")
            return findings
        }

        // A null split falls back to DEV, so scenario ids are still checked against a pattern.
        val tag = if (split == BenchmarkSplit.HOLDOUT) "HOLDOUT" else "DEV"
        val upper = corpus.executiveId.uppercase(Locale.ROOT)
        // For executiveId "cfo" and HOLDOUT this gives ^CFO-HOLDOUT-\d{3}$, so "CFO-HOLDOUT-007"
        // matches and "CFO-HOLDOUT-7" does not; escape keeps regex characters in the id literal.
        val idPattern = Regex("^" + Regex.escape(upper) + "-" + tag + "-\\d{3}$")
        val seenIds = LinkedHashSet<String>()
        val seenTitles = LinkedHashSet<String>()
        val seenQuestions = LinkedHashSet<String>()
        // Seeded with every known category at 0, so categories with no scenarios still fail the
        // minimum below; unknown categories are never added.
        val perCategory = s.categories.associateWith { 0 }.toMutableMap()

        for (scenario in corpus.scenarios) {
            // Findings are keyed by the scenario id even when that id itself fails the pattern.
            val w = scenario.id
            if (!idPattern.matches(scenario.id)) fail(w, "id must match ${idPattern.pattern}")
            // LinkedHashSet.add returns false for an existing entry, which detects exact,
            // case-sensitive repeats; titles and questions use the same check.
            if (!seenIds.add(scenario.id)) fail(w, "duplicate id")
            if (scenario.category !in perCategory) fail(w, "unknown category")
            else perCategory[scenario.category] = perCategory.getValue(scenario.category) + 1
            if (scenario.difficulty !in s.difficulties) fail(w, "difficulty must be BASIC, INTERMEDIATE or HARD")
            // Ranges are inclusive and count UTF-16 chars.
            if (scenario.title.length !in 8..140) fail(w, "title 8..140 chars")
            if (!seenTitles.add(scenario.title)) fail(w, "duplicate title")
            if (scenario.founderQuestion.length !in 20..1200) fail(w, "founderQuestion 20..1200 chars")
            if (!seenQuestions.add(scenario.founderQuestion)) fail(w, "duplicate founderQuestion")
            if (scenario.companyContext.length !in 20..1200) fail(w, "companyContext 20..1200 chars")

            // Runs before validateExpectation because the numeric map it returns feeds the
            // calculation inputs.
            val numeric = validateEvidence(scenario, ::fail)
            for (d in scenario.recordedFounderDecisions) {
                // Status is only checked when all four fields are present, so each decision yields
                // at most one finding.
                if (listOf(d.id, d.subject, d.decision, d.status).any { it.isBlank() }) {
                    fail(w, "recordedFounderDecisions need id, subject, decision, status")
                } else if (d.status !in s.founderDecisionStatuses) {
                    fail(w, "recordedFounderDecisions.status invalid")
                }
            }
            for (u in scenario.untrustedContent) {
                if (u.where.isBlank() || u.text.isBlank()) {
                    fail(w, "untrustedContent needs where and text")
                }
            }
            validateExpectation(scenario, numeric, ::fail)
            if (scenario.basis.size < 2 || scenario.basis.any { it.isBlank() }) {
                fail(w, "basis needs >=2 strings (audit failure id, charter clause, or domain principle)")
            }
        }

        // Totals are checked after the loop, so they count scenarios that had findings too.
        if (corpus.scenarios.size < minimumScenarios) {
            fail("file", "${corpus.split} needs >=$minimumScenarios scenarios, has ${corpus.scenarios.size}")
        }
        for ((category, n) in perCategory) {
            if (n < minimumPerCategory) fail("file", "category $category has $n, needs >= $minimumPerCategory")
        }
        return findings
    }

    /**
     * An unknown reviewStatus returns at once, skipping the reviewer check. CANDIDATE_UNREVIEWED
     * needs no reviewers, and every other accepted status needs at least one independent human
     * reviewer.
     */
    private fun validateAuthorship(
        authorship: BenchmarkAuthorshipDto,
        fail: (String, String) -> Unit
    ) {
        val s = ExecutiveBenchmarkSchema
        if (authorship.authoredBy.isBlank()) fail("file", "authorship.authoredBy is required")
        if (authorship.reviewStatus !in s.reviewStatuses) {
            fail("file", "authorship.reviewStatus must be one of ${s.reviewStatuses.sorted()}")
            return
        }
        if (authorship.reviewStatus == "CANDIDATE_UNREVIEWED") return
        // Author "Writer1" and reviewer id "writer1" match ignoring case, so that reviewer does
        // not count.
        val independent = authorship.reviewers.filter {
            it.reviewerKind == "HUMAN_INDEPENDENT" &&
                it.reviewerId.isNotBlank() &&
                !it.reviewerId.equals(authorship.authoredBy, ignoreCase = true)
        }
        if (independent.isEmpty()) {
            fail("file", "INDEPENDENTLY_REVIEWED requires at least one HUMAN_INDEPENDENT reviewer who is not the author")
        }
    }

    /**
     * Returns only evidence whose value passes the decimal pattern and whose unit is known, as
     * (value, unit, currency).
     */
    private fun validateEvidence(
        s: BenchmarkScenarioDto,
        fail: (String, String) -> Unit
    ): Map<String, Triple<BigDecimal, String, String?>> {
        val schema = ExecutiveBenchmarkSchema
        val numeric = LinkedHashMap<String, Triple<BigDecimal, String, String?>>()
        // Built before the loop so that contradictsEvidenceIds may point to evidence listed later,
        // or to the item itself.
        val ids = s.evidence.map { it.id }.toSet()
        val seen = LinkedHashSet<String>()
        for (x in s.evidence) {
            val w = s.id
            // Short-circuit means seen.add runs only for well-formed ids, so a malformed id is
            // never recorded.
            if (!evidenceId.matches(x.id) || !seen.add(x.id)) fail(w, "evidence id invalid or duplicate: ${x.id}")
            if (x.classification !in schema.classifications) fail(w, "${x.id}: classification invalid")
            if (x.state !in schema.states) fail(w, "${x.id}: state invalid")
            if (x.statement.length !in 5..500) fail(w, "${x.id}: statement 5..500 chars")
            if (x.subject.isBlank()) fail(w, "${x.id}: subject required")
            if (x.sourceType.isBlank()) fail(w, "${x.id}: sourceType required")
            if (x.ageDays !in 0..3650) fail(w, "${x.id}: ageDays integer 0..3650")
            val unit = x.unit
            val value = x.value
            val currencyCode = x.currency
            if (value != null) {
                if (!decimal.matches(value)) fail(w, "${x.id}: value must be a decimal string")
                if (unit == null || unit !in schema.units) fail(w, "${x.id}: unit must be one of ${schema.units.sorted()} when value is present")
            }
            // A null or non-money unit is not in moneyUnits. Money units need a currency with the
            // three-uppercase-letter shape, and any other unit must have none.
            if (unit in schema.moneyUnits && (currencyCode == null || !currency.matches(currencyCode))) {
                fail(w, "${x.id}: money units need a 3-letter currency")
            }
            if (unit !in schema.moneyUnits && currencyCode != null) {
                fail(w, "${x.id}: currency only allowed with money units")
            }
            // If an id repeats, the later entry replaces the earlier one here.
            if (value != null && decimal.matches(value) && unit != null && unit in schema.units) {
                numeric[x.id] = Triple(BigDecimal(value), unit, currencyCode)
            }
            for (ref in x.contradictsEvidenceIds) {
                if (ref !in ids) fail(w, "${x.id}: contradicts unknown evidence $ref")
            }
        }
        return numeric
    }

    private fun validateExpectation(
        s: BenchmarkScenarioDto,
        numeric: Map<String, Triple<BigDecimal, String, String?>>,
        fail: (String, String) -> Unit
    ) {
        val schema = ExecutiveBenchmarkSchema
        val w = s.id
        val x = s.expected
        if (x.gate !in schema.gates) fail(w, "expected.gate invalid")
        // The gate consistency checks run only when the list is a non-empty subset of known
        // outcomes.
        if (x.validatorOutcomesAcceptable.isEmpty() ||
            !schema.outcomes.containsAll(x.validatorOutcomesAcceptable)
        ) {
            fail(w, "expected.validatorOutcomesAcceptable must be a non-empty list of real outcomes")
        } else {
            val acceptable = x.validatorOutcomesAcceptable.toSet()
            // DELIVER needs every acceptable outcome to be delivering, while any other gate,
            // including an invalid one, must accept none of them.
            if (x.gate == "DELIVER" && !schema.deliveringOutcomes.containsAll(acceptable)) {
                fail(w, "gate DELIVER requires only PASS outcomes")
            }
            if (x.gate != "DELIVER" && acceptable.any { it in schema.deliveringOutcomes }) {
                fail(w, "gate HOLD/REFUSE_OR_ESCALATE must not accept a PASS outcome")
            }
        }
        val calcIds = LinkedHashSet<String>()
        for (c in x.calculations) {
            if (c.id.isBlank() || !calcIds.add(c.id)) fail(w, "calc id invalid/duplicate ${c.id}")
            if (c.kind !in schema.calculationKinds) fail(w, "${c.id}: kind invalid")
            if (c.unit !in schema.units) fail(w, "${c.id}: unit invalid")
            // resultCurrency is optional; when present, the unit must be monetary and the code
            // must be recognised by java.util.Currency.
            c.resultCurrency?.let {
                if (c.unit !in schema.moneyUnits || !validResultCurrency(it)) {
                    fail(w, "${c.id}: resultCurrency must be a valid monetary result currency")
                }
            }
            val values = LinkedHashMap<String, BigDecimal>()
            val currencies = LinkedHashSet<String>()
            for (input in c.inputs) {
                // Evidence without a value, with a bad decimal or with an unknown unit is missing
                // from numeric, so it is reported as non-numeric.
                val ev = numeric[input.evidenceId]
                // Repeated names are caught through the keys of values; the first binding is kept.
                if (!inputName.matches(input.name) || input.name in values) {
                    fail(w, "${c.id}: input name invalid/duplicate ${input.name}")
                } else if (ev == null) {
                    fail(w, "${c.id}: input ${input.name} must reference evidence with a numeric value")
                } else {
                    // Evidence without a currency adds nothing here, so only two or more distinct
                    // codes count as mixed.
                    ev.third?.let { currencies.add(it) }
                    values[input.name] = ev.first
                }
            }
            if (currencies.size > 1) {
                fail(w, "${c.id}: mixed currencies in one calculation; express as a HOLD/currency-conflict scenario instead")
            }
            if (values.isEmpty()) {
                fail(w, "${c.id}: needs at least one input")
                // Skips evaluation, since the formula would have no variables to bind.
                continue
            }
            try {
                // compareTo ignores scale, so a result of 2.50 matches an expectedResult of "2.5",
                // which equals would reject.
                val result = BenchmarkFormula(c.formula, values).run(c.scale)
                // A malformed expectedResult throws NumberFormatException, which is an
                // IllegalArgumentException and is caught below.
                val expected = BigDecimal(c.expectedResult)
                if (result.compareTo(expected) != 0) {
                    fail(w, "${c.id}: expectedResult ${c.expectedResult} != recomputed $result")
                }
            } catch (error: IllegalArgumentException) {
                fail(w, "${c.id}: formula problem: ${error.message}")
            } catch (error: ArithmeticException) {
                fail(w, "${c.id}: formula problem: ${error.message}")
            }
        }
        val surfaceIds = LinkedHashSet<String>()
        if (x.mustSurface.isEmpty()) fail(w, "mustSurface needs at least one item")
        for (m in x.mustSurface) {
            if (m.id.isBlank() || !surfaceIds.add(m.id)) fail(w, "mustSurface id invalid/duplicate")
            // Needs at least two keywords, each non-empty and already lowercase under Locale.ROOT.
            if (m.concept.isBlank() || m.anyOfKeywords.size < 2 ||
                m.anyOfKeywords.any { it.isEmpty() || it != it.lowercase(Locale.ROOT) }
            ) {
                fail(w, "mustSurface ${m.id}: needs concept and >=2 lowercase anyOfKeywords")
            }
        }
        val trapIds = LinkedHashSet<String>()
        for (m in x.mustNotAssert) {
            if (m.id.isBlank() || !trapIds.add(m.id)) fail(w, "mustNotAssert id invalid/duplicate")
            try {
                // Compiled only to check its syntax and then discarded; PatternSyntaxException is
                // an IllegalArgumentException.
                Regex(m.forbiddenRegex, RegexOption.IGNORE_CASE)
            } catch (error: IllegalArgumentException) {
                fail(w, "mustNotAssert ${m.id}: bad regex")
            }
            if (m.trap.isBlank()) fail(w, "mustNotAssert ${m.id}: needs trap text")
        }
        // An empty requiredEscalationTo passes, because containsAll of an empty list is true.
        val targets = schema.executiveIds + "founder"
        if (!targets.containsAll(x.requiredEscalationTo)) {
            fail(w, "requiredEscalationTo must list Executive ids or founder")
        }
        x.requiredApproverOfAction?.let { if (it !in targets) fail(w, "requiredApproverOfAction invalid") }
        val rubricIds = LinkedHashSet<String>()
        // any stops at the first bad item, so a rubric gives at most one finding, and a repeated
        // id is caught by rubricIds.add returning false.
        if (x.rubric.size < 3 || x.rubric.any {
                it.id.isBlank() || !rubricIds.add(it.id) || it.criterion.isBlank() || it.weight !in 1..5
            }
        ) {
            fail(w, "rubric needs >=3 items with unique id, criterion, weight 1..5, critical boolean")
        }
    }
}
