/*
 * Turns any unhandled exception into a 500 response with an ErrorResponse body.
 */
package app.host

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond

internal class InternalErrorHandler {
    suspend operator fun invoke(call: ApplicationCall, cause: Throwable) {
        call.response.status(HttpStatusCode.InternalServerError)
        // The message repeats the exception's message, or "unknown" when it is null.
        call.respond(ErrorResponse(code = "internal_error", message = cause.message ?: "unknown"))
    }
}
