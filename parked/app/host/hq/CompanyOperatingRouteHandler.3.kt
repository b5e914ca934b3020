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
 * Dedicated error mapping for Company OS: each known failure becomes a typed
 * error response, and storage failures are reported as service unavailable.
 */
class CompanyOperatingRouteHandler(
    private val accessAuthorizer: HqAccessAuthorizer,
    private val serviceProvider: () -> CompanyOperatingSystemService,
) {
    suspend fun RoutingContext.handle() {
        // A null context ends the handler here, and this method writes no response for that case.
        val context = companyContext(call, accessAuthorizer) ?: return
        try {
            // The service call runs on the IO dispatcher so blocking storage work does not tie up
            // the request thread.
            val review: CompanyOperatingPayload.Review = withContext(Dispatchers.IO) {
                companyOperation(serviceProvider, context)
            }
            call.respond(review)
        } catch (denied: CompanyOperatingDenied) {
            // The status is set before respond, so the error body goes out with 403 rather than
            // 200.
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(ErrorResponse("COMPANY_AUTHORITY_DENIED", denied.message ?: "Authority denied"))
        } catch (denied: ConductorPolicyDeniedException) {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(ErrorResponse(denied.code, denied.message ?: "Conductor policy denied"))
        } catch (denied: ConductorFakeDoneRejectedException) {
            call.response.status(HttpStatusCode.Conflict)
            call.respond(ErrorResponse("CONDUCTOR_FAKE_DONE_REJECTED", denied.message ?: "Incomplete delivery evidence"))
        } catch (_: SecretInPromptException) {
            // A fixed message is sent instead of the exception text, so the rejected secret is
            // never echoed back.
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ErrorResponse("COMPANY_SECRET_REJECTED", "Secret material must not enter company records"))
        } catch (_: SerializationException) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ErrorResponse("COMPANY_INVALID_PAYLOAD", "A valid, typed company request is required"))
        } catch (cycle: CompanyDependencyCycleRejected) {
            call.response.status(HttpStatusCode.Conflict)
            call.respond(ErrorResponse("COMPANY_DEPENDENCY_CYCLE_REJECTED", cycle.message ?: "Dependency cycle rejected"))
        } catch (invalid: IllegalArgumentException) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ErrorResponse("COMPANY_VALIDATION_ERROR", invalid.message ?: "Invalid company request"))
        } catch (_: SQLException) {
            // The SQL error's message and stack trace are neither logged nor returned, so storage
            // details never reach the client; the response text is fixed.
            call.application.environment.log.warn("Company operating storage is unavailable")
            call.response.status(HttpStatusCode.ServiceUnavailable)
            call.respond(ErrorResponse("COMPANY_STORAGE_UNAVAILABLE", "Company evidence could not be read or recorded"))
        }
    }
}
