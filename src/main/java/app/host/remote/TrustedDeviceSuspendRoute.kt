/*
 * Handles a request to suspend a trusted device, in the same order as the resume route. It reads
 * the id and key, then the body, and rejects an expected revision below 1 before any runtime call.
 * Only the final call to suspendDevice differs.
 */
package app.host.remote

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.TrustedDeviceActionRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal class TrustedDeviceSuspendRoute(
    private val runtime: RemoteRuntime,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(post: RoutingContext) {
        // A null from either helper ends the handler here, before the body is read.
        val deviceId = post.call.validTrustedDeviceId() ?: return
        val idempotencyKey = post.call.trustedDeviceIdempotencyKey() ?: return
        val request = post.call.receive<TrustedDeviceActionRequest>()
        if (request.expectedRevision < 1) {
            post.call.respond(
                HttpStatusCode.BadRequest,
                ErrorResponse("VALIDATION", "expectedRevision must be positive"),
            )
            return
        }
        val call = post.call
        // The idempotency key travels with the revision so the runtime can recognise a repeated
        // suspend.
        val result = runtime.suspendDevice(deviceId, request.expectedRevision, idempotencyKey)
        call.respondTrustedDeviceAction(result)
    }
}
