/*
 * Handles one company HQ route: it resolves the caller's company context, loads executive
 * operating-level records on the IO dispatcher, and sends them back as the response body. Each
 * known domain, validation, serialization or storage exception becomes an ErrorResponse with its
 * own HTTP status and code. Any other exception is not caught here and leaves the function.
 */
package app.host.hq

import app.host.executive.CompanyDependencyCycleRejected
import app.host.executive.CompanyOperatingDenied
import app.host.executive.CompanyOperatingSystemService
import app.host.executive.ConductorFakeDoneRejectedException
import app.host.executive.ConductorPolicyDeniedException
import app.host.executive.ExecutiveOperatingLevelRecord
import app.host.security.SecretInPromptException
import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import java.sql.SQLException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException

/**
 * The service is passed as a provider rather than an instance, so this function never builds it
 * itself.
 */
internal suspend fun RoutingContext.companyOperatingRoute26(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> CompanyOperatingSystemService
) {
    // Access is resolved before the guarded block; a null context ends the request here.
    val context = call.companyContext(accessAuthorizer) ?: return
    try {
        // Inside withContext the receiver is a CoroutineScope, so the routing context is passed
        // explicitly with a labeled this. Exceptions thrown inside the block surface here and
        // reach the catch clauses below.
        val responseBody: List<ExecutiveOperatingLevelRecord> = withContext(Dispatchers.IO) {
            operatingLevelsRoute(serviceProvider, context, this@companyOperatingRoute26)
        }
        call.respond(responseBody)
    } catch (rejected: CompanyOperatingDenied) {
        call.respond(
            HttpStatusCode.Forbidden,
            ErrorResponse(
                "COMPANY_AUTHORITY_DENIED",
                rejected.message ?: "Authority denied"
            )
        )
    } catch (rejected: ConductorPolicyDeniedException) {
        // Unlike the other branches, the error code comes from the exception rather than a fixed
        // string.
        call.respond(
            HttpStatusCode.Forbidden,
            ErrorResponse(
                rejected.code,
                rejected.message ?: "Conductor policy denied"
            )
        )
    } catch (rejected: ConductorFakeDoneRejectedException) {
        call.respond(
            HttpStatusCode.Conflict,
            ErrorResponse(
                "CONDUCTOR_FAKE_DONE_REJECTED",
                rejected.message ?: "Incomplete delivery evidence"
            )
        )
    } catch (rejected: SecretInPromptException) {
        // A fixed message is sent instead of the exception's, so no text from the rejected input
        // is returned.
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse(
                "COMPANY_SECRET_REJECTED",
                "Secret material must not enter company records"
            )
        )
    } catch (rejected: SerializationException) {
        // Malformed or mistyped payloads also get a fixed message without the parser's details.
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse(
                "COMPANY_INVALID_PAYLOAD",
                "A valid, typed company request is required"
            )
        )
    } catch (rejected: CompanyDependencyCycleRejected) {
        call.respond(
            HttpStatusCode.Conflict,
            ErrorResponse(
                "COMPANY_DEPENDENCY_CYCLE_REJECTED",
                rejected.message ?: "Dependency cycle rejected"
            )
        )
    } catch (rejected: IllegalArgumentException) {
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse(
                "COMPANY_VALIDATION_ERROR",
                rejected.message ?: "Invalid company request"
            )
        )
    } catch (rejected: SQLException) {
        // Only a fixed line is logged, without the exception or its message, before answering 503.
        call.application.environment.log.warn("Company operating storage is unavailable")
        call.respond(
            HttpStatusCode.ServiceUnavailable,
            ErrorResponse(
                "COMPANY_STORAGE_UNAVAILABLE",
                "Company evidence could not be read or recorded"
            )
        )
    }
}
