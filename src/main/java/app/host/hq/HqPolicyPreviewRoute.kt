package app.host.hq

import app.shared.contracts.http.ErrorResponse
import app.shared.domain.ExecutiveOperatingMode

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

/**
 * `GET /api/hq/executives/{id}/policy-preview` — the policy-preview surface.
 *
 * Query parameters
 * ----------------
 * - `mode` — optional [ExecutiveOperatingMode] name. A value that does not match any mode
 *   is treated as if it were omitted; the parsed mode is passed to the service as the
 *   hypothetical mode.
 *
 * Responds `400 MISSING_ID` without an id and `404 UNKNOWN_EXECUTIVE` when the service
 * returns no preview.
 */
fun Route.hqPolicyPreviewRoute(accessAuthorizer: HqAccessAuthorizer, service: HqReadService) {
    get("/executives/{id}/policy-preview") {
        // Authorization runs first, so rejected callers never reach the id or mode checks.
        val context = call.requireHqAccess(accessAuthorizer) ?: return@get
        val id = call.parameters["id"]
        if (id == null) {
            call.respond(
                HttpStatusCode.BadRequest,
                ErrorResponse(code = "MISSING_ID", message = "executive id required"),
            )
            return@get
        }
        // valueOf is case-sensitive and throws on unknown names; runCatching turns that into null,
        // so "mode=foo" previews exactly as if mode were omitted.
        val hypothetical = call.request.queryParameters["mode"]?.let { raw ->
            runCatching { ExecutiveOperatingMode.valueOf(raw) }.getOrNull()
        }
        // A null preview covers both an unknown id and an id outside the caller's tenant, so both
        // give 404.
        val preview = service.policyPreview(id, context.tenantId, hypothetical)
        if (preview == null) {
            call.respond(
                HttpStatusCode.NotFound,
                ErrorResponse(code = "UNKNOWN_EXECUTIVE", message = "no canonical executive with id '$id'"),
            )
            return@get
        }
        call.respond(preview)
    }
}
