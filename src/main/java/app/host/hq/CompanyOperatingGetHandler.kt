/*
 * Serves a company consultation as a GET response: it gets the caller's company context through
 * the authorizer, builds the CompanyConsultation payload on the IO dispatcher, and turns each
 * known failure type into an HTTP status with an ErrorResponse code. Authority and conductor
 * policy denials become Forbidden, fake-done and dependency-cycle rejections become Conflict, and
 * secret, serialization and validation failures become BadRequest. Storage errors become
 * ServiceUnavailable, and any other exception passes through uncaught.
 */
package app.host.hq

import app.host.executive.CompanyDependencyCycleRejected
import app.host.executive.CompanyOperatingDenied
import app.host.executive.CompanyOperatingSystemService
import app.host.executive.ConductorFakeDoneRejectedException
import app.host.executive.ConductorPolicyDeniedException
import app.host.security.SecretInPromptException
import app.shared.contracts.http.ErrorResponse
import app.shared.domain.CompanyConsultation
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.sql.SQLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException

internal suspend fun RoutingContext.companyOperatingGet(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> CompanyOperatingSystemService,
) {
    // When companyContext yields null, the handler returns here and sends nothing more itself.
    val context = call.companyContext(accessAuthorizer) ?: return
    try {
        // The payload is built off the request thread, and exceptions thrown inside withContext
        // reach the catch clauses below.
        call.respond<CompanyConsultation>(
            withContext(Dispatchers.IO) { companyConsultationPayload(serviceProvider, context) },
        )
    } catch (error: CompanyOperatingDenied) {
        call.respond(
            status = HttpStatusCode.Forbidden,
            message = ErrorResponse("COMPANY_AUTHORITY_DENIED", error.message ?: "Authority denied"),
        )
    } catch (error: ConductorPolicyDeniedException) {
        call.respond(
            status = HttpStatusCode.Forbidden,
            message = ErrorResponse(error.code, error.message ?: "Conductor policy denied"),
        )
    } catch (error: ConductorFakeDoneRejectedException) {
        call.respond(
            status = HttpStatusCode.Conflict,
            message = ErrorResponse(
                "CONDUCTOR_FAKE_DONE_REJECTED",
                error.message ?: "Incomplete delivery evidence",
            ),
        )
    } catch (_: SecretInPromptException) {
        // The reply uses a fixed message and leaves out the exception's own text.
        call.respond(
            status = HttpStatusCode.BadRequest,
            message = ErrorResponse(
                "COMPANY_SECRET_REJECTED",
                "Secret material must not enter company records",
            ),
        )
    } catch (_: SerializationException) {
        call.respond(
            status = HttpStatusCode.BadRequest,
            message = ErrorResponse("COMPANY_INVALID_PAYLOAD", "A valid, typed company request is required"),
        )
    } catch (error: CompanyDependencyCycleRejected) {
        call.respond(
            status = HttpStatusCode.Conflict,
            message = ErrorResponse("COMPANY_DEPENDENCY_CYCLE_REJECTED", error.message ?: "Dependency cycle rejected"),
        )
    } catch (error: IllegalArgumentException) {
        // Catch clauses are tried top to bottom, so any earlier exception type that extends
        // IllegalArgumentException is handled by its own clause, not this one.
        call.respond(
            status = HttpStatusCode.BadRequest,
            message = ErrorResponse("COMPANY_VALIDATION_ERROR", error.message ?: "Invalid company request"),
        )
    } catch (_: SQLException) {
        // The warning omits the exception's details, and the reply uses a fixed message.
        call.application.environment.log.warn("Company operating storage is unavailable")
        call.respond(
            status = HttpStatusCode.ServiceUnavailable,
            message = ErrorResponse("COMPANY_STORAGE_UNAVAILABLE", "Company evidence could not be read or recorded"),
        )
    }
}
