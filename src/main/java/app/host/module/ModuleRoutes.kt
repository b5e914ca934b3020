/*
 * Registers the module API on a Ktor routing tree under /api/modules. Each endpoint hands its work
 * to a ModuleService. Lookups by id answer 400 or 404 with an ErrorResponse before returning the
 * DTO. Posts and the entitlement, connection, assignment and capability endpoints go to separate
 * handler functions that receive the same service.
 */
package app.host.module

import app.shared.contracts.http.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

/**
 * Returns the Route built for "/api" so the caller can keep configuring it. All paths below are
 * nested, so the tenants list is served at GET /api/modules/tenants.
 */
fun Routing.moduleRoutes(service: ModuleService): Route =
    route("/api") {
        route("/modules") {
            get {
                call.respond(service.listModuleDefinitions())
            }
            get("{id}") {
                // A missing id stops with a VALIDATION error, and the service is never called.
                val id = call.parameters["id"]
                if (id == null) {
                    // The status is set before respond, so the error body is sent with 400 rather
                    // than the default 200.
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(ErrorResponse(code = "VALIDATION", message = "id is required"))
                    return@get
                }
                val dto = service.moduleDefinition(id)
                // The service signals an unknown id with null, which becomes a 404 NOT_FOUND.
                if (dto == null) {
                    call.response.status(HttpStatusCode.NotFound)
                    call.respond(ErrorResponse(code = "NOT_FOUND", message = "module not found"))
                    return@get
                }
                call.respond(dto)
            }

            post {
                postModuleDefinition(service)
            }

            // Ktor ranks constant segments above parameters, so /modules/tenants reaches these
            // routes rather than moduleDefinition("tenants").
            route("/tenants") {
                get {
                    call.respond(service.listTenants())
                }
                get("default") {
                    call.respond(service.ensureDefaultTenant())
                }
                get("{id}") {
                    val id = call.parameters["id"]
                    if (id == null) {
                        call.response.status(HttpStatusCode.BadRequest)
                        call.respond(ErrorResponse(code = "VALIDATION", message = "id is required"))
                        return@get
                    }
                    val tenant = service.tenant(id)
                    if (tenant == null) {
                        call.response.status(HttpStatusCode.NotFound)
                        call.respond(ErrorResponse(code = "NOT_FOUND", message = "tenant not found"))
                        return@get
                    }
                    call.respond(tenant)
                }
                post {
                    handleCreateTenant(service)
                }
            }

            route("/entitlements") {
                get {
                    handleListEntitlements(service)
                }
                post {
                    handleCreateEntitlement(service)
                }
            }

            route("/legacy-connections") {
                get {
                    listTenantConnections(service)
                }
                post {
                    createTenantConnection(service)
                }
            }

            route("/assignments") {
                get {
                    listAgentAssignments(service)
                }
                post {
                    createAssignmentRoute(service)
                }
            }

            // Only POST is registered here, so other methods on this path are not routed.
            route("/evaluate-capability") {
                post {
                    evaluateCapabilityRoute(service)
                }
            }
        }
    }
