package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Request to move to the target stage [toStage], with an optional next step and win/loss details.
 */
@Serializable
data class RhysTransitionStageRequest(
    val toStage: RhysPipelineStage,
    val reason: String,
    val nextStep: String? = null,
    val nextStepDueAt: String? = null,
    val winLossReason: String? = null,
    val competitor: String? = null,
    val lessonLearned: String? = null,
)
