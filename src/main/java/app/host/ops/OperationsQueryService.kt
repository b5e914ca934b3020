/*
 * Builds operator-facing read models for releases, backups, cost and security events from injected
 * repositories, services and provider lambdas. Release reads first seed a row for the running
 * container from environment values, then return the current row per component plus the merged
 * history of those components. The backup, cost and security methods each read the clock once and
 * stamp the result with it, and cost() narrows the fuller operationsCost result. The only shared
 * mutable concern is the release seeding, which runs its check and insert under one lock, while
 * failures of secondary sources fall back to defaults through runCatching.
 */
package app.host.ops

import app.host.backup.BackupService
import app.host.commercial.ModelEconomicsService
import app.host.security.DenialOfWalletService
import app.host.security.SecurityAuditService
import app.host.security.SecurityAuditType
import app.shared.contracts.http.HqBackupDto
import app.shared.contracts.http.HqCostDto
import app.shared.contracts.http.HqReleaseDto
import app.shared.contracts.http.HqReleasesDto
import app.shared.contracts.http.HqSecurityEventDto
import app.shared.contracts.http.HqSecurityEventsDto
import app.shared.contracts.http.RestoreRequestDto
import app.shared.domain.TenantContext
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import java.util.UUID

/**
 * With the defaults, time comes from the system clock, the Azure cost service gets an empty
 * environment map and shares this clock, agent counts are 0, and the empty runtime environment
 * makes release seeding return at once.
 */
class OperationsQueryService(
    private val releaseRepository: OpsReleaseRepository,
    private val backupService: BackupService,
    private val modelEconomicsService: ModelEconomicsService,
    private val denialOfWalletService: DenialOfWalletService,
    private val securityAuditService: SecurityAuditService,
    private val clock: () -> Instant = { Clock.System.now() },
    private val azureCostService: AzureCostManagementService =
        AzureCostManagementService({ emptyMap() }, clock),
    private val agentExecutionCountProvider: (tenantId: String) -> Long = { 0L },
    private val runtimeEnvProvider: () -> Map<String, String> = { emptyMap() },
    /**
     * When true and the local backup store lists nothing, the managed
     * continuous backup is reported instead of an overdue backup.
     */
    private val hostedManagedBackup: Boolean = false,
) {
    // Serialises the read-compare-insert in ensureActiveContainerReleaseRecorded so two concurrent
    // calls on this instance cannot both see no row and insert duplicates; it does not coordinate
    // separate instances.
    private val releaseSeedLock = Any()

    fun ensureActiveContainerReleaseRecorded() {
        val env = runtimeEnvProvider()
        // The first key that is present wins even when it trims to empty, so a blank
        // COLTER_RELEASE_SHA yields an empty sha and the later keys are not consulted.
        val sha =
            env["COLTER_RELEASE_SHA"]?.trim()
                ?: env["GIT_COMMIT_SHA"]?.trim()
                ?: env["COLTER_BUILD_SHA"]?.trim()
        val revision = env["CONTAINER_APP_REVISION"]?.trim()
        // With neither a commit nor a revision there is nothing to identify the running release,
        // so nothing is recorded.
        if (sha.isNullOrEmpty() && revision.isNullOrEmpty()) {
            return
        }
        val component = env["CONTAINER_APP_NAME"]?.trim()?.takeIf { it.isNotEmpty() } ?: "colter-host"
        val image = env["CONTAINER_APP_IMAGE_DIGEST"]?.trim().orEmpty()
        // Uses the first 12 characters of the sha, or the whole revision when the sha is missing
        // or empty; for example, sha absent and revision "r7" gives version "r7".
        val version = sha?.take(12).orEmpty().ifEmpty { revision.orEmpty() }
        synchronized(releaseSeedLock) {
            // A failing repository read counts as having no current row, which leads to an insert
            // attempt.
            val existing = runCatching { releaseRepository.currentPerComponent() }.getOrDefault(emptyList())
                .firstOrNull { it.component == component }
            // Each identifier is compared only when it is present; with a sha and no revision, a
            // row matches when its sourceSha equals the sha, whatever its revision.
            val matches =
                (sha.isNullOrEmpty() || existing?.sourceSha == sha) &&
                    (revision.isNullOrEmpty() || existing?.revision == revision)
            // Insert failures are swallowed so that releases() can still return what the
            // repository holds.
            if (existing == null || !matches) {
                runCatching {
                    recordRelease(
                        component = component,
                        version = version,
                        sourceSha = sha.orEmpty(),
                        imageDigest = image,
                        revision = revision.orEmpty(),
                        initiator = "azure-container-apps",
                        health = "HEALTHY",
                    )
                }
            }
        }
    }

    // Stores a new row under a random "rel_" id with status DEPLOYED, deployedAt from the injected
    // clock and no rollback time, then returns that id for callers such as markRolledBack.
    fun recordRelease(
        component: String,
        version: String,
        sourceSha: String,
        imageDigest: String = "",
        revision: String = "",
        initiator: String = "ci",
        health: String = "UNKNOWN",
        rollbackTarget: String = "",
    ): String {
        val id = "rel_${UUID.randomUUID()}"
        releaseRepository.insert(
            OpsReleaseRow(
                releaseId = id,
                component = component,
                version = version,
                sourceSha = sourceSha,
                imageDigest = imageDigest,
                revision = revision,
                initiator = initiator,
                status = "DEPLOYED",
                health = health,
                deployedAt = clock(),
                rolledBackAt = null,
                rollbackTarget = rollbackTarget,
            ),
        )
        return id
    }

    // Seeds first so the running container appears; only components that have a current row
    // contribute history, histories are deduplicated by release id and sorted newest first, and
    // unlike seeding, repository errors here propagate to the caller.
    fun releases(): HqReleasesDto {
        ensureActiveContainerReleaseRecorded()
        val current = releaseRepository.currentPerComponent().map { it.toDto() }
        val history =
            current
                .flatMap { releaseRepository.history(it.component) }
                .distinctBy { it.releaseId }
                .sortedByDescending { it.deployedAt }
                .map { it.toDto() }
        return HqReleasesDto(current = current, history = history, retrievedAt = clock())
    }

    // Stamps the rollback with the injected clock; the Boolean is whatever the repository reports
    // for that release id.
    fun markRolledBack(
        releaseId: String,
        rollbackTarget: String,
    ): Boolean = releaseRepository.markRolledBack(releaseId, clock(), rollbackTarget)

    // Reports the backup list, the latest id and its time, the count, the restore readiness, an
    // overdue flag and the retrieval time, in that positional order.
    fun backup(): HqBackupDto {
        val now = clock()
        val ids = operationalRead("backups") { backupService.listBackups() }
        // In managed mode an empty list is reported as one backup taken now, restore-ready and not
        // overdue.
        if (ids.isEmpty() && hostedManagedBackup) {
            // The managed continuous backup stands in for an empty local store.
            val managedId = "azure-sql-pitr-continuous"
            return HqBackupDto(
                listOf(managedId),
                managedId,
                now,
                1,
                true,
                false,
                now,
            )
        }
        // Takes the first listed id as the latest, so the result depends on the order listBackups
        // returns.
        val latest = ids.firstOrNull()
        // Ids not in the backup-<millis> form give a null time while still counting as the latest.
        val latestAt = latest?.let { parseBackupTimestamp(it) }
        // With no backup, rpoValid is false, so the overdue flag passed below is true.
        val rpoValid = latest != null && !OperationalHealthService.isBackupOverdue(latest, now)
        // The integrity check runs only when a latest backup exists, thanks to short-circuit
        // evaluation.
        val restoreReady =
            latest != null &&
                operationalRead("backup integrity") {
                    backupService.validateRestore(RestoreRequestDto(latest, false)).integrityOk
                }
        return HqBackupDto(
            ids,
            latest,
            latestAt,
            ids.size,
            restoreReady,
            !rpoValid,
            now,
        )
    }

    // Joins model workload telemetry, agent execution counts, the Azure cost snapshot and security
    // audit denials into one cost report.
    fun operationsCost(tenantId: String): HqOperationsCostDto {
        val now = clock()
        // The tenant id also serves as the customer id, and the environment is fixed to
        // production.
        val tenantContext = TenantContext(tenantId = tenantId, customerId = tenantId, environment = "production")
        val workloads = operationalRead("model workload telemetry") {
            modelEconomicsService.workloads(tenantContext)
        }
        // Each workload counts as one model call, and tokens add input and output.
        val modelCallCount = workloads.size.toLong()
        val modelTokens = workloads.sumOf { it.inputTokens + it.outputTokens }
        val modelCostUsd = workloads.sumOf { it.directCostUsd + it.retryCostUsd }
        // Cost counts as known only when the summed direct and retry cost is above zero, so
        // workloads that are all zero-priced report a null posted cost.
        val modelCostKnown = modelCostUsd > 0.0
        val modelPostedCostUsd: Double? = if (modelCostKnown) {
            AzureCostManagementService.round2(modelCostUsd)
        } else {
            null
        }

        // A failing provider counts as zero executions.
        val agentExecutionCount =
            runCatching { agentExecutionCountProvider(tenantId) }.getOrDefault(0L)
        val azureSnapshot = azureCostService.snapshot()

        denialOfWalletService.snapshot(tenantId)
        // Denial-of-wallet events from security audit
        val dowEvents =
            runCatching {
                // Counts policy denials whose detail mentions wallet or budget in any letter case;
                // any failure reading the audit yields 0.
                val secAudit = recentSecurityAuditEvents(releaseRepository.db, tenantId, now)
                secAudit.count {
                    it.type == SecurityAuditType.POLICY_DENIAL &&
                        (it.detail?.contains("wallet", ignoreCase = true) == true || it.detail?.contains("budget", ignoreCase = true) == true)
                }
            }.getOrDefault(0)

        // Notes are built in a fixed order: workload count, agent executions, the Azure cost line,
        // model cost, unexpected charges, then the DoW line.
        val notes = buildList {
            if (modelCallCount == 0L) add("No model workload telemetry recorded for this tenant yet")
            else add("$modelCallCount model workload(s) recorded; $modelTokens tokens")
            if (agentExecutionCount > 0) {
                add("$agentExecutionCount durable executive/agent execution(s) recorded for tenant")
            }
            // The detailed Azure line with cutover figures is used only when cost is known and the
            // pre-cutover amount is above zero; otherwise known cost gets the short line, and
            // unknown cost shows the required action or a pending message.
            if (azureSnapshot.azureCostKnown && (azureSnapshot.azureHistoricalPreCutoverPostedCost ?: 0.0) > 0.0) {
                add(
                    "Azure posted cost month-to-date: ${azureSnapshot.azureMonthToDatePostedCost} " +
                        "${azureSnapshot.azureCurrency} (HISTORICAL_POSTED_COST pre-cutover: " +
                        "${azureSnapshot.azureHistoricalPreCutoverPostedCost} ${azureSnapshot.azureCurrency}; " +
                        "POST_CUTOVER_POSTED_COST: ${azureSnapshot.azurePostCutoverPostedCost ?: 0.0} " +
                        "${azureSnapshot.azureCurrency}; CURRENT_RUN_RATE: " +
                        "${azureSnapshot.azureDailyRunRateEstimate} ${azureSnapshot.azureCurrency}/day, " +
                        "steady-state ~${azureSnapshot.azureSteadyStateMonthlyEstimate} " +
                        "${azureSnapshot.azureCurrency}/30d; MONTH_END_FORECAST: " +
                        "${azureSnapshot.azureMonthEndForecastEstimate} ${azureSnapshot.azureCurrency})",
                )
            } else if (azureSnapshot.azureCostKnown) {
                add(
                    "Azure posted cost month-to-date: ${azureSnapshot.azureMonthToDatePostedCost} " +
                        "${azureSnapshot.azureCurrency} (CURRENT_RUN_RATE " +
                        "${azureSnapshot.azureDailyRunRateEstimate} ${azureSnapshot.azureCurrency}/day, " +
                        "MONTH_END_FORECAST ${azureSnapshot.azureMonthEndForecastEstimate} " +
                        "${azureSnapshot.azureCurrency})",
                )
            } else if (azureSnapshot.azureActionRequired != null) {
                add("Azure infrastructure cost (${azureSnapshot.azureConnectionStatus}): ${azureSnapshot.azureActionRequired}")
            } else {
                add("Azure infrastructure cost (${azureSnapshot.azureConnectionStatus}): telemetry not yet available")
            }
            // A null posted cost, meaning zero or no priced workloads, reads as "no priced
            // workloads recorded".
            add("Model monetary cost: ${modelPostedCostUsd?.let { "$it USD recorded in workload ledger" } ?: "no priced workloads recorded"}")
            if (azureSnapshot.unexpectedResourceCharges.isNotEmpty()) {
                add("Unexpected Azure resource charges detected: ${azureSnapshot.unexpectedResourceCharges.joinToString("; ")}")
            }
            add("DoW limits active for tenant")
        }

        // True only when Azure cost is known and month-to-date is exactly 0.0; unknown cost is
        // never reported as zero.
        val zeroCapital = azureSnapshot.azureCostKnown &&
            azureSnapshot.azureMonthToDatePostedCost == 0.0
        // The summary follows the same four-way branch order as the Azure note above.
        val summary = if (azureSnapshot.azureCostKnown && (azureSnapshot.azureHistoricalPreCutoverPostedCost ?: 0.0) > 0.0) {
            "Posted Azure Cost Management actuals: ${azureSnapshot.azureMonthToDatePostedCost} " +
                "${azureSnapshot.azureCurrency} MTD (HISTORICAL_POSTED_COST pre-cutover " +
                "${azureSnapshot.azureHistoricalPreCutoverPostedCost} ${azureSnapshot.azureCurrency}, " +
                "POST_CUTOVER_POSTED_COST ${azureSnapshot.azurePostCutoverPostedCost ?: 0.0} " +
                "${azureSnapshot.azureCurrency}; CURRENT_RUN_RATE " +
                "${azureSnapshot.azureDailyRunRateEstimate} ${azureSnapshot.azureCurrency}/day; " +
                "MONTH_END_FORECAST ${azureSnapshot.azureMonthEndForecastEstimate} " +
                "${azureSnapshot.azureCurrency})."
        } else if (azureSnapshot.azureCostKnown) {
            "Posted Azure Cost Management actuals (${azureSnapshot.azureMonthToDatePostedCost} " +
                "${azureSnapshot.azureCurrency} MTD) with CURRENT_RUN_RATE " +
                "${azureSnapshot.azureDailyRunRateEstimate} ${azureSnapshot.azureCurrency}/day and " +
                "MONTH_END_FORECAST ${azureSnapshot.azureMonthEndForecastEstimate} " +
                "${azureSnapshot.azureCurrency}."
        } else if (azureSnapshot.azureActionRequired != null) {
            "Azure Cost Management (${azureSnapshot.azureConnectionStatus}): ${azureSnapshot.azureActionRequired}"
        } else {
            "Azure Cost Management status: ${azureSnapshot.azureConnectionStatus}."
        }
        // Converts to whole hundredths, so 3.456 becomes 345.6 and rounds to 346; a null
        // month-to-date stays null.
        val azureCentiCost = azureSnapshot.azureMonthToDatePostedCost?.let {
            kotlin.math.round(it * 100.0).toLong()
        }

        // Arguments are positional, so their order must match the DTO constructor; several values,
        // such as the call count, tokens, execution count, currency and cost-known flag, fill more
        // than one slot.
        return HqOperationsCostDto(
            zeroCapital,
            modelCallCount,
            modelTokens,
            modelPostedCostUsd != null,
            azureSnapshot.azureCostKnown,
            dowEvents,
            notes,
            now,
            azureSnapshot.azureCurrency,
            azureSnapshot.azureCostKnown,
            null,
            azureCentiCost,
            modelCallCount,
            modelTokens,
            agentExecutionCount,
            summary,
            modelPostedCostUsd,
            agentExecutionCount,
            azureSnapshot.azureConnectionStatus,
            azureSnapshot.azureActionRequired,
            azureSnapshot.azureCurrency,
            azureSnapshot.azureMonthToDatePostedCost,
            azureSnapshot.azureDailyRunRateEstimate,
            azureSnapshot.azureMonthEndForecastEstimate,
            azureSnapshot.azureByService,
            azureSnapshot.unexpectedResourceCharges,
            azureSnapshot.azureHistoricalPreCutoverPostedCost,
            azureSnapshot.azurePostCutoverPostedCost,
            azureSnapshot.azureSteadyStateMonthlyEstimate,
        )
    }

    // Runs the full cost query and keeps only its first eight summary fields.
    fun cost(tenantId: String): HqCostDto {
        val snapshot = operationsCost(tenantId)
        return HqCostDto(
            snapshot.zeroCapitalPosture,
            snapshot.modelCallCount,
            snapshot.modelTokensUsed,
            snapshot.modelCostKnown,
            snapshot.azureCostKnown,
            snapshot.denialOfWalletEvents,
            snapshot.notes,
            snapshot.updatedAt,
        )
    }

    // Returns operator-relevant audit events and summary counts from a single audit read that uses
    // one clock reading.
    fun securityEvents(tenantId: String): HqSecurityEventsDto {
        // Details longer than 240 characters are cut to 240 and given an ellipsis, so the output
        // is at most 241 characters.
        fun String.sanitised(): String = if (length <= 240) this else take(240) + "…"

        val now = clock()
        val auditEvents = recentSecurityAuditEvents(releaseRepository.db, tenantId, now)
        val filtered =
            auditEvents
                .filter { it.type in OPERATOR_RELEVANT }
                .map {
                    HqSecurityEventDto(
                        type = it.type.name,
                        detail = (it.detail ?: "").sanitised(),
                        occurredAt = Instant.parse(it.recordedAt),
                    )
                }
        // The counts cover all fetched audit events rather than the filtered list, and a denied
        // access is matched by the result's enum name.
        val deniedTenantAccess =
            auditEvents.count { it.type == SecurityAuditType.TENANT_ACCESS && it.result.name == "DENIED" }
        val policyDenials = auditEvents.count { it.type == SecurityAuditType.POLICY_DENIAL }
        val actionFailures = auditEvents.count { it.type == SecurityAuditType.ACTION_FAILURE }

        return HqSecurityEventsDto(
            recentEvents = filtered,
            deniedTenantAccessCount = deniedTenantAccess,
            policyDenialCount = policyDenials,
            actionFailureCount = actionFailures,
            retrievedAt = now,
        )
    }

    // Backup IDs are `backup-<epoch-millis>`; other IDs yield no timestamp.
    private fun parseBackupTimestamp(backupId: String): Instant? = backupId
        .removePrefix("backup-")
        .toLongOrNull()
        ?.let { Instant.fromEpochMilliseconds(it) }

    // Shared by every instance, so the set of types shown to operators is the same across tenants.
    companion object {
        /**
         * Audit types surfaced to the operator as security events.
         */
        private val OPERATOR_RELEVANT: Set<SecurityAuditType> = setOf(
            SecurityAuditType.POLICY_DENIAL,
            SecurityAuditType.KILL_SWITCH,
            SecurityAuditType.ACTION_FAILURE,
            SecurityAuditType.SECURITY_EVENT,
            SecurityAuditType.TENANT_ACCESS,
            SecurityAuditType.FAILED_LOGIN,
            SecurityAuditType.APPROVAL_DENIAL,
        )
    }

    // The stored status becomes the DTO's state, and every other field is copied across under the
    // same name.
    private fun OpsReleaseRow.toDto(): HqReleaseDto = HqReleaseDto(
        releaseId = releaseId,
        component = component,
        version = version,
        sourceSha = sourceSha,
        imageDigest = imageDigest,
        revision = revision,
        initiator = initiator,
        state = status,
        health = health,
        deployedAt = deployedAt,
        rolledBackAt = rolledBackAt,
        rollbackTarget = rollbackTarget,
    )
}
