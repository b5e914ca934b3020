package app.host.security

/** One stored security audit event; [rowHash] chains it to the event before it through [prevHash]. */
data class AuditRow(
    val seq: Long,
    val type: SecurityAuditType,
    val tenantId: String,
    val userId: String?,
    val executiveId: String?,
    val actionType: String?,
    val target: String?,
    val policyVersion: String?,
    val result: AuditResult,
    val evidenceRefs: List<String>,
    val detail: String?,
    val prevHash: String,
    val rowHash: String,
    val recordedAtIso: String,
) {
    /**
     * Returns the same ISO string as recordedAtIso, not a parsed instant.
     */
    val recordedAt: String get() = recordedAtIso
}
