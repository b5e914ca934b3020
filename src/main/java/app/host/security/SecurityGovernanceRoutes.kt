package app.host.security

import app.host.governance.KillSwitchRegistry
import app.host.hq.HqAccessAuthorizer
import app.host.hq.requireHqAccess
import app.shared.contracts.http.ErrorResponse
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.AuthorityIssuer
import app.shared.domain.HumanRole
import app.shared.domain.KillSwitch
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.post
import java.time.Instant
import kotlin.reflect.typeOf

// ============================================================================
// SecurityGovernanceRoutes — the HQ-only security/governance surface.
// ============================================================================
//
// Every route resolves the human, asserts the role, and writes a security audit
// record; kill-switch lift and governance change also require fresh step-up
// auth. A role without permission gets an explicit denial.
// ============================================================================

fun Routing.securityGovernanceRoutes(
    killSwitchRegistry: KillSwitchRegistry,
    audit: SecurityAuditService,
    policyVersion: String,
    stepUpWindowSeconds: Long = 300,
    // When set, access is checked via requireHqAccess; null falls back to the
    // call's security principal.
    accessAuthorizer: HqAccessAuthorizer? = null,
) {
    /** Resolve the acting human + tenant, via the HQ access authorizer when set,
     *  else the security principal (tenant: first membership, or "_default").
     *  Responds and returns null when no human can be resolved. */
    suspend fun ApplicationCall.resolveGovernanceHuman(actionType: String, auditUnauthenticated: Boolean): Pair<AuthenticatedHuman, String>? = if (accessAuthorizer != null) {
        // When an HQ access authorizer is configured, this branch alone decides the result: a null
        // from requireHqAccess becomes null here, and no unauthenticated audit record is written
        // on this path whatever auditUnauthenticated says.
        requireHqAccess(accessAuthorizer)?.let { it.human to it.tenantId }
    } else {
        val p = securityPrincipal()
        if (p == null) {
            // Only the kill-switch routes pass true, so an unauthenticated governance change or
            // data export gets the 401 without any audit record; with no principal, the tenant is
            // recorded as "unknown".
            if (auditUnauthenticated) {
                audit.record(
                    type = SecurityAuditType.SECURITY_EVENT,
                    tenantId = "unknown",
                    actionType = actionType,
                    auditResult = AuditResult.FAILURE,
                    policyVersion = policyVersion,
                    reason = "unauthenticated",
                    occurredAt = Instant.now(),
                )
            }
            response.status(HttpStatusCode.Unauthorized)
            respond(ErrorResponse("UNAUTHENTICATED", "authenticated principal required"))
            // Returning null after a response has already been sent tells each route to stop with
            // return@post and not respond a second time.
            null
        } else {
            // For example, memberships ["t1", "t2"] resolve to tenant "t1", and an empty list
            // resolves to "_default"; the choice sets the tenantId on every audit record the route
            // writes.
            p.human to (p.human.tenantMemberships.firstOrNull() ?: "_default")
        }
    }
    // Both engage and lift change kill-switch state and are audited, including
    // denied attempts.

    // ── Kill switch engage ──────────────────────────────────────────────────
    // Engaging requires an OWNER or OPERATOR principal and is audited on success
    // and denial.
    post("/api/security/kill-switch/engage") {
        // Each route follows the same order: resolve the human, check the role, then (where
        // required) check step-up, and only then read the body, so a caller who is refused gets
        // 401 or 403 whatever they sent.
        val (human, tenantId) = call.resolveGovernanceHuman("kill_switch.engage", auditUnauthenticated = true)
            ?: return@post
        if (!human.hasRole(HumanRole.OWNER) && !human.hasRole(HumanRole.OPERATOR)) {
            audit.record(
                type = SecurityAuditType.POLICY_DENIAL,
                tenantId = tenantId,
                actorId = human.userId,
                actionType = "kill_switch.engage",
                auditResult = AuditResult.DENIED,
                policyVersion = policyVersion,
                reason = "role not permitted to engage kill switch",
                occurredAt = Instant.now(),
            )
            // Role denials share the FORBIDDEN code through respondForbidden, while step-up and
            // cross-tenant denials use their own codes, so clients can tell the causes apart.
            call.respondForbidden("only OWNER/OPERATOR may engage a kill switch")
            return@post
        }
        // A null body does not get a response here; the exception is thrown, so the status comes
        // from whatever handles exceptions for the call.
        val req = call.receiveNullable<EngageKillSwitchRequest>()
            ?: throw io.ktor.server.plugins.CannotTransformContentToTypeException(typeOf<EngageKillSwitchRequest>())
        // This converts java.time to kotlinx.datetime through epoch milliseconds, so anything
        // finer is dropped: a clock reading of 12:00:00.123456789 becomes 12:00:00.123.
        val now = kotlinx.datetime.Instant.fromEpochMilliseconds(Instant.now().toEpochMilli())

        // KillSwitch.valueOf matches names exactly, so a name that differs only in letter case
        // also throws IllegalArgumentException; any IllegalArgumentException from the registry's
        // engage lands in the same catch.
        val record = try {
            // An unknown switch id is a client fault: IllegalArgumentException
            // becomes a 400 ErrorResponse.
            killSwitchRegistry.engage(
                switch = KillSwitch.valueOf(req.switch),
                reason = req.reason,
                issuedBy = AuthorityIssuer.OPERATOR,
                scopeIds = req.scopeIds,
                now = now,
            )
        } catch (e: IllegalArgumentException) {
            // The target is the raw requested string, since no valid switch may exist, and the
            // reason is the exception message, which can be null.
            audit.record(
                type = SecurityAuditType.POLICY_DENIAL,
                tenantId = tenantId,
                actorId = human.userId,
                actionType = "kill_switch.engage",
                targetId = req.switch,
                auditResult = AuditResult.DENIED,
                policyVersion = policyVersion,
                reason = e.message,
                occurredAt = Instant.now(),
            )
            call.response.status(HttpStatusCode.BadRequest)
            // The response falls back to a fixed text when the exception has no message; the audit
            // record above keeps the null.
            call.respond(ErrorResponse("BAD_SWITCH", e.message ?: "unknown kill switch"))
            return@post
        }

        // The success record is written only after the registry accepted the engage. The freeze
        // and trace ids tie the audit entry to the registry record, and occurredAt comes from a
        // separate clock reading, not the now passed to the registry.
        audit.record(
            type = SecurityAuditType.KILL_SWITCH,
            tenantId = tenantId,
            actorId = human.userId,
            actionType = "kill_switch.engage",
            targetId = record.switch.name,
            auditResult = AuditResult.SUCCESS,
            policyVersion = policyVersion,
            traceIds = listOf(record.freezeId, record.traceId),
            reason = "engaged: ${record.reason}",
            occurredAt = Instant.now(),
        )

        // Switch and status are returned as enum names, so renaming an enum constant changes the
        // API response.
        call.respond(EngageKillSwitchResponse(record.freezeId, record.switch.name, record.status.name))
    }

    // ── Kill switch lift — denied without fresh step-up. ───────────────────
    post("/api/security/kill-switch/lift") {
        val (human, tenantId) = call.resolveGovernanceHuman("kill_switch.lift", auditUnauthenticated = true)
            ?: return@post
        if (!human.hasRole(HumanRole.OWNER) && !human.hasRole(HumanRole.OPERATOR)) {
            audit.record(
                type = SecurityAuditType.POLICY_DENIAL,
                tenantId = tenantId,
                actorId = human.userId,
                actionType = "kill_switch.lift",
                auditResult = AuditResult.DENIED,
                policyVersion = policyVersion,
                reason = "role not permitted to lift kill switch",
                occurredAt = Instant.now(),
            )
            call.respondForbidden("only OWNER/OPERATOR may lift a kill switch")
            return@post
        }
        // The step-up check runs before the body is read, so a stale step-up is refused even for a
        // malformed request.
        val now = kotlinx.datetime.Instant.fromEpochMilliseconds(Instant.now().toEpochMilli())
        // The window is 300 seconds unless the route installer passes another value; the same
        // window applies to governance change.
        if (!human.hasFreshStepUpAuth(now, stepUpWindowSeconds)) {
            audit.record(
                type = SecurityAuditType.STEP_UP_AUTH,
                tenantId = tenantId,
                actorId = human.userId,
                actionType = "kill_switch.lift",
                auditResult = AuditResult.DENIED,
                policyVersion = policyVersion,
                reason = "fresh step-up auth required to lift a kill switch",
                occurredAt = Instant.now(),
            )
            // The code STEP_UP_REQUIRED, distinct from FORBIDDEN, lets a client know that
            // re-authenticating, not a different role, would help.
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(ErrorResponse("STEP_UP_REQUIRED", "fresh step-up auth required to lift a kill switch"))
            return@post
        }
        val req = call.receiveNullable<LiftKillSwitchRequest>()
            ?: throw io.ktor.server.plugins.CannotTransformContentToTypeException(typeOf<LiftKillSwitchRequest>())

        val record = try {
            // The lift takes a fresh clock reading, not the now from the step-up check, so the two
            // can differ by the time spent reading the body.
            killSwitchRegistry.lift(
                freezeId = req.freezeId,
                by = AuthorityIssuer.OPERATOR,
                reason = req.reason,
                now = kotlinx.datetime.Instant.fromEpochMilliseconds(Instant.now().toEpochMilli()),
            )
        } catch (e: IllegalArgumentException) {
            audit.record(
                type = SecurityAuditType.POLICY_DENIAL,
                tenantId = tenantId,
                actorId = human.userId,
                actionType = "kill_switch.lift",
                targetId = req.freezeId,
                auditResult = AuditResult.DENIED,
                policyVersion = policyVersion,
                reason = e.message,
                occurredAt = Instant.now(),
            )
            // A lift the registry rejects with IllegalArgumentException becomes a 403
            // LIFT_REFUSED, whereas a rejected engage became a 400 BAD_SWITCH.
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(ErrorResponse("LIFT_REFUSED", e.message ?: "refused"))
            return@post
        }

        // Step-up auth on the lift is itself a security event.
        audit.record(
            type = SecurityAuditType.STEP_UP_AUTH,
            tenantId = tenantId,
            actorId = human.userId,
            actionType = "kill_switch.lift",
            targetId = record.freezeId,
            auditResult = AuditResult.SUCCESS,
            policyVersion = policyVersion,
            reason = "step-up auth satisfied for kill-switch lift",
            occurredAt = Instant.now(),
        )
        // Both success records (step-up satisfied, then the kill-switch change) are written only
        // after the registry lift returned, so a refused lift leaves just the step-up-free denial
        // record. The reason here uses the record's liftReason, not the request text.
        audit.record(
            type = SecurityAuditType.KILL_SWITCH,
            tenantId = tenantId,
            actorId = human.userId,
            actionType = "kill_switch.lift",
            targetId = record.switch.name,
            auditResult = AuditResult.SUCCESS,
            policyVersion = policyVersion,
            traceIds = listOf(record.freezeId, record.traceId),
            reason = "lifted: ${record.liftReason}",
            occurredAt = Instant.now(),
        )

        call.respond(LiftKillSwitchResponse(record.freezeId, record.switch.name, record.status.name))
    }

    // ── Governance change — every change is audit-recorded; needs fresh step-up. ─
    post("/api/security/governance/change") {
        // Unlike the kill-switch routes, an unauthenticated caller here is answered 401 without an
        // audit record when no HQ authorizer is set.
        val (human, tenantId) = call.resolveGovernanceHuman("governance.change", auditUnauthenticated = false)
            ?: return@post
        if (!human.hasRole(HumanRole.OWNER) && !human.hasRole(HumanRole.OPERATOR)) {
            audit.record(
                type = SecurityAuditType.POLICY_DENIAL,
                tenantId = tenantId,
                actorId = human.userId,
                actionType = "governance.change",
                auditResult = AuditResult.DENIED,
                policyVersion = policyVersion,
                reason = "role not permitted to change governance",
                occurredAt = Instant.now(),
            )
            call.respondForbidden("only OWNER/OPERATOR may change governance")
            return@post
        }
        val now = kotlinx.datetime.Instant.fromEpochMilliseconds(Instant.now().toEpochMilli())
        if (!human.hasFreshStepUpAuth(now, stepUpWindowSeconds)) {
            audit.record(
                type = SecurityAuditType.STEP_UP_AUTH,
                tenantId = tenantId,
                actorId = human.userId,
                actionType = "governance.change",
                auditResult = AuditResult.DENIED,
                policyVersion = policyVersion,
                reason = "fresh step-up auth required for governance change",
                occurredAt = Instant.now(),
            )
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(ErrorResponse("STEP_UP_REQUIRED", "fresh step-up auth required for governance change"))
            return@post
        }
        // The body is parsed only after both the role check and the step-up check have passed.
        val req = call.receiveNullable<GovernanceChangeRequest>()
            ?: throw io.ktor.server.plugins.CannotTransformContentToTypeException(typeOf<GovernanceChangeRequest>())

        // As an expression, this when must cover every kind, so adding a GovernanceChangeKind
        // requires a matching audit type here.
        val auditType = when (req.kind) {
            GovernanceChangeKind.ROLE -> SecurityAuditType.ROLE_CHANGE
            GovernanceChangeKind.AUTONOMY -> SecurityAuditType.AUTONOMY_CHANGE
            GovernanceChangeKind.MANDATE -> SecurityAuditType.MANDATE_CHANGE
        }
        // The actionType is built from the kind name, for example ROLE gives "role.change" and
        // MANDATE gives "mandate.change". Nothing else in this handler acts on the change beyond
        // recording it.
        audit.record(
            type = auditType,
            tenantId = tenantId,
            actorId = human.userId,
            actionType = "${req.kind.name.lowercase()}.change",
            targetId = req.subject,
            auditResult = AuditResult.SUCCESS,
            policyVersion = policyVersion,
            reason = req.summary,
            occurredAt = Instant.now(),
        )
        // Here the change record comes before the step-up success record, the reverse of the lift
        // route's order.
        audit.record(
            type = SecurityAuditType.STEP_UP_AUTH,
            tenantId = tenantId,
            actorId = human.userId,
            actionType = "governance.change",
            targetId = req.subject,
            auditResult = AuditResult.SUCCESS,
            policyVersion = policyVersion,
            reason = "step-up auth satisfied for governance change",
            occurredAt = Instant.now(),
        )

        // "RECORDED" is a fixed status; the response echoes the kind name and subject from the
        // request.
        call.respond(GovernanceChangeResponse(req.kind.name, req.subject, "RECORDED"))
    }

    // ── Data export authorization — scoped + audited. ──────────────────────
    post("/api/security/data-export") {
        // Data export requires no step-up check, only a permitted role and tenant membership.
        val (human, tenantId) = call.resolveGovernanceHuman("data.export", auditUnauthenticated = false)
            ?: return@post
        // AUDITOR is accepted only on this route; the other three allow just OWNER and OPERATOR.
        if (!human.hasRole(HumanRole.OWNER) && !human.hasRole(HumanRole.OPERATOR) &&
            !human.hasRole(HumanRole.AUDITOR)
        ) {
            audit.record(
                type = SecurityAuditType.POLICY_DENIAL,
                tenantId = tenantId,
                actorId = human.userId,
                actionType = "data.export",
                auditResult = AuditResult.DENIED,
                policyVersion = policyVersion,
                reason = "role not permitted to export data",
                occurredAt = Instant.now(),
            )
            call.respondForbidden("only OWNER/OPERATOR/AUDITOR may export data")
            return@post
        }
        val req = call.receiveNullable<DataExportRequest>()
            ?: throw io.ktor.server.plugins.CannotTransformContentToTypeException(typeOf<DataExportRequest>())

        // Membership is tested against the requested tenant, not the resolved one. For example, a
        // human resolved to tenant A who is also a member of B may export B, and the success
        // records are then filed under B.
        if (!human.isMemberOf(req.tenantId)) {
            // The denial is filed under the caller's resolved tenant, and the refused tenant is
            // kept as the target.
            audit.record(
                type = SecurityAuditType.POLICY_DENIAL,
                tenantId = tenantId,
                actorId = human.userId,
                actionType = "data.export",
                targetId = req.tenantId,
                auditResult = AuditResult.DENIED,
                policyVersion = policyVersion,
                reason = "cross-tenant data export denied",
                occurredAt = Instant.now(),
            )
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(ErrorResponse("CROSS_TENANT", "may only export own tenant data"))
            return@post
        }

        // The trace list holds only the tenant id; there is no registry record to link here.
        audit.record(
            type = SecurityAuditType.DATA_EXPORT,
            tenantId = req.tenantId,
            actorId = human.userId,
            actionType = "data.export",
            targetId = req.scope,
            auditResult = AuditResult.SUCCESS,
            policyVersion = policyVersion,
            reason = "data export authorized for tenant ${req.tenantId} scope ${req.scope}",
            traceIds = listOf(req.tenantId),
            occurredAt = Instant.now(),
        )
        // Reading tenant data for the export is itself a tenant access.
        audit.record(
            type = SecurityAuditType.TENANT_ACCESS,
            tenantId = req.tenantId,
            actorId = human.userId,
            actionType = "tenant.access",
            targetId = req.tenantId,
            auditResult = AuditResult.SUCCESS,
            policyVersion = policyVersion,
            reason = "tenant data read for export",
            occurredAt = Instant.now(),
        )

        // The response only reports authorization; this handler produces no export data itself.
        call.respond(DataExportResponse(req.tenantId, req.scope, "AUTHORIZED"))
    }
}

/**
 * This sets the 403 status before sending the body, and is shared by the role-denial branches of
 * all four routes.
 */
private suspend fun ApplicationCall.respondForbidden(message: String) {
    response.status(HttpStatusCode.Forbidden)
    respond(ErrorResponse("FORBIDDEN", message))
}
