/*
 * Validates payloads before they are appended to the company ledger, scores objectives into work
 * bands, and folds objectives, ledger events, executive inputs and runtime instances into one
 * workspace view. State is rebuilt by replay: latest keeps the last payload per id, so the events
 * list must be oldest first for both validatePayload and workspace. workspace filters the ledger
 * to one tenant and data mode, works out each visible objective's blocked flag from its own open
 * payloads, and passes that flag to priority. Callers supply the clock, the event history and the
 * approver check, so results depend only on the arguments.
 */
package app.shared.domain

import kotlinx.datetime.Instant

/**
 * Pure rules of the company operating system: which ledger payloads may be recorded, how objectives
 * are prioritised, and how the workspace is projected from objectives, ledger events and executive
 * inputs. Nothing here performs I/O.
 */
object CompanyOperatingPolicy {

    /** Checks every readiness proof must report; a proof missing one is refused. */
    val REQUIRED_READINESS_CHECKS: Set<String> = setOf("build", "tests", "security-scan", "deployed-source-match", "health")

    /**
     * Objectives in these stages are inactive: priority puts them in MONITOR and reports their
     * score as 0, whatever their factors or blockers.
     */
    private val terminalObjectiveStages = setOf(CompanyObjectiveLifecycle.COMPLETED, CompanyObjectiveLifecycle.CANCELLED)

    /**
     * Refuses a payload that may not be appended to the ledger (IllegalArgumentException).
     * [verifyApproverAuthority] must throw unless the caller is the founder; it is invoked for every
     * founder decision that is being resolved.
     */
    fun validatePayload(
        payload: CompanyOperatingPayload,
        events: List<CompanyOperatingEvent>,
        objectiveId: String?,
        now: Instant,
        approvalRequiredActions: List<String>,
        systemAuthored: Boolean = false,
        verifyApproverAuthority: () -> Unit,
    ) {
        // System-authored payloads skip the evidence rule; otherwise the list must be non-empty
        // and every ref non-blank, so listOf("ok", " ") is refused.
        fun requireEvidence(refs: List<String>) {
            require(systemAuthored || (refs.isNotEmpty() && refs.all { it.isNotBlank() })) { "Company records require evidence" }
        }
        when (payload) {
            is CompanyOperatingPayload.Decision -> {
                require(payload.decisionId.isNotBlank() && payload.question.isNotBlank() && payload.recommendation.isNotBlank()) {
                    "A decision needs an id, a question and a recommendation"
                }
                requireEvidence(payload.evidenceRefs)
                // Replays all earlier Decision payloads and keeps the last one per decisionId,
                // which is the decision's current state.
                val previous = latest<CompanyOperatingPayload.Decision>(events) { it.decisionId }[payload.decisionId]
                // Once a decision leaves PENDING, nothing more may be recorded under its id;
                // re-recording a still-PENDING decision is allowed.
                require(previous == null || previous.status == FounderDecisionState.PENDING) { "Decision ${payload.decisionId} is already resolved" }
                // Only a resolving payload needs an outcome and the approver check, and the
                // approver check runs last, so a malformed resolution fails on content before
                // authority is asked.
                if (payload.status != FounderDecisionState.PENDING) {
                    // A governed action can never be recorded as already approved: it must be raised PENDING first.
                    require(previous != null || payload.action == null || payload.action !in approvalRequiredActions) {
                        "Action ${payload.action} requires founder approval; record the decision as PENDING first"
                    }
                    require(!payload.outcome.isNullOrBlank()) { "A resolved decision needs its outcome" }
                    verifyApproverAuthority()
                }
            }
            is CompanyOperatingPayload.Conflict -> {
                require(payload.conflictId.isNotBlank() && payload.issue.isNotBlank()) { "A conflict needs an id and an issue" }
                // A single position is not a conflict; at least two executives must each state
                // one.
                require(payload.positions.size >= 2) { "A conflict needs the positions of at least two executives" }
                requireEvidence(payload.evidenceRefs)
                val previous = latest<CompanyOperatingPayload.Conflict>(events) { it.conflictId }[payload.conflictId]
                // An open conflict may be re-recorded any number of times, but once its latest
                // version carries a resolution the id is closed.
                require(previous?.resolution == null) { "Conflict ${payload.conflictId} is already resolved" }
            }
            is CompanyOperatingPayload.Dependency -> {
                require(payload.fromExecutive.isNotBlank() && payload.toExecutive.isNotBlank() && payload.fromExecutive != payload.toExecutive) {
                    "A dependency joins two different executives"
                }
                requireEvidence(payload.evidenceRefs)
                // Marking a dependency satisfied removes an edge, so only a new or still-open
                // dependency is checked for cycles.
                if (!payload.satisfied) {
                    // The edge being replaced is left out so that re-recording the same
                    // dependencyId is not counted against itself.
                    val open = latest<CompanyOperatingPayload.Dependency>(events) { it.dependencyId }.values
                        .filter { !it.satisfied && it.dependencyId != payload.dependencyId }
                    // from waits on to; if to already reaches from through open edges, adding this
                    // edge closes a loop. Example: open A→B exists, new B→A asks reaches(open, A,
                    // B), which is true, so it is refused.
                    require(!reaches(open, payload.toExecutive, payload.fromExecutive)) {
                        "Dependency cycle rejected: ${payload.fromExecutive} cannot depend on ${payload.toExecutive}"
                    }
                }
            }
            is CompanyOperatingPayload.Handoff -> {
                require(payload.sourceExecutive.isNotBlank() && payload.targetExecutive.isNotBlank() &&
                    payload.sourceExecutive != payload.targetExecutive) { "A handoff joins two different executives" }
                requireEvidence(payload.evidenceRefs)
            }
            is CompanyOperatingPayload.Readiness -> {
                val proof = payload.proof
                require(payload.executiveId.isNotBlank() && proof.sourceCommit.isNotBlank() && proof.verifiedBy.isNotBlank()) {
                    "Readiness needs an executive, a source commit and a verifier"
                }
                // Only the presence of the five check names is enforced; extra checks are allowed
                // and failing values are accepted here, which workspace later reports as MISMATCH.
                require(proof.checks.keys.containsAll(REQUIRED_READINESS_CHECKS)) {
                    "Readiness proof is missing checks: ${REQUIRED_READINESS_CHECKS - proof.checks.keys}"
                }
                // A proof verified exactly at now is accepted.
                require(proof.verifiedAt <= now) { "Readiness cannot be verified in the future" }
                requireEvidence(proof.evidenceRefs)
            }
            is CompanyOperatingPayload.Prioritisation -> {
                // Prioritisation is the only payload that must be recorded against an objective,
                // because workspace looks its factors up by objectiveId.
                require(objectiveId != null) { "Prioritisation belongs to an objective" }
                val f = payload.factors
                // Each factor must be within 1..5 inclusive, so a 0 or a 6 in any one of them
                // refuses the whole payload.
                require(listOf(f.impact, f.urgency, f.confidence, f.effort).all { it in 1..5 }) { "Priority factors are scored 1 to 5" }
                requireEvidence(payload.evidenceRefs)
            }
            is CompanyOperatingPayload.NativeActivity ->
                require(systemAuthored) { "Native activity is observed from executive systems, not recorded by hand" }
            is CompanyOperatingPayload.History ->
                require(systemAuthored) { "Historical reconciliation is not appendable" }
            is CompanyOperatingPayload.Review ->
                require(payload.periodEnd >= payload.periodStart) { "A review period must not end before it starts" }
        }
    }

    /** Work priority of one objective; blocked and inactive objectives are banded first. */
    fun priority(objective: CompanyObjective, factors: CompanyPriorityFactors?, blocked: Boolean): CompanyWorkPriority {
        // Base score from the declared priority alone; with no factors a HIGH objective scores
        // exactly 70 and lands in NOW.
        val base = when (objective.priority) {
            CompanyPriority.CRITICAL -> 90
            CompanyPriority.HIGH -> 70
            CompanyPriority.MEDIUM -> 50
            CompanyPriority.LOW -> 30
        }
        // Factors (1-5) move the score: impact and urgency raise it, low confidence and high effort lower it.
        val factorScore = factors?.let { ((it.impact + it.urgency) * 10 + it.confidence * 4 - it.effort * 4).coerceIn(0, 100) }
        // Factors are averaged with the base. Example: HIGH (70) with impact 5, urgency 4,
        // confidence 3, effort 2 gives 90+12-8=94, so (70+94)/2=82. Within 1..5 the factor score
        // ranges from 4 to 116, and coerceIn caps the top at 100.
        val score = if (factorScore == null) base else (base + factorScore) / 2
        // Checked before the blocked flag, so a completed or cancelled objective with open
        // blockers is still MONITOR, not BLOCKED.
        val inactive = objective.lifecycleStage in terminalObjectiveStages || objective.archivedAt != null
        val band = when {
            inactive -> CompanyWorkBand.MONITOR
            // BLOCKED comes from either the caller's flag (open ledger payloads) or the
            // objective's own lifecycle stage.
            blocked || objective.lifecycleStage == CompanyObjectiveLifecycle.BLOCKED -> CompanyWorkBand.BLOCKED
            // Thresholds apply to the averaged score: MEDIUM without factors (50) is NEXT, LOW
            // without factors (30) is LATER.
            score >= 70 -> CompanyWorkBand.NOW
            score >= 45 -> CompanyWorkBand.NEXT
            else -> CompanyWorkBand.LATER
        }
        // Example result: "Launch: HIGH priority, no evidenced priority factors; score 70".
        val why = buildString {
            append("${objective.title}: ${objective.priority} priority")
            if (factors != null) append(", impact ${factors.impact}, urgency ${factors.urgency}, confidence ${factors.confidence}, effort ${factors.effort}")
            else append(", no evidenced priority factors")
            when (band) {
                CompanyWorkBand.BLOCKED -> append("; blocked by an open dependency, conflict or founder decision")
                CompanyWorkBand.MONITOR -> append("; ${objective.lifecycleStage.name.lowercase()}, monitored only")
                else -> append("; score $score")
            }
        }
        // Inactive objectives report score 0 so they never outrank active work, though the band
        // already sorts them apart.
        return CompanyWorkPriority(objective.objectiveId, objective.leadExecutive, band, if (inactive) 0 else score, why)
    }

    /** Projects the workspace from the tenant's objectives, ledger, native handoffs and executive runtime state. */
    fun workspace(
        tenantId: String,
        mode: CompanyDataMode,
        inputs: List<CompanyExecutiveInput>,
        objectives: List<CompanyObjective>,
        events: List<CompanyOperatingEvent>,
        nativeHandoffs: List<CompanyOperatingEvent>,
        instances: List<ExecutiveInstance>,
        deployedSource: String,
        deployedImage: String,
        now: Instant,
    ): CompanyWorkspace {
        // Only this tenant and data mode's events feed the projection; the events passed in are
        // assumed oldest first.
        val scoped = events.filter { it.tenantId == tenantId && it.dataMode == mode }
        val decisions = latest<CompanyOperatingPayload.Decision>(scoped) { it.decisionId }.values
            .filter { it.status == FounderDecisionState.PENDING }
        val conflicts = latest<CompanyOperatingPayload.Conflict>(scoped) { it.conflictId }.values.filter { it.resolution == null }
        val dependencies = latest<CompanyOperatingPayload.Dependency>(scoped) { it.dependencyId }.values.filter { !it.satisfied }
        // Native handoffs are appended after the ledger events and are not filtered by tenant or
        // mode, so for a shared handoffId the native version wins as the later entry.
        val handoffs = latest<CompanyOperatingPayload.Handoff>(scoped + nativeHandoffs) { it.handoffId }.values
            .filter { it.status != CompanyHandoffState.COMPLETED && it.status != CompanyHandoffState.REJECTED }

        // Objective-scoped blockers: the latest payloads recorded against each objective.
        fun openFor(objectiveId: String): Boolean {
            // Re-filters the scoped ledger for each objective, so only payloads recorded against
            // this objectiveId can block it.
            val own = scoped.filter { it.objectiveId == objectiveId }
            return latest<CompanyOperatingPayload.Dependency>(own) { it.dependencyId }.values.any { !it.satisfied } ||
                latest<CompanyOperatingPayload.Conflict>(own) { it.conflictId }.values.any { it.resolution == null } ||
                latest<CompanyOperatingPayload.Decision>(own) { it.decisionId }.values.any { it.status == FounderDecisionState.PENDING }
        }
        // Archived objectives are dropped here, so in the workspace MONITOR comes only from
        // COMPLETED or CANCELLED stages.
        val visible = objectives.filter { it.tenantId == tenantId && it.dataMode == mode && it.archivedAt == null }
        // Factors come from the last Prioritisation event for the objective; the result is ordered
        // by band ordinal (NOW, NEXT, LATER, BLOCKED, MONITOR), then by higher score, then by
        // objectiveId.
        val priorities = visible
            .map { objective ->
                val factors = scoped.lastOrNull { it.objectiveId == objective.objectiveId && it.payload is CompanyOperatingPayload.Prioritisation }
                    ?.let { (it.payload as CompanyOperatingPayload.Prioritisation).factors }
                priority(objective, factors, openFor(objective.objectiveId))
            }
            .sortedWith(compareBy<CompanyWorkPriority> { it.band.ordinal }.thenByDescending { it.score }.thenBy { it.objectiveId })

        // associateBy keeps the last Readiness per executive, so the newest proof in ledger order
        // is the one judged.
        val readiness = scoped.mapNotNull { it.payload as? CompanyOperatingPayload.Readiness }.associateBy { it.executiveId }
        val byId = instances.associateBy { it.id }
        // One state per catalogue roster entry, in roster order; instances or inputs for
        // executives outside the roster do not appear here.
        val executives = CanonicalExecutiveCatalogue.roster.map { entry ->
            val proof = readiness[entry.id]?.proof
            // Example: a proof whose sourceCommit matches but whose "tests" check is false is
            // MISMATCH; an image digest mismatch only counts when both the proof digest and
            // deployedImage are present.
            val verdict = when {
                proof == null || deployedSource.isBlank() -> "UNKNOWN"
                proof.sourceCommit == deployedSource && proof.checks.values.all { it } &&
                    (proof.imageDigest == null || deployedImage.isBlank() || proof.imageDigest == deployedImage) -> "VERIFIED"
                else -> "MISMATCH"
            }
            CompanyExecutiveState(
                executiveId = entry.id,
                name = entry.name,
                title = entry.title,
                runtimeStatus = byId[entry.id]?.status?.name ?: "NOT_REGISTERED",
                conversationCapability = inputs.firstOrNull { it.executiveId == entry.id }?.contributionKind ?: CompanyContributionKind.UNAVAILABLE,
                readiness = verdict,
                readinessSourceCommit = proof?.sourceCommit,
                evidenceRefs = proof?.evidenceRefs.orEmpty(),
            )
        }

        // Tenant-wide blocker lines, in a fixed order of kind; distinct keeps the first copy of
        // any repeated line.
        val blockers = buildList {
            dependencies.forEach { add("${it.fromExecutive.uppercase()} waits on ${it.toExecutive.uppercase()}: ${it.reason}") }
            conflicts.forEach { add("Unresolved conflict: ${it.issue}") }
            decisions.forEach { add("Founder decision pending: ${it.question}") }
            visible.filter { it.lifecycleStage == CompanyObjectiveLifecycle.BLOCKED }.forEach { add("Objective blocked: ${it.title}") }
            executives.filter { it.readiness == "MISMATCH" }.forEach { add("${it.executiveId.uppercase()} readiness evidence does not match the deployed source") }
            inputs.mapNotNull { input -> input.gate?.let { "${input.executiveId.uppercase()} waits on $it" } }.forEach(::add)
        }.distinct()

        // Sorts by creation time with eventId as tiebreak and keeps only the newest 100 events.
        val activity = scoped.sortedWith(compareBy(CompanyOperatingEvent::createdAt, CompanyOperatingEvent::eventId)).takeLast(100)
        // Collects evidence from inputs, visible objectives and the open decisions, conflicts,
        // dependencies and handoffs, deduplicated in first-seen order.
        val evidenceRefs = (inputs.flatMap { it.evidenceRefs } + visible.flatMap { it.evidence } +
            decisions.flatMap { it.evidenceRefs } + conflicts.flatMap { it.evidenceRefs } +
            dependencies.flatMap { it.evidenceRefs } + handoffs.flatMap { it.evidenceRefs }).distinct()

        return CompanyWorkspace(
            tenantId = tenantId,
            dataMode = mode,
            generatedAt = now,
            deployedSource = deployedSource,
            deployedImage = deployedImage,
            executives = executives,
            inputs = inputs,
            objectives = visible,
            priorities = priorities,
            decisions = decisions,
            conflicts = conflicts,
            dependencies = dependencies,
            handoffs = handoffs,
            blockers = blockers,
            activity = activity,
            evidenceRefs = evidenceRefs,
        )
    }

    /** Latest payload of type [T] per id, in ledger order (events are oldest first). */
    private inline fun <reified T : CompanyOperatingPayload> latest(
        events: List<CompanyOperatingEvent>,
        id: (T) -> String,
    ): Map<String, T> = events.mapNotNull { it.payload as? T }.associateBy(id)

    /** True when [from] reaches [to] through open dependency edges. */
    internal fun reaches(edges: Collection<CompanyOperatingPayload.Dependency>, from: String, to: String): Boolean {
        // Adjacency list: each executive maps to the executives it waits on through the given
        // edges.
        val next = edges.groupBy({ it.fromExecutive }, { it.toExecutive })
        val seen = mutableSetOf<String>()
        // Breadth-first search; when from equals to it returns true on the first step.
        val queue = ArrayDeque(listOf(from))
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            if (current == to) return true
            // seen stops existing cycles among the edges from looping forever; each executive's
            // edges are expanded at most once.
            if (seen.add(current)) queue.addAll(next[current].orEmpty())
        }
        return false
    }
}
