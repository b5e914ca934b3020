/*
 * Serializable result of one candidate on one task within a benchmark run. It holds build and test
 * pass flags, optional defect, security, review and adherence numbers, runtime success, human
 * correction and rescue flags that default to false, cost, latency, and an evidence reference.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** One candidate's outcome on one benchmark task; null measures were not taken. */
@Serializable
data class EngineeringBenchmarkResult(
    val benchmarkResultId: String,
    val benchmarkRunId: String,
    val benchmarkTaskId: String,
    val candidateId: String,
    val buildPassed: Boolean,
    val testsPassed: Boolean,
    val defectCount: Int? = null,
    val securityFindings: Int? = null,
    val reviewFindings: Int? = null,
    val runtimeSucceeded: Boolean? = null,
    val instructionAdherence: Int? = null,
    val humanCorrectionRequired: Boolean = false,
    val humanRescueRequired: Boolean = false,
    val costUsd: Double? = null,
    val latencyMs: Long? = null,
    val evidenceRef: String? = null,
    val recordedAt: Instant,
) {
    /**
     * resultId and runId are unserialized getter aliases of benchmarkResultId and benchmarkRunId.
     */
    val resultId: String get() = benchmarkResultId
    val runId: String get() = benchmarkRunId
}
