/*
 * Carries a serializable approval binding. Construction rejects any inputHash that is not exactly
 * 64 lowercase hex characters, so uppercase digits fail too.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryTrelloApproval(
    val inputHash: String,
) {
    init {
        require(
            inputHash.matches(Regex("[0-9a-f]{64}"))) { "An exact same-card publication approval binding is required" }
    }
}
