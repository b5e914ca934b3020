/*
 * Wraps generateProposal in withTimeout and hands it the timeout block's own scope. This makes the
 * watchdog a child of that scope, so it is cancelled when time runs out.
 */
package app.host.delivery

import app.shared.contracts.http.ModelDefinitionDto
import app.shared.contracts.http.ModelUsageDto
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject

internal suspend fun DeliveryWorkerRuntime.proposeGeneration(
    timeout: Long,
    model: ModelDefinitionDto,
    prompt: String,
    remainingOutput: Int,
    schema: JsonObject,
    usage: Ref.ObjectRef<ModelUsageDto?>,
): String = withTimeout(timeout) {
    generateProposal(this, model, prompt, remainingOutput, timeout, schema, usage)
}
