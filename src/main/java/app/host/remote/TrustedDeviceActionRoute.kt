/*
 * Revokes one trusted device after checking, in order, its id, the idempotency key and the request
 * body, then hands the runtime's result to a shared responder.
 */
package app.host.remote

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.TrustedDeviceActionRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlin.reflect.typeOf

suspend fun RoutingContext.trustedDeviceAction(runtime: RemoteRuntime) {
    // A null from either helper ends the handler at once.
    val deviceId = call.validTrustedDeviceId() ?: return
    val idempotencyKey = call.trustedDeviceIdempotencyKey() ?: return
    // A missing body throws the same exception as an unconvertible one.
    val request = call.receiveNullable<TrustedDeviceActionRequest>()
        ?: throw CannotTransformContentToTypeException(typeOf<TrustedDeviceActionRequest>())
    // A revision of 0 or below gets a 400 before the runtime is called.
    if (request.expectedRevision < 1) {
        return call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse("VALIDATION", "expectedRevision must be positive"),
        )
    }
    call.respondTrustedDeviceAction(
        runtime.revokeDevice(deviceId, request.expectedRevision, idempotencyKey),
    )
}
