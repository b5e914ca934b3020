package app.host.hq

import app.host.executive.CompanyDependencyCycleRejected
import app.host.executive.CompanyOperatingDenied
import app.host.executive.CompanyOperatingSystemService
import app.host.executive.ConductorFakeDoneRejectedException
import app.host.executive.ConductorPolicyDeniedException
import app.host.security.SecretInPromptException
import app.shared.contracts.http.ErrorResponse
import app.shared.domain.CompanyOperatingEvent
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import java.sql.SQLException

internal suspend fun RoutingContext.companyOperatingRoute(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> CompanyOperatingSystemService,
) {
    val call = call
    // A null context stops the route here, so this function sends no response of its own in that
    // case.
    val actor = call.companyContext(accessAuthorizer) ?: return

    try {
        // The operation runs on the IO dispatcher because it may block on storage, which can fail
        // with SQLException.
        val response: List<CompanyOperatingEvent> = withContext(Dispatchers.IO) {
            companyOperation(serviceProvider, actor)
        }
        call.respond(response)
    } catch (exception: CompanyOperatingDenied) {
        // The status is set before respond so that the error body goes out with 403 rather than
        // the default status.
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(
            ErrorResponse(
                error = "COMPANY_AUTHORITY_DENIED",
                message = exception.message ?: "Authority denied",
            ),
        )
    } catch (exception: ConductorPolicyDeniedException) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(
            ErrorResponse(
                error = exception.code,
                message = exception.message ?: "Conductor policy denied",
            ),
        )
    } catch (exception: ConductorFakeDoneRejectedException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(
            ErrorResponse(
                error = "CONDUCTOR_FAKE_DONE_REJECTED",
                message = exception.message ?: "Incomplete delivery evidence",
            ),
        )
    } catch (exception: SecretInPromptException) {
        // The reply uses a fixed message and never the exception text, so the rejected secret is
        // not echoed back to the client.
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            ErrorResponse(
                error = "COMPANY_SECRET_REJECTED",
                message = "Secret material must not enter company records",
            ),
        )
    } catch (_: SerializationException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            ErrorResponse(
                error = "COMPANY_INVALID_PAYLOAD",
                message = "A valid, typed company request is required",
            ),
        )
    } catch (exception: CompanyDependencyCycleRejected) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(
            ErrorResponse(
                error = "COMPANY_DEPENDENCY_CYCLE_REJECTED",
                message = exception.message ?: "Dependency cycle rejected",
            ),
        )
    } catch (exception: IllegalArgumentException) {
        // Any IllegalArgumentException that no catch above has handled becomes a 400, with its own
        // message when it has one.
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            ErrorResponse(
                error = "COMPANY_VALIDATION_ERROR",
                message = exception.message ?: "Invalid company request",
            ),
        )
    } catch (_: SQLException) {
        // Only a fixed line is logged and the SQLException detail is dropped, so storage details
        // reach neither the log nor the client.
        call.application.environment.log.warn("Company operating storage is unavailable")
        call.response.status(HttpStatusCode.ServiceUnavailable)
        call.respond(
            ErrorResponse(
                error = "COMPANY_STORAGE_UNAVAILABLE",
                message = "Company evidence could not be read or recorded",
            ),
        )
    }
}
