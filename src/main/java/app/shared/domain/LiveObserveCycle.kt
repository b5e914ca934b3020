package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** One Observe cycle: every executive's output on one snapshot and the authority denials proving no action. */
@Serializable
data class LiveObserveCycle(
    val cycleId: String,
    val tenantId: String,
    val snapshotId: String,
    val objective: String,
    val coordinatedRecommendation: String? = null,
    val status: ObserveCycleStatus,
    val executiveOutputs: List<ExecutiveObserveOutput> = emptyList(),
    val denials: List<ObserveAuthorityDenial> = emptyList(),
    val startedAt: Instant,
    val completedAt: Instant? = null,
    val correlationId: String,
)
