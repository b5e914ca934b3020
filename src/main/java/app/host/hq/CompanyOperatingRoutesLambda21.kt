/*
 * Appends a company operating event for one request and replies with the stored event, or maps a
 * known failure to an HTTP status and an error code. The caller's company context is resolved
 * first, and the call ends early when there is none. The append runs on the IO dispatcher and
 * takes the route context, the service provider and that context. Each matched exception type gets
 * its own status and code. Any other exception is rethrown unchanged.
 */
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

import java.sql.SQLException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException

@Suppress("MagicNumber")
internal class CompanyOperatingRoutesLambda21(
    private val accessAuthorizer: HqAccessAuthorizer,
    private val serviceProvider: () -> CompanyOperatingSystemService,
) : suspend (RoutingContext) -> Unit {
        /**
         * Each request builds its response from the call inside the routing context, so this
         * instance keeps no per-request state.
         */
        override suspend fun invoke(routingContext: RoutingContext) {
            val call = routingContext.call
            // A null context ends the handler here, before any event is appended or any response
            // is sent from this method.
            val context = call.companyContext(accessAuthorizer) ?: return
            try {
                // The append runs on Dispatchers.IO because its storage work can fail with
                // SQLException, so blocking work stays off the request dispatcher.
                val response: CompanyOperatingEvent = withContext(Dispatchers.IO) {
                    routingContext.appendCompanyEvent(serviceProvider, context)
                }
                call.respond(response)
            } catch (error: Exception) {
                val denied = error as? CompanyOperatingDenied
                if (denied != null) {
                    call.respond(
                        HttpStatusCode.Forbidden,
                        ErrorResponse("COMPANY_AUTHORITY_DENIED", denied.message ?: "Authority denied"),
                    )
                    return
                }
                // The error code comes from the exception itself, unlike the fixed codes in the
                // other branches.
                val policyDenied = error as? ConductorPolicyDeniedException
                if (policyDenied != null) {
                    call.respond(
                        HttpStatusCode.Forbidden,
                        ErrorResponse(
                            policyDenied.code,
                            policyDenied.message ?: "Conductor policy denied",
                        ),
                    )
                    return
                }
                if (error is ConductorFakeDoneRejectedException) {
                    call.respond(
                        HttpStatusCode.Conflict,
                        ErrorResponse(
                            "CONDUCTOR_FAKE_DONE_REJECTED",
                            error.message ?: "Incomplete delivery evidence",
                        ),
                    )
                    return
                }
                // A fixed message is sent rather than the exception's text, so rejected content is
                // not echoed back to the caller.
                if (error is SecretInPromptException) {
                    call.respond(
                        HttpStatusCode.BadRequest,
                        ErrorResponse("COMPANY_SECRET_REJECTED", "Secret material must not enter company records"),
                    )
                    return
                }
                if (error is SerializationException) {
                    call.respond(
                        HttpStatusCode.BadRequest,
                        ErrorResponse("COMPANY_INVALID_PAYLOAD", "A valid, typed company request is required"),
                    )
                    return
                }
                if (error is CompanyDependencyCycleRejected) {
                    call.respond(
                        HttpStatusCode.Conflict,
                        ErrorResponse("COMPANY_DEPENDENCY_CYCLE_REJECTED", error.message ?: "Dependency cycle rejected"),
                    )
                    return
                }
                if (error is IllegalArgumentException) {
                    call.respond(
                        HttpStatusCode.BadRequest,
                        ErrorResponse("COMPANY_VALIDATION_ERROR", error.message ?: "Invalid company request"),
                    )
                    return
                }
                // The warning carries no exception detail, and the client gets a generic 503.
                if (error is SQLException) {
                    call.application.environment.log.warn("Company operating storage is unavailable")
                    call.respond(
                        HttpStatusCode.ServiceUnavailable,
                        ErrorResponse("COMPANY_STORAGE_UNAVAILABLE", "Company evidence could not be read or recorded"),
                    )
                    return
                }
                // Unmatched errors, including coroutine cancellation, propagate to the caller's
                // error handling.
                throw error
            }
        }
    }
