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

// Resolves the access context, runs the company operation on the IO dispatcher and
// maps each domain failure to a typed error response.
@Suppress("ReturnCount")
internal suspend fun RoutingContext.companyOperatingPost(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> CompanyOperatingSystemService,
) {
    // A null context ends the request here without running the operation.
    val context = companyContext(call, accessAuthorizer) ?: return
    try {
        // The service runs on the IO dispatcher, so the provider is invoked and storage is touched
        // off the request thread; any exception it throws reaches the catches below.
        val record = withContext(Dispatchers.IO) { runCompanyOperating(call, serviceProvider, context) }
        call.respond(record)
    } catch (denied: CompanyOperatingDenied) {
        val message = denied.message ?: "Authority denied"
        // The status is set before respond, so the error body goes out with 403 rather than the
        // default 200.
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ErrorResponse(code = "COMPANY_AUTHORITY_DENIED", message = message))
    } catch (failure: ConductorPolicyDeniedException) {
        val message = failure.message ?: "Conductor policy denied"
        call.response.status(HttpStatusCode.Forbidden)
        // Unlike the other branches, the error code comes from the exception itself rather than a
        // fixed string.
        call.respond(ErrorResponse(code = failure.code, message = message))
    } catch (failure: ConductorFakeDoneRejectedException) {
        val message = failure.message ?: "Incomplete delivery evidence"
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse(code = "CONDUCTOR_FAKE_DONE_REJECTED", message = message))
    } catch (_: SecretInPromptException) {
        // The exception message is never returned; the client gets only this fixed text.
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            ErrorResponse(
                code = "COMPANY_SECRET_REJECTED",
                message = "Secret material must not enter company records",
            ),
        )
    } catch (_: SerializationException) {
        // kotlinx SerializationException extends IllegalArgumentException, so this catch must stay
        // above the IllegalArgumentException one, or bad payloads would be reported as
        // COMPANY_VALIDATION_ERROR.
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            ErrorResponse(
                code = "COMPANY_INVALID_PAYLOAD",
                message = "A valid, typed company request is required",
            ),
        )
    } catch (rejected: CompanyDependencyCycleRejected) {
        val message = rejected.message ?: "Dependency cycle rejected"
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse(code = "COMPANY_DEPENDENCY_CYCLE_REJECTED", message = message))
    } catch (failure: IllegalArgumentException) {
        val message = failure.message ?: "Invalid company request"
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse(code = "COMPANY_VALIDATION_ERROR", message = message))
    } catch (_: SQLException) {
        // Neither the log line nor the response includes the SQLException details.
        call.application.environment.log.warn("Company operating storage is unavailable")
        call.response.status(HttpStatusCode.ServiceUnavailable)
        call.respond(
            ErrorResponse(
                code = "COMPANY_STORAGE_UNAVAILABLE",
                message = "Company evidence could not be read or recorded",
            ),
        )
    }
}
