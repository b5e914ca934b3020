/*
 * Adapts a XeroConnector into a function that forwards each JsonObject to mapBankTransaction.
 */
package app.host.module.connector

import kotlinx.serialization.json.JsonObject

internal class BankTransactionMapping(
    private val receiver: XeroConnector,
) : Function1<JsonObject, Map<String, String>> {
    override fun invoke(p1: JsonObject): Map<String, String> = receiver.mapBankTransaction(p1)
}
