package app.host.hq

import app.host.executive.CompanyDependencyCycleRejected
import app.host.executive.CompanyOperatingDenied
import app.host.executive.CompanyOperatingSystemService
import app.host.executive.ConductorFakeDoneRejectedException
import app.host.executive.ConductorPolicyDeniedException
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
 * Maps each known operating failure to a fixed status and error code. Any other exception
 * propagates to the caller.
 */
private suspend fun RoutingContext.companyOperatingHandler(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> CompanyOperatingSystemService
) {
    // A null context ends the handler without running the operation or sending a response from
    // here.
    val context = companyContext(call, accessAuthorizer) ?: return
    try {
        // The operation may block on storage, so it runs on the IO dispatcher rather than the
        // request thread.
        val result = withContext(Dispatchers.IO) { runCompanyOperation(call, serviceProvider, context) }
        call.respond(result)
    } catch (denied: CompanyOperatingDenied) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ErrorResponse("COMPANY_AUTHORITY_DENIED", denied.message ?: "Authority denied"))
    } catch (failure: ConductorPolicyDeniedException) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ErrorResponse(failure.code, failure.message ?: "Conductor policy denied"))
    } catch (failure: ConductorFakeDoneRejectedException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("CONDUCTOR_FAKE_DONE_REJECTED", failure.message ?: "Incomplete delivery evidence"))
    } catch (_: SecretInPromptException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("COMPANY_SECRET_REJECTED", "Secret material must not enter company records"))
    } catch (_: SerializationException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("COMPANY_INVALID_PAYLOAD", "A valid, typed company request is required"))
    } catch (rejected: CompanyDependencyCycleRejected) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("COMPANY_DEPENDENCY_CYCLE_REJECTED", rejected.message ?: "Dependency cycle rejected"))
    } catch (failure: IllegalArgumentException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("COMPANY_VALIDATION_ERROR", failure.message ?: "Invalid company request"))
    } catch (_: SQLException) {
        call.application.environment.log.warn("Company operating storage is unavailable")
        call.response.status(HttpStatusCode.ServiceUnavailable)
        call.respond(ErrorResponse("COMPANY_STORAGE_UNAVAILABLE", "Company evidence could not be read or recorded"))
    }
}
