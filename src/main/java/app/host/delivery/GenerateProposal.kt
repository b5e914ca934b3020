/*
 * Streams a schema-constrained chat reply from the model registry into one string, while a sibling
 * coroutine polls the store controls. The collector appends text deltas and records usage counts
 * into the caller's ref.
 */
package app.host.delivery

import app.shared.contracts.http.ModelDefinitionDto
import app.shared.contracts.http.ModelUsageDto
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

internal suspend fun DeliveryWorkerRuntime.generateProposal(
    scope: CoroutineScope,
    model: ModelDefinitionDto,
    prompt: String,
    remainingOutput: Int,
    timeout: Long,
    schema: JsonObject,
    usage: Ref.ObjectRef<ModelUsageDto?>,
): String {
    // Launched in the caller's scope so that it runs alongside the stream.
    val watchdog = scope.launch { pollStoreControls() }
    try {
        val text = StringBuilder()
        runtime.modelRegistry
            .streamBoundedDeliveryChat(model.id, prompt, remainingOutput, timeout, schema)
            .collect(ProposeStreamCollector(this, text, usage))
        return text.toString()
    } finally {
        // Cancelled on every exit path, because the poll loop never ends on its own and the
        // enclosing scope would otherwise keep waiting for it.
        watchdog.cancel()
    }
}
