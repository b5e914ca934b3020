/*
 * Serializable per-item entry with item and card IDs, a card hash, string-keyed documents and
 * passed test cases.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryPriorEvidenceScope(
    val itemId: String,
    val cardId: String,
    val cardHash: String,
    val documents: Map<String, String>,
    val passedTestCases: List<String>,
)
