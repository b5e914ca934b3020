/*
 * Asks the model registry to check the prompt and output budget against the given model's delivery
 * limits.
 */
package app.host.delivery

import app.shared.contracts.http.ModelDefinitionDto

internal suspend fun DeliveryWorkerRuntime.requireBoundedProposeInput(
    model: ModelDefinitionDto,
    prompt: String,
    remainingOutput: Int,
) = runtime.modelRegistry.requireBoundedDeliveryInput(model.id, prompt, remainingOutput)
