/*
 * Exposes StripeConnector.mapCharge as a callable object turning a charge JSON object into string
 * pairs.
 */
package app.host.module.connector

import kotlinx.serialization.json.JsonObject

internal class ChargeMapper(private val receiver: StripeConnector) : (JsonObject) -> Map<String, String> by receiver::mapCharge
