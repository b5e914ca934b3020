/*
 * Serializable benchmark run over candidate and task id lists, with status, start time, optional
 * completion time, and audit correlation id.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class EngineeringBenchmarkRun(
    val benchmarkRunId: String,
    val name: String,
    val status: EngineeringBenchmarkStatus,
    val candidateIds: List<String>,
    val taskIds: List<String>,
    val startedAt: Instant,
    val completedAt: Instant? = null,
    val auditCorrelationId: String,
) {
    /**
     * Unserialized alias of benchmarkRunId.
     */
    val runId: String get() = benchmarkRunId
}
