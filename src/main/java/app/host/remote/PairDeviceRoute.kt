/*
 * Pairs a device from a request body, passing its per-channel permissions to the runtime, and
 * answers with the paired result or a 400 validation error.
 */
package app.host.remote

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.handlePairDevice(runtime: RemoteRuntime) {
    val req = call.receive<PairDeviceRequest>()
    // Every field passes through unchanged, and failures come back as a failed Result.
    runtime.pairDevice(
        deviceId = req.deviceId,
        displayName = req.displayName,
        lanAllowed = req.lanAllowed,
        remoteAllowed = req.remoteAllowed,
        remoteApprovals = req.remoteApprovals,
        remoteAttachments = req.remoteAttachments,
        biometricRequired = req.biometricRequired,
    )
        .onSuccess { call.respond(it) }
        .onFailure {
            call.response.status(HttpStatusCode.BadRequest)
            // Falls back to "pair failed" when the failure has no message.
            call.respond(ErrorResponse(code = "VALIDATION", message = it.message ?: "pair failed"))
        }
}
