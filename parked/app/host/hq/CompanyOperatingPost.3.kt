package app.host.hq

import app.host.executive.CompanyDependencyCycleRejected
import app.host.executive.CompanyOperatingDenied
import app.host.executive.CompanyOperatingSystemService
import app.host.executive.ConductorFakeDoneRejectedException
import app.host.executive.ConductorPolicyDeniedException
import app.host.security.SecretInPromptException
import app.shared.contracts.http.ErrorResponse
import app.shared.domain.CompanyConversation
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.sql.SQLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException

/**
 * Runs an authorized company request on the IO dispatcher and responds with
 * the resulting conversation. Known failures are mapped to error responses
 * with a fixed code and status.
 */
suspend fun RoutingContext.companyOperatingPost(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> CompanyOperatingSystemService?,
) {
    // A null context ends the handler here, and nothing further is sent from this function.
    val context = companyContext(call, accessAuthorizer) ?: return
    try {
        // The service work runs on the IO dispatcher because it can block on storage.
        val response: CompanyConversation = withContext(Dispatchers.IO) {
            companyOperatingBlock(serviceProvider, context)
        }
        call.respond(response)
    } catch (denied: CompanyOperatingDenied) {
        // The status is set first so the following respond sends the error body with this status.
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ErrorResponse(
            "COMPANY_AUTHORITY_DENIED",
            denied.message ?: "Authority denied",
        ))
    } catch (denied: ConductorPolicyDeniedException) {
        call.response.status(HttpStatusCode.Forbidden)
        // The error code comes from the exception, unlike the other branches, which use fixed
        // codes.
        call.respond(ErrorResponse(denied.code, denied.message ?: "Conductor policy denied"))
    } catch (denied: ConductorFakeDoneRejectedException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("CONDUCTOR_FAKE_DONE_REJECTED", denied.message ?: "Incomplete delivery evidence"))
    } catch (_: SecretInPromptException) {
        call.response.status(HttpStatusCode.BadRequest)
        // A fixed message is used instead of the exception's, so the rejected secret text is never
        // echoed back to the caller.
        call.respond(ErrorResponse("COMPANY_SECRET_REJECTED", "Secret material must not enter company records"))
    } catch (_: SerializationException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("COMPANY_INVALID_PAYLOAD", "A valid, typed company request is required"))
    } catch (denied: CompanyDependencyCycleRejected) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("COMPANY_DEPENDENCY_CYCLE_REJECTED", denied.message ?: "Dependency cycle rejected"))
    } catch (error: IllegalArgumentException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("COMPANY_VALIDATION_ERROR", error.message ?: "Invalid company request"))
    } catch (_: SQLException) {
        // Neither the log line nor the response carries the SQLException, so storage details stay
        // out of the client reply.
        call.application.environment.log.warn("Company operating storage is unavailable")
        call.response.status(HttpStatusCode.ServiceUnavailable)
        call.respond(ErrorResponse("COMPANY_STORAGE_UNAVAILABLE", "Company evidence could not be read or recorded"))
    }
}
