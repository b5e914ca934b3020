/*
 * Provides the shared wrappers the hq handlers put around service calls and request bodies.
 */
package app.host.hq

import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * coroutineScope returns only after every child that block launches has finished, and a failing
 * child cancels the others.
 */
suspend inline fun <reified T> companyResponse(crossinline block: suspend () -> T): T = coroutineScope { block() }

suspend inline fun <reified T> ApplicationCall.companyRequest(): T {
    val body = receiveText()
    // Bodies longer than 65536 characters are rejected before decoding.
    require(body.length <= 65536) { "Company request exceeds the bounded payload size" }
    // The default Json configuration rejects keys the target type lacks.
    return Json.decodeFromString<T>(body)
}
