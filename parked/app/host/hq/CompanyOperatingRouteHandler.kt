/*
 * Serves company-operating HTTP requests in Ktor. Each entry point first resolves a request
 * context through companyContext with the access authorizer, and stops when that yields null. It
 * then runs the service work on Dispatchers.IO and responds with the typed result. Failures become
 * an ErrorResponse with a stable code and an HTTP status, and all three entry points use the same
 * exception-to-status table, so a change to one mapping must be copied to the others. The service
 * provider lambda is passed on unchanged to the helper that builds each response.
 */
package app.host.hq

import app.host.executive.CompanyDependencyCycleRejected
import app.host.executive.CompanyOperatingDenied
import app.host.executive.CompanyOperatingSystemService
import app.host.executive.ConductorFakeDoneRejectedException
import app.host.executive.ConductorPolicyDeniedException
import app.host.security.SecretInPromptException
import app.shared.contracts.http.ErrorResponse
import app.shared.domain.CompanyMemoryPage
import app.shared.domain.CompanyOperatingPayload
import app.shared.domain.CompanyWorkspace
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import java.sql.SQLException

/**
 * Holds the authorizer and service provider in an object that is itself a suspend function over
 * RoutingContext, so an instance can be used wherever such a handler lambda is expected.
 */
private class CompanyOperatingRouteHandler(
    private val accessAuthorizer: HqAccessAuthorizer,
    private val serviceProvider: () -> CompanyOperatingSystemService,
) : suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        // A null context ends the request here, and this method sends no body of its own.
        val requestContext = context.call.companyContext(accessAuthorizer) ?: return
        try {
            // Workspace loading runs on the IO dispatcher, where blocking storage calls belong;
            // the suspending respond call runs afterwards on the caller's context.
            val workspace: CompanyWorkspace = withContext(Dispatchers.IO) {
                context.companyWorkspacePayload(serviceProvider, requestContext)
            }
            context.call.respond(workspace)
        } catch (exception: CompanyOperatingDenied) {
            context.call.respond(HttpStatusCode.Forbidden, ErrorResponse("COMPANY_AUTHORITY_DENIED", exception.message ?: "Authority denied"))
        } catch (exception: ConductorPolicyDeniedException) {
            context.call.respond(HttpStatusCode.Forbidden, ErrorResponse(exception.code, exception.message ?: "Conductor policy denied"))
        } catch (exception: ConductorFakeDoneRejectedException) {
            context.call.respond(HttpStatusCode.Conflict, ErrorResponse("CONDUCTOR_FAKE_DONE_REJECTED", exception.message ?: "Incomplete delivery evidence"))
        } catch (exception: SecretInPromptException) {
            // The reply uses a fixed message, so text from the exception never reaches the client.
            context.call.respond(HttpStatusCode.BadRequest, ErrorResponse("COMPANY_SECRET_REJECTED", "Secret material must not enter company records"))
        } catch (exception: SerializationException) {
            // SerializationException from kotlinx.serialization extends IllegalArgumentException,
            // so this clause must stay above the IllegalArgumentException one. If it were moved
            // below, a malformed body would be answered as COMPANY_VALIDATION_ERROR instead of
            // COMPANY_INVALID_PAYLOAD.
            context.call.respond(HttpStatusCode.BadRequest, ErrorResponse("COMPANY_INVALID_PAYLOAD", "A valid, typed company request is required"))
        } catch (exception: CompanyDependencyCycleRejected) {
            context.call.respond(HttpStatusCode.Conflict, ErrorResponse("COMPANY_DEPENDENCY_CYCLE_REJECTED", exception.message ?: "Dependency cycle rejected"))
        } catch (exception: IllegalArgumentException) {
            // Any IllegalArgumentException that no earlier clause matched lands here, and its own
            // message goes to the client when it has one.
            context.call.respond(HttpStatusCode.BadRequest, ErrorResponse("COMPANY_VALIDATION_ERROR", exception.message ?: "Invalid company request"))
        } catch (exception: SQLException) {
            // Only a fixed warning is logged, and the SQLException and its message are neither
            // logged nor returned.
            context.call.application.environment.log.warn("Company operating storage is unavailable")
            context.call.respond(HttpStatusCode.ServiceUnavailable, ErrorResponse("COMPANY_STORAGE_UNAVAILABLE", "Company evidence could not be read or recorded"))
        }
    }

    /**
     * Runs the same pipeline as invoke but produces a Review from companyOperation, and sets the
     * status separately before sending the body.
     */
    suspend fun RoutingContext.handle() {
        val context = call.companyContext(accessAuthorizer) ?: return
        try {
            val review: CompanyOperatingPayload.Review = withContext(Dispatchers.IO) {
                companyOperation(serviceProvider, context)
            }
            call.respond(review)
        } catch (denied: CompanyOperatingDenied) {
            // Setting the status first and then responding with the body gives the same 403 reply
            // that respond(status, body) produces in invoke.
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(ErrorResponse("COMPANY_AUTHORITY_DENIED", denied.message ?: "Authority denied"))
        } catch (denied: ConductorPolicyDeniedException) {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(ErrorResponse(denied.code, denied.message ?: "Conductor policy denied"))
        } catch (denied: ConductorFakeDoneRejectedException) {
            call.response.status(HttpStatusCode.Conflict)
            call.respond(ErrorResponse("CONDUCTOR_FAKE_DONE_REJECTED", denied.message ?: "Incomplete delivery evidence"))
        } catch (_: SecretInPromptException) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ErrorResponse("COMPANY_SECRET_REJECTED", "Secret material must not enter company records"))
        } catch (_: SerializationException) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ErrorResponse("COMPANY_INVALID_PAYLOAD", "A valid, typed company request is required"))
        } catch (cycle: CompanyDependencyCycleRejected) {
            call.response.status(HttpStatusCode.Conflict)
            call.respond(ErrorResponse("COMPANY_DEPENDENCY_CYCLE_REJECTED", cycle.message ?: "Dependency cycle rejected"))
        } catch (invalid: IllegalArgumentException) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ErrorResponse("COMPANY_VALIDATION_ERROR", invalid.message ?: "Invalid company request"))
        } catch (_: SQLException) {
            call.application.environment.log.warn("Company operating storage is unavailable")
            call.response.status(HttpStatusCode.ServiceUnavailable)
            call.respond(ErrorResponse("COMPANY_STORAGE_UNAVAILABLE", "Company evidence could not be read or recorded"))
        }
    }

    /**
     * Sets the status and then sends the ErrorResponse, the same two steps that each catch branch
     * in handle writes out inline.
     */
    private suspend fun ApplicationCall.respondCompanyError(
        status: HttpStatusCode,
        code: String,
        message: String,
    ) {
        response.status(status)
        respond(ErrorResponse(code, message))
    }
}

/**
 * Top-level extension version of the pipeline that can be called directly inside a route block; it
 * hands its own RoutingContext to companyResponseBlock through the labeled this.
 */
suspend fun RoutingContext.companyOperatingRouteHandler(
    accessAuthorizer: HqAccessAuthorizer,
    serviceProvider: () -> CompanyOperatingSystemService,
) {
    val context = call.companyContext(accessAuthorizer) ?: return
    try {
        // The explicit Review type argument fixes the type that respond serializes. An exception
        // thrown inside the IO block is rethrown here and reaches the catch clauses below, so no
        // partial response is sent before an error reply.
        call.respond<CompanyOperatingPayload.Review>(withContext(Dispatchers.IO) { companyResponseBlock(serviceProvider, context, this@companyOperatingRouteHandler) })
    } catch (denied: CompanyOperatingDenied) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ErrorResponse("COMPANY_AUTHORITY_DENIED", denied.message ?: "Authority denied"))
    } catch (e: ConductorPolicyDeniedException) {
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(ErrorResponse(e.code, e.message ?: "Conductor policy denied"))
    } catch (e: ConductorFakeDoneRejectedException) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("CONDUCTOR_FAKE_DONE_REJECTED", e.message ?: "Incomplete delivery evidence"))
    } catch (e: SecretInPromptException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("COMPANY_SECRET_REJECTED", "Secret material must not enter company records"))
    } catch (e: SerializationException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("COMPANY_INVALID_PAYLOAD", "A valid, typed company request is required"))
    } catch (rejected: CompanyDependencyCycleRejected) {
        call.response.status(HttpStatusCode.Conflict)
        call.respond(ErrorResponse("COMPANY_DEPENDENCY_CYCLE_REJECTED", rejected.message ?: "Dependency cycle rejected"))
    } catch (e: IllegalArgumentException) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("COMPANY_VALIDATION_ERROR", e.message ?: "Invalid company request"))
    } catch (e: SQLException) {
        // As in the other entry points, the storage failure is logged without details and answered
        // with 503 and a fixed message.
        call.application.environment.log.warn("Company operating storage is unavailable")
        call.response.status(HttpStatusCode.ServiceUnavailable)
        call.respond(ErrorResponse("COMPANY_STORAGE_UNAVAILABLE", "Company evidence could not be read or recorded"))
    }
}
