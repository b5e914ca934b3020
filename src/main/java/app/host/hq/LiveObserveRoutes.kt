/*
 * Serves three HQ endpoints under /api/hq/live-observe that read or start Live Observe cycles
 * through LiveObserveService. Each handler first resolves an HQ access context with
 * requireHqAccess and stops when it yields null. It then compares the caller's tenant with the
 * service's single authorised tenant and answers 403 through liveObserveTenantMismatch when they
 * differ. The read endpoints return the latest cycle with its snapshot, or a bounded history list.
 * The run endpoint also requires an OWNER or OPERATOR role before starting a cycle, and every
 * success response carries the current system time.
 */
package app.host.hq

import app.host.observe.LiveObserveService
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.HqLiveObserveDto
import app.shared.contracts.http.HqLiveObserveHistoryDto
import app.shared.domain.HumanRole
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.datetime.Clock

/**
 * HQ routes for the Live Observe cycle. Only the service's authorised Colter
 * tenant is served: callers whose HQ access context names another tenant get
 * a 403 from [liveObserveTenantMismatch].
 */
fun Routing.hqLiveObserveRoutes(
    service: LiveObserveService,
    accessAuthorizer: HqAccessAuthorizer,
) {
    route("/api/hq/live-observe") {
        get {
            val ctx = requireHqAccess(call, accessAuthorizer) ?: return@get
            val tenantId = service.authorisedColterTenantId
            if (tenantId == ctx.tenantId) {
                // When no cycle exists yet, latest is null, so both result and cycle are null in
                // an otherwise normal 200 response.
                val latest = service.latest(tenantId)
                call.respond(
                    HqLiveObserveDto(
                        result = latest?.let { service.snapshotFor(it) },
                        cycle = latest,
                        retrievedAt = Clock.System.now(),
                    ),
                )
                return@get
            }
            liveObserveTenantMismatch(call)
        }

        get("/history") {
            val ctx = requireHqAccess(call, accessAuthorizer) ?: return@get
            val tenantId = service.authorisedColterTenantId
            if (tenantId == ctx.tenantId) {
                // A limit of 500 becomes 100 and 0 becomes 1, while a missing or non-numeric value
                // falls back to 20.
                val limit = call.request.queryParameters["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
                call.respond(
                    HqLiveObserveHistoryDto(
                        items = service.history(tenantId, limit),
                        retrievedAt = Clock.System.now(),
                    ),
                )
                return@get
            }
            liveObserveTenantMismatch(call)
        }

        post("/run") {
            val ctx = requireHqAccess(call, accessAuthorizer) ?: return@post
            // The role is checked before the tenant, so a caller failing both checks gets
            // ROLE_REQUIRED rather than TENANT_REQUIRED.
            if (!(ctx.human.hasRole(HumanRole.OWNER) || ctx.human.hasRole(HumanRole.OPERATOR))) {
                call.respond(HttpStatusCode.Forbidden, ErrorResponse("ROLE_REQUIRED", "running Live Observe requires OWNER or OPERATOR authority"))
                return@post
            }
            val tenantId = service.authorisedColterTenantId
            if (tenantId != ctx.tenantId) {
                liveObserveTenantMismatch(call)
                return@post
            }
            // The Idempotency-Key header value is forwarded unchanged, or as null when the request
            // omits it.
            val cycle = service.run(
                tenantId = tenantId,
                requestedBy = ctx.human.userId,
                idempotencyKey = call.request.headers["Idempotency-Key"],
            )
            call.respond(
                HqLiveObserveDto(
                    result = service.snapshotFor(cycle),
                    cycle = cycle,
                    retrievedAt = Clock.System.now(),
                ),
            )
        }
    }
}

/**
 * All three routes share this 403 body, so the TENANT_REQUIRED code and message stay identical
 * across them.
 */
private suspend fun liveObserveTenantMismatch(call: ApplicationCall) {
    call.respond(HttpStatusCode.Forbidden, ErrorResponse("TENANT_REQUIRED", "principal is not a member of the authorised Live Observe tenant"))
}
