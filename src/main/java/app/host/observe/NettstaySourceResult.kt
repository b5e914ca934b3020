/*
 * Holds one Nettstay endpoint result: HTTP status, JSON payload, timestamps, correlation id and
 * failure details.
 */
package app.host.observe

import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonElement

data class NettstaySourceResult(
    val endpoint: NettstayEndpoint,
    val httpStatus: Int?,
    val data: JsonElement?,
    val observedAt: Instant?,
    val receivedAt: Instant,
    val correlationId: String,
    val failure: NettstaySourceFailure? = null,
    val errorCode: String? = null,
    val attempts: Int = 1,
) {
    /**
     * A null status, a non-2xx status, missing data or any failure makes this false.
     */
    val succeeded: Boolean
        get() = failure == null && httpStatus in 200..299 && data != null
}
