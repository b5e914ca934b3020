/*
 * Exposes StripeConnector.mapCustomer as a callable object turning a customer JSON object into
 * string pairs.
 */
package app.host.module.connector

import kotlinx.serialization.json.JsonObject

internal class CustomerMapper(private val receiver: StripeConnector) : (JsonObject) -> Map<String, String> by receiver::mapCustomer
