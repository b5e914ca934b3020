/*
 * Runs a review completion and records it, then checks later receipts against that record.
 * `invoke` checks that the model is assigned and that the run id is unused, then streams the
 * completion under a timeout while collecting the text and the final token counts. It returns null
 * when usage was not measured; otherwise it saves a string map of identities, hashes and counts.
 * `requireCanonical` reads that map back by the same run id. So for a given run, a receipt can
 * only be checked after `invoke` has saved its record.
 */
package app.host.delivery

import app.host.HostRuntime
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encodeToString

/**
 * Invokes a control-plane review through the host model registry under the configured delivery
 * actor, and registers every measured invocation so a receipt can later be checked against it.
 */
internal class RegisteredControlPlaneReviewModel(
    private val config: DeliveryConfiguration,
    private val store: DeliveryStore,
) : DeliveryControlPlaneReviewModel {
    override suspend fun invoke(
        agentRunId: String,
        modelId: String,
        prompt: String,
        outputTokens: Int,
        timeoutMs: Long,
        targetBindingSha256: String,
    ): DeliveryControlPlaneModelResult? {
        // The model id must be one of the model ids in `config.contracts`.
        require(modelId in config.contracts.map { it.modelId }) { "Review model is not an assigned delivery model" }
        // The run id is validated here, before the store is consulted.
        val ref = registrationRef(agentRunId)
        // One registration per run id: a replay would spend again and hide the first outcome.
        require(!store.artifactExists(ref)) { "A registered review invocation cannot be replayed" }
        val registry = HostRuntime.modelRegistry
        // This check runs before any completion is requested, so a rejection here spends nothing
        // and registers nothing.
        registry.requireBoundedDeliveryInput(modelId, prompt, outputTokens)
        val response = StringBuilder()
        // Both counts stay null until a chunk flagged as done supplies them.
        var input: Long? = null
        var output: Long? = null
        // If the timeout expires, `withTimeout` throws and no artifact is saved, so the same run
        // id can be invoked again.
        withTimeout(timeoutMs) {
            // The limit passed on is four times `outputTokens`, so 500 becomes 2000. The history
            // list is empty, and each text piece is appended as it arrives.
            registry.complete(modelId, emptyList(), prompt, outputTokens * 4) { response.append(it) }.collect {
                // If several done chunks arrive, the last one's counts win.
                if (it.isDone) { input = it.inputTokens; output = it.outputTokens }
            }
        }
        // Without measured provider usage there is no result; estimates are never substituted.
        val measuredInput = input ?: return null
        // Both counts must be present; with either missing nothing is saved.
        val measuredOutput = output ?: return null
        // The agent id is the configured authority actor, not the model id.
        val result = DeliveryControlPlaneModelResult(
            agentRunId, config.authority.actorId, measuredInput, measuredOutput, response.toString(),
        )
        // Every value is stored as a string. The prompt and response are stored only as hashes,
        // and the counts as decimal text, so 1200 becomes "1200".
        store.saveArtifact(
            ref,
            deliveryJson.encodeToString(
                MapSerializer(String.serializer(), String.serializer()),
                mapOf(
                    "agentRunId" to agentRunId,
                    "agentId" to result.agentId,
                    "modelId" to modelId,
                    "targetBindingSha256" to targetBindingSha256,
                    "promptSha256" to deliveryHash(prompt),
                    "responseSha256" to deliveryHash(result.response),
                    "inputTokens" to measuredInput.toString(),
                    "outputTokens" to measuredOutput.toString(),
                ),
            ),
        )
        // The result is returned only after `saveArtifact` returns, so a returned result has been
        // registered.
        return result
    }

    /**
     * The response hash must match both the registration and the receipt. Token counts are
     * compared as text, so a receipt count of 1200 must match the stored "1200".
     */
    override fun requireCanonical(receipt: DeliveryControlPlaneReviewReceipt, response: String) {
        val registered = deliveryJson.decodeFromString(
            MapSerializer(String.serializer(), String.serializer()),
            store.readArtifact(registrationRef(receipt.agentRunId)),
        )
        require(
            registered["agentId"] == receipt.agentId &&
                registered["modelId"] == receipt.modelId &&
                registered["targetBindingSha256"] == receipt.targetBindingSha256 &&
                registered["responseSha256"] == deliveryHash(response) &&
                receipt.responseSha256 == deliveryHash(response) &&
                registered["inputTokens"] == receipt.inputTokens.toString() &&
                registered["outputTokens"] == receipt.outputTokens.toString(),
        ) { "Review receipt does not match its registered model invocation" }
    }

    /**
     * This one derivation is shared by `invoke` and `requireCanonical`.
     */
    private fun registrationRef(agentRunId: String): String {
        // Only 36 characters of lowercase hex digits and hyphens pass, so slashes, dots and
        // uppercase hex are rejected before the id becomes part of a path.
        require(agentRunId.matches(Regex("[0-9a-f-]{36}"))) { "Invalid review invocation identity" }
        return "Artifacts/ControlPlaneReviewInvocations/$agentRunId.json"
    }
}
