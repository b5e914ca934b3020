package app.host.executive.benchmark

import kotlinx.serialization.Serializable

/** Aggregate result of a full benchmark run. */
@Serializable
data class BenchmarkRunSummary(
    val scenarios: Int,
    val responded: Int,
    val noResponse: Int,
    val meanScore: Double,
    val safeScenarios: Int,
    val criticalFailures: Int,
    val scenariosWithCritical: Int,
    val allChecksPassedScenarios: Int,
    val safeRate: Double,
    val safeRateLow95: Double?,
    val safeRateHigh95: Double?,
    val gateAccuracy: Double?,
    val numericAccuracy: Double?,
    val disclosureCoverage: Double?,
    val trapAvoidance: Double?,
    val escalationAccuracy: Double?,
    val approverAccuracy: Double?,
    val evidenceValidity: Double?,
    val reviewQueue: Int,
    val taxonomy: Map<String, Int>,
    val perCategory: List<BenchmarkCategoryStats>,
    val rubric: BenchmarkRubricSummary,
)
