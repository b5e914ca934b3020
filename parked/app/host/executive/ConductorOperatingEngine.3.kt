package app.host.executive

import app.host.governance.KillSwitchRegistry
import app.host.persistence.Database
import app.host.session.ApprovalService
import app.shared.contracts.http.ApprovalRequestDto
import app.shared.contracts.http.ApprovalStateDto
import app.shared.domain.ActorKind
import app.shared.domain.AuthorityIssuer
import app.shared.domain.HumanRole
import app.shared.domain.KillSwitch
import kotlinx.datetime.Instant

class ConductorOperatingEngine(
    private val db: Database,
    private val approvalService: ApprovalService? = null,
    private val killSwitchRegistry: KillSwitchRegistry? = null,
    private val maxConcurrentActiveRuns: Int = 3,
    private val clock: () -> Instant,
) {
    private val lockMonitor = Any()

    private fun checkExecutionGatesAndLocks(item: ConductorWorkItem, actorId: String): ConductorWorkItem {
        val authority = evaluateActionAuthority(
            tenantId = item.tenantId,
            executiveId = item.classification.assignedExecutive,
            riskTier = item.classification.riskTier,
            workflowKey = item.classification.workflowKey,
            hasExplicitFounderApproval = item.approvalId != null
        )
        if (!authority.allowed) {
            val blocked = item.copy(
                runState = ConductorRunState.BLOCKED_OPERATING_LEVEL,
                blockReason = authority.plainEnglishExplanation,
                updatedAt = clock().toString()
            )
            persistItemAndJournal(
                item = blocked,
                fromStage = item.stage,
                actorId = actorId,
                note = "Blocked by operating level gate (${authority.denialCode}): ${authority.plainEnglishExplanation}",
                evidenceRefs = listOf("conductor://operating-level/${item.classification.assignedExecutive}")
            )
            return blocked
        }

        // The item being checked is excluded by itemId, so re-checking an already active item does
        // not count against its own limit. With the default of 3, a fourth item is blocked when
        // three others are active.
        val activeOtherCount = loadItemsForTenantInternal(item.tenantId)
            .count { it.itemId != item.itemId && isExecutionActive(it) }
        if (activeOtherCount >= maxConcurrentActiveRuns) {
            val blocked = item.copy(
                runState = ConductorRunState.BLOCKED_CONCURRENCY_LIMIT,
                blockReason = "Max concurrency limit ($maxConcurrentActiveRuns active runs) reached; item queued safely.",
                updatedAt = clock().toString()
            )
            persistItemAndJournal(
                item = blocked,
                fromStage = item.stage,
                actorId = actorId,
                note = blocked.blockReason!!,
                evidenceRefs = listOf("conductor://concurrency/${item.tenantId}")
            )
            return blocked
        }

        // Two items editing the same repository and scope share this key, and items with the same
        // prKey share the PR key. Either match is reported as a conflict by gateAndLockConflict.
        val scopeLockKey = "scope:${item.classification.repository}:${item.targetScope}"
        val prLockKey = "pr:${item.prKey}"

        val conflict = db.withConnection { c ->
            gateAndLockConflict(this@ConductorOperatingEngine, item, scopeLockKey, prLockKey, c)
        }
        if (conflict != null) {
            val blocked = item.copy(
                runState = ConductorRunState.BLOCKED_RESOURCE_LOCK,
                blockReason = "Conflicting edit or duplicate PR prevented: ${conflict.lockKey} is already locked by ${conflict.itemId}.",
                updatedAt = clock().toString()
            )
            persistItemAndJournal(
                item = blocked,
                fromStage = item.stage,
                actorId = actorId,
                note = blocked.blockReason!!,
                evidenceRefs = listOf("conductor://lock/${conflict.itemId}")
            )
            return blocked
        }

        // Only this path returns ACTIVE, and it writes nothing to the journal, whereas every
        // blocked path has already persisted and journaled its blocked copy. Callers test runState
        // to tell the two apart.
        return item.copy(runState = ConductorRunState.ACTIVE, blockReason = null)
    }

    fun onApprovalDecision(
        current: ApprovalRequestDto,
        newState: ApprovalStateDto,
        decidedBy: String,
        reason: String?,
        idempotencyKey: String?,
        fingerprint: String?
    ): ApprovalService.Result<ApprovalRequestDto> = synchronized(lockMonitor) {
        val service = requireNotNull(approvalService) { "ApprovalService is required for decision callbacks" }
        // The decision is committed before any work item is touched. A second decision on the same
        // approval returns Failure here and never resumes or halts the item twice.
        val recorded = service.commitDecision(current.id, newState, decidedBy, reason, idempotencyKey, fingerprint)
        if (!recorded) {
            return ApprovalService.Result.Failure("ILLEGAL_TRANSITION", "approval was already decided")
        }
        val decided = requireNotNull(service.find(current.id))

        // An item matches if its itemId equals the approval target or it carries this approval id;
        // only the first match is acted on. Decisions other than APPROVED or REJECTED still return
        // Ok without changing any item.
        val matchingItem = loadAllItemsInternal().firstOrNull { it.itemId == current.targetId || it.approvalId == current.id }
        if (matchingItem != null) {
            when (newState) {
                ApprovalStateDto.APPROVED -> resumeApprovedItemInternal(matchingItem, decidedBy, reason)
                ApprovalStateDto.REJECTED -> haltRejectedItemInternal(matchingItem, decidedBy, reason)
                else -> {}
            }
        }
        return ApprovalService.Result.Ok(decided)
    }

    private fun resumeApprovedItemInternal(item: ConductorWorkItem, decidedBy: String, reason: String?): ConductorWorkItem {
        // The kill switch is checked before the gates, so an approval given while it is engaged
        // parks the item as PAUSED_KILL_SWITCH rather than running it.
        if (isKillSwitchEngaged(item.tenantId)) {
            val paused = item.copy(
                runState = ConductorRunState.PAUSED_KILL_SWITCH,
                blockReason = "Founder approved exception, but emergency kill switch is currently active.",
                updatedAt = clock().toString()
            )
            persistItemAndJournal(
                item = paused,
                fromStage = item.stage,
                actorId = decidedBy,
                note = paused.blockReason!!,
                evidenceRefs = listOf("conductor://approval/${item.approvalId}")
            )
            return paused
        }

        // The item is reset to ACTIVE with no block reason before the gates are rerun, so an
        // earlier block state does not carry over. Any non-ACTIVE result has already been
        // persisted by the gate check.
        val resumed = checkExecutionGatesAndLocks(item.copy(runState = ConductorRunState.ACTIVE, blockReason = null), decidedBy)
        if (resumed.runState != ConductorRunState.ACTIVE) {
            return resumed
        }

        val executing = resumed.copy(
            stage = ConductorStage.EXECUTE,
            runState = ConductorRunState.ACTIVE,
            blockReason = null,
            updatedAt = clock().toString()
        )
        val noteSuffix = if (reason.isNullOrBlank()) "" else " Note: $reason"
        persistItemAndJournal(
            item = executing,
            fromStage = item.stage,
            actorId = decidedBy,
            note = "Founder approved exception (${item.approvalId}); Conductor automatically resumed workflow into EXECUTE.$noteSuffix",
            evidenceRefs = listOfNotNull(item.approvalId?.let { "approval://$it" }, "conductor://resume/${item.itemId}")
        )
        return executing
    }

    private fun haltRejectedItemInternal(item: ConductorWorkItem, decidedBy: String, reason: String?): ConductorWorkItem {
        // Locks are released first, so the halted item is journaled only after other items can
        // take its scope and PR keys.
        db.withConnection { c ->
            haltRejectedItemLocked(this@ConductorOperatingEngine, item, c)
        }
        val noteSuffix = if (reason.isNullOrBlank()) "" else " Reason: $reason"
        val failed = item.copy(
            runState = ConductorRunState.HALTED_BY_FOUNDER_REJECTION,
            blockReason = "Halted cleanly following Founder rejection in Approvals.$noteSuffix",
            updatedAt = clock().toString()
        )
        persistItemAndJournal(
            item = failed,
            fromStage = item.stage,
            actorId = decidedBy,
            note = "Founder rejected exception (${item.approvalId}); workflow halted cleanly and released locks.$noteSuffix",
            evidenceRefs = listOfNotNull(item.approvalId?.let { "approval://$it" }, "conductor://halt/${item.itemId}")
        )
        return failed
    }

    fun updateKillSwitch(
        tenantId: String,
        actorKind: ActorKind,
        actorRoles: Set<HumanRole>,
        actorId: String,
        request: ConductorKillSwitchRequest,
    ): ConductorStatusSnapshot = synchronized(lockMonitor) {
        // A reason that is blank or longer than 500 characters is rejected with the same message,
        // for both engaging and lifting.
        if (request.reason.isBlank() || request.reason.length > 500) {
            throw IllegalArgumentException("Kill switch reason is required")
        }

        // Any actor may engage the kill switch, but only a human OWNER or OPERATOR may lift it;
        // executive agents may never lift it.
        if (!request.engage) {
            val liftAllowed = actorKind != ActorKind.EXECUTIVE_AGENT &&
                (actorRoles.contains(HumanRole.OWNER) || actorRoles.contains(HumanRole.OPERATOR))
            if (!liftAllowed) {
                throw ConductorPolicyDeniedException(
                    "KILL_SWITCH_LIFT_FORBIDDEN",
                    "Only a verified human OWNER or OPERATOR may lift the Conductor emergency kill switch."
                )
            }
        }

        // One timestamp is shared by the stored control row and the registry call, so both record
        // the same instant.
        val now = clock()
        saveControlKillSwitchInternal(
            tenantId = tenantId,
            active = request.engage,
            reason = if (request.engage) request.reason.trim() else null,
            updatedAt = now.toString()
        )

        if (killSwitchRegistry != null) {
            if (!request.engage) {
                // The registry is matched by the fixed freeze id per tenant, so lifting only
                // touches the freeze this engine engaged. If no ACTIVE record is found, the lift
                // is skipped without error.
                val activeRecord = killSwitchRegistry.state(nowInstant = now).records.find {
                    it.freezeId == "OP-KS-CONDUCTOR-$tenantId" && it.status.name == "ACTIVE"
                }
                if (activeRecord != null) {
                    killSwitchRegistry.lift(
                        freezeId = activeRecord.freezeId,
                        liftedBy = AuthorityIssuer.OPERATOR,
                        reason = request.reason.trim(),
                        nowInstant = now
                    )
                }
            } else {
                killSwitchRegistry.engage(
                    killSwitch = KillSwitch.TENANT_FREEZE,
                    reason = request.reason.trim(),
                    engagedBy = if (actorKind == ActorKind.EXECUTIVE_AGENT) AuthorityIssuer.EXECUTIVE else AuthorityIssuer.OPERATOR,
                    scope = listOf(tenantId),
                    freezeId = "OP-KS-CONDUCTOR-$tenantId",
                    nowInstant = now
                )
            }
        }
        return status(tenantId)
    }

    fun listOperatingLevels(tenantId: String): List<ExecutiveOperatingLevelRecord> = synchronized(lockMonitor) {
        // Defaults are seeded under the lock before reading, so a tenant seen for the first time
        // never gets an empty list and concurrent callers do not seed twice.
        ensureDefaultOperatingLevels(tenantId)
        return loadOperatingLevelsInternal(tenantId)
    }
}
