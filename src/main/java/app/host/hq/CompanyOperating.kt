/*
 * Reports the conductor status for the caller's company as a ConductorStatusSnapshot. A company
 * context is resolved first, and only then is the service obtained from the provider and queried
 * on the IO dispatcher. Failures from that call become ErrorResponse bodies with fixed codes:
 * authority and policy denials map to 403, rejected delivery evidence and dependency cycles to
 * 409, secrets, bad payloads and validation failures to 400, and storage errors to 503.
 */
package app.host.hq

import app.host.executive.CompanyDependencyCycleRejected
import app.host.executive.CompanyOperatingDenied
import app.host.executive.CompanyOperatingSystemService
import app.host.executive.ConductorFakeDoneRejectedException
import app.host.executive.ConductorPolicyDeniedException
import app.host.executive.ConductorStatusSnapshot
import app.host.security.SecretInPromptException
import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import java.sql.SQLException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException

internal suspend fun RoutingContext.companyOperating(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> CompanyOperatingSystemService,
) {
    // A null context ends the handler before the provider is invoked, so no service is built for
    // that request.
    val context = call.companyContext(accessAuthorizer) ?: return
    try {
        // Both the provider call and the status query run inside withContext(Dispatchers.IO). The
        // response is sent after that block returns.
        call.respond<ConductorStatusSnapshot>(withContext(Dispatchers.IO) { serviceProvider().conductorStatus(context) })
    } catch (error: CompanyOperatingDenied) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ErrorResponse("COMPANY_AUTHORITY_DENIED", error.message ?: "Authority denied"))
    } catch (error: ConductorPolicyDeniedException) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ErrorResponse(error.code, error.message ?: "Conductor policy denied"))
    } catch (error: ConductorFakeDoneRejectedException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("CONDUCTOR_FAKE_DONE_REJECTED", error.message ?: "Incomplete delivery evidence"))
    } catch (_: SecretInPromptException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("COMPANY_SECRET_REJECTED", "Secret material must not enter company records"))
    } catch (_: SerializationException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("COMPANY_INVALID_PAYLOAD", "A valid, typed company request is required"))
    } catch (error: CompanyDependencyCycleRejected) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("COMPANY_DEPENDENCY_CYCLE_REJECTED", error.message ?: "Dependency cycle rejected"))
    } catch (error: IllegalArgumentException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("COMPANY_VALIDATION_ERROR", error.message ?: "Invalid company request"))
    } catch (error: SQLException) {
        // Neither the log entry nor the response includes the SQLException itself.
        call.application.environment.log.warn("Company operating storage is unavailable")
        call.response.status(HttpStatusCode.ServiceUnavailable)
        call.respond(ErrorResponse("COMPANY_STORAGE_UNAVAILABLE", "Company evidence could not be read or recorded"))
    }
}
