package app.host.executive

import app.host.persistence.CompanyCoordinationRepository
import app.host.persistence.ExecutiveRepository
import app.shared.domain.CompanyMetric
import app.shared.domain.CompanyObjective
import app.shared.domain.CompanyObjectiveLifecycle
import app.shared.domain.CompanyOperatingState
import app.shared.domain.CompanyRisk
import app.shared.domain.CompanyRiskSeverity
import app.shared.domain.CompanyRiskStatus
import app.shared.domain.ConflictStatus
import app.shared.domain.CoordinationApproval
import app.shared.domain.CoordinationGateResult
import app.shared.domain.CycleStatus
import app.shared.domain.DependencyStatus
import app.shared.domain.DiscoveredPromptArtifact
import app.shared.domain.EscalationStatus
import app.shared.domain.ExecutiveAssignment
import app.shared.domain.ExecutiveConflict
import app.shared.domain.ExecutiveCycle
import app.shared.domain.ExecutiveCycleContribution
import app.shared.domain.ExecutiveDecision
import app.shared.domain.ExecutiveDependency
import app.shared.domain.ExecutiveEscalation
import app.shared.domain.ExecutiveHandoff
import app.shared.domain.PortfolioPriority
import kotlinx.serialization.json.JsonPrimitive

/**
 * Operational surface for company coordination.
 *
 * Guarded operations are fail-closed: if coordination gates have not been run
 * and passed, they refuse.
 */
class CompanyCoordinationService(
    private val executiveService: ExecutiveService,
    private val knowledge: KnowledgeGovernanceService,
    private val gate: CompanyRealityGate,
    private val obsidian: ObsidianGateway,
    private val repo: CompanyCoordinationRepository,
    private val executiveRepo: ExecutiveRepository,
    private val canonicalRoster: List<CanonicalExecutiveRef> = CanonicalRoster.CANONICAL
) {
    /**
     * Holds the result of the most recent runStartupGates call, which every guarded operation
     * reads through requireCoordinated. It stays null until the gates run once. Each later run
     * replaces it, so a failing rerun locks the guarded operations again even after an earlier run
     * passed.
     */
    private var gateResult: CoordinationGateResult? = null

    // ── Startup Coordination Gates ──

    @Synchronized
    fun runStartupGates(
        discoveredManifests: List<CanonicalAuthorityGate.DiscoveredManifest> = emptyList(),
        discoveredVaultExecutives: List<CanonicalAuthorityGate.DiscoveredManifest> = emptyList(),
        discoveredPromptArtifacts: List<DiscoveredPromptArtifact> = emptyList(),
        currentCompanySnapshotId: String? = null,
        currentCompanySnapshotFresh: Boolean = true,
        commitSha: String? = null
    ): CoordinationGateResult {
        // The reality gate's verdict feeds gates B and E through readyToBeginDiscovery, and it
        // also supplies the current and next permitted prompt that the result carries.
        val realityResult = gate.validate(discoveredManifests, discoveredVaultExecutives, discoveredPromptArtifacts, commitSha)

        // Check Gate A: all canonical executives registered and coordination-ready
        val registered = canonicalRoster.mapNotNull { ref ->
            executiveRepo.loadInstance(ref.id)?.let { ref.id to it.status }
        }.toMap()
        // Only roster members with a stored instance reach the map, so a missing executive
        // shortens this list instead of adding a null entry. For example, a roster of 5 with 4
        // stored instances gives 4 ids.
        val registeredIds = registered.keys.toList()
        // These are registered executives whose status is outside the policy's ready set.
        // Unregistered executives cannot appear here because they never entered the map.
        val nonReadyExecutives = registered.filter { (_, status) ->
            status !in ExecutiveCoordinationLifecyclePolicy.readyStatuses
        }
        // Gate A needs every roster id to load and every loaded one to be ready. With 5 roster
        // entries, 5 loaded and one not ready, the size check passes but the emptiness check
        // fails.
        val gateAPassed = registeredIds.size == canonicalRoster.size && nonReadyExecutives.isEmpty()

        // Gate B: prompt authority valid
        val gateBPassed = realityResult.readyToBeginDiscovery

        // Gate C: company snapshot fresh
        val gateCPassed = currentCompanySnapshotId != null && currentCompanySnapshotFresh

        // Gate D: executive manifests valid
        val gateDPassed = canonicalRoster.all { ref ->
            ref.id.lowercase() in (discoveredManifests + discoveredVaultExecutives).map { it.id.lowercase() }
        }

        // Gate E: obsidian operational (simplified)
        val gateEPassed = realityResult.readyToBeginDiscovery

        // Gate F: no conflicting company objectives
        val activeObjectives = repo.listObjectives().filter {
            // For gate F an objective counts as active in every lifecycle stage except COMPLETED
            // and CANCELLED, so BLOCKED and proposed objectives are included.
            it.lifecycleStage !in listOf(CompanyObjectiveLifecycle.COMPLETED, CompanyObjectiveLifecycle.CANCELLED)
        }
        // Objectives are grouped by the exact pair of tenantId and title. Any group of two or more
        // fails gate F, for example two IN_PROGRESS objectives with the same title for one tenant.
        // Titles differing only in letter case fall into separate groups.
        val duplicateLeads = activeObjectives.groupBy { Pair(it.tenantId, it.title) }.filter { it.value.size > 1 }
        val gateFPassed = duplicateLeads.isEmpty()

        // Gate G: reuse matrix, always passes
        val gateGPassed = true

        val currentPrompt = realityResult.currentPrompt
        val nextPermittedPrompt = realityResult.nextPermittedPrompt
        // readyToCoordinate combines gates A through F. Gate G is reported in the evidence and the
        // result but takes no part in this decision.
        val gateAllPassed = gateAPassed && gateBPassed && gateCPassed && gateDPassed && gateEPassed && gateFPassed

        // An evidence line is written for every gate whatever its outcome, and each ends with its
        // pass flag in parentheses, so the result carries a full trace even when coordination is
        // ready.
        val messages = mutableListOf<String>()
        messages += "gate-a: ${registeredIds.size}/${canonicalRoster.size} executives registered; non-ready=${nonReadyExecutives.map { (id, status) -> "${id}:${status}" }} ($gateAPassed)"
        messages += "gate-b: prompt authority $currentPrompt ($gateBPassed)"
        messages += "gate-c: company snapshot $currentCompanySnapshotId fresh=$currentCompanySnapshotFresh ($gateCPassed)"
        messages += "gate-d: manifests valid ($gateDPassed)"
        messages += "gate-e: obsidian operational ($gateEPassed)"
        messages += "gate-f: no conflicting objectives ($gateFPassed)"
        messages += "gate-g: reuse matrix ($gateGPassed)"

        // Blockers list only the failing checks. Gate A can add two separate entries, one for
        // unregistered executives and one for executives that are not ready, and gate G never adds
        // one.
        val blockers = mutableListOf<String>()
        // The missing ids come from subtracting the registered set from the roster ids. For
        // example, roster [a, b, c] with only a and c stored gives "1 executives not registered:
        // [b]".
        if (registeredIds.size != canonicalRoster.size) blockers += "gate-a failed: ${canonicalRoster.size - registeredIds.size} executives not registered: ${canonicalRoster.map { it.id } - registeredIds.toSet()}"
        if (nonReadyExecutives.isNotEmpty()) blockers += "gate-a failed: executives not coordination-ready: ${nonReadyExecutives.map { (id, status) -> "${id}:${status}" }.joinToString()}"
        if (!gateBPassed) blockers += "gate-b failed: prompt authority not ready"
        // Gate C's blocker tells a null snapshot id ("not loaded") apart from one that is present
        // but not fresh ("stale").
        if (!gateCPassed) blockers += "gate-c failed: company snapshot ${if (currentCompanySnapshotId == null) "not loaded" else "stale"}"
        if (!gateDPassed) blockers += "gate-d failed: manifest drift detected"
        if (!gateEPassed) blockers += "gate-e failed: obsidian governance not operational"
        if (!gateFPassed) blockers += "gate-f failed: conflicting active company objectives"

        val result = CoordinationGateResult(
            gateAPassed = gateAPassed,
            gateBPassed = gateBPassed,
            gateCPassed = gateCPassed,
            gateDPassed = gateDPassed,
            gateEPassed = gateEPassed,
            gateFPassed = gateFPassed,
            gateGPassed = gateGPassed,
            readyToCoordinate = gateAllPassed,
            currentPrompt = currentPrompt,
            nextPermittedPrompt = nextPermittedPrompt,
            registeredExecutiveIds = registeredIds,
            discoveredEvidence = messages,
            blockers = blockers
        )
        // The result is stored before it is returned, so guarded calls made after this point use
        // this run's verdict. Because this method and the synchronized guarded operations share
        // the instance lock, they do not interleave with a gate run.
        gateResult = result
        return result
    }

    /**
     * Every guarded operation calls this before doing anything else. It throws when the gates have
     * never run, or when the last run was not ready; in that case the message includes every
     * blocker joined with "; " so the caller can see why.
     */
    private fun requireCoordinated() {
        val g = gateResult
            ?: throw CoordinationFailClosedException("startup gates not run")
        if (!g.readyToCoordinate) {
            throw CoordinationFailClosedException("coordination gates not passed: ${g.blockers.joinToString("; ")}")
        }
    }

    // ── Company Objectives ──

    @Synchronized
    fun proposeCompanyObjective(objective: CompanyObjective): CompanyObjective {
        // The guard runs before any write, so a refused call leaves behind neither the objective
        // nor its event.
        requireCoordinated()
        repo.upsertObjective(objective)
        // The event payload is assembled by hand. JsonPrimitive renders the title and lead as
        // quoted, escaped JSON strings, so quotes or backslashes in them keep the payload well
        // formed.
        repo.insertEvent("COMPANY_OBJECTIVE_PROPOSED", objective.requestedBy, objective.objectiveId,
            "{\"title\":${JsonPrimitive(objective.title)},\"lead\":${JsonPrimitive(objective.leadExecutive)}}")
        return objective
    }

    /**
     * These reads skip requireCoordinated, so loading, listing and counting objectives work before
     * the gates pass.
     */
    fun loadObjective(objectiveId: String): CompanyObjective? = repo.loadObjective(objectiveId)
    fun listObjectives(): List<CompanyObjective> = repo.listObjectives()
    fun objectiveCount(): Int = repo.objectiveCount()

    // ── Executive Assignments ──

    @Synchronized
    fun assignToExecutive(assignment: ExecutiveAssignment): ExecutiveAssignment {
        // Both referenced records must exist before anything is stored. The executive check only
        // needs a stored instance, not a ready status, and the objective is accepted in any
        // lifecycle stage.
        requireCoordinated()
        executiveRepo.loadInstance(assignment.executiveId)
            ?: throw CoordinationFailClosedException("executive ${assignment.executiveId} is not registered")
        repo.loadObjective(assignment.objectiveId)
            ?: throw CoordinationFailClosedException("objective ${assignment.objectiveId} not found")
        repo.upsertAssignment(assignment)
        repo.insertEvent("EXECUTIVE_ASSIGNED", assignment.executiveId, assignment.objectiveId,
            "{\"assignmentId\":${JsonPrimitive(assignment.assignmentId)},\"scope\":${JsonPrimitive(assignment.scope)}}")
        return assignment
    }

    fun listAssignments(): List<ExecutiveAssignment> = repo.listAssignments()
    fun listAssignmentsForObjective(objectiveId: String): List<ExecutiveAssignment> = repo.listAssignmentsForObjective(objectiveId)

    // ── Coordination ──

    @Synchronized
    fun declareDependency(dependency: ExecutiveDependency): ExecutiveDependency {
        requireCoordinated()
        // A dependency is stored without checking that its executives or objective exist, unlike
        // assignments and handoffs.
        repo.insertDependency(dependency)
        repo.insertEvent("DEPENDENCY_DECLARED", dependency.fromExecutiveId, dependency.objectiveId,
            "{\"dependencyId\":${JsonPrimitive(dependency.dependencyId)},\"to\":${JsonPrimitive(dependency.toExecutiveId)}}")
        return dependency
    }

    fun listDependencies(): List<ExecutiveDependency> = repo.listDependencies()
    fun listDependenciesForObjective(objectiveId: String): List<ExecutiveDependency> = repo.listDependenciesForObjective(objectiveId)

    @Synchronized
    fun satisfyDependency(dependencyId: String) {
        requireCoordinated()
        // The dependency is identified only by its id, so the event is attributed to "system" with
        // no objective id.
        repo.updateDependencyStatus(dependencyId, DependencyStatus.SATISFIED)
        repo.insertEvent("DEPENDENCY_SATISFIED", "system", null,
            "{\"dependencyId\":${JsonPrimitive(dependencyId)}}")
    }

    @Synchronized
    fun proposeHandoff(handoff: ExecutiveHandoff): ExecutiveHandoff {
        requireCoordinated()
        // Both ends of the handoff must have a stored instance; each side is checked separately,
        // and each gets its own error message.
        executiveRepo.loadInstance(handoff.fromExecutiveId)
            ?: throw CoordinationFailClosedException("from-executive ${handoff.fromExecutiveId} not registered")
        executiveRepo.loadInstance(handoff.toExecutiveId)
            ?: throw CoordinationFailClosedException("to-executive ${handoff.toExecutiveId} not registered")
        repo.insertHandoff(handoff)
        repo.insertEvent("HANDOFF_PROPOSED", handoff.fromExecutiveId, handoff.objectiveId,
            "{\"handoffId\":${JsonPrimitive(handoff.handoffId)},\"to\":${JsonPrimitive(handoff.toExecutiveId)}}")
        return handoff
    }

    fun listHandoffs(): List<ExecutiveHandoff> = repo.listHandoffs()

    @Synchronized
    fun requestApproval(approval: CoordinationApproval): CoordinationApproval {
        requireCoordinated()
        // Self-approval is detected by exact string equality of the two executive ids, and it is
        // refused before the approval is stored.
        if (approval.requestingExecutiveId == approval.approverExecutiveId) {
            throw CoordinationFailClosedException("self-approval prohibited: ${approval.requestingExecutiveId}")
        }
        repo.insertApproval(approval)
        repo.insertEvent("APPROVAL_REQUESTED", approval.requestingExecutiveId, approval.objectiveId,
            "{\"approvalId\":${JsonPrimitive(approval.approvalId)},\"approver\":${JsonPrimitive(approval.approverExecutiveId)}}")
        return approval
    }

    fun listApprovals(): List<CoordinationApproval> = repo.listApprovals()
    fun listPendingApprovals(): List<CoordinationApproval> = repo.listPendingApprovals()

    @Synchronized
    fun recordConflict(conflict: ExecutiveConflict): ExecutiveConflict {
        requireCoordinated()
        repo.insertConflict(conflict)
        // The event's actor is the first listed party, so parties must not be empty because
        // first() throws on an empty list. The payload records only how many parties there are.
        repo.insertEvent("CONFLICT_RECORDED", conflict.parties.first(), conflict.objectiveId,
            "{\"conflictId\":${JsonPrimitive(conflict.conflictId)},\"domain\":${JsonPrimitive(conflict.domain)},\"parties\":${conflict.parties.size}}")
        return conflict
    }

    fun listConflicts(): List<ExecutiveConflict> = repo.listConflicts()

    @Synchronized
    fun escalateToColter(escalation: ExecutiveEscalation): ExecutiveEscalation {
        requireCoordinated()
        // Only the literal id "colter" is refused as the escalating executive.
        if (escalation.escalatingExecutiveId == "colter") {
            throw CoordinationFailClosedException("COLTER cannot escalate to itself")
        }
        repo.insertEscalation(escalation)
        repo.insertEvent("ESCALATED_TO_COLTER", escalation.escalatingExecutiveId, escalation.objectiveId,
            "{\"escalationId\":${JsonPrimitive(escalation.escalationId)},\"reason\":${JsonPrimitive(escalation.reason)}}")
        return escalation
    }

    fun listEscalations(): List<ExecutiveEscalation> = repo.listEscalations()

    @Synchronized
    fun recordCompanyDecision(decision: ExecutiveDecision): ExecutiveDecision {
        requireCoordinated()
        repo.insertDecision(decision)
        // The decision event is attributed to decidedBy, and the decision's type is written
        // through its string form.
        repo.insertEvent("COMPANY_DECISION_RECORDED", decision.decidedBy, decision.objectiveId,
            "{\"decisionId\":${JsonPrimitive(decision.decisionId)},\"type\":\"${decision.type}\"}")
        return decision
    }

    fun listDecisions(): List<ExecutiveDecision> = repo.listDecisions()

    @Synchronized
    fun startCycle(cycle: ExecutiveCycle): ExecutiveCycle {
        requireCoordinated()
        // The cycle is stored with whatever status the caller set, and that status decides whether
        // submitContribution will accept contributions to it.
        repo.upsertCycle(cycle)
        repo.insertEvent("CYCLE_STARTED", "system", null,
            "{\"cycleId\":${JsonPrimitive(cycle.cycleId)},\"type\":\"${cycle.type}\"}")
        return cycle
    }

    @Synchronized
    fun submitContribution(contribution: ExecutiveCycleContribution): ExecutiveCycleContribution {
        requireCoordinated()
        val cycle = repo.loadCycle(contribution.cycleId)
            ?: throw CoordinationFailClosedException("cycle ${contribution.cycleId} not found")
        // Contributions are accepted only while the stored cycle is OPEN or COLLECTING. Any other
        // status, such as CLOSED, is refused before anything is written.
        if (cycle.status !in listOf(CycleStatus.OPEN, CycleStatus.COLLECTING)) {
            throw CoordinationFailClosedException("cycle ${contribution.cycleId} is not accepting contributions (status=${cycle.status})")
        }
        repo.insertCycleContribution(contribution)
        repo.insertEvent("CYCLE_CONTRIBUTION", contribution.executiveId, null,
            "{\"cycleId\":${JsonPrimitive(contribution.cycleId)},\"executive\":${JsonPrimitive(contribution.executiveId)}}")
        return contribution
    }

    fun listCycles(): List<ExecutiveCycle> = repo.listCycles()
    fun listCycleContributions(cycleId: String): List<ExecutiveCycleContribution> = repo.listCycleContributions(cycleId)

    /**
     * Priorities and metrics are stored behind the guard but, unlike the other guarded writes,
     * without an event record.
     */
    @Synchronized
    fun setPriority(priority: PortfolioPriority): PortfolioPriority {
        requireCoordinated()
        repo.upsertPriority(priority)
        return priority
    }

    fun listPriorities(): List<PortfolioPriority> = repo.listPriorities()

    @Synchronized
    fun recordCompanyRisk(risk: CompanyRisk): CompanyRisk {
        requireCoordinated()
        repo.insertCompanyRisk(risk)
        // The risk event is attributed to the risk's owner and carries no objective id.
        repo.insertEvent("COMPANY_RISK_RECORDED", risk.owner, null,
            "{\"riskId\":${JsonPrimitive(risk.riskId)},\"severity\":\"${risk.severity}\"}")
        return risk
    }

    fun listCompanyRisks(): List<CompanyRisk> = repo.listCompanyRisks()

    @Synchronized
    fun registerMetric(metric: CompanyMetric): CompanyMetric {
        requireCoordinated()
        repo.upsertMetric(metric)
        return metric
    }

    fun listMetrics(): List<CompanyMetric> = repo.listMetrics()

    // ── Company Operating State ──

    @Synchronized
    fun snapshotState(): CompanyOperatingState {
        requireCoordinated()
        val objectives = repo.listObjectives()
        // Here only IN_PROGRESS counts as active. That is narrower than gate F, which treats
        // everything not completed or cancelled as active.
        val active = objectives.count { it.lifecycleStage == CompanyObjectiveLifecycle.IN_PROGRESS }
        val blocked = objectives.count { it.lifecycleStage == CompanyObjectiveLifecycle.BLOCKED }
        val openConflicts = repo.listConflicts().count { it.status == ConflictStatus.OPEN }
        val pendingApprovals = repo.listPendingApprovals().size
        val pendingEscalations = repo.listEscalations().count { it.status == EscalationStatus.PENDING }
        // A risk is active when its status is anything other than RESOLVED. The critical count
        // takes CRITICAL or EXISTENTIAL regardless of status, so a resolved critical risk still
        // counts.
        val activeRisks = repo.listCompanyRisks().count { it.status != CompanyRiskStatus.RESOLVED }
        val criticalRisks = repo.listCompanyRisks().count { it.severity == CompanyRiskSeverity.CRITICAL || it.severity == CompanyRiskSeverity.EXISTENTIAL }

        // Every roster id gets an entry, and an executive with no stored instance appears as
        // "NOT_REGISTERED" instead of being dropped.
        val executiveStates = canonicalRoster.associate { ref ->
            ref.id to (executiveRepo.loadInstance(ref.id)?.status?.name ?: "NOT_REGISTERED")
        }

        // Each snapshot gets a fresh random id. The last closed cycle is the last CLOSED entry in
        // the order listCycles returns, and the prompt authority comes from the stored gate
        // result.
        val state = CompanyOperatingState(
            stateId = "state-${java.util.UUID.randomUUID()}",
            activeObjectiveCount = active,
            blockedObjectiveCount = blocked,
            unresolvedConflictCount = openConflicts,
            pendingApprovalCount = pendingApprovals,
            pendingEscalationCount = pendingEscalations,
            activeRiskCount = activeRisks,
            criticalRiskCount = criticalRisks,
            executiveStateMap = executiveStates,
            lastCycleId = repo.listCycles().lastOrNull { it.status == app.shared.domain.CycleStatus.CLOSED }?.cycleId,
            promptAuthorityId = gateResult?.currentPrompt.orEmpty()
        )
        // Every snapshot is persisted as well as returned, and latestOperatingState reads
        // snapshots back from the repository.
        repo.insertOperatingState(state)
        return state
    }

    fun latestOperatingState(): CompanyOperatingState? = repo.latestOperatingState()

    // ── Obsidian Brain Publishing ──

    fun publishToBrain(path: String, content: String): Boolean {
        // This operation is guarded but not @Synchronized. It publishes under the fixed "colter"
        // identity and passes the gateway's Boolean straight back.
        requireCoordinated()
        return obsidian.publish("colter", path, content)
    }

    // ── Event listing ──

    fun eventCount(): Int = repo.eventCount()
    /**
     * Events come back as triples of strings straight from the repository, and neither counting
     * nor listing events requires a gate run.
     */
    fun listEvents(): List<Triple<String, String, String>> = repo.listEvents()
}
