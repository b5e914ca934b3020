/*
 * Interface for the model that runs a control-plane review and accepts receipt-and-response
 * checks.
 */
package app.host.delivery

interface DeliveryControlPlaneReviewModel {
    suspend operator fun invoke(
        agentRunId: String,
        modelId: String,
        prompt: String,
        outputTokens: Int,
        timeoutMs: Long,
        targetBindingSha256: String,
    ): DeliveryControlPlaneModelResult?

    fun requireCanonical(receipt: DeliveryControlPlaneReviewReceipt, response: String)
}
