/*
 * Tracks one run of a schedule; start and completion stay null and status stays SCHEDULED until
 * the run is updated.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ScheduleRun(
    val runId: String,
    val scheduleId: String,
    val scheduledAt: Instant,
    val startedAt: Instant? = null,
    val completedAt: Instant? = null,
    val status: ScheduleRunStatus = ScheduleRunStatus.SCHEDULED,
    val outputReferences: List<String> = emptyList(),
)
