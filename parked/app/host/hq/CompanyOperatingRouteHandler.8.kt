package app.host.hq

import app.host.executive.CompanyDependencyCycleRejected
import app.host.executive.CompanyOperatingDenied
import app.host.executive.CompanyOperatingSystemService
import app.host.executive.ConductorFakeDoneRejectedException
import app.host.executive.ConductorPolicyDeniedException
import app.host.security.SecretInPromptException
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.sql.SQLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException

/**
 * Maps each known domain, payload and storage failure from the company operating service to a
 * typed ErrorResponse with a stable code; any other exception propagates.
 */
internal class CompanyOperatingRouteHandler(
    private val accessAuthorizer: HqAccessAuthorizer,
    private val serviceProvider: () -> CompanyOperatingSystemService?,
) {
    suspend operator fun invoke(context: RoutingContext) {
        val call = context.call
        // A null context ends the handler here with nothing further sent from this method.
        val hqContext = companyContext(call, accessAuthorizer) ?: return
        try {
            // The operation runs on the IO dispatcher because it can block on SQL storage, which
            // would otherwise hold a request thread.
            val events = withContext(Dispatchers.IO) {
                companyOperation(serviceProvider, hqContext, context)
            }
            call.respond(events)
        } catch (denied: CompanyOperatingDenied) {
            call.respondCompanyError(
                HttpStatusCode.Forbidden,
                "COMPANY_AUTHORITY_DENIED",
                denied.message ?: "Authority denied",
            )
        } catch (denied: ConductorPolicyDeniedException) {
            call.respondCompanyError(
                HttpStatusCode.Forbidden,
                denied.code,
                denied.message ?: "Conductor policy denied",
            )
        } catch (rejected: ConductorFakeDoneRejectedException) {
            call.respondCompanyError(
                HttpStatusCode.Conflict,
                "CONDUCTOR_FAKE_DONE_REJECTED",
                rejected.message ?: "Incomplete delivery evidence",
            )
        } catch (_: SecretInPromptException) {
            call.respondCompanyError(
                HttpStatusCode.BadRequest,
                "COMPANY_SECRET_REJECTED",
                "Secret material must not enter company records",
            )
        } catch (_: SerializationException) {
            // SerializationException extends IllegalArgumentException, so this catch must stay
            // above the IllegalArgumentException one or bad payloads would be reported as
            // validation errors.
            call.respondCompanyError(
                HttpStatusCode.BadRequest,
                "COMPANY_INVALID_PAYLOAD",
                "A valid, typed company request is required",
            )
        } catch (rejected: CompanyDependencyCycleRejected) {
            call.respondCompanyError(
                HttpStatusCode.Conflict,
                "COMPANY_DEPENDENCY_CYCLE_REJECTED",
                rejected.message ?: "Dependency cycle rejected",
            )
        } catch (rejected: IllegalArgumentException) {
            call.respondCompanyError(
                HttpStatusCode.BadRequest,
                "COMPANY_VALIDATION_ERROR",
                rejected.message ?: "Invalid company request",
            )
        } catch (_: SQLException) {
            // Only a fixed text is logged and returned; the SQL exception details never reach the
            // log line or the client.
            call.application.environment.log.warn(
                "Company operating storage is unavailable",
            )
            call.respondCompanyError(
                HttpStatusCode.ServiceUnavailable,
                "COMPANY_STORAGE_UNAVAILABLE",
                "Company evidence could not be read or recorded",
            )
        }
    }

    private suspend fun ApplicationCall.respondCompanyError(
        status: HttpStatusCode,
        code: String,
        message: String,
    ) {
        // The status is set before respond so the error body goes out with that status rather than
        // the default 200.
        response.status(status)
        respond(ErrorResponse(code, message))
    }
}
