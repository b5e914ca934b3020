package app.host.hq

import app.host.executive.CompanyDependencyCycleRejected
import app.host.executive.CompanyOperatingDenied
import app.host.executive.CompanyOperatingSystemService
import app.host.executive.ConductorFakeDoneRejectedException
import app.host.executive.ConductorPolicyDeniedException
import app.host.security.SecretInPromptException
import app.shared.contracts.http.ErrorResponse
import app.shared.domain.CompanyUsage
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.sql.SQLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException

/**
 * Handles one company-usage request and maps each known failure to its own HTTP status and error
 * code; any other exception propagates to the caller.
 */
internal class CompanyOperatingRouteHandler(
    private val accessAuthorizer: HqAccessAuthorizer,
    private val serviceProvider: () -> CompanyOperatingSystemService
) {
    suspend operator fun invoke(routing: RoutingContext) {
        val call = routing.call
        // A null context ends the call here, and this handler sends no response of its own.
        val context = companyContext(call, accessAuthorizer) ?: return
        try {
            // The service lookup and its work run on the IO dispatcher, so blocking storage calls
            // stay off the request thread.
            val usage: CompanyUsage = withContext(Dispatchers.IO) { companyUsageOnIo(routing, serviceProvider, context) }
            call.respond(usage)
        } catch (exception: CompanyOperatingDenied) {
            call.respond(HttpStatusCode.Forbidden, ErrorResponse("COMPANY_AUTHORITY_DENIED", exception.message ?: "Authority denied"))
        } catch (exception: ConductorPolicyDeniedException) {
            call.respond(HttpStatusCode.Forbidden, ErrorResponse(exception.code, exception.message ?: "Conductor policy denied"))
        } catch (exception: ConductorFakeDoneRejectedException) {
            call.respond(HttpStatusCode.Conflict, ErrorResponse("CONDUCTOR_FAKE_DONE_REJECTED", exception.message ?: "Incomplete delivery evidence"))
        } catch (exception: SecretInPromptException) {
            // The exception message is never echoed, so rejected secret text cannot reach the
            // response.
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("COMPANY_SECRET_REJECTED", "Secret material must not enter company records"))
        } catch (exception: SerializationException) {
            // In kotlinx.serialization, SerializationException extends IllegalArgumentException,
            // so this catch must stay above the generic one below.
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("COMPANY_INVALID_PAYLOAD", "A valid, typed company request is required"))
        } catch (exception: CompanyDependencyCycleRejected) {
            call.respond(HttpStatusCode.Conflict, ErrorResponse("COMPANY_DEPENDENCY_CYCLE_REJECTED", exception.message ?: "Dependency cycle rejected"))
        } catch (exception: IllegalArgumentException) {
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("COMPANY_VALIDATION_ERROR", exception.message ?: "Invalid company request"))
        } catch (exception: SQLException) {
            // Only a fixed message is logged; the exception's own text is left out of both the log
            // and the response.
            call.application.environment.log.warn("Company operating storage is unavailable")
            call.respond(HttpStatusCode.ServiceUnavailable, ErrorResponse("COMPANY_STORAGE_UNAVAILABLE", "Company evidence could not be read or recorded"))
        }
    }
}
