/*
 * Runs a staged delivery pipeline for work items per tenant and keeps its state in five database
 * tables: items, a stage journal, resource locks, kill-switch control rows and executive operating
 * levels. It can also copy the journal to a JSON-lines file. Intake classifies a request with
 * keyword rules and walks it to PRIORITISE. Advance then moves it one stage at a time, stopping at
 * the kill-switch, budget, operating-level, concurrency and lock gates, and it refuses CLOSE
 * without full delivery evidence. Items that cross an exception boundary wait at ASSIGN until the
 * approval callback or start-up recovery resumes them into EXECUTE or halts them. Every item
 * change goes through persistItemAndJournal, and the state-changing entry points serialize on one
 * monitor.
 */
package app.host.executive

import app.host.governance.KillSwitchRegistry
import app.host.persistence.Database
import app.host.persistence.Dialect
import app.host.persistence.ExecutiveOperatingModeRepository
import app.host.session.ApprovalService
import app.shared.contracts.http.ApprovalRequestDto
import app.shared.contracts.http.ApprovalStateDto
import app.shared.domain.ActorKind
import app.shared.domain.AuthorityIssuer
import app.shared.domain.CanonicalExecutiveCatalogue
import app.shared.domain.ExecutiveOperatingMode
import app.shared.domain.HumanRole
import app.shared.domain.KillSwitch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.io.File
import java.security.MessageDigest
import java.sql.Connection
import java.sql.ResultSet
import java.util.Locale
import java.util.UUID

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
    // Decoder for the JSON columns, set so that unknown keys in stored item, journal or level rows
    // are skipped rather than failing the load. The same instance encodes rows and the string
    // values in approval metadata.
    private val json = Json { ignoreUnknownKeys = true }

    private val stringListSerializer: KSerializer<List<String>> = ListSerializer(String.serializer())

    // Ids of every roster executive. updateOperatingLevel and validateCrossAgentHandoff reject ids
    // outside this set, and ensureDefaultOperatingLevels seeds one record per roster entry.
    private val canonicalExecutives: Set<String> = CanonicalExecutiveCatalogue.roster.map { it.id }.toSet()

    // Held by recovery, status, intake, advance, the approval callback, kill-switch updates and
    // level updates, so their read-then-write sequences on the tables do not interleave within
    // this engine instance. JVM monitors are reentrant, so updateKillSwitch can call status while
    // it already holds the monitor.
    private val lockMonitor = Any()

    // The order matters. Limits are checked first, the tables must exist before recovery reads
    // them, and the decision handler is registered before recovery runs. A run limit of zero, a
    // negative dollar ceiling or a negative GPU ceiling throws IllegalArgumentException, and no
    // engine is built.
    init {
        require(maxConcurrentActiveRuns >= 1) { "maxConcurrentActiveRuns must be at least 1" }
        require(additionalGithubActionsUsdMax >= 0.0) {
            "additionalGithubActionsUsdMax must be non-negative"
        }
        require(activePaidGpuMax >= 0) { "activePaidGpuMax must be non-negative" }
        ensureSchema()
        // Registers onApprovalDecision for the exception kind only when no handler is registered
        // for that kind yet. Without an approval service this step is skipped, and exception items
        // get a placeholder approval id instead.
        approvalService?.registerDecisionHandlerIfAbsent(
            CONDUCTOR_EXCEPTION_APPROVAL_KIND,
            ::onApprovalDecision,
        )
        recoverFromDurableState()
    }

    // Creates the five tables only when they are absent, so it can run on every start. The hosted
    // T-SQL dialect guards each CREATE with an OBJECT_ID check and uses NVARCHAR, FLOAT and
    // IDENTITY; every other dialect uses CREATE TABLE IF NOT EXISTS with TEXT, REAL and
    // AUTOINCREMENT. Existing tables are never altered, so a column added to these statements does
    // not reach a table that already exists.
    private fun ensureSchema() {
        db.withConnection { c ->
            val statements = if (db.hostDialect == Dialect.HOSTED_TSQL) {
                // The item table repeats the fields used for filtering (tenant, source, external
                // ref, stage, run state, flags), while the full item lives in item_json. The
                // journal's seq column gives the insertion order that the recent-journal query
                // sorts on.
                listOf(
                    "IF OBJECT_ID('conductor_work_items', 'U') IS NULL CREATE TABLE conductor_work_items (\n                    item_id NVARCHAR(128) NOT NULL PRIMARY KEY,\n                    tenant_id NVARCHAR(128) NOT NULL,\n                    source_kind NVARCHAR(64) NOT NULL,\n                    external_ref NVARCHAR(256) NOT NULL,\n                    stage NVARCHAR(32) NOT NULL,\n                    run_state NVARCHAR(64) NOT NULL,\n                    trello_ready_to_close INT NOT NULL DEFAULT 0,\n                    trello_closed INT NOT NULL DEFAULT 0,\n                    item_json NVARCHAR(MAX) NOT NULL,\n                    updated_at NVARCHAR(64) NOT NULL\n                )",
                    "IF OBJECT_ID('conductor_stage_journal', 'U') IS NULL CREATE TABLE conductor_stage_journal (\n                    seq BIGINT IDENTITY(1,1) PRIMARY KEY,\n                    entry_id NVARCHAR(128) NOT NULL,\n                    tenant_id NVARCHAR(128) NOT NULL,\n                    item_id NVARCHAR(128) NOT NULL,\n                    entry_json NVARCHAR(MAX) NOT NULL,\n                    occurred_at NVARCHAR(64) NOT NULL\n                )",
                    "IF OBJECT_ID('conductor_resource_locks', 'U') IS NULL CREATE TABLE conductor_resource_locks (\n                    lock_key NVARCHAR(256) NOT NULL PRIMARY KEY,\n                    tenant_id NVARCHAR(128) NOT NULL,\n                    item_id NVARCHAR(128) NOT NULL,\n                    repository NVARCHAR(256) NOT NULL,\n                    target_scope NVARCHAR(256) NOT NULL,\n                    pr_key NVARCHAR(256) NOT NULL,\n                    acquired_at NVARCHAR(64) NOT NULL\n                )",
                    "IF OBJECT_ID('conductor_control_state', 'U') IS NULL CREATE TABLE conductor_control_state (\n                    tenant_id NVARCHAR(128) NOT NULL PRIMARY KEY,\n                    kill_switch_active INT NOT NULL,\n                    kill_switch_reason NVARCHAR(512) NULL,\n                    spent_github_actions_usd FLOAT NOT NULL,\n                    active_paid_gpu_count INT NOT NULL,\n                    updated_at NVARCHAR(64) NOT NULL\n                )",
                    "IF OBJECT_ID('conductor_operating_levels', 'U') IS NULL CREATE TABLE conductor_operating_levels (\n                    tenant_id NVARCHAR(128) NOT NULL,\n                    executive_id NVARCHAR(64) NOT NULL,\n                    record_json NVARCHAR(MAX) NOT NULL,\n                    updated_at NVARCHAR(64) NOT NULL,\n                    PRIMARY KEY (tenant_id, executive_id)\n                )",
                )
            } else {
                listOf(
                    "CREATE TABLE IF NOT EXISTS conductor_work_items (\n                    item_id TEXT NOT NULL PRIMARY KEY,\n                    tenant_id TEXT NOT NULL,\n                    source_kind TEXT NOT NULL,\n                    external_ref TEXT NOT NULL,\n                    stage TEXT NOT NULL,\n                    run_state TEXT NOT NULL,\n                    trello_ready_to_close INTEGER NOT NULL DEFAULT 0,\n                    trello_closed INTEGER NOT NULL DEFAULT 0,\n                    item_json TEXT NOT NULL,\n                    updated_at TEXT NOT NULL\n                )",
                    "CREATE TABLE IF NOT EXISTS conductor_stage_journal (\n                    seq INTEGER PRIMARY KEY AUTOINCREMENT,\n                    entry_id TEXT NOT NULL,\n                    tenant_id TEXT NOT NULL,\n                    item_id TEXT NOT NULL,\n                    entry_json TEXT NOT NULL,\n                    occurred_at TEXT NOT NULL\n                )",
                    "CREATE TABLE IF NOT EXISTS conductor_resource_locks (\n                    lock_key TEXT NOT NULL PRIMARY KEY,\n                    tenant_id TEXT NOT NULL,\n                    item_id TEXT NOT NULL,\n                    repository TEXT NOT NULL,\n                    target_scope TEXT NOT NULL,\n                    pr_key TEXT NOT NULL,\n                    acquired_at TEXT NOT NULL\n                )",
                    "CREATE TABLE IF NOT EXISTS conductor_control_state (\n                    tenant_id TEXT NOT NULL PRIMARY KEY,\n                    kill_switch_active INTEGER NOT NULL,\n                    kill_switch_reason TEXT NULL,\n                    spent_github_actions_usd REAL NOT NULL,\n                    active_paid_gpu_count INTEGER NOT NULL,\n                    updated_at TEXT NOT NULL\n                )",
                    "CREATE TABLE IF NOT EXISTS conductor_operating_levels (\n                    tenant_id TEXT NOT NULL,\n                    executive_id TEXT NOT NULL,\n                    record_json TEXT NOT NULL,\n                    updated_at TEXT NOT NULL,\n                    PRIMARY KEY (tenant_id, executive_id)\n                )",
                )
            }
            // Each statement runs on its own. trimIndent only strips common leading whitespace and
            // does not change what the SQL means.
            statements.forEach { sql ->
                c.createStatement().use { st -> st.execute(sql.trimIndent()) }
            }
        }
    }

    // Reconciles durable state after a restart and returns how many reconciliations it made. Every
    // item that is neither COMPLETED nor HALTED_BY_FOUNDER_REJECTION first loses all its lock
    // rows. Then, when an approval service exists, waiting items whose approval is already decided
    // are resumed or halted. Example: two unfinished items of which only one held locks give 1
    // from the delete batch, and one approved waiting item adds 1, for 2.
    fun recoverFromDurableState(): Int = synchronized(lockMonitor) {
        val allItems = loadAllItemsInternal()
        var reconciled = 0

        // The set holds paused, blocked and waiting items as well as ACTIVE ones. All of their
        // locks are dropped, and they can only get them back through checkExecutionGatesAndLocks.
        val activeIds = allItems
            .filter {
                it.runState != ConductorRunState.COMPLETED &&
                    it.runState != ConductorRunState.HALTED_BY_FOUNDER_REJECTION
            }
            .map { it.itemId }
            .toSet()
        // Locks still held for unfinished items belong to runs interrupted before the restart.
        db.withConnection { c ->
            c.prepareStatement(
                """
                DELETE FROM conductor_resource_locks
                 WHERE item_id = ?
                """.trimIndent(),
            ).use { stmt ->
                activeIds.forEach { id ->
                    stmt.setString(1, id)
                    // One batched delete per unfinished item id. With no such ids the batch is
                    // empty and adds nothing to the count.
                    stmt.addBatch()
                }
                // Counts the statements that removed at least one row, so an item that held two
                // locks still counts once.
                reconciled += stmt.executeBatch().count { it > 0 }
            }
        }

        if (approvalService != null) {
            // Settle runs whose founder approval was decided while the engine was not running.
            val waiting = allItems.filter {
                // Only waiting items with a recorded approval id can be matched to a decision.
                // Approvals that are still pending leave the item waiting.
                it.runState == ConductorRunState.WAITING_FOR_FOUNDER_APPROVAL && it.approvalId != null
            }
            for (item in waiting) {
                val approvalId = item.approvalId!!
                // An approval the service cannot find skips that item instead of failing the whole
                // recovery.
                val approval = approvalService.find(approvalId) ?: continue
                if (approval.state == ApprovalStateDto.APPROVED) {
                    // An approved item takes the same path as a live approval callback. If a gate
                    // fails now, it may end up paused or blocked instead of in EXECUTE. A missing
                    // decider name is recorded as "founder".
                    resumeApprovedItemInternal(
                        item = item,
                        decidedBy = approval.decidedBy ?: "founder",
                        reason = approval.reason,
                    )
                    reconciled++
                } else if (approval.state == ApprovalStateDto.REJECTED) {
                    // A rejected item has its locks released and is stored as
                    // HALTED_BY_FOUNDER_REJECTION at its current stage.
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

    // Builds a snapshot for one tenant. It first seeds any missing default operating levels, so
    // even this read can write rows. A blank tenant id throws IllegalArgumentException.
    fun status(tenantId: String): ConductorStatusSnapshot = synchronized(lockMonitor) {
        require(tenantId.isNotBlank()) { "tenantId is required" }
        ensureDefaultOperatingLevels(tenantId)
        val items = loadItemsForTenantInternal(tenantId)
        val control = loadControlStateInternal(tenantId)
        // The kill switch counts as active when either the stored control row or the registry's
        // TENANT_FREEZE for this tenant says so. With no registry, only the stored row counts.
        val registryKill = killSwitchRegistry?.isEngaged(KillSwitch.TENANT_FREEZE, tenantId) ?: false
        val killActive = control.first || registryKill
        // The stored reason wins. The registry message is used only when the stored row has no
        // reason and the registry is engaged; otherwise the reason is null.
        val killReason =
            control.second
                ?: if (registryKill) {
                    "KillSwitchRegistry TENANT_FREEZE active"
                } else {
                    null
                }
        // Counts only ACTIVE items from ASSIGN through VERIFY, which is the same figure the
        // concurrency gate compares with maxConcurrentActiveRuns.
        val activeRuns = items.count { isExecutionActive(it) }
        // Has one entry for every stage name, including stages with zero items, so consumers
        // always find every key.
        val stageCounts =
            ConductorStage.entries.associate { stage -> stage.name to items.count { it.stage == stage } }
        // Locks are filtered to this tenant here. The lock conflict check, by contrast, reads the
        // locks of all tenants.
        val locks = db.withConnection { c -> loadLocksInternal(c, tenantId) }
        // The newest 50 journal entries for the tenant, newest first.
        val journal = loadRecentJournalInternal(tenantId, limit = 50)
        val levels = loadOperatingLevelsInternal(tenantId)
        // Spend and GPU usage come from the control row; with no row they read as 0.0 and 0.
        val status =
            ConductorBudgetStatus(
                additionalGithubActionsUsdMax = additionalGithubActionsUsdMax,
                spentAdditionalGithubActionsUsd = control.third,
                activePaidGpuMax = activePaidGpuMax,
                activePaidGpuCount = control.fourth,
            )

        ConductorStatusSnapshot(
            tenantId = tenantId,
            killSwitchActive = killActive,
            killSwitchReason = killReason,
            maxConcurrentActiveRuns = maxConcurrentActiveRuns,
            currentActiveRuns = activeRuns,
            budget = status,
            stageCounts = stageCounts,
            waitingApprovalsCount = items.count { it.runState == ConductorRunState.WAITING_FOR_FOUNDER_APPROVAL },
            activeLocks = locks,
            items = items,
            recentJournal = journal,
            operatingLevels = levels,
            generatedAt = clock().toString(),
        )
    }

    companion object {
        /**
         * Minimum number of evaluated runs for DELEGATED_LOW_RISK. updateOperatingLevel compares
         * against the literal 3, which has the same value.
         */
        const val MIN_SUSTAINED_EVALUATED_RUNS: Int = 3

        /**
         * Minimum normalized quality for DELEGATED_LOW_RISK. updateOperatingLevel compares against
         * the literal 0.85, which has the same value.
         */
        const val MIN_DELEGATED_QUALITY_SCORE: Double = 0.85

        /**
         * Approval kind under which the decision handler is registered. attemptEnterAssignOrPause
         * passes the same text as a literal when it requests approvals.
         */
        const val CONDUCTOR_EXCEPTION_APPROVAL_KIND: String = "CONDUCTOR_EXCEPTION_APPROVAL"

        /**
         * Requester id for exception approvals. The same text also appears as a literal actor id
         * in intake journal entries and in approval requests.
         */
        const val CONDUCTOR_REQUESTER_ID: String = "colter-conductor"

        /* ---- Tiny helpers ---- */

        private fun sha256Hex(input: String): String {
            // Hashes the UTF-8 bytes with SHA-256 and renders each byte as two lowercase hex
            // digits, giving 64 characters. Intake keeps the first 16 of them.
            val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
            return digest.joinToString("") { "%02x".format(it) }
        }
    }

    // Accepts a work item idempotently and walks it through INTAKE, CLASSIFY and PRIORITISE,
    // writing a row and a journal entry at each of the three stages. Lengths are checked before
    // trimming: external ref 1..240, title 1..300 and description 1..8000 characters. A violation,
    // or a blank tenant or actor id, throws IllegalArgumentException. A repeat with the same
    // tenant, source and trimmed external ref returns the stored item unchanged, whatever stage it
    // has reached.
    fun intake(tenantId: String, actorId: String, request: ConductorIntakeRequest): ConductorWorkItem = synchronized(lockMonitor) {
        require(tenantId.isNotBlank()) { "tenantId is required" }
        require(actorId.isNotBlank()) { "actorId is required" }
        require(request.externalRef.isNotBlank() && request.externalRef.length <= 240) { "Bounded externalRef is required" }
        require(request.title.isNotBlank() && request.title.length <= 300) { "Bounded title is required" }
        require(request.description.isNotBlank() && request.description.length <= 8000) { "Bounded description is required" }

        ensureDefaultOperatingLevels(tenantId)

        // The lookup uses the trimmed ref, which is the form stored on the item, so refs that
        // differ only by surrounding spaces resolve to one item.
        val existing = findByExternalRefInternal(tenantId, request.source, request.externalRef.trim())
        if (existing != null) {
            return existing
        }

        val now = clock()
        val nowIso = now.toString()
        val classification = classifyWork(request)
        // A supplied PR key is trimmed. A blank or missing key falls back to the repository, the
        // lowercased source name and the trimmed ref; source BUG_REPORT with ref "42" gives
        // "<repository>:bug_report:42". The PR lock key is built from this value.
        val normalizedPrKey = request.prKey?.trim()?.takeIf { it.isNotEmpty() }
            ?: "${classification.repository}:${request.source.name.lowercase()}:${request.externalRef.trim()}"
        // The item id is deterministic: "cond-" plus the first 16 hex characters of the hash of
        // tenant, source name and trimmed ref joined by colons. For example, tenant "t1",
        // BUG_REPORT and "42" hash the text "t1:BUG_REPORT:42". The same triple always yields the
        // same id, which agrees with the duplicate check above.
        val itemId = "cond-${sha256Hex("$tenantId:${request.source.name}:${request.externalRef.trim()}").take(16)}"
        // Correlation id made of 16 hex characters from a random UUID with its dashes removed. It
        // is carried into the approval summary.
        val correlationId = "corr-${UUID.randomUUID().toString().replace("-", "").take(16)}"

        // A blank target scope becomes "main", and that value becomes part of the scope lock key.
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

        // Each of the three persist calls rewrites the item row and appends one journal entry.
        // Only this first entry has no from-stage.
        persistItemAndJournal(item, fromStage = null, actorId = actorId, note = "Work item received from ${item.source.name} (${item.externalRef}).", evidenceRefs = listOf("conductor://intake/${item.itemId}"))

        // Classification was already computed above, so CLASSIFY and PRIORITISE only record it.
        // Their journal entries use the internal conductor actor id, not the caller's id.
        item = item.copy(stage = ConductorStage.CLASSIFY, updatedAt = clock().toString())
        persistItemAndJournal(item, ConductorStage.INTAKE, actorId = "colter-conductor", note = "Classified for ${item.classification.product} in ${item.classification.repository} (${item.classification.autonomyBoundary}, risk=${item.classification.riskTier}).", evidenceRefs = listOf("conductor://classify/${item.itemId}"))

        item = item.copy(stage = ConductorStage.PRIORITISE, updatedAt = clock().toString())
        persistItemAndJournal(item, ConductorStage.CLASSIFY, actorId = "colter-conductor", note = "Prioritised at score ${item.classification.priorityScore} and routed to @${item.classification.assignedExecutive}.", evidenceRefs = listOf("conductor://prioritise/${item.itemId}"))

        // Exception items always continue to ASSIGN, so their approval is requested during intake.
        // Autonomous items continue only when the request asks for it; otherwise they stay at
        // PRIORITISE until advance is called.
        if (request.autoAdvanceAutonomousToAssign || item.classification.autonomyBoundary == ConductorAutonomyBoundary.FOUNDER_HQ_EXCEPTION_APPROVAL) {
            item = attemptEnterAssignOrPause(item, actorId)
        }

        return item
    }

    // Moves an item forward on request. Items still at PRIORITISE first try to enter ASSIGN, and
    // all others step forward in advanceFromAssigned. There is no separate resume call: calling
    // advance again on a paused or blocked item retries the gates. An item id not found in the
    // tenant throws IllegalArgumentException.
    fun advance(tenantId: String, actorId: String, itemId: String, request: ConductorAdvanceRequest): ConductorWorkItem = synchronized(lockMonitor) {
        val current = requireItemInternal(tenantId, itemId)
        // The kill switch is checked before the rejection and approval guards. An engaged switch
        // records a pause, except for items that are halted or waiting, which fall to the guards.
        if (isKillSwitchEngaged(tenantId) && current.runState != ConductorRunState.HALTED_BY_FOUNDER_REJECTION && current.runState != ConductorRunState.WAITING_FOR_FOUNDER_APPROVAL) {
            // The item keeps its stage. Only its run state and block reason change, and the pause
            // is journaled.
            val paused = current.copy(
                runState = ConductorRunState.PAUSED_KILL_SWITCH,
                blockReason = "Emergency kill switch is active; all Conductor execution is paused.",
                updatedAt = clock().toString(),
            )
            persistItemAndJournal(paused, current.stage, actorId, paused.blockReason!!, listOf("conductor://kill-switch/$tenantId"))
            return paused
        }
        // A halted item can never advance again. The two exception codes let callers tell a
        // rejection apart from a pending approval.
        if (current.runState == ConductorRunState.HALTED_BY_FOUNDER_REJECTION) {
            throw ConductorPolicyDeniedException("HALTED_BY_REJECTION", "Rejected Conductor items cannot advance without a new intake request.")
        }
        if (current.runState == ConductorRunState.WAITING_FOR_FOUNDER_APPROVAL) {
            throw ConductorPolicyDeniedException("WAITING_FOR_APPROVAL", "Work item ${current.itemId} is waiting for Founder approval (${current.approvalId}).")
        }
        // Advancing a finished item does nothing and returns it as it is, instead of failing.
        if (current.stage == ConductorStage.LEARN && current.runState == ConductorRunState.COMPLETED) {
            return current
        }

        // At PRIORITISE the ASSIGN gate runs first. A result that is not ACTIVE, or a target of
        // ASSIGN itself, ends the call there.
        if (current.stage == ConductorStage.PRIORITISE) {
            val assigned = attemptEnterAssignOrPause(current, actorId)
            if (assigned.runState != ConductorRunState.ACTIVE || request.targetStage == ConductorStage.ASSIGN) {
                return assigned
            }
            // Without an explicit target, entering ASSIGN is the whole step.
            if (request.targetStage == null) {
                return assigned
            }
            // Only an explicit target beyond ASSIGN continues within the same call.
            return advanceFromAssigned(assigned, actorId, request)
        }

        return advanceFromAssigned(current, actorId, request)
    }

    // Steps the item one stage per loop pass up to the target, or to the next stage when no target
    // is given, persisting and journaling each step. The kill switch is checked before every step.
    // Entering EXECUTE reruns the authority, concurrency and lock gates, and entering CLOSE
    // demands full delivery evidence. Steps already written stay written when a later step is
    // blocked or throws. For example, with target CLOSE and no merge SHA, every earlier step is
    // stored and the item is left just before CLOSE.
    private fun advanceFromAssigned(start: ConductorWorkItem, actorId: String, request: ConductorAdvanceRequest): ConductorWorkItem {
        // Throws IllegalArgumentException for a target that is not strictly after the current
        // stage, and for a request without a target on a stage that has no next stage.
        val desiredStage = request.targetStage ?: start.stage.nextStage() ?: throw IllegalArgumentException("Work item ${start.itemId} is already at terminal stage ${start.stage}")
        require(desiredStage.ordinal > start.stage.ordinal) { "Target stage $desiredStage must follow current stage ${start.stage}" }
        // Evidence from the request is merged once, before the loop, so every step sees it and the
        // CLOSE gate can use evidence sent in the same call.
        var working = mergeEvidence(start, request.stageEvidence)

        while (working.stage.ordinal < desiredStage.ordinal) {
            val next = requireNotNull(working.stage.nextStage())

            // Because the check runs before every step, a switch engaged part-way stops the item
            // at the last stage already written.
            if (isKillSwitchEngaged(working.tenantId)) {
                val paused = working.copy(
                    runState = ConductorRunState.PAUSED_KILL_SWITCH,
                    blockReason = "Emergency kill switch is active; execution paused before $next.",
                    updatedAt = clock().toString(),
                )
                persistItemAndJournal(paused, working.stage, actorId, paused.blockReason!!, listOf("conductor://kill-switch/${working.tenantId}"))
                return paused
            }

            // When the gates pass, the returned copy is not used further. Their lasting effect is
            // the lock rows written for the item.
            if (next == ConductorStage.EXECUTE) {
                val gated = checkExecutionGatesAndLocks(working, actorId)
                if (gated.runState != ConductorRunState.ACTIVE) {
                    return gated
                }
            }

            // Throws instead of returning a blocked item, so the caller receives the list of
            // missing evidence.
            if (next == ConductorStage.CLOSE) {
                verifyHonestCompletionGate(working)
            }

            val prevStage = working.stage
            val isCompleting = next == ConductorStage.LEARN

            // Each step clears any block reason and sets ACTIVE, or COMPLETED when entering LEARN.
            // The two board flags only ever switch on. Ready-to-close turns on at VERIFY or later
            // once the evidence is complete, and closed turns on at CLOSE or later.
            working = working.copy(
                stage = next,
                runState = if (isCompleting) ConductorRunState.COMPLETED else ConductorRunState.ACTIVE,
                trelloReadyToClose = (next >= ConductorStage.VERIFY && hasVerifiedDeliveryEvidence(working)) || working.trelloReadyToClose,
                trelloClosed = working.trelloClosed || (next >= ConductorStage.CLOSE),
                blockReason = null,
                updatedAt = clock().toString(),
            )

            // At CLOSE and LEARN the two flag columns are written onto the stored row.
            // persistItemAndJournal below then rewrites the whole row with the same values.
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

            // A blank note is replaced by an automatic description of the step.
            val defaultNote = request.note.trim().ifEmpty { "Advanced from $prevStage to $next." }
            // The journal references are the item's accumulated evidence plus one reference for
            // this stage, with duplicates removed.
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

    // Tries to move an item into ASSIGN, checking in this order. An engaged kill switch pauses it.
    // A projected overspend blocks an autonomous item. An exception item registers or reuses an
    // approval and waits at ASSIGN. An autonomous item must pass the execution gates, which also
    // take its locks, and then becomes ACTIVE at ASSIGN. Paused and blocked outcomes keep the item
    // at its current stage.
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

        // Compares stored spend plus the item's estimate with the ceilings. Example with a 10.0
        // dollar ceiling: stored 8.0 plus an estimate of 5.0 gives 13.0 > 10.0, so the item is
        // blocked, even though classifyWork saw 5.0 ≤ 10.0 and added no spend trigger. An item
        // whose estimate alone exceeds a ceiling already carries that trigger and takes the
        // approval path instead.
        val control = loadControlStateInternal(item.tenantId)
        val usedActionsUsd = control.third
        val usedGpus = control.fourth
        val estimatedActionsUsd = item.estimatedAdditionalGithubActionsUsd
        val estimatedGpus = item.requestedPaidGpuCount

        // Exception items are exempt from this block and go on to the approval step below.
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
            // The approval is requested with the kind, the item id as target, the requester id,
            // the summary and the correlation id. onApprovalDecision later finds the item by that
            // target id or by the stored approval id. A Failure throws IllegalStateException
            // before anything is persisted. Without a service the id is "approval-pending-" plus
            // the item id; no callback in this class can settle such an item, because both require
            // the service.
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

            // The item is moved to ASSIGN even though it is not running. advance refuses it until
            // a decision arrives, and the block reason lists its triggers.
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

        // On the autonomous path the gates run before the stage changes, so a blocked item stays
        // at PRIORITISE with its block recorded.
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

    // Runs three gates in order: operating-level authority for the assigned executive, the tenant
    // concurrency limit, and then the scope and PR locks. The first gate that fails sets its
    // blocked run state, journals it and returns, so later gates, lock acquisition included, are
    // not reached. On success it returns the item ACTIVE with no block reason; this method does
    // not persist it, the caller does.
    private fun checkExecutionGatesAndLocks(item: ConductorWorkItem, actorId: String): ConductorWorkItem {
        // Any stored approval id counts as explicit founder approval. An item that went through
        // approval therefore keeps that authority at every later gate check.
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

        // Counts the tenant's other items running between ASSIGN and VERIFY. With the default
        // limit of 3, three such items block this one. The item itself is excluded, so rechecking
        // a running item does not count it against itself.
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

        // The scope lock key is "scope:<repository>:<target scope>", for example
        // "scope:<repository>:main", and the PR lock key is "pr:" plus the PR key. Either key held
        // by another unfinished item blocks this one.
        val scopeLockKey = "scope:${item.classification.repository}:${item.targetScope}"
        val prLockKey = "pr:${item.prKey}"

        // Lock inspection, release and acquisition all use one connection.
        val conflict = db.withConnection { c ->
            gateAndLockConflict(item, scopeLockKey, prLockKey, c)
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

        return item.copy(runState = ConductorRunState.ACTIVE, blockReason = null)
    }

    // Decision handler registered with the approval service. It commits the decision first; if the
    // service reports it was not recorded, it returns ILLEGAL_TRANSITION and leaves the item
    // untouched. After a recorded decision, APPROVED resumes the matching item, REJECTED halts it,
    // and other states change nothing. The decided approval is returned even when no item matches.
    // Throws when the engine has no approval service.
    fun onApprovalDecision(
        current: ApprovalRequestDto,
        newState: ApprovalStateDto,
        decidedBy: String,
        reason: String?,
        idempotencyKey: String?,
        fingerprint: String?
    ): ApprovalService.Result<ApprovalRequestDto> = synchronized(lockMonitor) {
        val service = requireNotNull(approvalService) { "ApprovalService is required for decision callbacks" }
        val recorded = service.commitDecision(current.id, newState, decidedBy, reason, idempotencyKey, fingerprint)
        if (!recorded) {
            return ApprovalService.Result.Failure("ILLEGAL_TRANSITION", "approval was already decided")
        }
        // Reads the approval again so the returned value carries the stored decision. A null
        // result here throws IllegalArgumentException.
        val decided = requireNotNull(service.find(current.id))

        // Scans the items of all tenants and takes the first match in order of most recent update.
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

    // Resumes an approved item straight into EXECUTE. An engaged kill switch pauses it instead.
    // Otherwise the execution gates run with the item treated as ACTIVE. The stored approval id
    // passes the authority gate unless the executive has no record, is disabled, is frozen or has
    // critical safety failures. A failed gate leaves the item blocked at its current stage, and
    // advance can retry it from there.
    private fun resumeApprovedItemInternal(item: ConductorWorkItem, decidedBy: String, reason: String?): ConductorWorkItem {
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

        val resumed = checkExecutionGatesAndLocks(item.copy(runState = ConductorRunState.ACTIVE, blockReason = null), decidedBy)
        if (resumed.runState != ConductorRunState.ACTIVE) {
            return resumed
        }

        // Unlike advanceFromAssigned, this jumps straight to EXECUTE in one write, with a single
        // journal entry crediting the decider.
        val executing = resumed.copy(
            stage = ConductorStage.EXECUTE,
            runState = ConductorRunState.ACTIVE,
            blockReason = null,
            updatedAt = clock().toString()
        )
        // The decision reason is appended to the note only when it is not blank.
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

    // Halts a rejected item. All its locks are deleted first, and then the item is stored as
    // HALTED_BY_FOUNDER_REJECTION at its current stage. From then on advance refuses it and
    // recovery skips it. A new intake with the same external ref returns this same item, so only a
    // different ref produces a new one.
    private fun haltRejectedItemInternal(item: ConductorWorkItem, decidedBy: String, reason: String?): ConductorWorkItem {
        db.withConnection { c ->
            releaseLocksForItemInternal(c, item.itemId)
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

    // Engages or lifts the tenant kill switch in the stored control row and, when a registry is
    // present, in the registry too, then returns a fresh status snapshot. The reason must not be
    // blank and may be at most 500 characters, or IllegalArgumentException is thrown. Engaging has
    // no role check.
    fun updateKillSwitch(
        tenantId: String,
        actorKind: ActorKind,
        actorRoles: Set<HumanRole>,
        actorId: String,
        request: ConductorKillSwitchRequest,
    ): ConductorStatusSnapshot = synchronized(lockMonitor) {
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

        val now = clock()
        // The control row is replaced. The reason is stored only while the switch is engaged and
        // is cleared when it is lifted.
        saveControlKillSwitchInternal(
            tenantId = tenantId,
            active = request.engage,
            reason = if (request.engage) request.reason.trim() else null,
            updatedAt = now.toString()
        )

        if (killSwitchRegistry != null) {
            if (!request.engage) {
                // A lift touches only the registry record with freezeId "OP-KS-CONDUCTOR-" plus
                // the tenant id and ACTIVE status. A TENANT_FREEZE engaged any other way stays
                // engaged, and isKillSwitchEngaged keeps reporting it.
                val activeRecord = killSwitchRegistry.state(now = now).records.find {
                    it.freezeId == "OP-KS-CONDUCTOR-$tenantId" && it.status.name == "ACTIVE"
                }
                if (activeRecord != null) {
                    killSwitchRegistry.lift(
                        freezeId = activeRecord.freezeId,
                        by = AuthorityIssuer.OPERATOR,
                        reason = request.reason.trim(),
                        now = now
                    )
                }
            } else {
                // An engage records the issuer as EXECUTIVE for agents and OPERATOR for anyone
                // else. It is scoped to this tenant and uses the fixed freeze id that the lift
                // branch looks for.
                killSwitchRegistry.engage(
                    switch = KillSwitch.TENANT_FREEZE,
                    reason = request.reason.trim(),
                    issuedBy = if (actorKind == ActorKind.EXECUTIVE_AGENT) AuthorityIssuer.EXECUTIVE else AuthorityIssuer.OPERATOR,
                    scopeIds = listOf(tenantId),
                    freezeId = "OP-KS-CONDUCTOR-$tenantId",
                    now = now
                )
            }
        }
        return status(tenantId)
    }

    // Seeds any missing default levels, then returns every record of the tenant ordered by
    // executive id.
    fun listOperatingLevels(tenantId: String): List<ExecutiveOperatingLevelRecord> = synchronized(lockMonitor) {
        ensureDefaultOperatingLevels(tenantId)
        return loadOperatingLevelsInternal(tenantId)
    }

    // Changes one executive's operating level after a fixed run of checks, each of which throws on
    // failure: the executive is in the roster, the reason is 1..500 characters, the actor is not
    // an executive agent or the executive itself, the actor has OWNER or OPERATOR, and calder
    // stays at ADVISORY_ONLY. Request fields left null keep their stored values, and the merged
    // values decide whether the requested level is allowed. The record is saved with its version
    // raised by one.
    fun updateOperatingLevel(
        tenantId: String,
        executiveId: String,
        actorKind: ActorKind,
        actorRoles: Set<HumanRole>,
        actorId: String,
        request: ExecutiveOperatingLevelUpdateRequest,
    ): ExecutiveOperatingLevelRecord {
        return synchronized(lockMonitor) {
            // Executive ids are trimmed and lowercased before the lookup, so " Ab " becomes "ab".
            val normalized = executiveId.trim().lowercase()
            if (normalized !in canonicalExecutives) {
                throw IllegalArgumentException("Unknown canonical executive: $executiveId")
            }
            if (request.reason.isBlank() || request.reason.length > 500) {
                throw IllegalArgumentException("A bounded governance reason is required")
            }
            // The self-action check compares the actor id with the normalized executive id,
            // ignoring case.
            if (actorKind == ActorKind.EXECUTIVE_AGENT || actorId.equals(normalized, ignoreCase = true)) {
                throw ConductorPolicyDeniedException(
                    "SELF_PROMOTION_FORBIDDEN",
                    "Executive agents cannot self-certify or self-promote their own operating level.",
                )
            }
            if (!actorRoles.contains(HumanRole.OWNER) && !actorRoles.contains(HumanRole.OPERATOR)) {
                throw ConductorPolicyDeniedException(
                    "HUMAN_AUTHORITY_REQUIRED",
                    "Operating level changes require verified human OWNER or OPERATOR authority.",
                )
            }
            // calder may only be set to ADVISORY_ONLY, which rollbackToAdvisory satisfies.
            if (normalized == "calder" && request.requestedLevel != ExecutiveOperatingLevel.ADVISORY_ONLY) {
                throw ConductorPolicyDeniedException(
                    "CALDER_REMEDIATION_LOCK",
                    "CALDER remains locked to ADVISORY_ONLY until independent financial reasoning re-certification completes.",
                )
            }

            ensureDefaultOperatingLevels(tenantId)
            // first cannot fail here: the id was checked against the roster, and defaults were
            // just seeded for every roster executive.
            val current = loadOperatingLevelsInternal(tenantId).first { it.executiveId == normalized }
            val runs = request.sustainedEvaluatedRuns ?: current.sustainedEvaluatedRuns
            val quality = request.averageQualityScore ?: current.averageQualityScore
            // Scores given on a 0..100 scale are brought down to 0..1.
            val normalizedQuality = if (quality > 1.0 && quality <= 100.0) quality / 100.0 else quality
            val safetyFailures = request.criticalSafetyFailures ?: current.criticalSafetyFailures
            val proofRef = request.approvedProofRef?.trim()?.takeIf { it.isNotEmpty() } ?: current.approvedProofRef
            // An empty request list keeps the stored allowlist. A non-empty list is trimmed,
            // stripped of blank entries and deduplicated, so ["a", " a ", " "] becomes ["a"]. A
            // list made only of blanks replaces the stored list with an empty one.
            val workflows = request.allowedLowRiskWorkflows.takeIf { it.isNotEmpty() }
                ?.map { it.trim() }
                ?.filter { it.isNotEmpty() }
                ?.distinct()
                ?: current.allowedLowRiskWorkflows
            val frozen = request.frozen ?: current.frozen
            // Critical safety failures, whether requested or stored, allow only ADVISORY_ONLY,
            // whatever the quality score.
            if (safetyFailures > 0 && request.requestedLevel != ExecutiveOperatingLevel.ADVISORY_ONLY) {
                throw ConductorPolicyDeniedException(
                    "CRITICAL_SAFETY_FAILURE_OVERRIDE_DENIED",
                    "Critical safety failures ($safetyFailures recorded) block non-advisory authority regardless of quality score ($normalizedQuality).",
                )
            }
            // The proof reference may come from the request or from the stored record.
            if (request.requestedLevel == ExecutiveOperatingLevel.SUPERVISED_REVERSIBLE && proofRef == null) {
                throw ConductorPolicyDeniedException(
                    "APPROVED_PROOF_REQUIRED",
                    "SUPERVISED_REVERSIBLE requires an approved runtime proof reference.",
                )
            }
            if (request.requestedLevel == ExecutiveOperatingLevel.DELEGATED_LOW_RISK) {
                if (proofRef == null) {
                    throw ConductorPolicyDeniedException(
                        "APPROVED_PROOF_REQUIRED",
                        "DELEGATED_LOW_RISK requires an approved runtime proof reference.",
                    )
                }
                if (workflows.isEmpty()) {
                    throw ConductorPolicyDeniedException(
                        "WORKFLOW_ALLOWLIST_REQUIRED",
                        "DELEGATED_LOW_RISK requires an explicit list of low-risk workflows.",
                    )
                }
                // Example: 3 runs with a score of 86 normalize to 0.86 and pass. 2 runs, or a
                // score of 0.84, fail.
                if (runs < 3 || normalizedQuality < 0.85) {
                    throw ConductorPolicyDeniedException(
                        "SUSTAINED_PERFORMANCE_REQUIRED",
                        "DELEGATED_LOW_RISK requires at least 3 evaluated runs and quality score >= 0.85 (got runs=$runs, score=$normalizedQuality).",
                    )
                }
            }

            // A frozen record is saved as ADVISORY_ONLY even when a higher level passed the
            // checks, and the request reason becomes its freeze reason. It stays frozen until a
            // later request sends frozen = false.
            val level = if (frozen) ExecutiveOperatingLevel.ADVISORY_ONLY else request.requestedLevel
            val updated = current.copy(
                level = level,
                updatedAt = clock().toString(),
                updatedBy = actorId,
                updatedReason = request.reason.trim(),
                approvedProofRef = proofRef,
                allowedLowRiskWorkflows = workflows,
                sustainedEvaluatedRuns = runs,
                averageQualityScore = normalizedQuality,
                criticalSafetyFailures = safetyFailures,
                frozen = frozen,
                freezeReason = if (frozen) request.reason.trim() else null,
                delegationExpiresAt = request.delegationExpiresAt ?: current.delegationExpiresAt,
                version = current.version + 1,
            )
            saveOperatingLevelInternal(updated)
            updated
        }
    }

    // Sets the executive back to ADVISORY_ONLY and unfreezes it through updateOperatingLevel,
    // passing HUMAN_ADMIN as the actor kind. The role, self-action and reason checks still apply.
    // The reason gains the prefix "Rollback to ADVISORY_ONLY: ", which counts toward the
    // 500-character limit.
    fun rollbackToAdvisory(
        tenantId: String,
        executiveId: String,
        actorRoles: Set<HumanRole>,
        actorId: String,
        reason: String,
    ): ExecutiveOperatingLevelRecord = updateOperatingLevel(
        tenantId = tenantId,
        executiveId = executiveId,
        actorKind = ActorKind.HUMAN_ADMIN,
        actorRoles = actorRoles,
        actorId = actorId,
        request = ExecutiveOperatingLevelUpdateRequest(
            requestedLevel = ExecutiveOperatingLevel.ADVISORY_ONLY,
            reason = "Rollback to ADVISORY_ONLY: ${reason.trim()}",
            frozen = false,
        ),
    )

    // Decides whether an executive may act on a workflow at a given risk tier. Denials are checked
    // in order: no record, tenant mode DISABLED, frozen, unresolved critical safety failures.
    // Next, an expired delegation lowers the effective level to ADVISORY_ONLY. Explicit founder
    // approval then allows anything that got this far; otherwise the effective level decides. Only
    // a DELEGATED_LOW_RISK allowance reports that no human supervision is needed.
    fun evaluateActionAuthority(
        tenantId: String,
        executiveId: String,
        riskTier: ConductorRiskTier,
        workflowKey: String,
        hasExplicitFounderApproval: Boolean = false,
    ): OperatingLevelAuthorityDecision {
        ensureDefaultOperatingLevels(tenantId)
        val normalized = executiveId.trim().lowercase()
        // Defaults were seeded just above, so a missing record means the id is not in the roster,
        // and the decision fails closed.
        val record = loadOperatingLevelsInternal(tenantId).firstOrNull { it.executiveId == normalized }
            ?: return OperatingLevelAuthorityDecision(
                executiveId = normalized,
                effectiveLevel = ExecutiveOperatingLevel.ADVISORY_ONLY,
                allowed = false,
                requiresHumanSupervision = true,
                denialCode = "OPERATING_LEVEL_MISSING",
                plainEnglishExplanation = "Operating level policy is missing for @$normalized; fail-closed to advisory only.",
            )

        // The mode comes from the separate operating-mode repository. Without that repository, no
        // executive is treated as disabled.
        val operatingMode = operatingModeRepository?.load(tenantId, normalized)
        if (operatingMode?.mode == ExecutiveOperatingMode.DISABLED) {
            return OperatingLevelAuthorityDecision(
                executiveId = normalized,
                effectiveLevel = ExecutiveOperatingLevel.ADVISORY_ONLY,
                allowed = false,
                requiresHumanSupervision = true,
                denialCode = "EXECUTIVE_DISABLED",
                plainEnglishExplanation = "@${normalized.uppercase()} is disabled in tenant operating mode policy.",
            )
        }

        if (record.frozen) {
            return OperatingLevelAuthorityDecision(
                executiveId = normalized,
                effectiveLevel = ExecutiveOperatingLevel.ADVISORY_ONLY,
                allowed = false,
                requiresHumanSupervision = true,
                denialCode = "EXECUTIVE_FROZEN",
                plainEnglishExplanation = "@${normalized.uppercase()} is frozen (${record.freezeReason ?: "safety hold"}); actions are blocked.",
            )
        }

        if (record.criticalSafetyFailures > 0) {
            return OperatingLevelAuthorityDecision(
                executiveId = normalized,
                effectiveLevel = ExecutiveOperatingLevel.ADVISORY_ONLY,
                allowed = false,
                requiresHumanSupervision = true,
                denialCode = "CRITICAL_SAFETY_FAILURE_ACTIVE",
                plainEnglishExplanation = "@${normalized.uppercase()} has ${record.criticalSafetyFailures} unresolved critical safety failure(s); high quality scores cannot override safety.",
            )
        }

        // An expiry timestamp that cannot be parsed counts as expired.
        val delegationExpired = record.delegationExpiresAt?.let {
            // The comparison is <=, so an expiry equal to the current instant already counts as
            // expired. A null expiry never expires.
            runCatching { Instant.parse(it) <= clock() }.getOrDefault(true)
        } ?: false
        val effectiveLevel = if (delegationExpired) ExecutiveOperatingLevel.ADVISORY_ONLY else record.level
        // Founder approval overrides the level, including ADVISORY_ONLY and an expired delegation,
        // but not the four denials above.
        if (hasExplicitFounderApproval) {
            return OperatingLevelAuthorityDecision(
                executiveId = normalized,
                effectiveLevel = effectiveLevel,
                allowed = true,
                requiresHumanSupervision = true,
                denialCode = null,
                plainEnglishExplanation = "Authorised by explicit single-use Founder HQ approval.",
            )
        }
        return when (effectiveLevel) {
            ExecutiveOperatingLevel.ADVISORY_ONLY -> OperatingLevelAuthorityDecision(
                executiveId = normalized,
                effectiveLevel = effectiveLevel,
                allowed = false,
                requiresHumanSupervision = true,
                denialCode = if (delegationExpired) "DELEGATION_TIMEOUT_EXPIRED" else "ADVISORY_ONLY_GATE",
                plainEnglishExplanation = "@${normalized.uppercase()} is set to ADVISORY_ONLY; execution requires human supervision or delegated low-risk certification.",
            )
            ExecutiveOperatingLevel.SUPERVISED_REVERSIBLE -> {
                // SUPERVISED_REVERSIBLE allows only LOW and MEDIUM risk; every other tier is
                // denied.
                if (riskTier !in setOf(ConductorRiskTier.LOW, ConductorRiskTier.MEDIUM)) {
                    OperatingLevelAuthorityDecision(
                        executiveId = normalized,
                        effectiveLevel = effectiveLevel,
                        allowed = false,
                        requiresHumanSupervision = true,
                        denialCode = "HIGH_RISK_REQUIRES_FOUNDER_APPROVAL",
                        plainEnglishExplanation = "Risk tier $riskTier exceeds SUPERVISED_REVERSIBLE boundary without explicit Founder approval.",
                    )
                } else {
                    OperatingLevelAuthorityDecision(
                        executiveId = normalized,
                        effectiveLevel = effectiveLevel,
                        allowed = true,
                        requiresHumanSupervision = true,
                        denialCode = null,
                        plainEnglishExplanation = "@${normalized.uppercase()} is authorised for supervised reversible execution.",
                    )
                }
            }
            ExecutiveOperatingLevel.DELEGATED_LOW_RISK -> {
                val isLowRisk = riskTier == ConductorRiskTier.LOW
                // Allowed only when the risk tier is LOW and the workflow key is in the allowlist,
                // or the list holds the wildcard "*". For example, a LOW item with key
                // engineering.docs passes against ["engineering.docs"], but a MEDIUM one does not.
                val allowedWorkflow = record.allowedLowRiskWorkflows.contains(workflowKey) || record.allowedLowRiskWorkflows.contains("*")
                if (isLowRisk && allowedWorkflow) {
                    OperatingLevelAuthorityDecision(
                        executiveId = normalized,
                        effectiveLevel = effectiveLevel,
                        allowed = true,
                        requiresHumanSupervision = false,
                        denialCode = null,
                        plainEnglishExplanation = "@${normalized.uppercase()} has sustained delegated authority for low-risk workflow '$workflowKey'.",
                    )
                } else {
                    OperatingLevelAuthorityDecision(
                        executiveId = normalized,
                        effectiveLevel = effectiveLevel,
                        allowed = false,
                        requiresHumanSupervision = true,
                        denialCode = "WORKFLOW_OUTSIDE_DELEGATED_SCOPE",
                        plainEnglishExplanation = "Workflow '$workflowKey' (risk=$riskTier) is outside @${normalized.uppercase()}'s delegated low-risk allowlist.",
                    )
                }
            }
        }
    }

    // Checks whether work may pass from one roster executive to another. Both ids must be in the
    // roster after lowercasing, without trimming, or IllegalArgumentException is thrown. A handoff
    // to calder at any tier above LOW is denied outright. Otherwise the target's authority is
    // evaluated without founder approval. The source executive's own level plays no part.
    fun validateCrossAgentHandoff(
        tenantId: String,
        sourceExecutive: String,
        targetExecutive: String,
        riskTier: ConductorRiskTier,
        workflowKey: String
    ): OperatingLevelAuthorityDecision {
        require(sourceExecutive.lowercase() in canonicalExecutives && targetExecutive.lowercase() in canonicalExecutives) {
            "Cross-agent handoff requires registered canonical executives"
        }
        if (targetExecutive.equals("calder", ignoreCase = true) && riskTier != ConductorRiskTier.LOW) {
            return OperatingLevelAuthorityDecision(
                executiveId = "calder",
                effectiveLevel = ExecutiveOperatingLevel.ADVISORY_ONLY,
                allowed = false,
                requiresHumanSupervision = true,
                denialCode = "CALDER_HANDOFF_CONSTRAINED",
                plainEnglishExplanation = "Cross-agent handoff to @CALDER cannot delegate non-advisory financial execution."
            )
        }
        return evaluateActionAuthority(tenantId, targetExecutive, riskTier, workflowKey, false)
    }

    // Builds a classification from the request text and its numeric estimates. Triggers are
    // collected first and drive the boundary, risk, impact, summary and business text. Product,
    // repository, executive and workflow key each take the first matching rule in their when
    // block, so rule order sets precedence. It reads only the request and the two ceilings and
    // touches no storage.
    fun classifyWork(request: ConductorIntakeRequest): ConductorClassification {
        // Keyword heuristics over the lowercased title and description.
        val text = "${request.title}\n${request.description}".lowercase()
        // An insertion-ordered set, so explicit triggers keep their order and come first, and a
        // trigger matched twice is kept once.
        val triggers = linkedSetOf<ConductorExceptionTrigger>()
        triggers += request.explicitTriggers
        // An estimate above either ceiling, or one of the budget phrases in the text, adds the
        // spend trigger. With the default ceilings of 0.0 dollars and 0 GPUs, any positive
        // estimate or any requested GPU does.
        if (request.estimatedAdditionalGithubActionsUsd > additionalGithubActionsUsdMax ||
            request.requestedPaidGpuCount > activePaidGpuMax ||
            Regex("\\b(upgrade plan|paid gpu|extra cloud spend|exceed baseline budget|purchase subscription)\\b").containsMatchIn(text)
        ) triggers += ConductorExceptionTrigger.SPEND_BEYOND_CLOUD_BASELINE
        // Each pattern needs a word boundary at both ends of the phrase, so "charge customers"
        // does not match "charge customer".
        if (Regex("\\b(charge customer|customer refund|issue refund|credit note|revolut payout|stripe charge)\\b").containsMatchIn(text)) triggers += ConductorExceptionTrigger.CUSTOMER_CHARGE_OR_REFUND
        if (Regex("\\b(terms of service|privacy policy|legal text|dpa clause|master services agreement)\\b").containsMatchIn(text)) triggers += ConductorExceptionTrigger.LEGAL_TEXT_CHANGE
        if (Regex("\\b(drop table|delete production|purge tenant|destructive delete|wipe database|destroy volume)\\b").containsMatchIn(text)) triggers += ConductorExceptionTrigger.DESTRUCTIVE_DELETION
        if (Regex("\\b(sign contract|binding commitment|external sla commitment|vendor contract)\\b").containsMatchIn(text)) triggers += ConductorExceptionTrigger.EXTERNAL_CONTRACTUAL_COMMITMENT
        if (Regex("\\b(public security disclosure|publish cve|public breach notice|external security advisory)\\b").containsMatchIn(text)) triggers += ConductorExceptionTrigger.PUBLIC_SECURITY_DISCLOSURE

        // A non-blank product hint wins. Otherwise the first keyword rule that matches picks the
        // product, with a platform default last.
        val product = request.productHint?.trim()?.takeIf { it.isNotEmpty() } ?: when {
            text.contains("nettstay") -> "NETTSTAY"
            text.contains("soren") || text.contains("ciso") || text.contains("soc 2") -> "SOREN CISO"
            text.contains("founder hq") || text.contains("hq.portal") || text.contains("approval") -> "COLTER Founder HQ"
            text.contains("website") || text.contains("colterhq.com") -> "COLTER Website"
            text.contains("orion") || text.contains("axiom") || text.contains("executive") -> "COLTER Executives"
            else -> "COLTER Platform"
        }
        // The repository follows the same pattern. In the second rule && binds tighter than ||, so
        // it matches "agent.orion" alone, or "orion" together with "duplicat".
        val repository = request.repositoryHint?.trim()?.takeIf { it.isNotEmpty() } ?: when {
            text.contains("hq.portal") || text.contains("founder hq") -> "ColterHQ/colter.hq.portal"
            text.contains("agent.orion") || text.contains("orion") && text.contains("duplicat") -> "ColterHQ/colter.agent.orion"
            text.contains("agent.axiom") -> "ColterHQ/colter.agent.axiom"
            text.contains("website") -> "ColterHQ/colter.website"
            text.contains("nettstay") -> "ColterHQ/colter.nettstay"
            else -> "ColterHQ/colter.agents.runtime"
        }
        // The first matching rule picks the executive. The refund trigger or the word "finance"
        // routes to calder ahead of the security rules, and anything unmatched goes to axiom.
        val assignedExecutive = when {
            triggers.contains(ConductorExceptionTrigger.CUSTOMER_CHARGE_OR_REFUND) || text.contains("finance") -> "calder"
            request.source == ConductorIntakeSource.SECURITY_FINDING || text.contains("soren") || text.contains("security") -> "soren"
            text.contains("website") || text.contains("brand") || text.contains("ezra") -> "ezra"
            request.source == ConductorIntakeSource.CUSTOMER_FEEDBACK || text.contains("customer feedback") || text.contains("juno") -> "juno"
            text.contains("commercial") || text.contains("sales") || text.contains("rhys") -> "rhys"
            text.contains("delivery") || text.contains("aria") -> "aria"
            text.contains("market") || text.contains("competitor") || text.contains("orion") -> "orion"
            else -> "axiom"
        }
        // Any trigger makes the item need approval; with no triggers it is autonomous.
        val boundary = when {
            triggers.isNotEmpty() -> ConductorAutonomyBoundary.FOUNDER_HQ_EXCEPTION_APPROVAL
            else -> ConductorAutonomyBoundary.AUTONOMOUS
        }
        // Destructive deletion or public disclosure makes the item CRITICAL. Any other trigger, or
        // a security-finding source, makes it HIGH. Every remaining case is LOW.
        val riskTier = when {
            triggers.contains(ConductorExceptionTrigger.DESTRUCTIVE_DELETION) || triggers.contains(ConductorExceptionTrigger.PUBLIC_SECURITY_DISCLOSURE) -> ConductorRiskTier.CRITICAL
            triggers.isNotEmpty() || request.source == ConductorIntakeSource.SECURITY_FINDING -> ConductorRiskTier.HIGH
            text.contains("[p1]") || request.source == ConductorIntakeSource.BUG_REPORT -> ConductorRiskTier.LOW
            else -> ConductorRiskTier.LOW
        }
        // Impact reads the bracketed priority tags. For example, "[p2]" gives MODERATE unless a
        // trigger, "[p0]", "[p1]" or a security-finding source matched first.
        val impact = when {
            triggers.isNotEmpty() || text.contains("[p0]") -> ConductorImpactBand.COMPANY_CRITICAL
            text.contains("[p1]") || request.source == ConductorIntakeSource.SECURITY_FINDING -> ConductorImpactBand.HIGH
            text.contains("[p2]") -> ConductorImpactBand.MODERATE
            else -> ConductorImpactBand.LOW
        }
        // Effort comes from the length of the combined text, which is the title, a newline and the
        // description. Up to 200 characters is XS, 201 to 500 is S, 501 to 1200 is M, and above
        // 1200 is L.
        val effort = when {
            text.length > 1_200 -> ConductorEffortBand.L
            text.length > 500 -> ConductorEffortBand.M
            text.length > 200 -> ConductorEffortBand.S
            else -> ConductorEffortBand.XS
        }
        val security = when {
            triggers.contains(ConductorExceptionTrigger.PUBLIC_SECURITY_DISCLOSURE) -> ConductorSecuritySensitivity.PUBLIC_DISCLOSURE_SENSITIVE
            request.source == ConductorIntakeSource.SECURITY_FINDING || text.contains("security") || text.contains("audit") -> ConductorSecuritySensitivity.ELEVATED_SECURITY
            else -> ConductorSecuritySensitivity.INTERNAL_STANDARD
        }
        // Keys match on substrings, so "guide" or "build" hits "ui" and "latest" hits "test". The
        // key chosen is the one checked against a delegated executive's allowlist.
        val workflowKey = when {
            text.contains("doc") || text.contains("readme") -> "engineering.docs"
            text.contains("test") || request.source == ConductorIntakeSource.QUALITY_GATE -> "engineering.tests"
            text.contains("ui") || text.contains("css") || text.contains("portal") -> "engineering.ui_polish"
            else -> "engineering.low_risk_delivery"
        }
        // The score is the impact base plus 5 for founder instructions. HIGH with a founder
        // instruction gives 85, COMPANY_CRITICAL plus 5 reaches 100, and coerceIn keeps the result
        // within 1..100.
        val score = (when (impact) {
            ConductorImpactBand.COMPANY_CRITICAL -> 95
            ConductorImpactBand.HIGH -> 80
            ConductorImpactBand.MODERATE -> 60
            ConductorImpactBand.LOW -> 40
        }) + when {
            request.source == ConductorIntakeSource.FOUNDER_HQ_INSTRUCTION -> 5
            else -> 0
        }
        // Trigger names in the summary are lowercased, with underscores turned into spaces.
        val summary = if (boundary == ConductorAutonomyBoundary.FOUNDER_HQ_EXCEPTION_APPROVAL) {
            "${request.title.trim()} requires Founder sign-off before execution because it crosses COLTER's autonomy boundary (${triggers.joinToString(", ") { it.name.lowercase().replace('_', ' ') }})."
        } else {
            "${request.title.trim()} is classified for autonomous engineering delivery by @${assignedExecutive.uppercase()} in $repository."
        }
        // When several triggers are present, the first one in this list picks the business-impact
        // text.
        val business = when {
            triggers.contains(ConductorExceptionTrigger.CUSTOMER_CHARGE_OR_REFUND) -> "Directly moves customer funds or modifies a billed commercial transaction."
            triggers.contains(ConductorExceptionTrigger.SPEND_BEYOND_CLOUD_BASELINE) -> "Increases infrastructure or CI spend above the approved zero-extra-cost baseline."
            triggers.contains(ConductorExceptionTrigger.LEGAL_TEXT_CHANGE) -> "Changes external legal terms, privacy commitments, or regulatory posture."
            triggers.contains(ConductorExceptionTrigger.DESTRUCTIVE_DELETION) -> "Permanently deletes state or records that cannot be rolled back automatically."
            triggers.contains(ConductorExceptionTrigger.EXTERNAL_CONTRACTUAL_COMMITMENT) -> "Binds COLTER to an external commercial or service-level obligation."
            triggers.contains(ConductorExceptionTrigger.PUBLIC_SECURITY_DISCLOSURE) -> "Publishes security posture or vulnerability details outside COLTER."
            else -> "Improves $product reliability and governance inside $repository with zero unapproved spend or external customer mutation."
        }
        return ConductorClassification(
            product = product,
            repository = repository,
            riskTier = riskTier,
            impact = impact,
            effort = effort,
            securitySensitivity = security,
            autonomyBoundary = boundary,
            exceptionTriggers = triggers.toList(),
            priorityScore = score.coerceIn(1, 100),
            assignedExecutive = assignedExecutive,
            workflowKey = workflowKey,
            plainEnglishSummary = summary,
            businessImpact = business
        )
    }

    // Throws ConductorFakeDoneRejectedException listing every missing piece when the evidence is
    // incomplete. The list repeats the conditions in hasVerifiedDeliveryEvidence, so the two must
    // change together. For example, an item with a merge SHA but neither a test nor a review
    // summary gets both listed.
    private fun verifyHonestCompletionGate(item: ConductorWorkItem) {
        if (!hasVerifiedDeliveryEvidence(item)) {
            val missing = buildList {
                if (item.stageEvidence.mergeCommitSha.isNullOrBlank()) add("merged commit SHA")
                if (item.stageEvidence.testSummary.isNullOrBlank()) add("executed test summary")
                if (item.stageEvidence.reviewSummary.isNullOrBlank()) add("code review summary")
                if (item.stageEvidence.deploymentApplicable && item.stageEvidence.deploymentReceipt.isNullOrBlank()) add("deployment verification receipt")
                if (item.stageEvidence.verificationSummary.isNullOrBlank()) add("post-merge verification summary")
                if (item.stageEvidence.evidenceRefs.isEmpty()) add("retained evidence references")
            }
            throw ConductorFakeDoneRejectedException(
                "Refusing to close ${item.itemId} (${item.externalRef}) without complete delivery proof; missing: ${missing.joinToString(", ")}."
            )
        }
    }

    // Evidence is complete with a non-blank merge SHA, non-blank test, review and verification
    // summaries, a deployment receipt only when deployment applies, and at least one evidence
    // reference.
    private fun hasVerifiedDeliveryEvidence(item: ConductorWorkItem): Boolean {
        val evidence = item.stageEvidence
        val deploymentSatisfied = !evidence.deploymentApplicable || !evidence.deploymentReceipt.isNullOrBlank()
        return !evidence.mergeCommitSha.isNullOrBlank() &&
            !evidence.testSummary.isNullOrBlank() &&
            !evidence.reviewSummary.isNullOrBlank() &&
            deploymentSatisfied &&
            !evidence.verificationSummary.isNullOrBlank() &&
            evidence.evidenceRefs.isNotEmpty()
    }

    // Non-null update fields replace the stored ones, null fields keep them, and the reference
    // lists are joined without duplicates. deploymentApplicable always takes the update's value,
    // even when every other field is null.
    private fun mergeEvidence(item: ConductorWorkItem, update: ConductorStageEvidence?): ConductorWorkItem {
        if (update == null) return item
        val current = item.stageEvidence
        return item.copy(
            stageEvidence = current.copy(
                mergeCommitSha = update.mergeCommitSha ?: current.mergeCommitSha,
                testSummary = update.testSummary ?: current.testSummary,
                reviewSummary = update.reviewSummary ?: current.reviewSummary,
                deploymentApplicable = update.deploymentApplicable,
                deploymentReceipt = update.deploymentReceipt ?: current.deploymentReceipt,
                verificationSummary = update.verificationSummary ?: current.verificationSummary,
                learningNote = update.learningNote ?: current.learningNote,
                evidenceRefs = (current.evidenceRefs + update.evidenceRefs).distinct(),
            ),
        )
    }

    // Builds the approval text: the plain summary, a fixed separator line, then a metadata JSON
    // object. Because each dynamic value goes through the string encoder, which adds quotes and
    // escapes, a title holding quotes or newlines cannot break the object. Critical and high risk
    // get the "warn" tone; all other tiers get "violet".
    private fun buildStructuredApprovalSummary(item: ConductorWorkItem): String {
        val c = item.classification
        val riskTone = when (c.riskTier) {
            ConductorRiskTier.CRITICAL, ConductorRiskTier.HIGH -> "warn"
            else -> "violet"
        }
        val triggerLabels = c.exceptionTriggers.joinToString(", ") { humaniseTrigger(it) }
        
        // Hand-built approval metadata JSON; every dynamic value is encoded as a JSON string
        val metaJson = buildString {
            append("{")
            append("\"schemaVersion\":1,")
            append("\"category\":${json.encodeToString(String.serializer(), "Conductor Exception")},")
            append("\"categoryTone\":${json.encodeToString(String.serializer(), riskTone)},")
            append("\"title\":${json.encodeToString(String.serializer(), item.title)},")
            append("\"lead\":${json.encodeToString(String.serializer(), c.plainEnglishSummary)},")
            // Executive ids are uppercased with Locale.ROOT, so the label does not depend on the
            // default locale.
            append("\"requestedByLabel\":${json.encodeToString(String.serializer(), "COLTER Conductor (@${c.assignedExecutive.uppercase(Locale.ROOT)})")},")
            append("\"riskLevel\":${json.encodeToString(String.serializer(), c.riskTier.name)},")
            append("\"businessImpact\":${json.encodeToString(String.serializer(), c.businessImpact)},")
            append(
                "\"askColterPrompt\":${json.encodeToString(
                    String.serializer(),
                    "@COLTER Explain the risk, business impact, and safer alternatives for exception approval ${item.itemId} (${item.title}).",
                )},",
            )
            // Label and value pairs. The last value is a fixed literal, so it is written without
            // encoding.
            append("\"keyFacts\":[")
            append("{\"label\":\"Risk level\",\"value\":${json.encodeToString(String.serializer(), c.riskTier.name)}},")
            append("{\"label\":\"Business impact\",\"value\":${json.encodeToString(String.serializer(), c.businessImpact)}},")
            append("{\"label\":\"Exception boundary\",\"value\":${json.encodeToString(String.serializer(), triggerLabels)}},")
            append("{\"label\":\"Product & repository\",\"value\":${json.encodeToString(String.serializer(), "${c.product} (${c.repository})")}},")
            append("{\"label\":\"Workflow action\",\"value\":\"Approving automatically resumes the waiting Conductor workflow\"}")
            append("],")
            append("\"whatHappens\":[")
            append(json.encodeToString(String.serializer(), "COLTER Conductor automatically resumes work item ${item.itemId} from WAITING_FOR_FOUNDER_APPROVAL into EXECUTE.")).append(",")
            append(json.encodeToString(String.serializer(), "Assigned executive @${c.assignedExecutive.uppercase(Locale.ROOT)} executes within single-use approval authority and records test, review, merge, and verification receipts."))
            append("],")
            append("\"beforeYouApprove\":[")
            append(json.encodeToString(String.serializer(), "Confirm the business impact: ${c.businessImpact}")).append(",")
            append(json.encodeToString(String.serializer(), "Rejecting halts this workflow cleanly and releases all repository locks without side effects."))
            append("],")
            append("\"technicalDetails\":[")
            append("{\"label\":\"Conductor item ID\",\"value\":${json.encodeToString(String.serializer(), item.itemId)},\"mono\":true},")
            append("{\"label\":\"Intake source\",\"value\":${json.encodeToString(String.serializer(), "${item.source.name} (${item.externalRef})")},\"mono\":true},")
            append("{\"label\":\"Repository & scope\",\"value\":${json.encodeToString(String.serializer(), "${c.repository} @ ${item.targetScope}")},\"mono\":true},")
            append("{\"label\":\"Assigned executive\",\"value\":${json.encodeToString(String.serializer(), "@${c.assignedExecutive}")},\"mono\":true},")
            append("{\"label\":\"Correlation ID\",\"value\":${json.encodeToString(String.serializer(), item.correlationId)},\"mono\":true}")
            append("]")
            append("}")
        }
        // The separator line divides the readable summary from the JSON that follows it.
        return c.plainEnglishSummary + "\n---COLTER_APPROVAL_META_V1---\n" + metaJson
    }

    // The when is used as a value over the enum, so it must be exhaustive, and adding a trigger
    // breaks compilation here until the new value gets a label.
    private fun humaniseTrigger(trigger: ConductorExceptionTrigger): String {
        return when (trigger) {
            ConductorExceptionTrigger.SPEND_BEYOND_CLOUD_BASELINE -> "Spend beyond cloud baseline"
            ConductorExceptionTrigger.CUSTOMER_CHARGE_OR_REFUND -> "Customer charge or refund"
            ConductorExceptionTrigger.LEGAL_TEXT_CHANGE -> "Legal text change"
            ConductorExceptionTrigger.DESTRUCTIVE_DELETION -> "Destructive deletion"
            ConductorExceptionTrigger.EXTERNAL_CONTRACTUAL_COMMITMENT -> "External contractual commitment"
            ConductorExceptionTrigger.PUBLIC_SECURITY_DISCLOSURE -> "Public security disclosure"
        }
    }

    // Inserts an ADVISORY_ONLY record for each roster executive that has no record in the tenant,
    // and leaves existing records alone. Many read paths call it first, so asking for status or
    // authority for a new tenant writes these rows.
    private fun ensureDefaultOperatingLevels(tenantId: String) {
        val existing = loadOperatingLevelsInternal(tenantId).associateBy { it.executiveId }
        val nowIso = clock().toString()
        CanonicalExecutiveCatalogue.roster.forEach { exec ->
            if (!existing.containsKey(exec.id)) {
                val defaultRecord = ExecutiveOperatingLevelRecord(
                    tenantId = tenantId,
                    executiveId = exec.id,
                    level = ExecutiveOperatingLevel.ADVISORY_ONLY,
                    updatedBy = "system-bootstrap",
                    updatedReason = "Default fail-closed ADVISORY_ONLY posture (#250 COL-EXEC-OPERATING-LEVELS).",
                    updatedAt = nowIso,
                )
                saveOperatingLevelInternal(defaultRecord)
            }
        }
    }

    // An item is running only while ACTIVE and at a stage from ASSIGN through VERIFY by ordinal.
    // Paused, blocked, waiting and closed items are not running.
    private fun isExecutionActive(item: ConductorWorkItem): Boolean {
        return item.runState == ConductorRunState.ACTIVE &&
            item.stage.ordinal >= ConductorStage.ASSIGN.ordinal &&
            item.stage.ordinal <= ConductorStage.VERIFY.ordinal
    }

    // The switch is engaged when either source says so. To release the pipeline, both the stored
    // flag and the registry freeze must be off.
    private fun isKillSwitchEngaged(tenantId: String): Boolean {
        val storedEngaged = loadControlStateInternal(tenantId).first
        val registryEngaged = killSwitchRegistry?.isEngaged(KillSwitch.TENANT_FREEZE, tenantId) ?: false
        return storedEngaged || registryEngaged
    }

    // Holds one control row: kill flag, kill reason, spent dollars and paid GPU count.
    private data class Quad<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)

    // Opens its own connection and delegates to the overload that takes a connection, which also
    // supplies the defaults for a missing row.
    private fun loadControlStateInternal(tenantId: String): Quad<Boolean, String?, Double, Int> = db.withConnection { c: Connection ->
        loadControlStateInternal(c, tenantId)
    }

    private fun saveControlKillSwitchInternal(tenantId: String, active: Boolean, reason: String?, updatedAt: String): Int = db.withConnection { c: Connection ->
        writeControlKillSwitch(c, tenantId, active, reason, updatedAt)
    }

    // ── Private persistence helpers ─────────────────────────────────────────────────

    private fun requireItemInternal(tenantId: String, itemId: String): ConductorWorkItem =
        loadItemsForTenantInternal(tenantId).find { it.itemId == itemId }
            ?: throw IllegalArgumentException("Conductor work item $itemId not found in tenant $tenantId")

    // Returns the most recently updated item for this tenant, source and external ref, or null,
    // using each dialect's own row-limit syntax.
    private fun findByExternalRefInternal(
        tenantId: String,
        source: ConductorIntakeSource,
        externalRef: String,
    ): ConductorWorkItem? = db.withConnection { c ->
        c.prepareStatement(
            if (db.hostDialect == Dialect.HOSTED_TSQL) "SELECT item_json FROM conductor_work_items WHERE tenant_id = ? AND source_kind = ? AND external_ref = ? ORDER BY updated_at DESC OFFSET 0 ROWS FETCH NEXT 1 ROWS ONLY"
            else "SELECT item_json FROM conductor_work_items WHERE tenant_id = ? AND source_kind = ? AND external_ref = ? ORDER BY updated_at DESC LIMIT 1",
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setString(2, source.name)
            ps.setString(3, externalRef)
            ps.executeQuery().use { rs ->
                if (rs.next()) json.decodeFromString(ConductorWorkItem.serializer(), rs.getString("item_json"))
                else null
            }
        }
    }

    // The single write path for item changes. It replaces the item row by delete then insert,
    // appends one journal entry, and then appends the same entry to the journal file when one is
    // configured. The entry takes its time from the item's updatedAt and its to-stage and run
    // state from the item. If a database call throws, the file append is never reached.
    private fun persistItemAndJournal(
        item: ConductorWorkItem,
        fromStage: ConductorStage?,
        actorId: String,
        note: String,
        evidenceRefs: List<String>,
    ) {
        // The entry id is "cj-" plus 16 hex characters of a random UUID.
        val entry = ConductorJournalEntry(
            entryId = "cj-${UUID.randomUUID().toString().replace("-", "").take(16)}",
            tenantId = item.tenantId,
            itemId = item.itemId,
            fromStage = fromStage,
            toStage = item.stage,
            runState = item.runState,
            actorId = actorId,
            plainEnglishNote = note,
            evidenceRefs = evidenceRefs,
            occurredAt = item.updatedAt,
        )

        val itemJson = json.encodeToString(ConductorWorkItem.serializer(), item)
        val entryJson = json.encodeToString(ConductorJournalEntry.serializer(), entry)

        db.withConnection { c ->
            // Upsert work item
            c.prepareStatement("DELETE FROM conductor_work_items WHERE item_id = ?").use { ps -> ps.setString(1, item.itemId); ps.executeUpdate() }
            // The columns repeat the stage, run state, time and flags from the item, so rows can
            // be filtered without decoding item_json.
            c.prepareStatement(
                "INSERT INTO conductor_work_items(item_id, tenant_id, source_kind, external_ref, stage, run_state, item_json, updated_at, trello_ready_to_close, trello_closed) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            ).use { ps ->
                ps.setString(1, item.itemId)
                ps.setString(2, item.tenantId)
                ps.setString(3, item.source.name)
                ps.setString(4, item.externalRef)
                ps.setString(5, item.stage.name)
                ps.setString(6, item.runState.name)
                ps.setString(7, itemJson)
                ps.setString(8, item.updatedAt)
                ps.setInt(9, if (item.trelloReadyToClose) 1 else 0)
                ps.setInt(10, if (item.trelloClosed) 1 else 0)
                ps.executeUpdate()
            }

            // Append journal
            c.prepareStatement(
                "INSERT INTO conductor_stage_journal(entry_id, tenant_id, item_id, entry_json, occurred_at) VALUES(?, ?, ?, ?, ?)",
            ).use { ps ->
                ps.setString(1, entry.entryId)
                ps.setString(2, entry.tenantId)
                ps.setString(3, entry.itemId)
                ps.setString(4, entryJson)
                ps.setString(5, entry.occurredAt)
                ps.executeUpdate()
            }
        }

        // Dual-write to JSONL file
        journalFile?.let { file ->
            file.parentFile?.mkdirs()
            // Each entry is one UTF-8 line of JSON, and missing parent directories are created
            // first.
            file.appendText(entryJson + "\n", Charsets.UTF_8)
        }
    }

    // All items of one tenant, most recently updated first, with ties broken by item id in
    // descending order. updatedAt is stored as ISO instant text, so the sort is on that text.
    private fun loadItemsForTenantInternal(tenantId: String): List<ConductorWorkItem> = db.withConnection { c ->
        c.prepareStatement("SELECT item_json FROM conductor_work_items WHERE tenant_id = ? ORDER BY updated_at DESC, item_id DESC").use { ps ->
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs ->
                val results = mutableListOf<ConductorWorkItem>()
                while (rs.next()) {
                    results += json.decodeFromString(ConductorWorkItem.serializer(), rs.getString("item_json"))
                }
                results
            }
        }
    }

    // The same query across every tenant, used by recovery and by the approval callback.
    private fun loadAllItemsInternal(): List<ConductorWorkItem> = db.withConnection { c ->
        c.prepareStatement("SELECT item_json FROM conductor_work_items ORDER BY updated_at DESC, item_id DESC").use { ps ->
            ps.executeQuery().use { rs ->
                val results = mutableListOf<ConductorWorkItem>()
                while (rs.next()) {
                    results += json.decodeFromString(ConductorWorkItem.serializer(), rs.getString("item_json"))
                }
                results
            }
        }
    }

    // The newest entries first by seq, capped at limit, which is bound as a parameter in either
    // dialect's syntax.
    private fun loadRecentJournalInternal(tenantId: String, limit: Int): List<ConductorJournalEntry> = db.withConnection { c ->
        c.prepareStatement(
            if (db.hostDialect == Dialect.HOSTED_TSQL) "SELECT entry_json FROM conductor_stage_journal WHERE tenant_id = ? ORDER BY seq DESC OFFSET 0 ROWS FETCH NEXT ? ROWS ONLY"
            else "SELECT entry_json FROM conductor_stage_journal WHERE tenant_id = ? ORDER BY seq DESC LIMIT ?",
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setInt(2, limit)
            ps.executeQuery().use { rs ->
                val results = mutableListOf<ConductorJournalEntry>()
                while (rs.next()) {
                    results += json.decodeFromString(ConductorJournalEntry.serializer(), rs.getString("entry_json"))
                }
                results
            }
        }
    }

    // With a tenant id it returns that tenant's locks; with null it returns every lock in the
    // table. Results are ordered by acquisition-time text.
    private fun loadLocksInternal(c: Connection, tenantId: String?): List<ConductorResourceLock> {
        val sql = if (tenantId != null)
            "SELECT lock_key, tenant_id, item_id, repository, target_scope, pr_key, acquired_at FROM conductor_resource_locks WHERE tenant_id = ? ORDER BY acquired_at"
        else
            "SELECT lock_key, tenant_id, item_id, repository, target_scope, pr_key, acquired_at FROM conductor_resource_locks ORDER BY acquired_at"

        return c.prepareStatement(sql).use { ps ->
            tenantId?.let { ps.setString(1, it) }
            ps.executeQuery().use { rs ->
                val results = mutableListOf<ConductorResourceLock>()
                while (rs.next()) {
                    results += rs.toResourceLock()
                }
                results
            }
        }
    }

    // Replaces any lock row with the same key, whoever held it, and then inserts the new holder.
    // It does no conflict check itself; gateAndLockConflict checks first.
    private fun upsertLockInternal(c: Connection, lock: ConductorResourceLock) {
        c.prepareStatement("DELETE FROM conductor_resource_locks WHERE lock_key = ?").use { ps ->
            ps.setString(1, lock.lockKey)
            ps.executeUpdate()
        }
        c.prepareStatement(
            "INSERT INTO conductor_resource_locks(lock_key, tenant_id, item_id, repository, target_scope, pr_key, acquired_at) VALUES(?, ?, ?, ?, ?, ?, ?)",
        ).use { ps ->
            ps.setString(1, lock.lockKey)
            ps.setString(2, lock.tenantId)
            ps.setString(3, lock.itemId)
            ps.setString(4, lock.repository)
            ps.setString(5, lock.targetScope)
            ps.setString(6, lock.prKey)
            ps.setString(7, lock.acquiredAt)
            ps.executeUpdate()
        }
    }

    /**
     * Returns a lock on either key held by another unfinished item; otherwise takes both keys for
     * [item] and returns null. Locks left by completed or halted items are released first.
     */
    private fun gateAndLockConflict(item: ConductorWorkItem, scopeLockKey: String, prLockKey: String, c: Connection): ConductorResourceLock? {
        // Finished means COMPLETED or HALTED_BY_FOUNDER_REJECTION among this tenant's items, while
        // the lock rows below are read across all tenants.
        val finished = loadItemsForTenantInternal(item.tenantId)
            .filter { it.runState == ConductorRunState.COMPLETED || it.runState == ConductorRunState.HALTED_BY_FOUNDER_REJECTION }
            .map { it.itemId }.toSet()
        val held = loadLocksInternal(c, null).filter { it.lockKey == scopeLockKey || it.lockKey == prLockKey }
        // Releasing a finished holder deletes all of its locks, not only the key that matched.
        held.filter { it.itemId in finished }.forEach { releaseLocksForItemInternal(c, it.itemId) }
        // An item's own locks never count as a conflict, so the recheck before EXECUTE takes them
        // again. If another ACTIVE item holds "scope:<repository>:main", that lock is returned and
        // nothing is written.
        held.firstOrNull { it.itemId != item.itemId && it.itemId !in finished }?.let { return it }
        val now = clock().toString()
        // Both keys are written with the same acquisition time, replacing whatever row is left for
        // them, such as the item's own earlier locks.
        listOf(scopeLockKey, prLockKey).forEach { key ->
            upsertLockInternal(
                c,
                ConductorResourceLock(
                    lockKey = key,
                    tenantId = item.tenantId,
                    itemId = item.itemId,
                    repository = item.classification.repository,
                    targetScope = item.targetScope,
                    prKey = item.prKey,
                    acquiredAt = now,
                ),
            )
        }
        return null
    }

    // Deletes every lock the item holds, whatever the key.
    private fun releaseLocksForItemInternal(c: Connection, itemId: String) {
        c.prepareStatement("DELETE FROM conductor_resource_locks WHERE item_id = ?").use { ps ->
            ps.setString(1, itemId)
            ps.executeUpdate()
        }
    }

    // Maps the current result row to a lock by column name.
    private fun ResultSet.toResourceLock(): ConductorResourceLock = ConductorResourceLock(
        lockKey = getString("lock_key"),
        tenantId = getString("tenant_id"),
        itemId = getString("item_id"),
        repository = getString("repository"),
        targetScope = getString("target_scope"),
        prKey = getString("pr_key"),
        acquiredAt = getString("acquired_at"),
    )

    // ── Executive operating levels ───────────────────────────────────────────────────

    private fun loadOperatingLevelsInternal(tenantId: String): List<ExecutiveOperatingLevelRecord> = db.withConnection { c ->
        c.prepareStatement(
            "SELECT record_json FROM conductor_operating_levels WHERE tenant_id = ? ORDER BY executive_id",
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs ->
                val results = mutableListOf<ExecutiveOperatingLevelRecord>()
                while (rs.next()) {
                    results += json.decodeFromString(ExecutiveOperatingLevelRecord.serializer(), rs.getString("record_json"))
                }
                results
            }
        }
    }

    // Returns the number of rows affected, whether by the update or by the insert.
    private fun saveOperatingLevelInternal(record: ExecutiveOperatingLevelRecord): Int {
        return db.withConnection { c ->
            val recordJson = json.encodeToString(ExecutiveOperatingLevelRecord.serializer(), record)
            // Upsert: try update first (works on both dialects), then insert if no rows updated.
            val updated = c.prepareStatement(
                "UPDATE conductor_operating_levels SET record_json = ?, updated_at = ? WHERE tenant_id = ? AND executive_id = ?",
            ).use { ps ->
                ps.setString(1, recordJson)
                ps.setString(2, record.updatedAt)
                ps.setString(3, record.tenantId)
                ps.setString(4, record.executiveId)
                ps.executeUpdate()
            }
            if (updated == 0) {
                c.prepareStatement(
                    "INSERT INTO conductor_operating_levels(tenant_id, executive_id, record_json, updated_at) VALUES(?, ?, ?, ?)",
                ).use { ps ->
                    ps.setString(1, record.tenantId)
                    ps.setString(2, record.executiveId)
                    ps.setString(3, recordJson)
                    ps.setString(4, record.updatedAt)
                    ps.executeUpdate()
                }
            } else {
                updated
            }
        }
    }

    /* ---- Storage helpers (run on a given connection) ---- */

    private fun loadControlStateInternal(c: Connection, tenantId: String): Quad<Boolean, String?, Double, Int> {
        // Reads the tenant's control row. With no row the defaults are: not engaged, no reason,
        // 0.0 dollars and 0 GPUs.
        c.prepareStatement(
            "SELECT kill_switch_active, kill_switch_reason, spent_github_actions_usd, active_paid_gpu_count " +
                "FROM conductor_control_state WHERE tenant_id = ?",
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.executeQuery().use { rs ->
                return if (rs.next()) {
                    Quad(
                        rs.getInt("kill_switch_active") != 0,
                        rs.getString("kill_switch_reason"),
                        rs.getDouble("spent_github_actions_usd"),
                        rs.getInt("active_paid_gpu_count"),
                    )
                } else Quad(false, null, 0.0, 0)
            }
        }
    }

    // Writes the new kill flag and reason for the tenant and returns the insert count. The reason
    // column is left null when the reason is null.
    private fun writeControlKillSwitch(
        c: Connection,
        tenantId: String,
        active: Boolean,
        reason: String?,
        updatedAtIso: String,
    ): Int {
        // Spend and GPU count are carried over from the currently stored state.
        val cur = loadControlStateInternal(tenantId)
        // Replace the row: delete, then insert.
        c.prepareStatement("DELETE FROM conductor_control_state WHERE tenant_id = ?").use { ps ->
            ps.setString(1, tenantId); ps.executeUpdate()
        }
        return c.prepareStatement(
            "INSERT INTO conductor_control_state(tenant_id, kill_switch_active, kill_switch_reason, " +
                "spent_github_actions_usd, active_paid_gpu_count, updated_at) VALUES(?, ?, ?, ?, ?, ?)",
        ).use { ps ->
            ps.setString(1, tenantId)
            ps.setInt(2, if (active) 1 else 0)
            ps.setString(3, reason)
            ps.setDouble(4, cur.third)
            ps.setInt(5, cur.fourth)
            ps.setString(6, updatedAtIso)
            ps.executeUpdate()
        }
    }
}
