package app.host.hq

import app.host.executive.CompanyDependencyCycleRejected
import app.host.executive.CompanyOperatingDenied
import app.host.executive.CompanyOperatingSystemService
import app.host.executive.ConductorFakeDoneRejectedException
import app.host.executive.ConductorPolicyDeniedException
import app.host.security.SecretInPromptException
import app.shared.contracts.http.ErrorResponse
import app.shared.domain.CompanyWorkspace
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import java.sql.SQLException

/**
 * Route handler that runs one company operation for an authorised caller and turns each known
 * failure into a typed ErrorResponse with a fixed code.
 */
private class CompanyOperatingRouteHandler(
    private val accessAuthorizer: HqAccessAuthorizer,
    private val serviceProvider: () -> CompanyOperatingSystemService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        // A null context ends the request here; this handler sends no response of its own in that
        // case.
        val requestContext = context.call.companyContext(accessAuthorizer) ?: return
        try {
            // The operation runs on the IO dispatcher; the response is sent after returning to the
            // caller's context.
            val workspace: CompanyWorkspace = withContext(Dispatchers.IO) {
                context.performCompanyOperation(serviceProvider, requestContext)
            }
            context.call.respond(workspace)
        } catch (exception: CompanyOperatingDenied) {
            context.call.respond(HttpStatusCode.Forbidden, ErrorResponse("COMPANY_AUTHORITY_DENIED", exception.message ?: "Authority denied"))
        } catch (exception: ConductorPolicyDeniedException) {
            context.call.respond(HttpStatusCode.Forbidden, ErrorResponse(exception.code, exception.message ?: "Conductor policy denied"))
        } catch (exception: ConductorFakeDoneRejectedException) {
            context.call.respond(HttpStatusCode.Conflict, ErrorResponse("CONDUCTOR_FAKE_DONE_REJECTED", exception.message ?: "Incomplete delivery evidence"))
        } catch (exception: SecretInPromptException) {
            // The exception message is never echoed, so rejected secret material stays out of the
            // response.
            context.call.respond(HttpStatusCode.BadRequest, ErrorResponse("COMPANY_SECRET_REJECTED", "Secret material must not enter company records"))
        } catch (exception: SerializationException) {
            context.call.respond(HttpStatusCode.BadRequest, ErrorResponse("COMPANY_INVALID_PAYLOAD", "A valid, typed company request is required"))
        } catch (exception: CompanyDependencyCycleRejected) {
            context.call.respond(HttpStatusCode.Conflict, ErrorResponse("COMPANY_DEPENDENCY_CYCLE_REJECTED", exception.message ?: "Dependency cycle rejected"))
        } catch (exception: IllegalArgumentException) {
            context.call.respond(HttpStatusCode.BadRequest, ErrorResponse("COMPANY_VALIDATION_ERROR", exception.message ?: "Invalid company request"))
        } catch (exception: SQLException) {
            // The log line carries no exception details or query text.
            context.call.application.environment.log.warn("Company operating storage is unavailable")
            context.call.respond(HttpStatusCode.ServiceUnavailable, ErrorResponse("COMPANY_STORAGE_UNAVAILABLE", "Company evidence could not be read or recorded"))
        }
    }
}
