package app.host.account

import app.host.HostRuntime
import app.host.security.HardExecutionGuardRequest
import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

internal fun Route.staffSorenSecurityRoutes(
    coordinator: AccountAuthCoordinator,
) {
    get("soren-security/agents") {
        call.respond(HostRuntime.sorenSecurityPlatformService.listAgents())
    }
    get("soren-security/skills") {
        call.respond(HostRuntime.sorenSecurityPlatformService.listAdaptedSkills())
    }
}

internal fun Route.portalSorenSecurityRoutes(
    coordinator: AccountAuthCoordinator,
) {
    get("soren-security/agents") {
        call.respond(HostRuntime.sorenSecurityPlatformService.listAgents())
    }
    get("soren-security/skills") {
        call.respond(HostRuntime.sorenSecurityPlatformService.listAdaptedSkills())
    }
    // Only the portal routes can execute tools. The staff routes offer just the two listings.
    post("soren-security/execute-guard") {
        // A body that cannot be read as a request is answered with a validation error.
        val request = runCatching { call.receive<HardExecutionGuardRequest>() }.getOrNull()
            ?: run {
                call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION_ERROR", "Invalid tool execution request"))
                // Leaving the handler here means no tool is run and no second response is sent.
                return@post
            }
        val result = HostRuntime.sorenSecurityPlatformService.verifyAndExecuteScopedTool(request)
        // A refused call still returns the full result body. Only the status changes, from 200 to
        // 403.
        call.respond(if (result.allowed) HttpStatusCode.OK else HttpStatusCode.Forbidden, result)
    }
}
