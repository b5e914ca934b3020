package app.host.ops

import app.host.hq.HqAccessAuthorizer
import app.host.hq.requireHqAccess
import app.host.security.SecurityAuditService
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

private const val STEP_UP_WINDOW_SECONDS = 5 * 60L

// Null when HQ access was refused; the refusal has already been answered.
private suspend fun opsContext(call: ApplicationCall, accessAuthorizer: HqAccessAuthorizer): OpsCtx? {
    val ctx = requireHqAccess(call, accessAuthorizer) ?: return null
    // Only the human and tenant id are kept from the access context. Every handler scopes its
    // service call with these two values.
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
        get("/home") {
            val ctx = opsContext(call, accessAuthorizer) ?: return@get
            call.respond(healthService.operationsHome(ctx.tenantId))
        }
        get("/components") {
            val ctx = opsContext(call, accessAuthorizer) ?: return@get
            call.respond(healthService.components(ctx.tenantId))
        }
        get("/notifications") {
            val ctx = opsContext(call, accessAuthorizer) ?: return@get
            // Notifications are listed per human as well as per tenant, unlike the other
            // tenant-only listings.
            call.respond(notificationService.toList(ctx.human, ctx.tenantId))
        }
        post("/notifications/acknowledge") {
            val ctx = opsContext(call, accessAuthorizer) ?: return@post
            // The body is received only after access is granted, so a refused caller's body is
            // never parsed.
            val req = call.receive<AcknowledgeNotificationRequest>()
            call.respond(notificationService.acknowledge(ctx.human, req.notificationId))
        }
        post("/notifications/resolve") {
            val ctx = opsContext(call, accessAuthorizer) ?: return@post
            val req = call.receive<ResolveNotificationRequest>()
            call.respond(notificationService.resolve(ctx.human, req.notificationId))
        }
        get("/support") {
            val ctx = opsContext(call, accessAuthorizer) ?: return@get
            call.respond(supportService.listTickets(ctx.tenantId))
        }
        post("/support") {
            val ctx = opsContext(call, accessAuthorizer) ?: return@post
            val req = call.receive<CreateSupportTicketRequest>()
            call.respond(
                supportService.openTicket(
                    ctx.human,
                    ctx.tenantId,
                    req.subjectTenantId,
                    req.severity,
                    req.reason,
                ),
            )
        }
        post("/support/transition") {
            val ctx = opsContext(call, accessAuthorizer) ?: return@post
            val req = call.receive<SupportActionRequest>()
            // The action is matched case-insensitively against the TicketStatus entry names. An
            // unknown action gets a 400 with invalid_action before the service is called, so
            // transition only ever receives a real status.
            val next = TicketStatus.entries.firstOrNull { it.name.equals(req.action, ignoreCase = true) }
                ?: return@post call.respond(HttpStatusCode.BadRequest, mapOf("error" to "invalid_action"))
            call.respond(supportService.transition(ctx.human, req.ticketId, next, req.reason))
        }
        get("/incidents") {
            val ctx = opsContext(call, accessAuthorizer) ?: return@get
            call.respond(incidentService.liveIncidents(ctx.tenantId))
        }
        post("/incidents") {
            val ctx = opsContext(call, accessAuthorizer) ?: return@post
            val req = call.receive<CreateIncidentRequest>()
            call.respond(incidentService.raiseIncident(ctx.human, ctx.tenantId, req.severity, req.title))
        }
        post("/incidents/contain") {
            val ctx = opsContext(call, accessAuthorizer) ?: return@post
            val req = call.receive<IncidentActionRequest>()
            // Step-up against the audited session identity.
            val stepUpOk = hasIncidentStepUp(call, audit)
            val ok = incidentService.contain(ctx.human, ctx.tenantId, req.incidentId, stepUpOk, req.reason)
            // Any false result from contain is reported as step_up_required with a 403, whatever
            // the service's reason for refusing.
            if (!ok) {
                return@post call.respond(
                    HttpStatusCode.Forbidden,
                    mapOf("error" to "step_up_required", "incidentId" to req.incidentId),
                )
            }
            // After a successful containment the reply is the incident's current status, not the
            // boolean from contain.
            call.respond(incidentService.status(ctx.tenantId, req.incidentId))
        }
        post("/incidents/resolve") {
            val ctx = opsContext(call, accessAuthorizer) ?: return@post
            val req = call.receive<IncidentActionRequest>()
            call.respond(
                incidentService.resolve(ctx.human, ctx.tenantId, req.incidentId, later = req.later == true),
            )
        }
        get("/releases") {
            // The context is discarded, but the call still gates access. Removing it would expose
            // releases to callers without HQ access.
            opsContext(call, accessAuthorizer) ?: return@get
            call.respond(queryService.recentReleases())
        }
        post("/releases") {
            opsContext(call, accessAuthorizer) ?: return@post
            // The request body type is inferred from the parameter of deployRelease.
            call.respond(queryService.deployRelease(call.receive()))
        }
        post("/releases/rollback") {
            val ctx = opsContext(call, accessAuthorizer) ?: return@post
            val target = call.receive<RollbackTarget>()
            // Step-up against the audited session identity.
            val stepUpOk = hasIncidentStepUp(call, audit)
            call.respond(queryService.rollback(ctx.human, target, stepUpOk))
        }
        get("/backup") {
            opsContext(call, accessAuthorizer) ?: return@get
            call.respond(queryService.runBackupAndVerification())
        }
        get("/cost") {
            val ctx = opsContext(call, accessAuthorizer) ?: return@get
            call.respond(queryService.operationsCost(ctx.tenantId))
        }
        get("/security-events") {
            val ctx = opsContext(call, accessAuthorizer) ?: return@get
            // Security events are filtered by caller as well as by tenant.
            call.respond(queryService.securityEventsForCaller(ctx.human, ctx.tenantId))
        }
        get("/costs") {
            val ctx = opsContext(call, accessAuthorizer) ?: return@get
            call.respond(queryService.costs(ctx.tenantId))
        }
    }

    get("/api/hq/costs") {
        // This path serves operationsCost, the same as /operations/cost. The /operations/costs and
        // /api/ops/costs paths serve costs instead.
        val ctx = opsContext(call, accessAuthorizer) ?: return@get
        call.respond(queryService.operationsCost(ctx.tenantId))
    }

    // ── /api/ops/* aliases ──
    route("/api/ops") {
        get("/home") {
            val ctx = opsContext(call, accessAuthorizer) ?: return@get
            call.respond(healthService.operationsHome(ctx.tenantId))
        }
        get("/components") {
            val ctx = opsContext(call, accessAuthorizer) ?: return@get
            call.respond(healthService.components(ctx.tenantId))
        }
        get("/notifications") {
            val ctx = opsContext(call, accessAuthorizer) ?: return@get
            call.respond(notificationService.toList(ctx.human, ctx.tenantId))
        }
        get("/support") {
            val ctx = opsContext(call, accessAuthorizer) ?: return@get
            call.respond(supportService.listTickets(ctx.tenantId))
        }
        get("/incidents") {
            val ctx = opsContext(call, accessAuthorizer) ?: return@get
            call.respond(incidentService.liveIncidents(ctx.tenantId))
        }
        get("/releases") {
            opsContext(call, accessAuthorizer) ?: return@get
            call.respond(queryService.recentReleases())
        }
        get("/backup") {
            opsContext(call, accessAuthorizer) ?: return@get
            call.respond(queryService.runBackupAndVerification())
        }
        get("/cost") {
            val ctx = opsContext(call, accessAuthorizer) ?: return@get
            call.respond(queryService.operationsCost(ctx.tenantId))
        }
        get("/costs") {
            val ctx = opsContext(call, accessAuthorizer) ?: return@get
            call.respond(queryService.costs(ctx.tenantId))
        }
        get("/security-events") {
            val ctx = opsContext(call, accessAuthorizer) ?: return@get
            call.respond(queryService.securityEventsForCaller(ctx.human, ctx.tenantId))
        }
    }
}
