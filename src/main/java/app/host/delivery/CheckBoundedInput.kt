/*
 * Checks a run's input against its contract model's delivery bounds through the model registry.
 */
package app.host.delivery

internal suspend fun DeliveryWorkerRuntime.checkBoundedInput(run: DeliveryRun, input: String, output: Int) =
    runtime.modelRegistry.requireBoundedDeliveryInput(run.mission.contract.modelId, input, output)
