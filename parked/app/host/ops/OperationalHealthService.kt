package app.host.ops

import app.host.persistence.Database
import app.host.security.AuditResult
import app.host.security.AuditRow
import app.host.security.SecurityAuditType
import java.io.IOException
import java.sql.ResultSet
import java.sql.SQLException
import kotlinx.datetime.Instant

// Security event types that always count as anomalies in the security event query.
private const val WINDOW_SECURITY_EVENT_TYPES_SQL =
    "'POLICY_DENIAL','KILL_SWITCH','ACTION_FAILURE','SECURITY_EVENT','FAILED_LOGIN','APPROVAL_DENIAL'"

/**
 * Only the exception's class name is logged, never its message, which could hold query or row
 * data.
 */
private fun logObservationFailure(operation: String, error: Exception) {
    System.err.println(
        "Operational observation failed: operation=$operation, failureType=${error::class.java.simpleName}"
    )
}

/**
 * Runs one operational observation read; SQL and I/O failures are logged and rethrown as
 * [OperationalObservationUnavailableException].
 */
fun <T> operationalRead(operation: String, read: () -> T): T = try {
    // Only SQL and I/O failures are wrapped; any other exception passes through unchanged.
    read()
} catch (error: SQLException) {
    logObservationFailure(operation, error)
    throw OperationalObservationUnavailableException(operation)
} catch (error: IOException) {
    logObservationFailure(operation, error)
    throw OperationalObservationUnavailableException(operation)
}

/**
 * Streams the tenant's security audit anomalies and keeps only rows recorded within the last
 * 24 hours. Fails once more than 2000 rows match.
 */
fun recentSecurityAuditEvents(
    database: Database,
    tenantId: String,
    now: Instant
): List<AuditRow> {
    val nowMillis = now.toEpochMilliseconds()
    // 86,400,000 ms is 24 hours; with now at 100,000,000 the cutoff is 13,600,000.
    val cutoffMillis = nowMillis - 86_400_000
    val matched = mutableListOf<AuditRow>()
    operationalRead("security events") {
        // The time window is applied in code after parsing, so every tenant anomaly is streamed
        // newest first.
        database.withConnection { conn ->
            conn.prepareStatement(
                "SELECT seq, event_type, tenant_id, user_id, executive_id, action_type, target,\n" +
                "                          policy_version, result, evidence_refs, detail, prev_hash, row_hash, recorded_at\n" +
                "                   FROM security_audit_event\n" +
                "                   WHERE tenant_id = ?\n" +
                "                     AND (event_type IN ($WINDOW_SECURITY_EVENT_TYPES_SQL)\n" +
                "                          OR (event_type = 'TENANT_ACCESS' AND result <> 'SUCCESS'))\n" +
                "                   ORDER BY seq DESC"
            ).use { statement ->
                statement.setString(1, tenantId)
                // Fetching in batches of 256 lets the filter walk a long tenant history without
                // loading it all at once.
                statement.fetchSize = 256
                statement.executeQuery().use { rs ->
                    while (rs.next()) {
                        // Rows missing a required column, or whose type or result names no known
                        // enum value, are skipped rather than failing the whole read.
                        val type = rs.getString("event_type") ?: continue
                        val result = rs.getString("result") ?: continue
                        val eventTenantId = rs.getString("tenant_id") ?: continue
                        val prevHash = rs.getString("prev_hash") ?: continue
                        val rowHash = rs.getString("row_hash") ?: continue
                        val recordedAtText = rs.getString("recorded_at") ?: continue
                        val auditType = runCatching { SecurityAuditType.valueOf(type) }.getOrNull() ?: continue
                        val auditResult = runCatching { AuditResult.valueOf(result) }.getOrNull() ?: continue
                        // A malformed timestamp fails the whole read instead of being skipped,
                        // because a row's age cannot be judged without it.
                        val recordedAt = try {
                            Instant.parse(recordedAtText)
                        } catch (error: IllegalArgumentException) {
                            logObservationFailure("security event timestamp", error)
                            throw OperationalObservationUnavailableException("security event timestamp")
                        }
                        val recordedAtMillis = recordedAt.toEpochMilliseconds()
                        // The window is inclusive at both ends; rows stamped after now, such as
                        // from clock skew, are dropped too.
                        if (recordedAtMillis !in cutoffMillis..nowMillis) continue
                        matched.add(
                            AuditRow(
                                seq = rs.getLong("seq"),
                                type = auditType,
                                tenantId = eventTenantId,
                                userId = rs.getString("user_id"),
                                executiveId = rs.getString("executive_id"),
                                actionType = rs.getString("action_type"),
                                target = rs.getString("target"),
                                policyVersion = rs.getString("policy_version"),
                                result = auditResult,
                                evidenceRefs = rs.getString("evidence_refs")
                                    ?.split(",")
                                    ?.filter(String::isNotBlank)
                                    ?: emptyList(),
                                detail = rs.getString("detail"),
                                prevHash = prevHash,
                                rowHash = rowHash,
                                recordedAtIso = recordedAtText
                            )
                        )
                        // The check runs after adding, so the read fails on the 2001st in-window
                        // row; a partial list is never returned.
                        if (matched.size > 2_000) {
                            System.err.println(
                                "Operational observation incomplete: operation=security events, queryLimit=2000"
                            )
                            throw OperationalObservationUnavailableException(
                                "security event query limit exceeded"
                            )
                        }
                    }
                }
            }
        }
    }
    return matched
}
