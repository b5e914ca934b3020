/*
 * Holds one reviewer role's record of a control-plane review as a serializable value: the hashes
 * and ids binding it to a target, plan and grant, the model run's input and response with their
 * token counts, the resulting proposal, and an optional signature that defaults to null.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Signed-shape model-provider evidence for one control-plane worker role.
 */
@Serializable
data class DeliveryControlPlaneReviewReceipt(
    val kind: String = KIND,
    val targetRef: String,
    val targetSha256: String,
    val targetBindingSha256: String,
    val planHash: String,
    val grantId: String,
    val nativeRuntimeHash: String,
    val agentRunId: String,
    val agentId: String,
    val modelId: String,
    val reviewerRole: WorkerRole,
    val inputRef: String,
    val inputSha256: String,
    val responseRef: String,
    val responseSha256: String,
    val inputTokens: Long,
    val outputTokens: Long,
    val proposal: DeliveryWorkerProposal,
    val completedAt: String,
    val signature: String? = null,
) {
    companion object {
        /**
         * Default for kind; with kotlinx.serialization's default settings, a kind equal to this
         * default is left out when encoding.
         */
        const val KIND = "CONTROL_PLANE_NATIVE_INDEPENDENT_REVIEW_V1"
    }
}
