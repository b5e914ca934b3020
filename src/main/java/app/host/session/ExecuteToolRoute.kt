package app.host.session

import app.host.security.AuditResult
import app.host.security.SecurityAuditService
import app.host.security.SecurityAuditType
import app.host.security.ToolAuthzDecision
import app.host.security.ToolSecurityRegistry
import app.host.security.securityPrincipal
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.ExecuteToolRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.time.Instant
import kotlin.reflect.typeOf

/**
 * Tool execution handler.
 *
 * Reads an [ExecuteToolRequest], requires an authenticated principal,
 * takes the tenant from the human's first tenant membership, asks
 * [ToolSecurityRegistry.authorize] for a [ToolAuthzDecision] and then
 * applies that decision: a denial is audited and answered with 403, an
 * approval-gated tool is audited and then run through [ToolRuntime.execute]
 * without approval granted, and an allowed tool is run through
 * [ToolRuntime.execute] with its outcome audited.
 */
internal suspend fun RoutingContext.executeToolRoute(
    toolSecurityRegistry: ToolSecurityRegistry,
    securityAuditService: SecurityAuditService,
    toolRuntime: ToolRuntime,
) {
    // A null body (e.g. no content) is turned into a transformation error.
    val req = call.receiveNullable<ExecuteToolRequest>()
        ?: throw CannotTransformContentToTypeException(
            typeOf<ExecuteToolRequest>()
        )

    // ── Principal extraction. ───────────────────────────────────────
    val principal = call.securityPrincipal()
    // A missing principal gets a 401 with no audit record. This differs from the no-tenant case
    // below.
    if (principal == null) {
        call.response.status(HttpStatusCode.Unauthorized)
        call.respond(ErrorResponse("UNAUTHENTICATED", "authenticated principal required"))
        return
    }
    val human = principal.human

    // ── Tenant resolution: the human's first tenant membership. ────
    val tenantId = human.tenantMemberships.firstOrNull()
    // With several memberships, only the first is used, so the list's order picks the tenant. An
    // empty list gives null.
    if (tenantId == null) {
        val nowJavaNt = Instant.now()
        // Without a tenant, the record uses the literal tenant "unknown" and carries no
        // policyVersion.
        securityAuditService.record(
            eventType = SecurityAuditType.POLICY_DENIAL,
            tenantId = "unknown",
            principal = human.userId,
            method = "tool.execute",
            path = req.toolId,
            result = AuditResult.DENIED,
            reasonCode = "human has no tenant membership",
            now = nowJavaNt,
        )
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(
            ErrorResponse("NO_TENANT", "authenticated human has no tenant membership"),
        )
        return
    }

    // ── Authorization. The same timestamp is used for the decision and
    // every audit record of this request.
    val nowJava = Instant.now()
    // The time is passed as epoch millis, so anything below a millisecond is dropped. For example,
    // 12:00:00.123456789 becomes 12:00:00.123 for the decision, while the audit records keep the
    // full nowJava.
    val decision = toolSecurityRegistry.authorize(
        toolId = req.toolId,
        human = human,
        tenantId = tenantId,
        now = kotlinx.datetime.Instant.fromEpochMilliseconds(nowJava.toEpochMilli()),
    )

    // ── Apply the decision. ─────────────────────────────────────────
    when (decision) {
        // ── Denied: audit and refuse. No runtime call. ──────────────
        is ToolAuthzDecision.Denied -> {
            securityAuditService.record(
                eventType = SecurityAuditType.POLICY_DENIAL,
                tenantId = tenantId,
                principal = human.userId,
                method = "tool.execute",
                path = req.toolId,
                policyVersion = "sec-1.0",
                result = AuditResult.DENIED,
                reasonCode = decision.reason,
                now = nowJava,
            )
            // The decision's reason is both audited and returned to the caller.
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(ErrorResponse("DENIED", decision.reason))
            return
        }

        // ── RequiresApproval: audit the approval request, then run the
        // tool without approval granted; the caller cannot approve it.
        is ToolAuthzDecision.RequiresApproval -> {
            securityAuditService.record(
                eventType = SecurityAuditType.APPROVAL_REQUEST,
                tenantId = tenantId,
                principal = human.userId,
                method = "tool.execute",
                path = req.toolId,
                policyVersion = "sec-1.0",
                result = AuditResult.INFO,
                reasonCode = "tool ${req.toolId} requires human approval (risk ${decision.meta.approvalClass})",
                now = nowJava,
            )
            // Approval is fixed to false on this path, so a query flag cannot grant it here. Only
            // the Allowed branch reads one.
            val approved = false
            // Unlike the Allowed branch, the runtime outcome here gets no audit record. The
            // approval request above is this path's only record.
            when (val result = toolRuntime.execute(req, approved)) {
                is ToolRuntime.Result.Ok -> call.respond(result.value)
                is ToolRuntime.Result.Failure -> {
                    // The HTTP status is derived from the runtime's error code. The body repeats
                    // that code and message.
                    call.response.status(statusCodeFor(result.code))
                    call.respond(ErrorResponse(result.code, result.message))
                }
            }
            return
        }

        // ── Allowed: run the tool and audit its outcome. ────────────
        is ToolAuthzDecision.Allowed -> {
            // Only the exact lowercase strings "true" and "false" are accepted. A missing flag, or
            // any other value such as "1", "yes" or "True", becomes false.
            val approved = call.request.queryParameters["approved"]?.toBooleanStrictOrNull() ?: false
            when (val result = toolRuntime.execute(req, approved)) {
                is ToolRuntime.Result.Ok -> {
                    // Success is recorded before the response is sent, so an error while sending
                    // still leaves a SUCCESS record.
                    securityAuditService.record(
                        eventType = SecurityAuditType.ACTION_EXECUTION,
                        tenantId = tenantId,
                        principal = human.userId,
                        method = "tool.execute",
                        path = req.toolId,
                        policyVersion = "sec-1.0",
                        result = AuditResult.SUCCESS,
                        reasonCode = "tool execution dispatched",
                        now = nowJava,
                    )
                    call.respond(result.value)
                }
                is ToolRuntime.Result.Failure -> {
                    securityAuditService.record(
                        eventType = SecurityAuditType.ACTION_FAILURE,
                        tenantId = tenantId,
                        principal = human.userId,
                        method = "tool.execute",
                        path = req.toolId,
                        policyVersion = "sec-1.0",
                        result = AuditResult.FAILURE,
                        reasonCode = "${result.code}: ${result.message}",
                        now = nowJava,
                    )
                    call.response.status(statusCodeFor(result.code))
                    call.respond(ErrorResponse(result.code, result.message))
                }
            }
        }
    }
}
