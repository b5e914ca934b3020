package app.host.executive

import app.host.governance.KillSwitchRegistry
import app.host.persistence.Database
import app.host.persistence.ExecutiveOperatingModeRepository
import app.host.session.ApprovalService
import app.shared.contracts.http.ApprovalStateDto
import app.shared.domain.CanonicalExecutiveCatalogue
import app.shared.domain.KillSwitch
import java.io.File
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Durable Conductor operating engine backed by the database and an optional journal file.
 */
class ConductorOperatingEngine(
    private val db: Database,
    private val approvalService: ApprovalService? = null,
    private val killSwitchRegistry: KillSwitchRegistry? = null,
    private val operatingModeRepository: ExecutiveOperatingModeRepository? = null,
    private val maxConcurrentActiveRuns: Int = 3,
    private val additionalGithubActionsUsdMax: Double = 0.0,
    private val activePaidGpuMax: Int = 0,
    private val journalFile: File? = null,
    private val clock: () -> Instant = { Clock.System.now() },
) {
    // Unknown JSON keys are ignored so stored payloads with extra fields still decode.
    private val json = Json { ignoreUnknownKeys = true }

    private val stringListSerializer: KSerializer<List<String>> = ListSerializer(String.serializer())

    private val canonicalExecutives: Set<String> = CanonicalExecutiveCatalogue.roster.map { it.id }.toSet()

    // All public entry points serialise on this monitor so recovery, status and approval handling
    // never interleave.
    private val lockMonitor = Any()

    init {
        // At least one run must be allowed, otherwise no work could ever become active.
        require(maxConcurrentActiveRuns >= 1) { "maxConcurrentActiveRuns must be at least 1" }
        require(additionalGithubActionsUsdMax >= 0.0) {
            "additionalGithubActionsUsdMax must be non-negative"
        }
        require(activePaidGpuMax >= 0) { "activePaidGpuMax must be non-negative" }
        // Schema must exist before recovery reads items and locks.
        ensureSchema()
        // The handler is registered before recovery so decisions made from here on reach this
        // engine; "IfAbsent" keeps an existing handler for this kind in place.
        approvalService?.registerDecisionHandlerIfAbsent(
            CONDUCTOR_EXCEPTION_APPROVAL_KIND,
            ::handleExceptionApprovalDecision,
        )
        recoverFromDurableState()
    }

    private fun ensureSchema() {
        db.withConnection { c -> ensureSchemaConnection(c) }
    }

    // Returns how many locks were released plus how many waiting runs were settled, so zero means
    // nothing needed repair.
    fun recoverFromDurableState(): Int = synchronized(lockMonitor) {
        val allItems = loadAllItemsInternal()
        var reconciled = 0

        val activeIds = allItems
            .filter {
                // Every state other than COMPLETED and HALTED_BY_FOUNDER_REJECTION counts as
                // unfinished, including runs waiting for founder approval, so their locks are
                // released too.
                it.runState != ConductorRunState.COMPLETED &&
                    it.runState != ConductorRunState.HALTED_BY_FOUNDER_REJECTION
            }
            .map { it.itemId }
            .toSet()
        // Locks still held for unfinished items belong to runs interrupted before the restart.
        db.withConnection { c ->
            c.prepareStatement(
                """
                DELETE FROM executive_locks
                 WHERE (resource_type = 'WORK_ITEM') AND resource_key = ?
                """.trimIndent(),
            ).use { stmt ->
                activeIds.forEach { id ->
                    stmt.setString(1, id)
                    stmt.addBatch()
                }
                // A batch entry counts only when its DELETE removed at least one row, so items
                // with no held lock add nothing to the reconciled total.
                reconciled += stmt.executeBatch().count { it > 0 }
            }
        }

        if (approvalService != null) {
            // Settle runs whose founder approval was decided while the engine was not running.
            val waiting = allItems.filter {
                it.runState == ConductorRunState.WAITING_FOR_FOUNDER_APPROVAL && it.approvalId != null
            }
            for (item in waiting) {
                val approvalId = item.approvalId!!
                // An approval the service no longer knows about leaves the item waiting; it is not
                // counted.
                val approval = approvalService.find(approvalId) ?: continue
                // Only APPROVED and REJECTED settle a run; any other state leaves it waiting for a
                // later recovery or decision handler.
                if (approval.state == ApprovalStateDto.APPROVED) {
                    resumeApprovedItemInternal(
                        item = item,
                        decidedBy = approval.decidedBy ?: "founder",
                        reason = approval.reason,
                    )
                    reconciled++
                } else if (approval.state == ApprovalStateDto.REJECTED) {
                    haltRejectedItemInternal(
                        item = item,
                        decidedBy = approval.decidedBy ?: "founder",
                        reason = approval.reason,
                    )
                    reconciled++
                }
            }
        }

        reconciled
    }

    fun status(tenantId: String): ConductorStatusSnapshot = synchronized(lockMonitor) {
        require(tenantId.isNotBlank()) { "tenantId is required" }
        // Defaults are written before reading so a first status call for a new tenant still
        // reports operating levels.
        ensureDefaultOperatingLevels(tenantId)
        val items = loadItemsForTenantInternal(tenantId)
        val control = loadControlStateInternal(tenantId)
        val registryKill = killSwitchRegistry?.isEngaged(KillSwitch.TENANT_FREEZE, tenantId) ?: false
        // The tenant counts as frozen when either the stored control state or the registry's
        // TENANT_FREEZE is engaged.
        val killActive = control.first || registryKill
        // The stored reason wins; the registry text is used only when there is no stored reason
        // and the registry switch is on.
        val killReason =
            control.second
                ?: if (registryKill) {
                    "KillSwitchRegistry TENANT_FREEZE active"
                } else {
                    null
                }
        val activeRuns = items.count { isExecutionActive(it) }
        val stageCounts =
            ConductorStage.entries.associate { stage -> stage.name to items.count { it.stage == stage } }
        val locks = db.withConnection { c -> statusLocksConnection(tenantId, c) }
        val journal = loadRecentJournalInternal(tenantId, limit = 50)
        val levels = loadOperatingLevelsInternal(tenantId)
        val status =
            ConductorBudgetStatus(
                additionalGithubActionsUsdMax = additionalGithubActionsUsdMax,
                additionalPaidLlmUsdSpent = control.third,
                activePaidGpuMax = activePaidGpuMax,
                paidGpuLeaseCount = control.fourth,
            )

        ConductorStatusSnapshot(
            tenantId = tenantId,
            killSwitchEngaged = killActive,
            killSwitchReason = killReason,
            maxConcurrentActiveRuns = maxConcurrentActiveRuns,
            activeRuns = activeRuns,
            budgetStatus = status,
            stageCounts = stageCounts,
            waitingForFounder = items.count { it.runState == ConductorRunState.WAITING_FOR_FOUNDER_APPROVAL },
            locks = locks,
            runs = items,
            journal = journal,
            operatingLevels = levels,
            generatedAt = clock().toString(),
        )
    }

    companion object {
        const val MIN_SUSTAINED_EVALUATED_RUNS: Int = 3

        const val MIN_DELEGATED_QUALITY_SCORE: Double = 0.85

        const val CONDUCTOR_EXCEPTION_APPROVAL_KIND: String = "CONDUCTOR_EXCEPTION_APPROVAL"

        const val CONDUCTOR_REQUESTER_ID: String = "colter-conductor"
    }
}
