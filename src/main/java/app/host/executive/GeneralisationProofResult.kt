package app.host.executive

import app.host.executive.benchmark.ComparisonVerdict

/**
 * Aggregate result of a generalisation proof comparing an old and a new version.
 *
 * @param versionId identifier of the evaluated version.
 * @param oldVersionScore benchmark score for the old version.
 * @param newVersionScore benchmark score for the new version.
 * @param heldOutScore held-out benchmark score.
 * @param pairedDevScenarios number of paired development scenarios.
 * @param heldOutScenarios number of held-out scenarios.
 * @param regressions total paired regressions.
 * @param newCriticalRegressions critical categories with new regressions.
 * @param categoriesOverRegressionLimit categories whose regressions exceed the limit.
 * @param resourceCostChangeRatio fractional resource-cost change from the old to the new version.
 * @param comparisonVerdict comparison verdict.
 * @param generalisationSupported whether generalisation is supported.
 */
data class GeneralisationProofResult(
    val versionId: String,
    val oldVersionScore: Double,
    val newVersionScore: Double,
    val heldOutScore: Double,
    val pairedDevScenarios: Int,
    val heldOutScenarios: Int,
    val regressions: Int,
    val newCriticalRegressions: List<String>,
    val categoriesOverRegressionLimit: List<String>,
    val resourceCostChangeRatio: Double,
    val comparisonVerdict: ComparisonVerdict,
    val generalisationSupported: Boolean,
)
