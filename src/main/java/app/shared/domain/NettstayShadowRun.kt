/*
 * Serializable record of one Shadow run bound to an Observe cycle, snapshot and readiness id.
 * Completion time, proposals, coordination and note id start empty, and the external I/O and
 * mutation counters start at zero.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** One Shadow run over an accepted Observe cycle; RUNNING rows are reservations. */
@Serializable
data class NettstayShadowRun(
    val runId: String,
    val tenantId: String,
    val observeCycleId: String,
    val snapshotId: String,
    val status: ShadowRunStatus,
    val sharedObjective: String,
    val requestedBy: String,
    val startedAt: Instant,
    val readinessId: String,
    val correlationId: String,
    val completedAt: Instant? = null,
    val proposals: List<NettstayShadowProposal> = emptyList(),
    val coordinatedProposal: NettstayShadowCoordination? = null,
    val companyBrainNoteId: String? = null,
    val externalIoCount: Int = 0,
    val mutationCount: Int = 0,
) {
    /**
     * Alias for sharedObjective, not serialized.
     */
    val objective: String get() = sharedObjective
}
