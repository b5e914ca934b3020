/*
 * Serves a company's conversation list over HTTP and turns each known failure into a typed error
 * reply. The handler first resolves a company context through the access authorizer. It then
 * builds the payload on the IO dispatcher from the supplied service factory and answers with the
 * list. Exceptions from that work are caught in order, and each is mapped to a status code and an
 * ErrorResponse code.
 */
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import java.sql.SQLException

/**
 * The service factory is passed unchanged to companyConversationsPayload together with the
 * resolved context.
 */
internal suspend fun RoutingContext.companyOperatingRoute(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> CompanyOperatingSystemService
) {
    // A null context ends the handler here, and this function sends no response of its own.
    val context = call.companyContext(accessAuthorizer) ?: return
    try {
        // Payload building runs on Dispatchers.IO because it may block on storage; SQLException is
        // one of the failures caught below.
        val conversations: List<CompanyConversation> = withContext(Dispatchers.IO) {
            companyConversationsPayload(serviceProvider, context)
        }
        call.respond(conversations)
    } catch (exception: CompanyOperatingDenied) {
        // The status is set before respond so that the error body goes out as 403 instead of the
        // default 200.
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(
            ErrorResponse(
                code = "COMPANY_AUTHORITY_DENIED",
                message = exception.message ?: "Authority denied"
            )
        )
    } catch (exception: ConductorPolicyDeniedException) {
        // Unlike the other branches, which send fixed codes, this one takes the error code from
        // the exception itself.
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(
            ErrorResponse(
                code = exception.code,
                message = exception.message ?: "Conductor policy denied"
            )
        )
    } catch (exception: ConductorFakeDoneRejectedException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(
            ErrorResponse(
                code = "CONDUCTOR_FAKE_DONE_REJECTED",
                message = exception.message ?: "Incomplete delivery evidence"
            )
        )
    } catch (_: SecretInPromptException) {
        // The exception's message is not forwarded, so its text never reaches the client.
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            ErrorResponse(
                code = "COMPANY_SECRET_REJECTED",
                message = "Secret material must not enter company records"
            )
        )
    } catch (_: SerializationException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            ErrorResponse(
                code = "COMPANY_INVALID_PAYLOAD",
                message = "A valid, typed company request is required"
            )
        )
    } catch (exception: CompanyDependencyCycleRejected) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(
            ErrorResponse(
                code = "COMPANY_DEPENDENCY_CYCLE_REJECTED",
                message = exception.message ?: "Dependency cycle rejected"
            )
        )
    } catch (exception: IllegalArgumentException) {
        // Catch clauses are tried in order, so this branch only sees an IllegalArgumentException
        // that no clause above matched.
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            ErrorResponse(
                code = "COMPANY_VALIDATION_ERROR",
                message = exception.message ?: "Invalid company request"
            )
        )
    } catch (_: SQLException) {
        // Only a fixed warning is logged, and the SQL exception's details are neither logged nor
        // returned.
        call.application.environment.log.warn("Company operating storage is unavailable")
        call.response.status(HttpStatusCode.ServiceUnavailable)
        call.respond(
            ErrorResponse(
                code = "COMPANY_STORAGE_UNAVAILABLE",
                message = "Company evidence could not be read or recorded"
            )
        )
    }
}
