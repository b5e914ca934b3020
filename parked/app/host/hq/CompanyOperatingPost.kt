/*
 * Handles a company-operation POST by resolving the caller's company context, running the
 * operation on the IO dispatcher and replying with the resulting CompanyObjective. Each known
 * failure type becomes a fixed HTTP status and an ErrorResponse code. Exceptions not matched by
 * any clause propagate unhandled.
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
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import java.sql.SQLException

internal suspend fun RoutingContext.companyOperatingPost(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> CompanyOperatingSystemService,
) {
    // A null context ends the handler here, before the service provider is passed on, and nothing
    // is sent from this function.
    val context = call.companyContext(accessAuthorizer) ?: return
    try {
        // The provider is passed on without being invoked here, and the operation runs on the IO
        // dispatcher.
        val response: CompanyObjective = withContext(Dispatchers.IO) { runCompanyOperation(serviceProvider, context) }
        call.respond(response)
    } catch (denied: CompanyOperatingDenied) {
        // The status is set before respond so the error body goes out as 403 rather than the
        // default 200.
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ErrorResponse("COMPANY_AUTHORITY_DENIED", denied.message ?: "Authority denied"))
    } catch (denied: ConductorPolicyDeniedException) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ErrorResponse(denied.code, denied.message ?: "Conductor policy denied"))
    } catch (rejected: ConductorFakeDoneRejectedException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("CONDUCTOR_FAKE_DONE_REJECTED", rejected.message ?: "Incomplete delivery evidence"))
    } catch (secret: SecretInPromptException) {
        call.response.status(HttpStatusCode.BadRequest)
        // The exception's message is never echoed, so the detected material cannot appear in the
        // response.
        call.respond(ErrorResponse("COMPANY_SECRET_REJECTED", "Secret material must not enter company records"))
    } catch (invalid: SerializationException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("COMPANY_INVALID_PAYLOAD", "A valid, typed company request is required"))
    } catch (rejected: CompanyDependencyCycleRejected) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("COMPANY_DEPENDENCY_CYCLE_REJECTED", rejected.message ?: "Dependency cycle rejected"))
    } catch (invalid: IllegalArgumentException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("COMPANY_VALIDATION_ERROR", invalid.message ?: "Invalid company request"))
    } catch (unavailable: SQLException) {
        // Neither the log line nor the 503 body includes the SQLException's details.
        call.application.environment.log.warn("Company operating storage is unavailable")
        call.response.status(HttpStatusCode.ServiceUnavailable)
        call.respond(ErrorResponse("COMPANY_STORAGE_UNAVAILABLE", "Company evidence could not be read or recorded"))
    }
}
