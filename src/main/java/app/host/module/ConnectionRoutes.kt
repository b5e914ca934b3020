/*
 * Exposes connection management over HTTP with Ktor. GET handlers take the tenant from the
 * `tenantId` query parameter, and POST action handlers take it from the JSON body. Each handler
 * takes the connection from the path, calls `ConnectionService` and responds with its result. A
 * missing parameter gives 400 with code VALIDATION. Only the get-by-id and health handlers turn
 * service exceptions into HTTP errors. The control-plane endpoint answers from
 * `ModuleControlPlaneClient` alone.
 */
package app.host.module

import app.host.module.auth.ProviderAuthService
import app.host.module.controlplane.ModuleControlPlaneClient
import app.shared.contracts.http.CancelOAuthRequest
import app.shared.contracts.http.CheckHealthRequest
import app.shared.contracts.http.CheckHealthResponse
import app.shared.contracts.http.CompleteOAuthRequest
import app.shared.contracts.http.ConnectionActionRequest
import app.shared.contracts.http.CreateConnectionRequest
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.StartOAuthRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

/** Registers the tenant connection endpoints under /api/modules/connections. */
@JvmOverloads
fun Routing.connectionRoutes(
    service: ConnectionService,
    controlPlane: ModuleControlPlaneClient,
    authService: ProviderAuthService,
): Route = route("/api/modules/connections") {
    // Ktor prefers a constant path segment over a `{connectionId}` parameter, so GET
    // `.../control-plane` reaches this handler and not the single-connection lookup.
    route("/control-plane") {
        get {
            call.respond(controlPlane.info())
        }
    }

    get {
        // For example, `GET /api/modules/connections?tenantId=t1` lists the connections of t1, and
        // leaving out `tenantId` returns 400 before the service is called.
        val tenantId = call.request.queryParameters["tenantId"]
            ?: return@get call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "tenantId required"))
        call.respond(service.list(tenantId))
    }

    get("{connectionId}") {
        val tenantId = call.request.queryParameters["tenantId"]
            ?: return@get call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "tenantId required"))
        // The route template requires this segment, so null is only a defensive case, but it still
        // maps to 400.
        val connectionId = call.parameters["connectionId"]
            ?: return@get call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "connectionId required"))
        // Only `ConnectionNotFoundException` becomes a 404, using the exception message or "not
        // found" when that is null. Any other exception escapes this handler.
        try {
            call.respond(service.get(tenantId, connectionId))
        } catch (e: ConnectionNotFoundException) {
            call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", e.message ?: "not found"))
        }
    }

    // An API-key connection: the provider adapter verifies the key before the connection is stored.
    post {
        createConnectionRoute(service)
    }

    // The body is deserialised straight into `CreateConnectionRequest`, and no service exception
    // is mapped to a status here.
    post("create") {
        val req = call.receive<CreateConnectionRequest>()
        call.respond(service.create(req))
    }

    // The three OAuth steps each pass their whole request body to the service and return its
    // result unchanged.
    post("oauth/start") {
        val req = call.receive<StartOAuthRequest>()
        call.respond(service.startOAuth(req))
    }

    post("oauth/complete") {
        val req = call.receive<CompleteOAuthRequest>()
        call.respond(service.completeOAuth(req))
    }

    post("oauth/cancel") {
        val req = call.receive<CancelOAuthRequest>()
        call.respond(service.cancelOAuth(req))
    }

    post("{connectionId}/rotate") {
        // The body is read before the path is checked, so a malformed body fails before the
        // `connectionId` validation runs. In these actions the tenant comes from `req.tenantId`,
        // not from the query string.
        val req = call.receive<ConnectionActionRequest>()
        val connectionId = call.parameters["connectionId"]
            ?: return@post call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "connectionId required"))
        call.respond(service.rotate(req.tenantId, connectionId))
    }

    post("{connectionId}/refresh") {
        val req = call.receive<ConnectionActionRequest>()
        val connectionId = call.parameters["connectionId"]
            ?: return@post call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "connectionId required"))
        call.respond(service.refresh(req.tenantId, connectionId))
    }

    post("{connectionId}/health") {
        val req = call.receive<CheckHealthRequest>()
        val connectionId = call.parameters["connectionId"]
        if (connectionId == null) {
            // Setting the status first and then responding gives the same 400 result as
            // `respond(status, body)` in the other handlers.
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ErrorResponse("VALIDATION", "connectionId required"))
            return@post
        }
        try {
            val connection = service.checkHealth(req.tenantId, connectionId)
            call.respond(
                CheckHealthResponse(
                    connection.id,
                    connection.healthStatus,
                    connection.healthMessage,
                    connection.readiness,
                    connection.lastTestedAt ?: connection.updatedAt,
                ),
            )
        } catch (e: ConnectionNotFoundException) {
            call.response.status(HttpStatusCode.NotFound)
            call.respond(ErrorResponse("NOT_FOUND", e.message ?: "not found"))
        } catch (e: IllegalStateException) {
            call.response.status(HttpStatusCode.Conflict)
            call.respond(ErrorResponse("HEALTH_CHECK_FAILED", e.message ?: "health check failed"))
        }
    }

    // Disconnect, delete and readiness share the rotate handler's shape: a tenant from the body, a
    // connection from the path, and the service result returned with no exception mapping.
    post("{connectionId}/disconnect") {
        val req = call.receive<ConnectionActionRequest>()
        val connectionId = call.parameters["connectionId"]
            ?: return@post call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "connectionId required"))
        call.respond(service.disconnect(req.tenantId, connectionId))
    }

    post("{connectionId}/delete") {
        val req = call.receive<ConnectionActionRequest>()
        val connectionId = call.parameters["connectionId"]
            ?: return@post call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "connectionId required"))
        call.respond(service.delete(req.tenantId, connectionId))
    }

    post("{connectionId}/readiness") {
        val req = call.receive<ConnectionActionRequest>()
        val connectionId = call.parameters["connectionId"]
            ?: return@post call.respond(HttpStatusCode.BadRequest, ErrorResponse("VALIDATION", "connectionId required"))
        call.respond(service.readiness(req.tenantId, connectionId))
    }
}
