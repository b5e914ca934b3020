/*
 * Records a failed bearer login as a security audit event, built only from constants, the
 * configured policy version and the current time.
 */
package app.host

import app.host.security.AuditResult
import app.host.security.SecurityAuditService
import app.host.security.SecurityAuditType
import java.time.Instant

/** Persists authentication failure without putting the caller credential in diagnostics. */
internal class FailedLoginAuditAction(
    private val audit: SecurityAuditService,
    private val policyVersion: String,
) {
    /**
     * Passes no user id, and returns whatever Long the audit service's record call yields.
     */
    suspend operator fun invoke(): Long = audit.record(
        eventType = SecurityAuditType.FAILED_LOGIN,
        tenantSegment = "unknown",
        policyVersion = policyVersion,
        result = AuditResult.FAILURE,
        diagnostics = "missing or invalid bearer token",
        occurredAt = Instant.now(),
    )
}
