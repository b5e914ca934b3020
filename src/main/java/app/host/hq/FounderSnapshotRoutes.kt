/*
 * Serves GET /api/hq/snapshot. After the shared HQ access check, the snapshot is returned only
 * when the caller's tenant equals the service's authorised tenant; otherwise the response is 403.
 */
package app.host.hq

import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.HqSnapshotSourceStateDto
import app.shared.contracts.http.HqSnapshotStatusDto
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.route

fun Routing.hqFounderSnapshotRoutes(service: FounderSnapshotService, accessAuthorizer: HqAccessAuthorizer) {
    route("/api/hq/snapshot") {
        get {
            // A null context means requireHqAccess has already sent the 401, 403 or 503 response.
            val context = requireHqAccess(call, accessAuthorizer) ?: return@get
            val tenantId = service.authorisedColterTenantId
            if (tenantId != context.tenantId) {
                call.response.status(HttpStatusCode.Forbidden)
                call.respond(ErrorResponse("TENANT_REQUIRED", "principal is not a member of the authorised Founder Snapshot tenant"))
                return@get
            }
            val snapshot = service.snapshot(tenantId)
            // The response is 503 only for an UNAVAILABLE snapshot with at least one ERROR source;
            // every other case returns 200 with the body, including UNAVAILABLE without errors.
            val status = if (snapshot.status == HqSnapshotStatusDto.UNAVAILABLE &&
                snapshot.sourceStatuses.any { it.state == HqSnapshotSourceStateDto.ERROR }) {
                HttpStatusCode.ServiceUnavailable
            } else {
                HttpStatusCode.OK
            }
            call.response.status(status)
            call.respond(snapshot)
        }
    }
}
