/*
 * Turns one company operating request into either a CompanyObjective reply or a typed error body.
 * The handler resolves an access context first and stops early if none comes back. It then runs
 * companyOperatingAction on the IO dispatcher and maps each known failure type to an HTTP status
 * and a stable error code. Every error reply goes through one private helper.
 */
package app.host.hq

import app.host.executive.CompanyDependencyCycleRejected
import app.host.executive.CompanyOperatingDenied
import app.host.executive.CompanyOperatingSystemService
import app.host.executive.ConductorFakeDoneRejectedException
import app.host.executive.ConductorPolicyDeniedException
import app.host.security.SecretInPromptException
import app.shared.contracts.http.ErrorResponse
import app.shared.domain.CompanyObjective

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import java.sql.SQLException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException

/** Resolves the company access context, runs the operating action on the IO dispatcher and maps failures to error responses. */
suspend fun RoutingContext.handleCompanyOperating(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> CompanyOperatingSystemService,
) {
    // A null context ends this function here, and this function writes no response of its own in
    // that case.
    val context = call.companyContext(accessAuthorizer) ?: return
    try {
        // Exceptions thrown inside withContext come back out of it, so the catches below also
        // handle failures raised during the IO-dispatched action.
        val objective: CompanyObjective = withContext(Dispatchers.IO) { companyOperatingAction(serviceProvider, context) }
        call.respond(objective)
    } catch (denied: CompanyOperatingDenied) {
        call.respondError(
            HttpStatusCode.Forbidden,
            ErrorResponse("COMPANY_AUTHORITY_DENIED", denied.message ?: "Authority denied"),
        )
    } catch (failure: ConductorPolicyDeniedException) {
        call.respondError(HttpStatusCode.Forbidden, ErrorResponse(failure.code, failure.message ?: "Conductor policy denied"))
    } catch (failure: ConductorFakeDoneRejectedException) {
        call.respondError(
            HttpStatusCode.Conflict,
            ErrorResponse("CONDUCTOR_FAKE_DONE_REJECTED", failure.message ?: "Incomplete delivery evidence"),
        )
    } catch (e: SecretInPromptException) {
        // The exception's own message is not echoed back; the client only gets fixed text.
        call.respondError(
            HttpStatusCode.BadRequest,
            ErrorResponse("COMPANY_SECRET_REJECTED", "Secret material must not enter company records"),
        )
    } catch (e: SerializationException) {
        // In kotlinx.serialization, SerializationException extends IllegalArgumentException, so
        // this catch must stay above the IllegalArgumentException one or payload errors would be
        // reported as COMPANY_VALIDATION_ERROR.
        call.respondError(
            HttpStatusCode.BadRequest,
            ErrorResponse("COMPANY_INVALID_PAYLOAD", "A valid, typed company request is required"),
        )
    } catch (rejected: CompanyDependencyCycleRejected) {
        call.respondError(
            HttpStatusCode.Conflict,
            ErrorResponse("COMPANY_DEPENDENCY_CYCLE_REJECTED", rejected.message ?: "Dependency cycle rejected"),
        )
    } catch (failure: IllegalArgumentException) {
        call.respondError(
            HttpStatusCode.BadRequest,
            ErrorResponse("COMPANY_VALIDATION_ERROR", failure.message ?: "Invalid company request"),
        )
    } catch (e: SQLException) {
        // Only a fixed warning is logged, without the exception or its message.
        call.application.environment.log.warn("Company operating storage is unavailable")
        call.respondError(
            HttpStatusCode.ServiceUnavailable,
            ErrorResponse("COMPANY_STORAGE_UNAVAILABLE", "Company evidence could not be read or recorded"),
        )
    }
}

/**
 * Sets the status explicitly before writing the error body, so the reply carries the mapped code.
 */
private suspend fun ApplicationCall.respondError(status: HttpStatusCode, body: ErrorResponse) {
    response.status(status)
    respond(body)
}
