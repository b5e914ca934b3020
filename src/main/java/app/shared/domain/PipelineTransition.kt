package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** One append-only pipeline stage change; fromStage is null on registration. */
@Serializable
data class PipelineTransition(
    val transitionId: String,
    val prospectId: String,
    val fromStage: PipelineStage?,
    val toStage: PipelineStage,
    val reason: String,
    val actor: String,
    val evidenceRefs: String?,
    val timestamp: Instant,
    val traceId: String,
) {
    /**
     * Alias of timestamp without a backing field: it is never serialized and cannot diverge from
     * timestamp.
     */
    val occurredAt: Instant get() = timestamp
}
