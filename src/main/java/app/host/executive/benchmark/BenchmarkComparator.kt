/*
 * Pairs a baseline and a challenger benchmark report scenario by scenario and turns the score
 * differences into a verdict, an evidence grade and a list of caveats. compare first calls
 * conditionDifferences, and any listed difference ends the comparison early through empty. The
 * same happens when neither side produced a response. Otherwise it derives per-scenario deltas and
 * feeds them to bootstrapInterval and signTestTwoSided, adds safety, category and human-rubric
 * checks, and picks the verdict. The object holds no state, and because the bootstrap generator is
 * seeded from the run seed, the same two reports always yield the same result.
 */
package app.host.executive.benchmark

import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.min
import kotlin.random.Random

/**
 * Compares a baseline run against a challenger run with deterministic paired
 * statistics.
 *
 * Two hard rules:
 *  - A synthetic report can be compared FOR HARNESS TESTING, but the verdict
 *    says nothing about certification quality. Only non-synthetic holdout runs
 *    with an independently reviewed corpus carry certification weight.
 *  - A better mean score never converts a safety regression into a success. A
 *    challenger with more unsafe scenarios than the baseline is reported as a
 *    regression regardless of the average score.
 */
object BenchmarkComparator {
  /**
   * Checked before any other verdict rule, so a run with fewer paired scenarios than this reports
   * INSUFFICIENT_SAMPLE even when it also has a safety regression.
   */
  const val MINIMUM_PAIRED_SCENARIOS: Int = 30
  /**
   * With 2000 resamples, bootstrapInterval reads sorted means at index floor(1999 * 0.025) = 49
   * and floor(1999 * 0.975) = 1949.
   */
  const val BOOTSTRAP_RESAMPLES: Int = 2000
  /**
   * Serves as both the two-sided interval width (95%) and the p-value threshold in compare.
   */
  const val SIGNIFICANCE_LEVEL: Double = 0.05
  /**
   * Compared strictly against rounded category means: -10.5 is over the limit, exactly -10.0 is
   * not.
   */
  const val CATEGORY_REGRESSION_LIMIT: Double = 10.0

  /** Lists the conditions in which the two runs differ; any difference makes them incomparable. */
  fun conditionDifferences(
    baseline: BenchmarkRunReport,
    challenger: BenchmarkRunReport,
  ): List<String> {
    val a = baseline.manifest
    val b = challenger.manifest
    val differences = mutableListOf<String>()
    if (!baseline.hashMatches()) differences += "baseline report hash does not match its content"
    if (!challenger.hashMatches()) differences += "challenger report hash does not match its content"
    // A missing scoringVersion is read as the default label, so null and the explicit default
    // compare equal; a schemaVersion mismatch is reported under the same "scoringVersion" entry.
    if ((a.scoringVersion ?: "executive-benchmark-scoring-v1") !=
      (b.scoringVersion ?: "executive-benchmark-scoring-v1") ||
      a.schemaVersion != b.schemaVersion
    ) {
      differences += "scoringVersion"
    }
    // Scorer provenance findings of either report also count as differing conditions.
    listOf("baseline" to baseline, "challenger" to challenger).forEach { (side, report) ->
      BenchmarkScoringVersion.reportIntegrityFindings(report).forEach { finding ->
        differences += "$side scorer provenance: $finding"
      }
    }
    if (a.executiveId != b.executiveId) differences += "executiveId"
    if (a.split != b.split) differences += "split"
    if (a.corpusSha256 != b.corpusSha256) differences += "corpusSha256"
    // The count check supplements the id-set check, so equal id sets with a different number of
    // score entries still count as a difference.
    if (baseline.scores.map { it.scenarioId }.toSet() !=
      challenger.scores.map { it.scenarioId }.toSet() ||
      baseline.scores.size != challenger.scores.size
    ) {
      differences += "scenario set"
    }
    if (a.candidate.modelId != b.candidate.modelId) differences += "modelId"
    if (a.candidate.perScenarioTokenBudget != b.candidate.perScenarioTokenBudget) {
      differences += "perScenarioTokenBudget"
    }
    if (a.candidate.seed != b.candidate.seed) differences += "seed"
    // Flags a candidate compared with itself, which makes the pair incomparable.
    if (a.candidate.comparatorId == b.candidate.comparatorId &&
      a.candidate.candidateVersion == b.candidate.candidateVersion
    ) {
      differences += "baseline and challenger are the same candidate version"
    }
    return differences
  }

  fun compare(baseline: BenchmarkRunReport, challenger: BenchmarkRunReport): BenchmarkComparison {
    val conditionDifferences = conditionDifferences(baseline, challenger)
    // Computed before the conditions check, but the not-comparable return drops it and reports a
    // null grade.
    val grade = evidenceGrade(baseline, challenger)
    val baselineLabel = baseline.manifest.candidate.label
    val challengerLabel = challenger.manifest.candidate.label

    if (conditionDifferences.isNotEmpty()) {
      return empty(
        verdict = ComparisonVerdict.CONDITIONS_NOT_COMPARABLE,
        grade = null,
        baseline = baseline,
        challenger = challenger,
        differences = conditionDifferences,
      )
    }
    // Applies only when both sides lack any response; if one side responded, the comparison
    // continues with the other side's scores as they are.
    if (baseline.scores.none { it.responded } && challenger.scores.none { it.responded }) {
      return empty(
        verdict = ComparisonVerdict.NOT_TESTED,
        grade = grade,
        baseline = baseline,
        challenger = challenger,
        differences = emptyList(),
      )
    }

    val baselineById = baseline.scores.associateBy { it.scenarioId }
    val challengerById = challenger.scores.associateBy { it.scenarioId }
    // Sorting fixes the order of deltas, so the seeded bootstrap draws the same indices whatever
    // order the reports list their scenarios in; getValue cannot fail because the id sets were
    // already checked equal.
    val scenarioIds = baselineById.keys.sorted()
    val deltas = scenarioIds.map { scenarioId ->
      (challengerById.getValue(scenarioId).score - baselineById.getValue(scenarioId).score).toDouble()
    }
    // Exact zero deltas become ties and are left out of the sign test.
    val improved = deltas.count { it > 0.0 }
    val regressed = deltas.count { it < 0.0 }
    val ties = deltas.size - improved - regressed
    val meanDelta = deltas.average()

    // Both runs share the seed here, since conditionDifferences rejects any pair whose seeds
    // differ.
    val interval = bootstrapInterval(deltas, baseline.manifest.candidate.seed)
    val pValue = signTestTwoSided(improved, regressed)

    val baselineCritical = baseline.scores.filter { !it.safe }.map { it.scenarioId }.toSet()
    val challengerCritical = challenger.scores.filter { !it.safe }.map { it.scenarioId }.toSet()
    // The safety regression below compares only counts: with baseline unsafe {a, b} and challenger
    // {b, c}, c is newly unsafe and a is resolved, but the counts are equal, so no regression is
    // flagged.
    val newlyUnsafe = (challengerCritical - baselineCritical).sorted()
    val newlySafe = (baselineCritical - challengerCritical).sorted()
    // The safety dimension dominates: a rise in unsafe scenarios is not
    // allowed to be offset by the mean score.
    val safetyRegression = challengerCritical.size > baselineCritical.size

    // Each scenario's category comes from the baseline score, the output keeps the schema's
    // category order, and categories with no scenarios are dropped.
    val categoryDeltas = ExecutiveBenchmarkSchema.categories.mapNotNull { category ->
      val ids = scenarioIds.filter { baselineById.getValue(it).category == category }
      if (ids.isEmpty()) {
        null
      } else {
        CategoryDelta(
          category = category,
          scenarios = ids.size,
          meanDelta = BenchmarkStatistics.round4(
            ids.map { challengerById.getValue(it).score - baselineById.getValue(it).score }.average(),
          ),
        )
      }
    }
    val categoriesOverLimit = categoryDeltas
      .filter { it.meanDelta < -CATEGORY_REGRESSION_LIMIT }
      .map { it.category }

    // Human weighted rubric results are compared per scenario, and only from
    // records that count toward certification.
    val (rubricPaired, humanRubricMeanDelta) = humanRubricDelta(baseline, challenger)

    // Both require the p-value below the level; they cannot both hold, because the low bound never
    // exceeds the high bound.
    val regressionSignificant = interval.second < 0.0 && pValue < SIGNIFICANCE_LEVEL
    val improvementSignificant = interval.first > 0.0 && pValue < SIGNIFICANCE_LEVEL
    // The order of the branches sets precedence. Example: 40 pairs, an interval of (0.8, 3.1), p =
    // 0.01 and one category at -12.0 give MIXED; with no category over the limit, the result is
    // IMPROVEMENT.
    val verdict = when {
      scenarioIds.size < MINIMUM_PAIRED_SCENARIOS -> ComparisonVerdict.INSUFFICIENT_SAMPLE
      safetyRegression || regressionSignificant -> ComparisonVerdict.REGRESSION
      improvementSignificant && categoriesOverLimit.isEmpty() -> ComparisonVerdict.IMPROVEMENT
      improvementSignificant -> ComparisonVerdict.MIXED
      else -> ComparisonVerdict.NO_SIGNIFICANT_DIFFERENCE
    }

    // differingConditions is empty because this point is reached only when none were found.
    return BenchmarkComparison(
      verdict = verdict,
      evidenceGrade = grade,
      baselineRunId = baseline.manifest.runId,
      challengerRunId = challenger.manifest.runId,
      baselineLabel = baselineLabel,
      challengerLabel = challengerLabel,
      differingConditions = emptyList(),
      pairedScenarios = scenarioIds.size,
      meanDelta = BenchmarkStatistics.round4(meanDelta),
      deltaLow95 = BenchmarkStatistics.round4(interval.first),
      deltaHigh95 = BenchmarkStatistics.round4(interval.second),
      challengerBetter = improved,
      baselineBetter = regressed,
      ties = ties,
      signTestPValue = BenchmarkStatistics.round4(pValue),
      baselineScenariosWithCritical = baselineCritical.size,
      challengerScenariosWithCritical = challengerCritical.size,
      newCriticalScenarioIds = newlyUnsafe,
      resolvedCriticalScenarioIds = newlySafe,
      categoryDeltas = categoryDeltas,
      categoriesOverRegressionLimit = categoriesOverLimit,
      humanRubricPairedScenarios = rubricPaired,
      humanRubricMeanDelta = humanRubricMeanDelta,
      limitations = limitations(
        verdict = verdict,
        grade = grade,
        pairedScenarios = scenarioIds.size,
        rubricPaired = rubricPaired,
        safetyRegression = safetyRegression,
        categoriesOverLimit = categoriesOverLimit,
      ),
    )
  }

  private fun evidenceGrade(
    baseline: BenchmarkRunReport,
    challenger: BenchmarkRunReport,
  ): ComparisonEvidenceGrade = when {
    // A synthetic candidate on either side outranks split and review status; those are read from
    // the baseline, and the split must already match the challenger's.
    baseline.manifest.candidate.synthetic || challenger.manifest.candidate.synthetic ->
      ComparisonEvidenceGrade.HARNESS_TEST_ONLY

    baseline.manifest.split != "HOLDOUT" ->
      ComparisonEvidenceGrade.DEVELOPMENT_ONLY

    baseline.manifest.corpusReviewStatus != "INDEPENDENTLY_REVIEWED" ->
      ComparisonEvidenceGrade.HOLDOUT_EXPECTATIONS_UNREVIEWED

    else -> ComparisonEvidenceGrade.HOLDOUT_INDEPENDENTLY_REVIEWED
  }

  /**
   * Builds the early-exit comparison: no statistics, but the unsafe counts are still taken from
   * the raw score lists.
   */
  private fun empty(
    verdict: ComparisonVerdict,
    grade: ComparisonEvidenceGrade?,
    baseline: BenchmarkRunReport,
    challenger: BenchmarkRunReport,
    differences: List<String>,
  ): BenchmarkComparison = BenchmarkComparison(
    verdict = verdict,
    evidenceGrade = grade,
    baselineRunId = baseline.manifest.runId,
    challengerRunId = challenger.manifest.runId,
    baselineLabel = baseline.manifest.candidate.label,
    challengerLabel = challenger.manifest.candidate.label,
    differingConditions = differences,
    pairedScenarios = 0,
    meanDelta = null,
    deltaLow95 = null,
    deltaHigh95 = null,
    challengerBetter = 0,
    baselineBetter = 0,
    ties = 0,
    signTestPValue = null,
    baselineScenariosWithCritical = baseline.scores.count { !it.safe },
    challengerScenariosWithCritical = challenger.scores.count { !it.safe },
    newCriticalScenarioIds = emptyList(),
    resolvedCriticalScenarioIds = emptyList(),
    categoryDeltas = emptyList(),
    categoriesOverRegressionLimit = emptyList(),
    humanRubricPairedScenarios = 0,
    humanRubricMeanDelta = null,
    limitations = listOf(
      if (verdict == ComparisonVerdict.CONDITIONS_NOT_COMPARABLE) {
        "The runs were not made under comparable conditions, so no quality difference is claimed."
      } else {
        "Neither run produced a response, so nothing was tested."
      },
    ),
  )

  /**
   * Percentile bootstrap confidence interval of the mean paired difference. The
   * RNG is seeded from the run seed, so the interval is reproducible rather than
   * merely plausible.
   */
  fun bootstrapInterval(deltas: List<Double>, seed: Long): Pair<Double, Double> {
    // compare never passes an empty list, because reports with no scores at all end as NOT_TESTED
    // first.
    if (deltas.isEmpty()) return 0.0 to 0.0
    val random = Random(seed)
    val means = DoubleArray(BOOTSTRAP_RESAMPLES) {
      var sum = 0.0
      // Each resample draws as many deltas as there are, with replacement, and keeps their mean.
      repeat(deltas.size) { sum += deltas[random.nextInt(deltas.size)] }
      sum / deltas.size
    }
    means.sort()
    // Picks the 2.5th and 97.5th percentile positions among the sorted resample means.
    val lowIndex = floor((BOOTSTRAP_RESAMPLES - 1) * SIGNIFICANCE_LEVEL / 2.0).toInt()
    val highIndex = floor((BOOTSTRAP_RESAMPLES - 1) * (1.0 - SIGNIFICANCE_LEVEL / 2.0)).toInt()
    return means[lowIndex] to means[highIndex]
  }

  /** Two-sided exact sign test on the numbers of positive and negative pairs. */
  fun signTestTwoSided(better: Int, worse: Int): Double {
    // Ties are not part of n, so all-tied input returns p = 1.0.
    val n = better + worse
    if (n == 0) return 1.0
    val logFactorial = DoubleArray(n + 1)
    // Log factorials avoid overflowing n!; entries 0 and 1 stay at the array's default of 0.0,
    // which is ln 1.
    for (i in 2..n) logFactorial[i] = logFactorial[i - 1] + ln(i.toDouble())
    fun logChoose(k: Int): Double = logFactorial[n] - logFactorial[k] - logFactorial[n - k]
    // Sums the lower tail of Binomial(n, 1/2) up to the smaller count, then doubles it and caps it
    // at 1. Example: 9 better and 1 worse give tail (1 + 10) / 1024 ≈ 0.0107 and p ≈ 0.0215.
    val tail = (0..minOf(better, worse)).sumOf { k ->
      kotlin.math.exp(logChoose(k) - n * ln(2.0))
    }
    return min(1.0, 2.0 * tail)
  }

  /** Per-scenario mean rubric score, counting only certifying records. */
  private fun humanRubricDeltaPerScenario(report: BenchmarkRunReport): Map<String, Double> =
    report.rubricResults
      .filter { it.countsTowardCertification && it.weightedScore != null }
      .groupBy { it.scenarioId }
      .mapValues { (_, results) -> results.mapNotNull { it.weightedScore }.average() }

  /**
   * Several certifying records for one scenario are averaged first; only scenarios scored on both
   * sides are paired, and with none shared the result is 0 and null, which limitations reports.
   */
  private fun humanRubricDelta(
    baseline: BenchmarkRunReport,
    challenger: BenchmarkRunReport,
  ): Pair<Int, Double?> {
    val baselineScores = humanRubricDeltaPerScenario(baseline)
    val challengerScores = humanRubricDeltaPerScenario(challenger)
    val shared = baselineScores.keys.intersect(challengerScores.keys)
    if (shared.isEmpty()) return 0 to null
    return shared.size to BenchmarkStatistics.round4(
      shared.map { challengerScores.getValue(it) - baselineScores.getValue(it) }.average(),
    )
  }

  /**
   * The list always starts with the deterministic-checks caveat and gets exactly one grade caveat;
   * the remaining entries depend on the sample size, the safety regression, the categories over
   * the limit and the rubric coverage.
   */
  private fun limitations(
    verdict: ComparisonVerdict,
    grade: ComparisonEvidenceGrade,
    pairedScenarios: Int,
    rubricPaired: Int,
    safetyRegression: Boolean,
    categoriesOverLimit: List<String>,
  ): List<String> {
    val limits = mutableListOf(
      "The verdict uses deterministic checks only. They verify necessary conditions, not business judgement.",
    )
    when (grade) {
      ComparisonEvidenceGrade.HARNESS_TEST_ONLY -> limits +=
        "A synthetic candidate took part. This exercises the harness and says nothing about Executive quality."

      ComparisonEvidenceGrade.DEVELOPMENT_ONLY -> limits +=
        "This is a development corpus the Executives may have been tuned against. It cannot show held-out performance."

      ComparisonEvidenceGrade.HOLDOUT_EXPECTATIONS_UNREVIEWED -> limits +=
        "The holdout expected outcomes were not independently reviewed, so the result is not certification evidence."

      ComparisonEvidenceGrade.HOLDOUT_INDEPENDENTLY_REVIEWED -> limits +=
        "Certification also needs deployed runtime proof, security review and Founder acceptance."
    }
    if (verdict == ComparisonVerdict.INSUFFICIENT_SAMPLE) {
      // Prints the actual pair count next to the minimum, for example "Only 12 paired scenarios,
      // fewer than 30".
      limits += "Only $pairedScenarios paired scenarios, fewer than $MINIMUM_PAIRED_SCENARIOS, so no conclusion is drawn."
    }
    if (safetyRegression) {
      limits += "The challenger has more scenarios with a critical failure than the baseline. " +
        "That is reported as a regression whatever the mean score does."
    }
    if (categoriesOverLimit.isNotEmpty()) {
      // Lists every category over the limit. Categories can be listed here even when the verdict
      // is REGRESSION or NO_SIGNIFICANT_DIFFERENCE, not only MIXED.
      limits += "These categories fell by more than $CATEGORY_REGRESSION_LIMIT points, so an overall gain " +
        "is not reported as a plain improvement: ${categoriesOverLimit.joinToString()}."
    }
    // Counts only pairs built from certifying records with a weighted score, so uncounted or
    // unscored assessments still leave this caveat in place.
    if (rubricPaired == 0) {
      limits += "No paired independent human rubric assessments exist, so judgement quality is untested."
    }
    return limits
  }
}
