/*
 * One run of a benchmark definition over a fixed list of case ids, tracked by status; completedAt
 * stays null until set.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class BenchmarkRun(
    val runId: String,
    val definitionId: String,
    val tenantId: String,
    val caseIds: List<String>,
    val status: BenchmarkRunStatus,
    val createdAt: Instant,
    val completedAt: Instant? = null,
    val traceId: String,
) {
    /**
     * Alias of createdAt, so a run counts as started when it is created.
     */
    val startedAt: Instant get() = createdAt
}
