/*
 * Runs the bounded-input check for a proposal with the timeout capped at 15,000 ms; a 60,000
 * timeout becomes 15,000.
 */
package app.host.delivery

import app.shared.contracts.http.ModelDefinitionDto
import kotlinx.coroutines.withTimeout

internal suspend fun DeliveryWorkerRuntime.proposeWithTimeout(
    timeout: Long,
    model: ModelDefinitionDto,
    prompt: String,
    remainingOutput: Int,
) = withTimeout(timeout.coerceAtMost(15_000)) {
    requireBoundedProposeInput(model, prompt, remainingOutput)
}
