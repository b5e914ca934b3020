/*
 * Exposes the /api HTTP routes for listing, inspecting, enabling, renaming and test-running
 * registered models, and for setting, reading and clearing model assignments. Each handler checks
 * path and body input, hands the work to ModelRegistry or ModelAssignmentRepository, and turns
 * their sealed results into status codes and ErrorResponse bodies. Side effects happen only for
 * results not flagged as replayed, or for a clear that removed something. These side effects are
 * realtime events through the broadcaster and test-history rows. The assignment endpoint passes
 * registry::modelAssignmentFailure into the repository, so assignment checks read the same
 * registry that the /models routes change.
 */
package app.host.provider

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.ModelAssignmentRepository
import app.host.persistence.ModelAssignmentSetResult
import app.host.persistence.TestHistoryRepository
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.ApplicationModelDefaultDto
import app.shared.contracts.http.ClearApplicationModelDefaultRequest
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.ModelAssignmentLevel
import app.shared.contracts.http.SetModelAssignmentRequest
import app.shared.contracts.http.SetModelAssignmentResponse
import app.shared.contracts.http.SetModelEnabledRequest
import app.shared.contracts.http.SetModelEnabledResponse
import app.shared.contracts.http.TestModelRequest
import app.shared.contracts.http.TestModelResult
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.header
import io.ktor.server.routing.Route
import io.ktor.server.routing.Routing
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.datetime.Clock

/**
 * Model management REST API.
 * GET /api/models, GET /api/models/{id}, PATCH /api/models/{id}/enabled, PATCH /api/models/{id}/rename,
 * POST /api/models/{id}/test, POST /api/model-assignments, GET /api/model-assignments,
 * DELETE /api/model-assignments/application-default.
 */
fun Routing.modelRoutes(
    registry: ModelRegistry,
    assignments: ModelAssignmentRepository,
    testHistory: TestHistoryRepository,
    broadcaster: RealtimeBroadcaster,
): Route {
    // Every route below is nested under /api, and the Route built here is returned to the caller.
    return route("/api") {
        route("/models") {
            get {
                call.respond(registry.listModels())
            }

            get("{id}") {
                // A null id short-circuits to 400 before the registry is touched; the same guard
                // opens each {id} handler.
                val id = call.parameters["id"]
                if (id == null) {
                    // The status is set first because respond(body) sends whatever status is
                    // already on the response; this pattern repeats for every error reply in the
                    // file.
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ErrorResponse("VALIDATION", "id is required"))
                    return@get
                }
                // A null from the registry means no model with this id, which becomes 404 rather
                // than an empty body.
                val model = registry.model(id)
                if (model == null) {
                    call.response.status(HttpStatusCode.NotFound)
                    call.respond(ErrorResponse("NOT_FOUND", "model not found"))
                } else {
                    call.respond(model)
                }
            }

            patch("{id}/enabled") {
                val id = call.parameters["id"]
                if (id == null) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ErrorResponse("VALIDATION", "id is required"))
                    return@patch
                }
                // The body is deserialized before the registry call, so a body that cannot be read
                // fails here and setModelEnabled never runs.
                val request = call.receive<SetModelEnabledRequest>()
                when (val result = registry.setModelEnabled(id, request)) {
                    is ModelRegistry.ActionResult.Ok -> {
                        call.respond(result.value)
                    }
                    is ModelRegistry.ActionResult.Failure -> {
                        // The Failure code both chooses the HTTP status through
                        // statusForModelManagementAction and is echoed as the ErrorResponse code,
                        // so clients see the same code string.
                        call.response.status(statusForModelManagementAction(result.code))
                        call.respond(ErrorResponse(result.code, result.message))
                    }
                }
            }

            patch("{id}/rename") {
                val id = call.parameters["id"]
                if (id == null) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ErrorResponse("VALIDATION", "id is required"))
                    return@patch
                }
                val body = call.receive<RenameBody>()
                // The return of renameModel is not used: unless it throws, the handler answers 204
                // No Content with no body.
                registry.renameModel(id, body.displayName)
                call.respond(HttpStatusCode.NoContent)
            }

            post("{id}/test") {
                val id = call.parameters["id"]
                if (id == null) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ErrorResponse("VALIDATION", "id is required"))
                    return@post
                }
                val req = call.receive<TestModelRequest>()
                when (val result = registry.testModel(id, req)) {
                    is ModelRegistry.ActionResult.Ok -> {
                        // A replayed result skips both events and the history write and only
                        // returns the stored value below.
                        if (!result.replayed) {
                            // Publish started BEFORE the terminal event.
                            broadcaster.broadcast(EventEnvelope(
                                type = EventType.MODEL_TEST_STARTED,
                                timestamp = Clock.System.now(),
                                payload = EventPayload.ModelTestStarted(modelId = id, requestId = "model-test"),
                            ))
                            // Persist only a FRESH terminal result, then broadcast the
                            // matching terminal event.
                            val t = result.value
                            // History is keyed by the request's idempotency key and written after
                            // the started event but before the terminal event.
                            testHistory.recordModelTest(req.idempotencyKey, id, t.success, t.responsePreview, t.latencyMs, t.failureReason)
                            // For example, success=true with latencyMs null yields
                            // MODEL_TEST_COMPLETED with latency 0 and a preview cut to its first
                            // 200 characters. success=false with failureReason null yields
                            // MODEL_TEST_FAILED with reason "model test failed".
                            val terminal = if (t.success) EventType.MODEL_TEST_COMPLETED else EventType.MODEL_TEST_FAILED
                            broadcaster.broadcast(EventEnvelope(
                                type = terminal,
                                timestamp = Clock.System.now(),
                                payload = if (t.success)
                                    EventPayload.ModelTestCompleted(
                                        modelId = id, success = true,
                                        latencyMs = t.latencyMs ?: 0, responsePreview = t.responsePreview.take(200),
                                    )
                                else
                                    EventPayload.ModelTestFailed(modelId = id, reason = t.failureReason ?: "model test failed"),
                            ))
                        }
                        // Fresh and replayed tests return the same TestModelResult body.
                        call.respond(result.value)
                    }
                    is ModelRegistry.ActionResult.Failure -> {
                        call.response.status(statusForModelManagementAction(result.code))
                        call.respond(ErrorResponse(result.code, result.message))
                    }
                }
            }
        }

        route("/model-assignments") {
            post {
                val req = call.receive<SetModelAssignmentRequest>()
                // isBlank rejects both an empty key and one made only of whitespace, before the
                // repository is called.
                if (req.idempotencyKey.isBlank()) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ErrorResponse("VALIDATION", "idempotencyKey is required"))
                    return@post
                }
                // Only APPLICATION_DEFAULT is checked for scope here. Setting either
                // agentDefinitionId or conversationId with that level gives 400, while other
                // levels pass through with any combination.
                if (req.level == ModelAssignmentLevel.APPLICATION_DEFAULT &&
                    (req.agentDefinitionId != null || req.conversationId != null)
                ) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ErrorResponse(
                        "VALIDATION",
                        "the application default cannot be scoped to an Agent or conversation",
                    ))
                    return@post
                }
                // The assignment is validated against the model registry.
                when (val result = assignments.set(
                    idempotencyKey = req.idempotencyKey,
                    level = req.level,
                    modelId = req.modelId,
                    agentDefinitionId = req.agentDefinitionId,
                    conversationId = req.conversationId,
                    registry = registry::modelAssignmentFailure,
                )) {
                    is ModelAssignmentSetResult.Ok -> {
                        if (!result.replayed) {
                            // Only a fresh (non-replayed) change is broadcast; without an
                            // Agent scope the application scope "app" is reported.
                            val scope = req.agentDefinitionId ?: "app"
                            // The scope is the agent id or "app". A request with agentDefinitionId
                            // null but a conversationId set still reports "app", and the level is
                            // sent as its enum name.
                            broadcaster.broadcast(EventEnvelope(
                                type = EventType.AGENT_MODEL_ASSIGNMENT_CHANGED,
                                timestamp = Clock.System.now(),
                                payload = EventPayload.AgentModelAssignmentChanged(
                                    agentDefinitionId = scope, level = req.level.name, modelId = req.modelId,
                                ),
                            ))
                        }
                        // A replayed set also answers 200 with the stored assignment's id, so a
                        // retry gets the same assignmentId.
                        call.respond(SetModelAssignmentResponse(assignmentId = result.assignment.id))
                    }
                    is ModelAssignmentSetResult.UnknownModel -> {
                        // A model id the repository reports as unregistered is a client error, and
                        // the message names that id.
                        call.response.status(HttpStatusCode.BadRequest)
                        call.respond(ErrorResponse("VALIDATION", "model is not registered: ${result.modelId}"))
                    }
                    is ModelAssignmentSetResult.UnavailableModel -> {
                        // A registered but unavailable model gives 503 with the repository's
                        // reason text as the message.
                        call.response.status(HttpStatusCode.ServiceUnavailable)
                        call.respond(ErrorResponse("UNAVAILABLE", result.reason))
                    }
                    // IdempotencyConflict is a singleton matched by equality rather than by type;
                    // it means the key was already used with a different request body.
                    ModelAssignmentSetResult.IdempotencyConflict -> {
                        call.response.status(HttpStatusCode.Conflict)
                        call.respond(ErrorResponse("IDEMPOTENCY_CONFLICT",
                            "idempotencyKey was already used for a different model-assignment request"))
                    }
                }
            }

            // The persisted application default, served uncached.
            get {
                // The no-store header must be added before respond, because headers cannot change
                // once the body is sent.
                call.response.header(HttpHeaders.CacheControl, "no-store")
                // The application default is read from the repository on every call and wrapped in
                // the DTO as is.
                call.respond(ApplicationModelDefaultDto(assignments.applicationDefault()))
            }

            // Clear the application default; the change is broadcast only when
            // something was actually removed.
            delete("application-default") {
                val request = call.receive<ClearApplicationModelDefaultRequest>()
                // The key must be non-blank and at most 200 characters. For example, a
                // 201-character key gives 400, as does "   ".
                if (request.idempotencyKey.isBlank() || request.idempotencyKey.length > 200) {
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ErrorResponse("VALIDATION", "a valid idempotency key is required"))
                    return@delete
                }
                // The broadcast uses the literal level "APPLICATION_DEFAULT" with a null modelId
                // to signal that no default remains.
                val removed = assignments.clearApplicationDefault(request.idempotencyKey)
                if (removed) {
                    broadcaster.broadcast(EventEnvelope(
                        type = EventType.AGENT_MODEL_ASSIGNMENT_CHANGED,
                        timestamp = Clock.System.now(),
                        payload = EventPayload.AgentModelAssignmentChanged(
                            agentDefinitionId = "app", level = "APPLICATION_DEFAULT", modelId = null,
                        ),
                    ))
                }
                // The reply is 204 whether or not anything was removed, so clearing an absent
                // default is not an error.
                call.respond(HttpStatusCode.NoContent)
            }
        }
    }
}
