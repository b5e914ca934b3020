/*
 * Checks the health of each operational component and rolls the results, together with incident,
 * notification, integration, provider, objective, backup and security-audit counts, into one
 * operations home view for a tenant. operationsHome calls probeComponent for every OpsComponent in
 * declaration order. Each probe runs evaluate, times it, upserts the outcome through
 * componentCheckRepository and returns a DTO. Reads go through operationalRead, which turns SQL
 * and I/O failures into OperationalObservationUnavailableException. Probes absorb that exception
 * as an UNKNOWN state, while the remaining rollup reads let it propagate and fail the whole view.
 */
package app.host.ops

import app.host.backup.BackupService
import app.host.governance.KillSwitchRegistry
import app.host.module.ConnectionService
import app.host.module.connector.ConnectorRegistry
import app.host.persistence.Database
import app.host.persistence.Dialect
import app.host.persistence.ExecutiveRepository
import app.host.provider.ModelRegistry
import app.host.security.AuditResult
import app.host.security.AuditRow
import app.host.security.DenialOfWalletService
import app.host.security.SecurityAuditService
import app.host.security.SecurityAuditType
import app.host.session.ApprovalService
import app.shared.contracts.http.ConnectionHealthStatusDto
import app.shared.contracts.http.HealthStatus
import app.shared.contracts.http.HqComponentHealthDto
import app.shared.contracts.http.HqHealthState
import app.shared.contracts.http.HqOperationsHomeDto
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import java.io.IOException
import java.sql.Connection
import java.sql.ResultSet
import java.sql.SQLException

// Security event types that always count as anomalies in the security event query.
private const val WINDOW_SECURITY_EVENT_TYPES_SQL =
    "'POLICY_DENIAL','KILL_SWITCH','ACTION_FAILURE','SECURITY_EVENT','FAILED_LOGIN','APPROVAL_DENIAL'"

/**
 * Logs only the operation label and the exception's simple class name, never its message, so the
 * printed line carries no query text or row data.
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
    // Only SQLException and IOException are translated. Any other exception thrown by read passes
    // through unchanged, including an OperationalObservationUnavailableException thrown inside it.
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
    // The window is inclusive at both ends and uses the same now for every row. With now at
    // 100_000_000 ms the cutoff is 13_600_000 ms, and a row stamped exactly at either value is
    // kept.
    val nowMillis = now.toEpochMilliseconds()
    val cutoffMillis = nowMillis - 86_400_000
    val matched = mutableListOf<AuditRow>()
    // The limit and timestamp exceptions thrown below are already
    // OperationalObservationUnavailableException, so they leave this wrapper unchanged; only SQL
    // and I/O errors get translated here.
    operationalRead("security events") {
        // The query filters by tenant and event type only. The 24-hour window is applied in Kotlin
        // after each row's recorded_at is parsed, so every anomaly row for the tenant is read,
        // newest seq first, with no early stop.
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
                // Fetch size is a driver hint for fetching rows in batches, not a cap on how many
                // rows are read.
                statement.fetchSize = 256
                statement.executeQuery().use { rs ->
                    while (rs.next()) {
                        // A row missing any required column, or whose type or result text is not a
                        // known enum constant, is skipped silently rather than failing the read.
                        val type = rs.getString("event_type") ?: continue
                        val result = rs.getString("result") ?: continue
                        val eventTenantId = rs.getString("tenant_id") ?: continue
                        val prevHash = rs.getString("prev_hash") ?: continue
                        val rowHash = rs.getString("row_hash") ?: continue
                        val recordedAtText = rs.getString("recorded_at") ?: continue
                        val auditType = runCatching { SecurityAuditType.valueOf(type) }.getOrNull() ?: continue
                        val auditResult = runCatching { AuditResult.valueOf(result) }.getOrNull() ?: continue
                        // A recorded_at that cannot be parsed as an instant, by contrast, aborts
                        // the whole read instead of dropping just that row.
                        val recordedAt = try {
                            Instant.parse(recordedAtText)
                        } catch (error: IllegalArgumentException) {
                            logObservationFailure("security event timestamp", error)
                            throw OperationalObservationUnavailableException("security event timestamp")
                        }
                        val recordedAtMillis = recordedAt.toEpochMilliseconds()
                        // Rows stamped after now are dropped, as well as rows older than the
                        // cutoff.
                        if (recordedAtMillis !in cutoffMillis..nowMillis) continue
                        // evidence_refs is stored comma-separated: "a,,b" becomes [a, b] and a
                        // null column becomes an empty list. recordedAtIso keeps the original
                        // text, not the parsed instant.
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
                        // row and at most 2000 rows are ever returned. Rows outside the window do
                        // not count toward the limit.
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
    // Rows are returned in descending seq order, as read.
    return matched
}

/** Probes operational components and rolls them up into the operations home view. */
class OperationalHealthService(
    private val database: Database,
    private val modelRegistry: ModelRegistry,
    private val connectionService: ConnectionService,
    private val connectorRegistry: ConnectorRegistry,
    private val approvalService: ApprovalService,
    private val killSwitchRegistry: KillSwitchRegistry,
    private val denialOfWalletService: DenialOfWalletService,
    private val securityAuditService: SecurityAuditService,
    private val backupService: BackupService,
    private val executiveRepository: ExecutiveRepository,
    private val notificationRepository: OpsNotificationRepository,
    private val incidentRepository: OpsIncidentRepository,
    private val componentCheckRepository: OpsComponentCheckRepository,
    private val clock: () -> Instant = { Clock.System.now() },
) {

    /** Evaluate one component, write through to durable storage, return redaction-safe DTO. */
    fun probeComponent(component: OpsComponent, tenantId: String): HqComponentHealthDto {
        // A blank tenant id fails fast with IllegalArgumentException before any evaluation or
        // write.
        require(tenantId.isNotBlank()) { "tenantId required" }
        // Latency covers only evaluation, measured with the monotonic nanoTime clock. The
        // persistence write that follows is not included.
        val t0 = System.nanoTime()
        val now = clock()
        val side = try {
            // Only SQL and I/O failures become the UNKNOWN, not-ready outcome here. Any other
            // exception from a component dependency propagates out of probeComponent with nothing
            // stored.
            operationalRead("component ${component.name}") {
                evaluate(component, tenantId, now)
            }
        } catch (e: OperationalObservationUnavailableException) {
            ProbeOutcome(HqHealthState.UNKNOWN, ready = false, detail = "probe unavailable (redacted)")
        }
        // Integer division truncates: 1_999_999 ns elapsed reports 1 ms.
        val ms = (System.nanoTime() - t0) / 1_000_000
        // The row is written even when evaluation failed, so the stored check records the UNKNOWN
        // outcome with lastFailureAt set. lastSuccessAt is set only for a ready outcome.
        val persisted = try {
            operationalRead("component ${component.name} persistence") {
                componentCheckRepository.upsert(
                    OpsComponentCheckRow(
                        component = component.name,
                        tenantId = tenantId,
                        state = side.state.name,
                        readiness = side.ready,
                        latencyMs = ms,
                        detail = side.detail,
                        lastSuccessAt = if (side.ready) now else null,
                        lastFailureAt = if (side.ready) null else now,
                        checkedAt = now,
                    ),
                )
            }
            true
        } catch (e: OperationalObservationUnavailableException) {
            false
        }
        // When the write fails the returned view is downgraded. UNAVAILABLE stays UNAVAILABLE, any
        // other state becomes UNKNOWN, readiness is forced false and the detail is replaced, so a
        // ready result is never reported without a stored check. For example, a HEALTHY DATABASE
        // probe whose upsert throws SQLException comes back UNKNOWN and not ready.
        val result = if (persisted) {
            side
        } else {
            side.copy(
                state = if (side.state == HqHealthState.UNAVAILABLE) {
                    side.state
                } else {
                    HqHealthState.UNKNOWN
                },
                ready = false,
                detail = "probe persistence unavailable (redacted)",
            )
        }
        // The DTO's success and failure timestamps follow the possibly downgraded result, not the
        // side outcome used for the row.
        return HqComponentHealthDto(
            component = component.name,
            state = result.state,
            ready = result.ready,
            latencyMs = ms,
            lastError = result.detail,
            lastSuccessAt = if (result.ready) now else null,
            lastFailureAt = if (result.ready) null else now,
            observedAt = now,
        )
    }

    // The result of one evaluation. Its detail string goes both into the stored row and into the
    // DTO's lastError.
    private data class ProbeOutcome(
        val state: HqHealthState,
        val ready: Boolean,
        val detail: String,
    )

    // Maps each component to an outcome from its own dependency. The when is an expression
    // covering every OpsComponent, so a new constant needs a new branch here.
    private fun evaluate(
        component: OpsComponent,
        tenantId: String,
        now: Instant,
    ): ProbeOutcome = when (component) {
        OpsComponent.HOST_RUNTIME -> {
            // Process is serving this request → host runtime is alive.
            ProbeOutcome(HqHealthState.HEALTHY, true, "host process serving")
        }

        OpsComponent.DATABASE -> {
            // Database errors are caught inside this branch and reported as UNAVAILABLE. For this
            // component, probeComponent's UNKNOWN fallback therefore does not apply to SQL errors.
            val ok = try {
                operationalRead("database connectivity") {
                    database.withConnection { pingDatabase(it) }
                }
            } catch (e: OperationalObservationUnavailableException) {
                false
            }
            if (ok) {
                ProbeOutcome(HqHealthState.HEALTHY, true, "connectivity ok")
            } else {
                ProbeOutcome(HqHealthState.UNAVAILABLE, false, "database not answering")
            }
        }

        OpsComponent.MODEL_PROVIDERS -> {
            // Only enabled providers are considered. With none enabled the state is UNKNOWN and
            // not ready.
            val providers = modelRegistry.listProviders().filter { it.enabled }
            if (providers.isEmpty()) {
                ProbeOutcome(HqHealthState.UNKNOWN, false, "no providers configured")
            } else {
                val online = providers.count { it.healthStatus == HealthStatus.ONLINE }
                val degraded = providers.count { it.healthStatus == HealthStatus.DEGRADED }
                val down = providers.count { it.healthStatus == HealthStatus.OFFLINE || it.healthStatus == HealthStatus.UNAVAILABLE }
                when {
                    // HEALTHY needs at least one online provider and none degraded or down. With
                    // some online but others degraded or down, the component stays ready but is
                    // DEGRADED, e.g. 2 online, 1 degraded, 0 down. With none online it is
                    // UNAVAILABLE, even if some are only degraded. A provider whose status is none
                    // of the listed values adds to no count.
                    online > 0 && down == 0 && degraded == 0 ->
                        ProbeOutcome(HqHealthState.HEALTHY, true, "$online provider(s) online")
                    online > 0 ->
                        ProbeOutcome(HqHealthState.DEGRADED, true, "$online online, $degraded degraded, $down down")
                    else ->
                        ProbeOutcome(HqHealthState.UNAVAILABLE, false, "no online provider ($down down)")
                }
            }
        }

        OpsComponent.MODULES -> {
            // An empty list gives UNKNOWN but ready. operationsHome requires not-ready for its
            // UNKNOWN attention item and UNKNOWN overall state, so this case affects neither.
            val conns = connectionService.list(tenantId)
            if (conns.isEmpty()) {
                // No integrations modeled ≠ failed; it's an unknown/unconfigured surface.
                ProbeOutcome(HqHealthState.UNKNOWN, true, "no connections configured")
            } else {
                // Failing includes connections flagged for reauthorization whatever their health
                // status. Failing is checked before degraded, so one failing connection makes the
                // whole component UNAVAILABLE.
                val failing = conns.count {
                    it.healthStatus == ConnectionHealthStatusDto.UNREACHABLE ||
                        it.healthStatus == ConnectionHealthStatusDto.AUTH_EXPIRED ||
                        it.reauthorizationRequired
                }
                val degraded = conns.count {
                    it.healthStatus == ConnectionHealthStatusDto.DEGRADED ||
                        it.healthStatus == ConnectionHealthStatusDto.RATE_LIMITED
                }
                if (failing > 0) {
                    ProbeOutcome(HqHealthState.UNAVAILABLE, false, "$failing connection(s) failing")
                } else if (degraded > 0) {
                    ProbeOutcome(HqHealthState.DEGRADED, true, "$degraded connection(s) degraded")
                } else {
                    ProbeOutcome(HqHealthState.HEALTHY, true, "${conns.size} connection(s) healthy")
                }
            }
        }

        OpsComponent.EXECUTIVE_RUNTIME -> {
            // Any engaged kill switch marks the runtime DEGRADED and also not ready.
            val engaged = killSwitchRegistry.state().engaged.size
            if (engaged > 0) {
                ProbeOutcome(HqHealthState.DEGRADED, false, "$engaged kill switch(es) engaged")
            } else {
                ProbeOutcome(HqHealthState.HEALTHY, true, "runtime clear")
            }
        }

        OpsComponent.OBJECTIVE_QUEUE -> {
            // Makes one objectives call per instance and matches the status by enum name.
            val all = executiveRepository.loadAllInstances().flatMap { inst ->
                executiveRepository.loadObjectives(inst.id)
            }
            val blocked = all.count { it.status.name == "BLOCKED" }
            if (blocked > 0) {
                ProbeOutcome(HqHealthState.DEGRADED, true, "$blocked objective(s) blocked")
            } else {
                ProbeOutcome(HqHealthState.HEALTHY, true, "no blocked objectives")
            }
        }

        OpsComponent.BACKUP_SYSTEM -> {
            val backups = backupService.listBackups()
            when {
                // On the hosted T-SQL dialect an empty backup list is reported as healthy; on any
                // other dialect it is UNKNOWN and not ready.
                backups.isEmpty() && database.hostDialect == Dialect.HOSTED_TSQL ->
                    ProbeOutcome(HqHealthState.HEALTHY, true, "Azure SQL automated point-in-time restore active")
                backups.isEmpty() ->
                    ProbeOutcome(HqHealthState.UNKNOWN, false, "no backups present")
                else -> {
                    // The first listed backup is treated as the latest. Whether it is overdue is
                    // judged from its id alone, as isBackupOverdue shows.
                    val latest = backups.first()
                    val overdue = isBackupOverdue(latest, now)
                    if (overdue) {
                        ProbeOutcome(HqHealthState.DEGRADED, true, "latest backup overdue")
                    } else {
                        ProbeOutcome(HqHealthState.HEALTHY, true, "${backups.size} backup(s), latest current")
                    }
                }
            }
        }

        OpsComponent.NOTIFICATION_PATH -> {
            // The notification path is considered up if the repository itself answers.
            notificationRepository.countByStatus(tenantId, "OPEN")
            ProbeOutcome(
                HqHealthState.HEALTHY,
                true,
                "durable notification store reachable",
            )
        }
    }

    // All probes run first, then the rollup reads. Unlike the probes, these reads are not caught,
    // so a SQL or I/O failure in any of them fails the whole view with
    // OperationalObservationUnavailableException.
    fun operationsHome(tenantId: String): HqOperationsHomeDto {
        require(tenantId.isNotBlank()) { "tenantId required" }
        // This one timestamp is shared by the backup rule, the security window and updatedAt. Each
        // probe reads the clock again for itself.
        val now = clock()

        // Every component is probed in declaration order, each writing its own check row, before
        // any other count is read.
        val components = OpsComponent.entries.map { probeComponent(it, tenantId) }

        val openApprovals = operationalRead("open approvals") {
            // listOpen takes no tenant argument, so this count is not filtered by tenantId here.
            approvalService.listOpen().size
        }
        val criticalIncidents = operationalRead("critical incidents") {
            incidentRepository.countCriticalOpen(tenantId)
        }
        val unackCritical = operationalRead("critical notifications") {
            notificationRepository.countUnacknowledgedCritical(tenantId)
        }
        val conns = operationalRead("connections") {
            connectionService.list(tenantId)
        }
        // Unlike the MODULES probe, this count excludes reauthorizationRequired and ignores
        // degraded or rate-limited connections.
        val failedIntegrations = conns.count {
            it.healthStatus == ConnectionHealthStatusDto.UNREACHABLE ||
                it.healthStatus == ConnectionHealthStatusDto.AUTH_EXPIRED
        }
        val providers = operationalRead("model providers") {
            modelRegistry.listProviders().filter { it.enabled }
        }
        val unhealthyProviders = providers.count {
            it.healthStatus == HealthStatus.OFFLINE || it.healthStatus == HealthStatus.UNAVAILABLE
        }

        // The objectives are loaded again here, independently of the OBJECTIVE_QUEUE probe.
        val allObj = operationalRead("objectives") {
            executiveRepository.loadAllInstances().flatMap { inst ->
                executiveRepository.loadObjectives(inst.id)
            }
        }
        val blocked = allObj.count { it.status.name == "BLOCKED" }
        // Makes one work-item query per objective; FAILED is matched by enum name.
        val failedWork = operationalRead("failed work") {
            allObj.flatMap { obj -> executiveRepository.listWorkItemsForObjective(obj.id) }
                .count { work -> work.status.name == "FAILED" }
        }

        val backups = operationalRead("backups") { backupService.listBackups() }
        // Uses the same backup rule as the probe. An empty list is not overdue on the hosted T-SQL
        // dialect and is overdue everywhere else; otherwise the first listed backup is checked.
        val backupOverdue = if (backups.isEmpty() && database.hostDialect == Dialect.HOSTED_TSQL) {
            false
        } else {
            backups.isEmpty() || isBackupOverdue(backups.first(), now)
        }

        val degraded = components.count { it.state == HqHealthState.DEGRADED }

        // Ranked plain-language attention items.
        val attention = buildList {
            // Items are added in fixed priority order, critical incidents first and waiting
            // approvals last. Each appears only when its count is nonzero.
            if (criticalIncidents > 0) add("CRITICAL: $criticalIncidents open critical incident(s)")
            if (unackCritical > 0) add("CRITICAL: $unackCritical unacknowledged critical notification(s)")
            val unavailable = components.filter { it.state == HqHealthState.UNAVAILABLE }
            if (unavailable.isNotEmpty()) add("UNAVAILABLE: " + unavailable.joinToString { it.component })
            // Components that are UNKNOWN but still ready, such as MODULES with no connections,
            // are left out.
            val unknown = components.filter { it.state == HqHealthState.UNKNOWN && !it.ready }
            if (unknown.isNotEmpty()) add("UNKNOWN: " + unknown.joinToString { it.component })
            if (failedIntegrations > 0) add("$failedIntegrations integration(s) failing")
            if (unhealthyProviders > 0) add("$unhealthyProviders model provider(s) unavailable")
            if (backupOverdue) add("Backup overdue or missing")
            if (blocked > 0) add("$blocked objective(s) blocked")
            if (failedWork > 0) add("$failedWork work item(s) failed")
            if (openApprovals > 0) add("$openApprovals approval(s) waiting")
        }

        // States are chosen by precedence: any UNAVAILABLE component or open critical incident
        // wins, then any degradation signal, then a not-ready UNKNOWN component. Unacknowledged
        // critical notifications, failed work items and waiting approvals appear only as attention
        // items and never change the overall state. For example, one DEGRADED component plus one
        // not-ready UNKNOWN gives DEGRADED.
        val overall =
            if (components.any { it.state == HqHealthState.UNAVAILABLE } || criticalIncidents > 0) {
                HqHealthState.UNAVAILABLE
            } else if (degraded > 0 || failedIntegrations > 0 || unhealthyProviders > 0 || backupOverdue || blocked > 0) {
                HqHealthState.DEGRADED
            } else if (components.any { it.state == HqHealthState.UNKNOWN && !it.ready }) {
                HqHealthState.UNKNOWN
            } else {
                HqHealthState.HEALTHY
            }

        // The security-event count is read last, while the DTO is built. If that read fails or
        // exceeds the row limit, the whole view fails even though every probe has already run and
        // written its row.
        return HqOperationsHomeDto(
            overallHealth = overall,
            components = components,
            openCriticalIncidents = criticalIncidents,
            degradedComponents = degraded,
            failedIntegrations = failedIntegrations,
            failedModelProviders = unhealthyProviders,
            pendingApprovals = openApprovals,
            blockedObjectives = blocked,
            failedWorkItems = failedWork,
            backupOverdue = backupOverdue,
            unacknowledgedCriticalAlerts = unackCritical,
            recentSecurityEvents24h = countSecurityEvents24h(tenantId, now),
            nextAttentionItems = attention,
            updatedAt = now,
        )
    }

    // Counts only the types in SECURITY_OPS_TYPES, a subset of what the query returns.
    // APPROVAL_DENIAL rows and failed TENANT_ACCESS rows are fetched but not counted.
    fun countSecurityEvents24h(tenantId: String, now: Instant): Int =
        recentSecurityAuditEvents(database, tenantId, now).count { it.type in SECURITY_OPS_TYPES }

    // Returns true when SELECT 1 yields a row. A connection or query failure throws instead of
    // returning false.
    private fun pingDatabase(c: Connection): Boolean =
        c.createStatement().use { st ->
            st.executeQuery("SELECT 1").use { rs -> rs.next() }
        }

    companion object {
        /** Backups older than this (ms) are treated as overdue. */
        const val BACKUP_FRESHNESS_MS: Long = 24L * 60 * 60 * 1000

        private val SECURITY_OPS_TYPES: Set<SecurityAuditType> = setOf(
            SecurityAuditType.POLICY_DENIAL,
            SecurityAuditType.KILL_SWITCH,
            SecurityAuditType.ACTION_FAILURE,
            SecurityAuditType.SECURITY_EVENT,
            SecurityAuditType.FAILED_LOGIN,
        )

        /** Pure overdue rule (used by the probe and the home rollup). */
        fun isBackupOverdue(latestBackupId: String, now: Instant): Boolean {
            // Backup ids are read as "backup-" followed by epoch milliseconds, and an id without a
            // parsable number counts as overdue. At now = 90_000_000, "backup-3000000" is
            // 87_000_000 ms old, above 86_400_000, so it is overdue; a backup exactly 86_400_000
            // ms old is not.
            val createdMillis = latestBackupId.removePrefix("backup-").toLongOrNull()
                ?: return true
            return now.toEpochMilliseconds() - createdMillis > BACKUP_FRESHNESS_MS
        }
    }
}
