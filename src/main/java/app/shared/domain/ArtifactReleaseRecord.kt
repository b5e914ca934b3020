package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** The release gate's decision on one rendered artifact; stored whatever the decision. */
@Serializable
data class ArtifactReleaseRecord(
    val releaseId: String,
    val tenantId: String,
    val specificationId: String,
    val renderedArtifactId: String,
    val decision: ReleaseDecision,
    val blockers: List<ReleaseBlocker> = emptyList(),
    val aggregateScore: Int,
    val threshold: Int,
    val reason: String,
    val decidedBy: String,
    val decidedAtEpochMillis: Instant,
    val traceId: String,
)
