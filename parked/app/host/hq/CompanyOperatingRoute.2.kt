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

internal suspend fun RoutingContext.companyOperatingRoute(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> CompanyOperatingSystemService,
) {
    // A null context means the call has already been answered, so the route just stops.
    val context = companyContext(call, accessAuthorizer) ?: return
    try {
        call.respond(
            withContext<CompanyConversation>(Dispatchers.IO) {
                runCompanyOperation(call, serviceProvider, context)
            },
        )
    } catch (denied: CompanyOperatingDenied) {
        // Each branch sets the status before respond, because respond sends with whatever status
        // is already on the response.
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ErrorResponse("COMPANY_AUTHORITY_DENIED", denied.message ?: "Authority denied"))
    } catch (rejected: ConductorPolicyDeniedException) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ErrorResponse(rejected.code, rejected.message ?: "Conductor policy denied"))
    } catch (rejected: ConductorFakeDoneRejectedException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(
            ErrorResponse(
                "CONDUCTOR_FAKE_DONE_REJECTED",
                rejected.message ?: "Incomplete delivery evidence",
            ),
        )
    } catch (_: SecretInPromptException) {
        // A fixed message is returned and the exception's text is never echoed back.
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("COMPANY_SECRET_REJECTED", "Secret material must not enter company records"))
    } catch (_: SerializationException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("COMPANY_INVALID_PAYLOAD", "A valid, typed company request is required"))
    } catch (rejected: CompanyDependencyCycleRejected) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("COMPANY_DEPENDENCY_CYCLE_REJECTED", rejected.message ?: "Dependency cycle rejected"))
    } catch (rejected: IllegalArgumentException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("COMPANY_VALIDATION_ERROR", rejected.message ?: "Invalid company request"))
    } catch (_: SQLException) {
        // Only a fixed line is logged and the client gets a generic body, so no SQL detail leaves
        // this handler.
        call.application.environment.log.warn("Company operating storage is unavailable")
        call.response.status(HttpStatusCode.ServiceUnavailable)
        call.respond(
            ErrorResponse(
                "COMPANY_STORAGE_UNAVAILABLE",
                "Company evidence could not be read or recorded",
            ),
        )
    }
}
