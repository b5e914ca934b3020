/*
 * Serializable record tying an item to its hashes, operator, session and list of source changes.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * A decoded input without schemaVersion gets 1.
 */
@Serializable
data class DeliveryWorkerSuggestion(
    val schemaVersion: Int = 1,
    val itemId: String,
    val contractHash: String,
    val sourceBaseSha: String,
    val cardHash: String,
    val operatorId: String,
    val sourceSessionId: String,
    val sources: List<DeliverySourceChange>,
)
