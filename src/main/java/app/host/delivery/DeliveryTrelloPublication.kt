/*
 * Holds one serializable record of a Trello card publication: the card's prior list and
 * description hash, the new description, destination list, delivery state, optional blocker and
 * retry time, and acceptance evaluations.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryTrelloPublication(
    val boardId: String,
    val cardId: String,
    val runInputHash: String,
    val beforeDescriptionHash: String,
    val beforeListId: String,
    val description: String,
    val destinationListId: String,
    val state: DeliveryState,
    val blocker: DeliveryBlocker?,
    val nextAttemptAt: String?,
    val verifiedAt: String,
    val evaluations: List<AcceptanceEvaluation>,
) {
    /**
     * Runs on every construction, so a record that fails any check throws IllegalArgumentException
     * and is never created; a blank cardId, or a hash with uppercase letters or only 63
     * characters, is rejected.
     */
    init {
        // Only the authorised board is accepted; both hashes must be 64 lowercase hex digits.
        require(
            boardId == "6abc23a9ae6dd0ce4f3cbd08" &&
                cardId.isNotBlank() &&
                beforeListId.isNotBlank() &&
                destinationListId.isNotBlank() &&
                runInputHash.matches(Regex("[0-9a-f]{64}")) &&
                beforeDescriptionHash.matches(Regex("[0-9a-f]{64}"))
        ) { "Exact authorised board, card and publication inputs are required" }
    }
}
