/*
 * Converts a PersonalExecutionDeniedException into an HTTP error response using the exception's
 * status and code.
 */
package app.host

import app.host.account.PersonalExecutionDeniedException
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond

/** Emits existing contract fields for the application-layer personal denial. */
internal class PersonalExecutionDeniedHandler {
    suspend operator fun invoke(call: ApplicationCall, cause: PersonalExecutionDeniedException) {
        // fromValue turns the exception's numeric status into Ktor's HttpStatusCode for the
        // response.
        call.response.status(HttpStatusCode.fromValue(cause.status))
        call.respond(ErrorResponse(cause.code, cause.message))
    }
}
