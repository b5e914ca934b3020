/*
 * Registers the operations console HTTP API in Ktor, with the full set of reads and writes under
 * /api/hq/operations, a GET-only alias set under /api/ops, and one extra path at /api/hq/costs.
 * Most handlers delegate to helpers that take the HQ access authorizer plus one owning service.
 * The two inline /costs handlers gate through opsContext, which wraps requireHqAccess and yields
 * null when access is refused. The security audit service is passed only to incident containment
 * and release rollback.
 */
package app.host.ops

import app.host.hq.HqAccessAuthorizer
import app.host.hq.requireHqAccess
import app.host.security.SecurityAuditService
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

private const val STEP_UP_WINDOW_SECONDS = 5 * 60L

// Null when HQ access was refused; the refusal has already been answered.
internal suspend fun opsContext(call: ApplicationCall, accessAuthorizer: HqAccessAuthorizer): OpsCtx? {
    // A refusal has already been answered inside requireHqAccess, so returning null here tells the
    // caller to stop without responding again.
    val ctx = requireHqAccess(call, accessAuthorizer) ?: return null
    // Keeps only the human and tenant id from the HQ context, so ops handlers see just those two
    // values.
    return OpsCtx(ctx.human, ctx.tenantId)
}

/**
 * Operations HQ and ops console API.
 *
 * Ownership split:
 *   - [OperationalHealthService] owns the operations home and component health
 *   - [NotificationService]      owns notifications
 *   - [SupportService]           owns support tickets
 *   - [IncidentService]          owns incidents + containment/resolve
 *   - [OperationsQueryService]   owns release/backup/security/cost queries
 */
fun Routing.opsRoutes(
    healthService: OperationalHealthService,
    notificationService: NotificationService,
    supportService: SupportService,
    incidentService: IncidentService,
    queryService: OperationsQueryService,
    audit: SecurityAuditService,
    accessAuthorizer: HqAccessAuthorizer,
) {
    // ── /api/hq/operations/* + /api/hq/costs ──
    route("/api/hq/operations") {
        get("/home") { operationsHomeRoute(accessAuthorizer, healthService) }
        get("/components") { componentHealthRoute(accessAuthorizer, healthService) }
        get("/notifications") { notificationsRoute(accessAuthorizer, notificationService) }
        // The notification, support and incident write routes exist only under /api/hq/operations;
        // the /api/ops aliases below register GET routes only.
        post("/notifications/acknowledge") { acknowledgeOpsNotification(accessAuthorizer, notificationService) }
        post("/notifications/resolve") { resolveOpsNotification(accessAuthorizer, notificationService) }
        get("/support") { supportRoute(accessAuthorizer, supportService) }
        // Shares the /support path with the GET above; Ktor picks the handler by HTTP method.
        post("/support") { opsCreateSupportItem(accessAuthorizer, supportService) }
        post("/support/transition") { opsTransitionSupportItem(accessAuthorizer, supportService) }
        get("/incidents") { incidentsRoute(accessAuthorizer, incidentService) }
        post("/incidents") { createIncident(accessAuthorizer, incidentService) }
        // Containment checks step-up against the audited session identity.
        post("/incidents/contain") { containIncident(accessAuthorizer, audit, incidentService) }
        post("/incidents/resolve") { resolveIncident(accessAuthorizer, incidentService) }
        get("/releases") { releasesRoute(accessAuthorizer, queryService) }
        post("/releases") { recordReleaseRoute(accessAuthorizer, queryService) }
        // Unlike recordReleaseRoute, rollback also receives the audit service.
        post("/releases/rollback") { rollbackReleaseRoute(accessAuthorizer, queryService, audit) }
        get("/backup") { backupRoute(accessAuthorizer, queryService) }
        get("/cost") { operationsCostRoute(accessAuthorizer, queryService) }
        get("/security-events") { securityEventsRoute(accessAuthorizer, queryService) }
        get("/costs") {
            // return@get leaves the handler without sending a second response after a refused
            // access check.
            val ctx = opsContext(call, accessAuthorizer) ?: return@get
            // Answers with queryService.cost for the caller's tenant, which differs from
            // operationsCost served at /cost.
            call.respond(queryService.cost(ctx.tenantId))
        }
    }

    // This path serves operationsCost, the same as /operations/cost; the /costs paths serve cost.
    get("/api/hq/costs") { operationsCostRoute(accessAuthorizer, queryService) }

    // ── /api/ops/* aliases ──
    route("/api/ops") {
        get("/home") { operationsHomeRoute(accessAuthorizer, healthService) }
        get("/components") { componentHealthRoute(accessAuthorizer, healthService) }
        get("/notifications") { notificationsRoute(accessAuthorizer, notificationService) }
        get("/support") { supportRoute(accessAuthorizer, supportService) }
        get("/incidents") { incidentsRoute(accessAuthorizer, incidentService) }
        get("/releases") { releasesRoute(accessAuthorizer, queryService) }
        get("/backup") { backupRoute(accessAuthorizer, queryService) }
        get("/cost") { operationsCostRoute(accessAuthorizer, queryService) }
        get("/costs") {
            // Mirrors the /api/hq/operations/costs handler, so both paths answer alike.
            val ctx = opsContext(call, accessAuthorizer) ?: return@get
            call.respond(queryService.cost(ctx.tenantId))
        }
        get("/security-events") { securityEventsRoute(accessAuthorizer, queryService) }
    }
}
