package app.host

import app.host.security.AuditResult
import app.host.security.SecurityAuditService
import app.host.security.SecurityAuditType
import app.shared.domain.AuthenticatedHuman
import java.time.Instant

/**
 * Records a successful bearer login. Hosted mode uses a fixed tenant segment;
 * otherwise the first tenant membership is used, falling back to `_default`.
 */
internal class LoginAuditAction(
    private val audit: SecurityAuditService,
    private val hostedMode: Boolean,
    private val human: AuthenticatedHuman,
    private val policyVersion: String,
) {
    /**
     * Returns the value from audit.record for the new login event.
     */
    suspend operator fun invoke(): Long = audit.record(
        eventType = SecurityAuditType.LOGIN,
        tenantSegment = if (hostedMode) "_entra-identity" else human.tenantMemberships.firstOrNull() ?: "_default",
        userId = human.userId,
        policyVersion = policyVersion,
        result = AuditResult.SUCCESS,
        diagnostics = if (hostedMode) "bearer token validated; application tenant pending durable resolution" else "bearer token validated",
        occurredAt = Instant.now(),
    )
}
