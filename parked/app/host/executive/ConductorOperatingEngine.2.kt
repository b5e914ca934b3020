package app.host.executive

import app.host.persistence.Database
import app.host.session.ApprovalService
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

class ConductorOperatingEngine(
    private val db: Database,
    private val approvalService: ApprovalService? = null,
    private val additionalGithubActionsUsdMax: Double = 0.00,
    private val activePaidGpuMax: Int = 0,
    private val clock: () -> Instant = { Clock.System.now() },
) {
    // A single monitor serializes every intake and advance on this instance. This keeps each
    // duplicate lookup and its following writes atomic within this instance.
    private val lockMonitor = Object()

    fun intake(tenantId: String, actorId: String, request: ConductorIntakeRequest): ConductorWorkItem = synchronized(lockMonitor) {
        require(tenantId.isNotBlank()) { "tenantId is required" }
        require(actorId.isNotBlank()) { "actorId is required" }
        require(request.externalRef.isNotBlank() && request.externalRef.length <= 240) { "Bounded externalRef is required" }
        require(request.title.isNotBlank() && request.title.length <= 300) { "Bounded title is required" }
        require(request.description.isNotBlank() && request.description.length <= 8000) { "Bounded description is required" }

        ensureDefaultOperatingLevels(tenantId)

        // A repeated intake with the same source and trimmed externalRef returns the stored item
        // unchanged. Retries are idempotent, and fields in the retried request are ignored.
        val existing = findByExternalRefInternal(tenantId, request.source, request.externalRef.trim())
        if (existing != null) {
            return existing
        }

        val now = clock()
        val nowIso = now.toString()
        val classification = classifyWork(request)
        val normalizedPrKey = request.prKey?.trim()?.takeIf { it.isNotEmpty() }
            ?: "${classification.repository}:${request.source.name.lowercase()}:${request.externalRef.trim()}"
        // The item id depends only on tenant, source and trimmed externalRef, so the same request
        // gets the same id every time. This matches the duplicate lookup above.
        val itemId = "cond-${sha256Hex("$tenantId:${request.source.name}:${request.externalRef.trim()}").take(16)}"
        val correlationId = "corr-${UUID.randomUUID().toString().replace("-", "").take(16)}"

        var item = ConductorWorkItem(
            itemId = itemId,
            tenantId = tenantId,
            source = request.source,
            externalRef = request.externalRef.trim(),
            title = request.title.trim(),
            description = request.description.trim(),
            targetScope = request.targetScope.trim().ifEmpty { "main" },
            prKey = normalizedPrKey,
            stage = ConductorStage.INTAKE,
            runState = ConductorRunState.ACTIVE,
            classification = classification,
            estimatedAdditionalGithubActionsUsd = request.estimatedAdditionalGithubActionsUsd,
            requestedPaidGpuCount = request.requestedPaidGpuCount,
            stageEvidence = ConductorStageEvidence(deploymentApplicable = request.deploymentApplicable),
            correlationId = correlationId,
            createdAt = nowIso,
            updatedAt = nowIso,
        )

        persistItemAndJournal(item, fromStage = null, actorId = actorId, note = "Work item received from ${item.source.name} (${item.externalRef}).", evidenceRefs = listOf("conductor://intake/${item.itemId}"))

        // CLASSIFY and PRIORITISE are recorded as separate journal steps. The classification
        // itself was already computed before the first save.
        item = item.copy(stage = ConductorStage.CLASSIFY, updatedAt = clock().toString())
        persistItemAndJournal(item, ConductorStage.INTAKE, actorId = "colter-conductor", note = "Classified for ${item.classification.product} in ${item.classification.repository} (${item.classification.autonomyBoundary}, risk=${item.classification.riskTier}).", evidenceRefs = listOf("conductor://classify/${item.itemId}"))

        item = item.copy(stage = ConductorStage.PRIORITISE, updatedAt = clock().toString())
        persistItemAndJournal(item, ConductorStage.CLASSIFY, actorId = "colter-conductor", note = "Prioritised at score ${item.classification.priorityScore} and routed to @${item.classification.assignedExecutive}.", evidenceRefs = listOf("conductor://prioritise/${item.itemId}"))

        // Items needing a founder exception are always pushed into ASSIGN during intake, so the
        // approval request is raised at once rather than waiting for a later advance call.
        if (request.autoAdvanceAutonomousToAssign || item.classification.autonomyBoundary == ConductorAutonomyBoundary.FOUNDER_HQ_EXCEPTION_APPROVAL) {
            item = attemptEnterAssignOrPause(item, actorId)
        }

        return item
    }

    fun advance(tenantId: String, actorId: String, itemId: String, request: ConductorAdvanceRequest): ConductorWorkItem = synchronized(lockMonitor) {
        val current = requireItemInternal(tenantId, itemId)
        // The kill switch is checked before the rejection and approval guards. An engaged switch
        // always records a pause, even for items that are halted or waiting.
        if (isKillSwitchEngaged(tenantId)) {
            val paused = current.copy(
                runState = ConductorRunState.PAUSED_KILL_SWITCH,
                blockReason = "Emergency kill switch is active; all Conductor execution is paused.",
                updatedAt = clock().toString(),
            )
            persistItemAndJournal(paused, current.stage, actorId, paused.blockReason!!, listOf("conductor://kill-switch/$tenantId"))
            return paused
        }
        if (current.runState == ConductorRunState.HALTED_BY_FOUNDER_REJECTION) {
            throw ConductorPolicyDeniedException("HALTED_BY_REJECTION", "Rejected Conductor items cannot advance without a new intake request.")
        }
        if (current.runState == ConductorRunState.WAITING_FOR_FOUNDER_APPROVAL) {
            throw ConductorPolicyDeniedException("WAITING_FOR_APPROVAL", "Work item ${current.itemId} is waiting for Founder approval (${current.approvalId}).")
        }
        // A completed item is returned without any change. This makes a repeated final advance a
        // no-op.
        if (current.stage == ConductorStage.LEARN && current.runState == ConductorRunState.COMPLETED) {
            return current
        }

        if (current.stage == ConductorStage.PRIORITISE) {
            val assigned = attemptEnterAssignOrPause(current, actorId)
            // A paused, blocked or approval-waiting result is returned as it is. An explicit
            // ASSIGN target stops here because ASSIGN was just reached.
            if (assigned.runState != ConductorRunState.ACTIVE || request.targetStage == ConductorStage.ASSIGN) {
                return assigned
            }
            // Without an explicit target, entering ASSIGN is the whole step.
            if (request.targetStage == null) {
                return assigned
            }
            return advanceFromAssigned(assigned, actorId, request)
        }

        return advanceFromAssigned(current, actorId, request)
    }

    private fun advanceFromAssigned(start: ConductorWorkItem, actorId: String, request: ConductorAdvanceRequest): ConductorWorkItem {
        // With no target stage, the item moves exactly one stage. A terminal stage with no target
        // is rejected.
        val desiredStage = request.targetStage ?: start.stage.nextStage() ?: throw IllegalArgumentException("Work item ${start.itemId} is already at terminal stage ${start.stage}")
        // Moving backwards or staying put is refused. Stages only advance by ordinal.
        require(desiredStage.ordinal > start.stage.ordinal) { "Target stage $desiredStage must follow current stage ${start.stage}" }
        var working = mergeEvidence(start, request.stageEvidence)

        // The loop steps through every stage in between, one at a time. Each step re-checks the
        // kill switch and its gates and writes its own journal entry, so a stop partway through
        // leaves the last stage reached saved.
        while (working.stage.ordinal < desiredStage.ordinal) {
            val next = requireNotNull(working.stage.nextStage())

            if (isKillSwitchEngaged(working.tenantId)) {
                val paused = working.copy(
                    runState = ConductorRunState.PAUSED_KILL_SWITCH,
                    blockReason = "Emergency kill switch is active; execution paused before $next.",
                    updatedAt = clock().toString(),
                )
                persistItemAndJournal(paused, working.stage, actorId, paused.blockReason!!, listOf("conductor://kill-switch/${working.tenantId}"))
                return paused
            }

            // Execution gates and locks are checked again before EXECUTE. The conditions may have
            // changed since ASSIGN.
            if (next == ConductorStage.EXECUTE) {
                val gated = checkExecutionGatesAndLocks(working, actorId)
                if (gated.runState != ConductorRunState.ACTIVE) {
                    return gated
                }
            }

            if (next == ConductorStage.CLOSE) {
                // This check runs before the item is copied or saved. If it throws, the item stays
                // at its earlier stage.
                verifyHonestCompletionGate(working)
            }

            val prevStage = working.stage
            val isCompleting = next == ConductorStage.LEARN

            working = working.copy(
                stage = next,
                runState = if (isCompleting) ConductorRunState.COMPLETED else ConductorRunState.ACTIVE,
                trelloReadyToClose = (next >= ConductorStage.VERIFY && hasVerifiedDeliveryEvidence(working)) || working.trelloReadyToClose,
                trelloClosed = working.trelloClosed || (next >= ConductorStage.CLOSE),
                blockReason = null,
                updatedAt = clock().toString(),
            )

            // These two flags are also written straight to the table when entering CLOSE or LEARN,
            // before the journaled save below.
            if (next == ConductorStage.CLOSE || next == ConductorStage.LEARN) {
                db.withConnection { connection ->
                    connection.prepareStatement("UPDATE conductor_work_items SET trello_ready_to_close = ?, trello_closed = ? WHERE item_id = ?").use { statement ->
                        statement.setInt(1, if (working.trelloReadyToClose) 1 else 0)
                        statement.setInt(2, if (working.trelloClosed) 1 else 0)
                        statement.setString(3, working.itemId)
                        statement.executeUpdate()
                    }
                }
            }

            // A blank note gets a default. The same note is used for every stage passed in one
            // call.
            val defaultNote = request.note.trim().ifEmpty { "Advanced from $prevStage to $next." }
            persistItemAndJournal(
                working,
                prevStage,
                actorId,
                defaultNote,
                (working.stageEvidence.evidenceRefs + listOf("conductor://stage/${working.itemId}/${next.name.lowercase()}")).distinct(),
            )
        }
        return working
    }

    private fun attemptEnterAssignOrPause(item: ConductorWorkItem, actorId: String): ConductorWorkItem {
        if (isKillSwitchEngaged(item.tenantId)) {
            val paused = item.copy(
                runState = ConductorRunState.PAUSED_KILL_SWITCH,
                blockReason = "Emergency kill switch is active; assignment paused.",
                updatedAt = clock().toString(),
            )
            persistItemAndJournal(paused, item.stage, actorId, paused.blockReason!!, listOf("conductor://kill-switch/${item.tenantId}"))
            return paused
        }

        val control = loadControlStateInternal(item.tenantId)
        val usedActionsUsd = control.third
        val usedGpus = control.fourth
        val estimatedActionsUsd = item.estimatedAdditionalGithubActionsUsd
        val estimatedGpus = item.requestedPaidGpuCount

        // The budget check compares usage plus this item's estimate against the ceilings. With
        // both ceilings at their defaults of 0.00 USD and 0 GPUs, any positive estimate blocks the
        // item. Founder-exception items skip this check and go on to approval instead.
        if ((usedActionsUsd + estimatedActionsUsd > additionalGithubActionsUsdMax || usedGpus + estimatedGpus > activePaidGpuMax) && item.classification.autonomyBoundary != ConductorAutonomyBoundary.FOUNDER_HQ_EXCEPTION_APPROVAL) {
            val blocked = item.copy(
                runState = ConductorRunState.BLOCKED_BUDGET_LIMIT,
                blockReason = "Budget guard blocked execution: additional GitHub Actions spend or paid GPU exceeds baseline ceiling (0.00 USD / 0 paid GPUs).",
                updatedAt = clock().toString(),
            )
            persistItemAndJournal(blocked, item.stage, actorId, blocked.blockReason!!, listOf("conductor://budget/${item.itemId}"))
            return blocked
        }

        if (item.classification.autonomyBoundary == ConductorAutonomyBoundary.FOUNDER_HQ_EXCEPTION_APPROVAL) {
            // When no approval service is configured, a local placeholder id is used, so the item
            // can still wait for approval. A failed registration throws, and the item is not saved
            // as waiting.
            val approvalId = if (approvalService != null) {
                val resp = approvalService.requestOrReuse(
                    "CONDUCTOR_EXCEPTION_APPROVAL",
                    item.itemId,
                    "colter-conductor",
                    buildStructuredApprovalSummary(item),
                    item.correlationId,
                )
                when (resp) {
                    is ApprovalService.Result.Ok -> resp.value.id
                    is ApprovalService.Result.Failure -> throw IllegalStateException("Failed to register Founder HQ exception approval: ${resp.code} ${resp.message}")
                }
            } else {
                "approval-pending-${item.itemId}"
            }

            // The item enters ASSIGN but is not ACTIVE. advance() refuses it until its run state
            // changes.
            val waiting = item.copy(
                stage = ConductorStage.ASSIGN,
                runState = ConductorRunState.WAITING_FOR_FOUNDER_APPROVAL,
                approvalId = approvalId,
                blockReason = "Paused for Founder HQ approval (${item.classification.exceptionTriggers.joinToString(", ")}).",
                updatedAt = clock().toString(),
            )
            persistItemAndJournal(waiting, item.stage, actorId = actorId, note = "Paused at ASSIGN awaiting Founder HQ exception approval ($approvalId).", evidenceRefs = listOf("conductor://approval/$approvalId"))
            return waiting
        }

        // Autonomous items must pass the execution gates and locks before entering ASSIGN. A
        // non-ACTIVE result is returned without being assigned.
        val activeGated = checkExecutionGatesAndLocks(item, actorId)
        if (activeGated.runState != ConductorRunState.ACTIVE) {
            return activeGated
        }

        val assigned = activeGated.copy(
            stage = ConductorStage.ASSIGN,
            runState = ConductorRunState.ACTIVE,
            blockReason = null,
            updatedAt = clock().toString(),
        )

        persistItemAndJournal(assigned, item.stage, actorId, "Assigned autonomous delivery item to @${assigned.classification.assignedExecutive} with exclusive repository lock.", listOf("conductor://assign/${assigned.itemId}"))
        return assigned
    }
}
