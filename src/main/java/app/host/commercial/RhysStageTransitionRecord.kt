/*
 * Records one opportunity's move into a pipeline stage, with its tenant, actor, reason, the
 * criteria checked and when it happened.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Because fromStage has a default, decoded data may leave it out.
 */
@Serializable
data class RhysStageTransitionRecord(
    val transitionId: String,
    val tenantId: String,
    val opportunityId: String,
    val fromStage: RhysPipelineStage? = null,
    val toStage: RhysPipelineStage,
    val actorId: String,
    val reason: String,
    val criteriaVerified: List<String>,
    val transitionedAt: String,
)
