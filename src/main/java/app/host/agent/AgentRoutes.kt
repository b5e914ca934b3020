/*
 * Exposes the agent HTTP API under /api/agents by turning path, query and body input into
 * AgentService calls and mapping each outcome to a status and body. Most routes read the id, then
 * run the service call through agentAction, which turns null into 404 and maps rejection codes
 * through modelAssignmentFailureStatus. Delete instead switches on DeleteResult. updateAgent
 * repeats the agentAction logic inline for the update case.
 */
package app.host.agent

import app.host.persistence.AgentActionRejectedException
import app.shared.contracts.http.DuplicateAgentRequest
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.SetAgentEnabledRequest
import app.shared.contracts.http.TestAgentRequest
import app.shared.contracts.http.UpdateAgentRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.Routing
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.route

/**
 * Checks the id before reading the body, so a missing id returns 400 without the request body
 * being received.
 */
suspend fun RoutingContext.updateAgent(service: AgentService) {
    val id = call.parameters["id"]
    if (id == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("VALIDATION", "id is required"))
        return
    }
    // Deserialization happens outside the try, so a malformed body is not mapped by the catches
    // below.
    val req = call.receive<UpdateAgentRequest>()
    try {
        val result = service.update(id, req)
        if (result == null) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(ErrorResponse("NOT_FOUND", "Agent not found"))
        } else {
            call.respond(result)
        }
    } catch (failure: AgentActionRejectedException) {
        // requireNotNull throws if the exception carries no message, so rejections are expected to
        // always have one.
        call.response.status(modelAssignmentFailureStatus(failure.code))
        call.respond(ErrorResponse(failure.code, requireNotNull(failure.message)))
    } catch (failure: AgentService.ModelAssignmentRejectedException) {
        call.response.status(modelAssignmentFailureStatus(failure.code))
        call.respond(ErrorResponse(failure.code, requireNotNull(failure.message)))
    }
}

fun Routing.agentRoutes(service: AgentService): Route = route("/api") {
    route("/agents") {
        get("directory") {
            val q = call.queryParameters["q"]
            // toBooleanStrictOrNull accepts only "true" or "false". Any other value, such as
            // "yes", becomes null, the same as an absent parameter.
            val enabled = call.queryParameters["enabled"]
                ?.toBooleanStrictOrNull()
            call.respond(service.list(q, enabled))
        }

        get("authority") {
            call.respond(service.authority())
        }

        get("{id}") {
            val id = call.parameters["id"]
                ?: return@get call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "id is required"))
            // A null result from profile becomes a 404 NOT_FOUND response inside agentAction.
            call.agentAction { service.profile(id) }
        }

        post {
            // The body type is inferred from create's parameter, and it is received inside
            // agentAction's try block.
            call.agentAction { service.create(call.receive()) }
        }

        patch("{id}") {
            val id = call.parameters["id"]
                ?: return@patch call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "id is required"))
            // Unlike updateAgent, the body is read inside the action, after the id check.
            call.agentAction { service.update(id, call.receive()) }
        }

        post("{id}/duplicate") {
            val id = call.parameters["id"]
                ?: return@post call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "id is required"))
            call.agentAction { service.duplicate(id, call.receive<DuplicateAgentRequest>()) }
        }

        post("{id}/enable") {
            val id = call.parameters["id"]
                ?: return@post call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "id is required"))
            // Enable and disable share setEnabled and differ only in the boolean. Both still
            // require a SetAgentEnabledRequest body.
            call.agentAction { service.setEnabled(id, true, call.receive<SetAgentEnabledRequest>()) }
        }

        post("{id}/disable") {
            val id = call.parameters["id"]
                ?: return@post call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "id is required"))
            call.agentAction { service.setEnabled(id, false, call.receive<SetAgentEnabledRequest>()) }
        }

        post("{id}/test") {
            val id = call.parameters["id"]
                ?: return@post call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "id is required"))
            call.agentAction { service.testAgent(id, call.receive<TestAgentRequest>()) }
        }

        delete("{id}") {
            val id = call.parameters["id"]
            if (id == null) {
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(ErrorResponse("VALIDATION", "id is required"))
                return@delete
            }
            // The when is used as a statement with one branch per DeleteResult case. A successful
            // delete answers 204 with no body.
            when (val r = service.delete(id)) {
                AgentService.DeleteResult.Deleted ->
                    call.respond(HttpStatusCode.NoContent)
                AgentService.DeleteResult.NotFound -> {
                    call.response.status(HttpStatusCode.NotFound)
                    call.respond(ErrorResponse("NOT_FOUND", "agent not found"))
                }
                is AgentService.DeleteResult.Blocked -> {
                    // A Blocked result returns 409 and passes the service's reason through as the
                    // message.
                    call.response.status(HttpStatusCode.Conflict)
                    call.respond(ErrorResponse("BLOCKED", r.reason))
                }
            }
        }
    }
}

// Responds with the action's result, 404 when it is null, or the mapped status when the action is rejected.
private suspend inline fun <reified T> ApplicationCall.agentAction(action: () -> T?) {
    // The function is inline with reified T because respond needs the concrete result type to
    // serialize it. Only the two rejection exception types are caught here; anything else
    // propagates.
    try {
        val result = action()
        if (result == null) {
            response.status(HttpStatusCode.NotFound)
            respond(ErrorResponse("NOT_FOUND", "Agent not found"))
        } else {
            respond(result)
        }
    } catch (failure: AgentActionRejectedException) {
        response.status(modelAssignmentFailureStatus(failure.code))
        respond(ErrorResponse(failure.code, requireNotNull(failure.message)))
    } catch (failure: AgentService.ModelAssignmentRejectedException) {
        response.status(modelAssignmentFailureStatus(failure.code))
        respond(ErrorResponse(failure.code, requireNotNull(failure.message)))
    }
}

/**
 * Maps a rejection code to an HTTP status. For example, "STALE_AGENT" gives 409 and "NOT_FOUND"
 * gives 404. Any unlisted code, including an empty one, falls to 400.
 */
internal fun modelAssignmentFailureStatus(code: String): HttpStatusCode = when (code) {
    "ACTION_IN_PROGRESS",
    "STALE_AGENT",
    "IDEMPOTENCY_CONFLICT",
    "TEST_OUTCOME_UNKNOWN",
    -> HttpStatusCode.Conflict
    "ORG_AGENT_AUTHORITY_UNAVAILABLE" -> HttpStatusCode.Forbidden
    "NOT_FOUND" -> HttpStatusCode.NotFound
    "UNAVAILABLE" -> HttpStatusCode.ServiceUnavailable
    else -> HttpStatusCode.BadRequest
}
