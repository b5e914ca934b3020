package app.host.hq

import app.host.executive.CompanyDependencyCycleRejected
import app.host.executive.CompanyOperatingDenied
import app.host.executive.CompanyOperatingSystemService
import app.host.executive.ConductorFakeDoneRejectedException
import app.host.executive.ConductorPolicyDeniedException
import app.host.executive.ConductorWorkItem
import app.host.security.SecretInPromptException
import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import java.sql.SQLException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException

internal suspend fun RoutingContext.companyOperatingPost(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> CompanyOperatingSystemService,
) {
    val call = call
    // A null context means the authorizer has already answered the call.
    val context = call.companyContext(accessAuthorizer) ?: return
    try {
        // Both the request decoding and the service call run on the IO dispatcher, so blocking
        // reads and storage work stay off the request thread. Any exception not caught below
        // propagates to the caller.
        val operatingCommand: ConductorWorkItem = withContext(Dispatchers.IO) {
            val token = call.request.decodeNextCompanyOperatingToken()
            serviceProvider().operate(context, token)
        }
        call.respond(operatingCommand)
    } catch (denied: CompanyOperatingDenied) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ErrorResponse("COMPANY_AUTHORITY_DENIED", denied.message ?: "Authority denied"))
    } catch (denied: ConductorPolicyDeniedException) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ErrorResponse(denied.code, denied.message ?: "Conductor policy denied"))
    } catch (rejected: ConductorFakeDoneRejectedException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("CONDUCTOR_FAKE_DONE_REJECTED", rejected.message ?: "Incomplete delivery evidence"))
    } catch (secret: SecretInPromptException) {
        // The reply uses fixed text and ignores the exception message, so nothing from the
        // rejected request is echoed back.
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("COMPANY_SECRET_REJECTED", "Secret material must not enter company records"))
    } catch (invalid: SerializationException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("COMPANY_INVALID_PAYLOAD", "A valid, typed company request is required"))
    } catch (rejected: CompanyDependencyCycleRejected) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("COMPANY_DEPENDENCY_CYCLE_REJECTED", rejected.message ?: "Dependency cycle rejected"))
    } catch (error: IllegalArgumentException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("COMPANY_VALIDATION_ERROR", error.message ?: "Invalid company request"))
    } catch (unavailable: SQLException) {
        // The log line names only the failure and records no exception details.
        call.application.environment.log.warn("Company operating storage is unavailable")
        call.response.status(HttpStatusCode.ServiceUnavailable)
        call.respond(ErrorResponse("COMPANY_STORAGE_UNAVAILABLE", "Company evidence could not be read or recorded"))
    }
}
