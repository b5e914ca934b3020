/*
 * Declares suspending calls that list the current cards, look up one card by id (the result may be
 * null), and publish a run together with its evaluations.
 */
package app.host.delivery

interface DeliveryTrelloPort {
    suspend fun currentCards(): List<TrelloDeliveryCard>

    suspend fun card(
        cardId: String,)
    : TrelloDeliveryCard?

    suspend fun publish(
        run: DeliveryRun,
        evaluations: List<AcceptanceEvaluation>,)
}
