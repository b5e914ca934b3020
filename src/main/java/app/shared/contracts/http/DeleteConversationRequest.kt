/*
 * Delete request for a conversation carrying only an idempotency key.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class DeleteConversationRequest(val idempotencyKey: String)
