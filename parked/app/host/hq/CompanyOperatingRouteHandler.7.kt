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
import java.sql.SQLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException

internal class CompanyOperatingRouteHandler(
    private val accessAuthorizer: HqAccessAuthorizer,
    private val serviceProvider: () -> CompanyOperatingSystemService,
) {
    /**
     * Only the exception types caught below become typed error bodies; any other failure
     * propagates to the server's own handling.
     */
    suspend operator fun invoke(routing: RoutingContext) {
        val call = routing.call
        // A null context means access was refused and already answered.
        val context = call.companyContext(accessAuthorizer) ?: return
        try {
            // The operation runs on the IO dispatcher because it may block on storage, which
            // surfaces here as SQLException; this keeps blocking work off the request threads.
            val response: CompanyObjective = withContext(Dispatchers.IO) {
                // The service is obtained from the provider on every call, inside the IO context.
                routing.runCompanyOperation(serviceProvider, context)
            }
            call.respond(response)
        } catch (denied: CompanyOperatingDenied) {
            // The status is set before respond, so the error body goes out with this code rather
            // than the default 200.
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(
                ErrorResponse("COMPANY_AUTHORITY_DENIED", denied.message ?: "Authority denied"),
            )
        } catch (denied: ConductorPolicyDeniedException) {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(
                ErrorResponse(denied.code, denied.message ?: "Conductor policy denied"),
            )
        } catch (deferred: ConductorFakeDoneRejectedException) {
            call.response.status(HttpStatusCode.Conflict)
            call.respond(
                ErrorResponse(
                    "CONDUCTOR_FAKE_DONE_REJECTED",
                    deferred.message ?: "Incomplete delivery evidence",
                ),
            )
        } catch (_: SecretInPromptException) {
            // The reply uses a fixed message and never the exception text, so no detail from the
            // rejected input is returned.
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(
                ErrorResponse(
                    "COMPANY_SECRET_REJECTED",
                    "Secret material must not enter company records",
                ),
            )
        } catch (_: SerializationException) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(
                ErrorResponse(
                    "COMPANY_INVALID_PAYLOAD",
                    "A valid, typed company request is required",
                ),
            )
        } catch (rejected: CompanyDependencyCycleRejected) {
            // Catch clauses match in order; if this type extends IllegalArgumentException, it must
            // stay above that clause or it would be reported as a validation error.
            call.response.status(HttpStatusCode.Conflict)
            call.respond(
                ErrorResponse(
                    "COMPANY_DEPENDENCY_CYCLE_REJECTED",
                    rejected.message ?: "Dependency cycle rejected",
                ),
            )
        } catch (error: IllegalArgumentException) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(
                ErrorResponse(
                    "COMPANY_VALIDATION_ERROR",
                    error.message ?: "Invalid company request",
                ),
            )
        } catch (_: SQLException) {
            // Only a fixed line is logged, without the exception or its message.
            call.application.environment.log.warn(
                "Company operating storage is unavailable",
            )
            // Storage failures answer 503 rather than 500, marking the request as retryable rather
            // than invalid.
            call.response.status(HttpStatusCode.ServiceUnavailable)
            call.respond(
                ErrorResponse(
                    "COMPANY_STORAGE_UNAVAILABLE",
                    "Company evidence could not be read or recorded",
                ),
            )
        }
    }
}
