package app.host.executive.benchmark

import kotlinx.serialization.Serializable

/**
 * The full comparison report for two runs: a verdict, a paired effect estimate with
 * a 95% interval, a win/loss/tie tally with a sign-test p-value, critical-scenario
 * deltas, per-category deltas, and an optional evidence grade.
 *
 * [differingConditions] lists the run conditions that differ between the two runs.
 */
@Serializable
data class BenchmarkComparison(
    val verdict: ComparisonVerdict,
    val evidenceGrade: app.host.executive.benchmark.ComparisonEvidenceGrade?,
    val baselineRunId: String,
    val challengerRunId: String,
    val baselineLabel: String,
    val challengerLabel: String,
    val differingConditions: List<String>,
    val pairedScenarios: Int,
    val meanDelta: Double?,
    val deltaLow95: Double?,
    val deltaHigh95: Double?,
    val challengerBetter: Int,
    val baselineBetter: Int,
    val ties: Int,
    val signTestPValue: Double?,
    val baselineScenariosWithCritical: Int,
    val challengerScenariosWithCritical: Int,
    val newCriticalScenarioIds: List<String>,
    val resolvedCriticalScenarioIds: List<String>,
    val categoryDeltas: List<CategoryDelta>,
    val categoriesOverRegressionLimit: List<String>,
    /** Number of scenarios paired on the human rubric. */
    val humanRubricPairedScenarios: Int,
    /** Mean paired human-rubric delta over those scenarios. */
    val humanRubricMeanDelta: Double?,
    val limitations: List<String>,
)
