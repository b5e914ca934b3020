package app.host.delivery

import kotlinx.serialization.Serializable

/** One open card of the authorised board, with its list name and label names resolved. */
@Serializable
data class TrelloDeliveryCard(
    val id: String,
    val boardId: String,
    val listId: String,
    val listName: String,
    val name: String,
    val description: String,
    val labels: List<String>,
)
