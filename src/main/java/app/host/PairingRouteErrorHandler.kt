package app.host

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond

/** Responds with a generic internal-error body for unexpected pairing failures. */
internal class PairingRouteErrorHandler {
    // The cause is deliberately not exposed to callers.
    suspend operator fun invoke(call: ApplicationCall, @Suppress("UNUSED_PARAMETER") cause: Throwable) {
        // Every cause gets the same 500 and fixed body, so nothing about the failure reaches the
        // client.
        call.response.status(HttpStatusCode.InternalServerError)
        call.respond(
            ErrorResponse(
                code = "INTERNAL_ERROR",
                message = "The pairing listener could not process this request.",
            )
        )
    }
}
