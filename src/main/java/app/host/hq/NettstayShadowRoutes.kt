/*
 * Serves HQ HTTP endpoints that read and change a shadow-run service's state for the one tenant
 * the service is authorised for. The two GET handlers first check HQ access, then compare the
 * caller's tenant with the service's authorised tenant, answering 403 on mismatch before any read.
 * The per-run, enable, run, disable and evaluation handlers are separate functions that receive
 * the same authorizer and service.
 */
package app.host.hq

import app.host.shadow.NettstayShadowService
import app.host.shadow.shadowReadinessFromEnvironment
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.HqNettstayShadowDto
import app.shared.contracts.http.HqNettstayShadowHistoryDto
import app.shared.domain.ShadowReadinessAttestation
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.datetime.Clock

/**
 * readinessProvider turns a corpus hash into a readiness attestation, is passed only to the enable
 * handler, and defaults to an environment-based reader.
 */
fun Routing.hqNettstayShadowRoutes(
    service: NettstayShadowService,
    accessAuthorizer: HqAccessAuthorizer,
    readinessProvider: (corpusHash: String) -> ShadowReadinessAttestation = ::shadowReadinessFromEnvironment,
) {
    route("/api/hq/nettstay-shadow") {
        get {
            // A null context stops the handler before the service is called.
            val context = call.requireHqAccess(accessAuthorizer) ?: return@get
            val tenantId = service.authorisedColterTenantId
            // The tenant comes from the service, not the request, so a principal from any other
            // tenant gets 403 instead of this tenant's data.
            if (tenantId != context.tenantId) {
                shadowTenantMismatch(call)
                return@get
            }
            call.respond(
                HqNettstayShadowDto(
                    state = service.state(tenantId),
                    latest = service.latest(tenantId),
                    asOf = Clock.System.now(),
                ),
            )
        }
        get("/history") {
            val context = call.requireHqAccess(accessAuthorizer) ?: return@get
            val tenantId = service.authorisedColterTenantId
            if (tenantId != context.tenantId) {
                shadowTenantMismatch(call)
                return@get
            }
            // A missing or non-numeric limit gives 20, and numbers are clamped, so 500 becomes 100
            // and 0 becomes 1.
            val limit = call.request.queryParameters["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
            call.respond(
                HqNettstayShadowHistoryDto(
                    runs = service.history(tenantId, limit),
                    asOf = Clock.System.now(),
                ),
            )
        }
        get("/{runId}") { respondShadowRun(accessAuthorizer, service) }
        post("/enable") { enableShadow(accessAuthorizer, service, readinessProvider) }
        post("/run") { hqRunNettstayShadow(accessAuthorizer, service) }
        post("/disable") { hqDisableNettstayShadow(accessAuthorizer, service) }
        post("/{runId}/evaluations") { recordShadowEvaluation(accessAuthorizer, service) }
    }
}

/**
 * The status is set to 403 first, so the TENANT_REQUIRED body that follows is sent with it.
 */
internal suspend fun shadowTenantMismatch(call: ApplicationCall) {
    call.response.status(HttpStatusCode.Forbidden)
    call.respond(ErrorResponse(error = "TENANT_REQUIRED", message = "principal is not a member of the authorised Nettstay Shadow tenant"))
}
