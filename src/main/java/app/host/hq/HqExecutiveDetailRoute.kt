package app.host.hq

import app.shared.contracts.http.ErrorResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

/**
 * `GET /api/hq/executives/{id}` — the single-executive detail surface.
 *
 * Returns the [app.shared.contracts.http.HqExecutiveDetailDto] for the supplied id within
 * the tenant resolved by the access authorizer — `400 ErrorResponse("MISSING_ID", ...)` when
 * the id is absent, or `404 ErrorResponse("UNKNOWN_EXECUTIVE", ...)` when the service finds
 * no executive with that id in the tenant.
 */
fun Route.hqExecutiveDetailRoute(accessAuthorizer: HqAccessAuthorizer, service: HqReadService) {
    get("/executives/{id}") {
        // Access is checked before the id is read, so an unauthorized caller never sees MISSING_ID
        // or UNKNOWN_EXECUTIVE.
        val context = call.requireHqAccess(accessAuthorizer) ?: return@get
        val id = call.parameters["id"]
        if (id == null) {
            call.respond(
                HttpStatusCode.BadRequest,
                ErrorResponse(code = "MISSING_ID", message = "executive id required"),
            )
            // Returning here is needed because respond does not end the handler, and the lookup
            // below requires a non-null id.
            return@get
        }
        // The lookup is scoped to the caller's tenant, so an id from another tenant gets the same
        // 404 as an unknown id.
        val detail = service.executiveDetail(id, context.tenantId)
        if (detail == null) {
            call.respond(
                HttpStatusCode.NotFound,
                ErrorResponse(code = "UNKNOWN_EXECUTIVE", message = "no canonical executive with id '$id'"),
            )
            return@get
        }
        call.respond(detail)
    }
}
