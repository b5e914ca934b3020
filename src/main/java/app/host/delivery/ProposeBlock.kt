/*
 * Streams one bounded proposal from the model registry. Text deltas are appended to a shared
 * builder, and token counts go into shared holders that the caller reads after run returns.
 */
package app.host.delivery

import app.host.provider.ModelRegistry
import app.host.provider.ModelStreamEvent
import kotlin.jvm.internal.Ref

internal class ProposeBlock(
    val owner: DeliveryNativeWorkerExecution,
    val registry: ModelRegistry,
    val role: WorkerRole,
    val outputBound: Int,
    val timeout: Long,
    val text: StringBuilder,
    val inputTokens: Ref.ObjectRef<Long?>,
    val outputTokens: Ref.ObjectRef<Long?>,
    val proposalPrompt: String,
    val source: List<DeliverySourceChange>
) {
    suspend fun run() {
        registry.streamBoundedDeliveryChat(
            owner.request.modelId,
            proposalPrompt,
            outputBound,
            timeout,
            DeliveryWorkerRuntime.proposalSchema(
                role,
                source,
                emptyList(),
                true
            )
        ).collect { event ->
            owner.store.controls()
            // owner.store.controls() runs before each event. Only text and usage events are
            // handled, and other kinds are ignored. Text is appended only if the combined length
            // stays within 400,000 characters: 399,990 held plus a 20-character delta throws, and
            // nothing is appended.
            when (event) {
                is ModelStreamEvent.Text ->
                    require(text.length + event.delta.length <= 400_000) {
                        "The bounded proposal exceeded its output size"
                    }.also { text.append(event.delta) }

                is ModelStreamEvent.Usage -> {
                    // Each usage event overwrites the earlier counts, so the last one reported
                    // wins.
                    inputTokens.element = event.counts.promptTokens.toLong()
                    outputTokens.element = event.counts.completionTokens.toLong()
                }
            }
        }
    }
}
