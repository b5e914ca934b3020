/*
 * Handles a request to resume a trusted device. It reads the device id and idempotency key from
 * the call, then the request body. It rejects an expected revision below 1 with a 400, and
 * otherwise passes all three values to the runtime and responds with its result.
 */
package app.host.remote

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.TrustedDeviceActionRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class TrustedDeviceResumeRoute(
    private val runtime: RemoteRuntime,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(post: RoutingContext) {
        // If either helper returns null, this handler returns without calling the runtime or
        // responding itself.
        val deviceId = post.call.validTrustedDeviceId() ?: return
        val idempotencyKey = post.call.trustedDeviceIdempotencyKey() ?: return
        val request = post.call.receive<TrustedDeviceActionRequest>()
        // A revision of 0 or -3 stops here with a VALIDATION error, so the runtime only ever sees
        // 1 or more.
        if (request.expectedRevision < 1) {
            post.call.respond(
                HttpStatusCode.BadRequest,
                ErrorResponse("VALIDATION", "expectedRevision must be positive"),
            )
            return
        }
        val call = post.call
        val result = runtime.resumeDevice(deviceId, request.expectedRevision, idempotencyKey)
        call.respondTrustedDeviceAction(result)
    }
}
