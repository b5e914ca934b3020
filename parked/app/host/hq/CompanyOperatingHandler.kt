/*
 * Serves company operating requests and company conversation pages over HTTP. Each entry point
 * first resolves a company context through the access authorizer and stops if none is found. It
 * then does the body reads and service calls on the IO dispatcher and responds with the result. A
 * fixed set of domain, payload, validation and storage exceptions is turned into an HTTP status
 * plus an ErrorResponse with a stable code. The top-level function picks its path from the
 * "action" route parameter, while the private class wraps conversationPageRoute with the same
 * error mapping.
 */
package app.host.hq

import app.host.executive.CompanyDependencyCycleRejected
import app.host.executive.CompanyOperatingDenied
import app.host.executive.CompanyOperatingSystemService
import app.host.executive.ConductorFakeDoneRejectedException
import app.host.executive.ConductorPolicyDeniedException
import app.host.security.SecretInPromptException
import app.shared.contracts.http.ErrorResponse
import app.shared.domain.CompanyConversationPage
import app.shared.domain.CompanyOperatingEvent
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import java.sql.SQLException

suspend fun RoutingContext.companyOperatingHandler(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> CompanyOperatingSystemService,
) {
    // A null context ends the handler here, before any body is read or any service is built.
    val context = call.companyContext(accessAuthorizer) ?: return
    try {
        // Body reading and service calls run on the IO dispatcher, so blocking storage access
        // stays off the request thread.
        val event: CompanyOperatingEvent = withContext(Dispatchers.IO) {
            // The provider is called once per request, inside the IO context, so building the
            // service also counts as blocking work.
            val service = serviceProvider()
            // An "action" of "projections" runs a projection query, a missing action replays an
            // aggregate, and any other value goes to CompanyOperatingActions.
            when (val action = call.parameters["action"]) {
                "projections" -> call.receive<CompanyOperatingCommand.ProjectionQuery>()
                    .takeIf { context.companyMatches(it.companyId) }
                    ?.let(service::projections)
                // With no action, the body must decode as a CompanyOperatingCommand, and its
                // companyId must match the context before its aggregate id is replayed; a mismatch
                // gives null.
                null -> call.receive<CompanyOperatingCommand>()
                    .takeIf { context.companyMatches(it.companyId) }
                    ?.aggregateId()
                    ?.let(service::replay)
                else -> {
                    // The raw body and the context are handed over unchecked here, so any company
                    // match for named actions must happen inside unwrap.
                    CompanyOperatingActions.unwrap(
                        action = action,
                        rawCommand = call.receive(),
                        service = service,
                        context = context,
                    )
                }
            }.orForbidden()
        }
        // The response is sent outside withContext, after the IO work has finished and the
        // nullable branch result has been narrowed to a CompanyOperatingEvent.
        call.respond(event)
    } catch (failure: CompanyOperatingDenied) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ErrorResponse("COMPANY_AUTHORITY_DENIED", failure.message ?: "Authority denied"))
    } catch (failure: ConductorPolicyDeniedException) {
        call.response.status(HttpStatusCode.Forbidden)
        // The error code comes from the exception itself rather than a fixed string, so different
        // policy denials can report different codes.
        call.respond(ErrorResponse(failure.code, failure.message ?: "Conductor policy denied"))
    } catch (failure: ConductorFakeDoneRejectedException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("CONDUCTOR_FAKE_DONE_REJECTED", failure.message ?: "Incomplete delivery evidence"))
    } catch (_: SecretInPromptException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("COMPANY_SECRET_REJECTED", "Secret material must not enter company records"))
    } catch (_: SerializationException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("COMPANY_INVALID_PAYLOAD", "A valid, typed company request is required"))
    } catch (failure: CompanyDependencyCycleRejected) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("COMPANY_DEPENDENCY_CYCLE_REJECTED", failure.message ?: "Dependency cycle rejected"))
    } catch (failure: IllegalArgumentException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("COMPANY_VALIDATION_ERROR", failure.message ?: "Invalid company request"))
    } catch (_: SQLException) {
        // Only a generic warning is logged, and the SQL error text is neither logged nor returned.
        call.application.environment.log.warn("Company operating storage is unavailable")
        call.response.status(HttpStatusCode.ServiceUnavailable)
        call.respond(ErrorResponse("COMPANY_STORAGE_UNAVAILABLE", "Company evidence could not be read or recorded"))
    }
}

/**
 * Implements the suspend function type, so an instance can act directly as a route handler. It
 * applies the same context check and the same exception-to-status mapping as
 * companyOperatingHandler, but around a conversation page.
 */
private class CompanyOperatingHandler(
    private val accessAuthorizer: HqAccessAuthorizer,
    private val serviceProvider: () -> CompanyOperatingSystemService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(routing: RoutingContext) {
        val call = routing.call
        val context = call.companyContext(accessAuthorizer) ?: return
        try {
            val page: CompanyConversationPage =
                withContext(Dispatchers.IO) {
                    // The route is given the service provider rather than a built service, along
                    // with the resolved context and the routing context for the request.
                    conversationPageRoute(serviceProvider, context, routing)
                }
            call.respond(page)
        } catch (exception: CompanyOperatingDenied) {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(ErrorResponse("COMPANY_AUTHORITY_DENIED", exception.message ?: "Authority denied"))
        } catch (exception: ConductorPolicyDeniedException) {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(ErrorResponse(exception.code, exception.message ?: "Conductor policy denied"))
        } catch (exception: ConductorFakeDoneRejectedException) {
            call.response.status(HttpStatusCode.Conflict)
            call.respond(
                ErrorResponse(
                    "CONDUCTOR_FAKE_DONE_REJECTED",
                    exception.message ?: "Incomplete delivery evidence",
                ),
            )
        } catch (_: SecretInPromptException) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(
                ErrorResponse(
                    "COMPANY_SECRET_REJECTED",
                    "Secret material must not enter company records",
                ),
            )
        } catch (_: SerializationException) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ErrorResponse("COMPANY_INVALID_PAYLOAD", "A valid, typed company request is required"))
        } catch (exception: CompanyDependencyCycleRejected) {
            call.response.status(HttpStatusCode.Conflict)
            call.respond(ErrorResponse("COMPANY_DEPENDENCY_CYCLE_REJECTED", exception.message ?: "Dependency cycle rejected"))
        } catch (exception: IllegalArgumentException) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ErrorResponse("COMPANY_VALIDATION_ERROR", exception.message ?: "Invalid company request"))
        } catch (_: SQLException) {
            call.application.environment.log.warn("Company operating storage is unavailable")
            call.response.status(HttpStatusCode.ServiceUnavailable)
            call.respond(ErrorResponse("COMPANY_STORAGE_UNAVAILABLE", "Company evidence could not be read or recorded"))
        }
    }

}
