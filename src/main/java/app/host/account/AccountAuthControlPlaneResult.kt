package app.host.account

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond

/** Outcome of an account or control-plane call: the decoded value, or an HTTP-style failure. */
sealed class AccountAuthControlPlaneResult<out T> {
    data class Success<T>(val value: T) : AccountAuthControlPlaneResult<T>()

    data class Failure(
        val status: Int,
        val code: String,
        val message: String,
    ) : AccountAuthControlPlaneResult<Nothing>()
}

/** Sends a control-plane failure as the call's answer, with its own status, code and message. */
suspend fun ApplicationCall.respondControlPlaneFailure(failure: AccountAuthControlPlaneResult.Failure) {
    respond(HttpStatusCode.fromValue(failure.status), ErrorResponse(failure.code, failure.message))
}
