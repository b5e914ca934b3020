/*
 * Serves a company's executive registry: it resolves the caller's company context, reads the list
 * of executive states on the IO dispatcher and responds with it. Each known failure from the
 * service is mapped to an HTTP status and an ErrorResponse code, and any exception not listed here
 * propagates out of the handler.
 */
package app.host.hq

import app.host.executive.CompanyDependencyCycleRejected
import app.host.executive.CompanyOperatingDenied
import app.host.executive.CompanyOperatingSystemService
import app.host.executive.ConductorFakeDoneRejectedException
import app.host.executive.ConductorPolicyDeniedException
import app.host.security.SecretInPromptException
import app.shared.contracts.http.ErrorResponse
import app.shared.domain.CompanyExecutiveState
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.sql.SQLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException

suspend fun companyOperatingGet(
    routing: RoutingContext,
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> CompanyOperatingSystemService,
) {
    // A null context ends the handler here, and nothing further is written to the response by this
    // function.
    val context = routing.call.companyContext(accessAuthorizer) ?: return
    val call = routing.call
    try {
        // The registry read runs on the IO dispatcher so blocking storage work stays off request
        // threads, and serviceProvider is called only once the context check has passed.
        val states: List<CompanyExecutiveState> = withContext(Dispatchers.IO) {
            serviceProvider().registry(context, call.companyMode())
        }
        call.respond(states)
    } catch (denied: CompanyOperatingDenied) {
        // The status is set first, because respond sends the error body together with whatever
        // status is already set.
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ErrorResponse("COMPANY_AUTHORITY_DENIED", denied.message ?: "Authority denied"))
    } catch (denied: ConductorPolicyDeniedException) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ErrorResponse(denied.code, denied.message ?: "Conductor policy denied"))
    } catch (denied: ConductorFakeDoneRejectedException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("CONDUCTOR_FAKE_DONE_REJECTED", denied.message ?: "Incomplete delivery evidence"))
    } catch (denied: SecretInPromptException) {
        call.response.status(HttpStatusCode.BadRequest)
        // A fixed text is sent instead of the exception message.
        call.respond(ErrorResponse("COMPANY_SECRET_REJECTED", "Secret material must not enter company records"))
    } catch (e: SerializationException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("COMPANY_INVALID_PAYLOAD", "A valid, typed company request is required"))
    } catch (rejected: CompanyDependencyCycleRejected) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("COMPANY_DEPENDENCY_CYCLE_REJECTED", rejected.message ?: "Dependency cycle rejected"))
    } catch (denied: IllegalArgumentException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("COMPANY_VALIDATION_ERROR", denied.message ?: "Invalid company request"))
    } catch (e: SQLException) {
        // The log line and the body are fixed texts, so no SQL error details reach the log or the
        // client.
        call.application.environment.log.warn("Company operating storage is unavailable")
        call.response.status(HttpStatusCode.ServiceUnavailable)
        call.respond(ErrorResponse("COMPANY_STORAGE_UNAVAILABLE", "Company evidence could not be read or recorded"))
    }
}
