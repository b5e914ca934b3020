/*
 * Identifies the run by run id alone, plus an idempotency key.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class StopQuickChatResponseRequest(
    val runId: String,
    val idempotencyKey: String,
)
