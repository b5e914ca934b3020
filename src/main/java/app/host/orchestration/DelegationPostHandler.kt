/*
 * Handles a delegation post by reading the request body, delegating it with the caller's tenant,
 * and turning the service's result into the HTTP reply.
 */
package app.host.orchestration

import app.host.security.securityPrincipal
import app.shared.contracts.http.DelegationRequestDto
import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.handleDelegationPost(service: OrchestrationService) {
    // A missing id gets a 400 VALIDATION reply and returns before the body is received.
    call.parameters["id"] ?: call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "id is required")).let { return }
    val request = call.receive<DelegationRequestDto>()
    // Tenant is the principal's first tenant membership; null when the principal carries none.
    val tenantId = call.securityPrincipal()?.human?.tenantMemberships?.firstOrNull()
    // A failure keeps the service's code and message in the body, and statusCodeFor maps that code
    // to the status.
    when (val r = service.delegate(request, tenantId)) {
        is OrchestrationService.InstructionResult.Ok -> call.respond(r.value)
        is OrchestrationService.InstructionResult.Failure -> { call.respond(statusCodeFor(r.code), ErrorResponse(r.code, r.message)) }
    }
}
