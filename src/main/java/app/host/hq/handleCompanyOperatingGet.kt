/*
 * Serves a GET request for a company's operating history. The handler first resolves a company
 * context through the access authorizer. It then runs the service's history lookup on the IO
 * dispatcher and responds with the resulting list. Each listed exception type is mapped to an HTTP
 * status and an ErrorResponse with a fixed code, falling back to a default text when the exception
 * message is null. Any exception not caught here propagates to the caller.
 */
package app.host.hq

import app.host.executive.CompanyDependencyCycleRejected
import app.host.executive.CompanyOperatingDenied
import app.host.executive.CompanyOperatingSystemService
import app.host.executive.ConductorFakeDoneRejectedException
import app.host.executive.ConductorPolicyDeniedException
import app.host.security.SecretInPromptException
import app.shared.contracts.http.ErrorResponse
import app.shared.domain.CompanyOperatingPayload

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import java.sql.SQLException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException

/**
 * serviceProvider is only called inside the IO block, so no service is obtained when the context
 * check ends the request early.
 */
internal suspend fun RoutingContext.handleCompanyOperatingGet(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> CompanyOperatingSystemService,
) {
    // A null context returns from the handler without this function sending any response.
    val context = call.companyContext(accessAuthorizer) ?: return
    try {
        // The explicit type argument fixes the serialized body type as a list of History entries.
        call.respond<List<CompanyOperatingPayload.History>>(
            withContext(Dispatchers.IO) {
                serviceProvider().history(context, call.companyMode())
            },
        )
    } catch (error: CompanyOperatingDenied) {
        call.respond(
            HttpStatusCode.Forbidden,
            ErrorResponse(
                "COMPANY_AUTHORITY_DENIED",
                error.message ?: "Authority denied",
            ),
        )
    } catch (error: ConductorPolicyDeniedException) {
        call.respond(
            HttpStatusCode.Forbidden,
            ErrorResponse(
                error.code,
                error.message ?: "Conductor policy denied",
            ),
        )
    } catch (error: ConductorFakeDoneRejectedException) {
        call.respond(
            HttpStatusCode.Conflict,
            ErrorResponse(
                "CONDUCTOR_FAKE_DONE_REJECTED",
                error.message ?: "Incomplete delivery evidence",
            ),
        )
    } catch (error: SecretInPromptException) {
        // The response uses a fixed message, so the exception text is not echoed back to the
        // client.
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse(
                "COMPANY_SECRET_REJECTED",
                "Secret material must not enter company records",
            ),
        )
    } catch (error: SerializationException) {
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse(
                "COMPANY_INVALID_PAYLOAD",
                "A valid, typed company request is required",
            ),
        )
    } catch (error: CompanyDependencyCycleRejected) {
        call.respond(
            HttpStatusCode.Conflict,
            ErrorResponse(
                "COMPANY_DEPENDENCY_CYCLE_REJECTED",
                error.message ?: "Dependency cycle rejected",
            ),
        )
    } catch (error: IllegalArgumentException) {
        // Catch clauses are tried in order, so this broad case only receives exceptions that no
        // earlier clause matched.
        call.respond(
            HttpStatusCode.BadRequest,
            ErrorResponse(
                "COMPANY_VALIDATION_ERROR",
                error.message ?: "Invalid company request",
            ),
        )
    } catch (error: SQLException) {
        // Only a fixed warning is logged, without the exception or its message.
        call.application.environment.log.warn("Company operating storage is unavailable")
        call.respond(
            HttpStatusCode.ServiceUnavailable,
            ErrorResponse(
                "COMPANY_STORAGE_UNAVAILABLE",
                "Company evidence could not be read or recorded",
            ),
        )
    }
}
