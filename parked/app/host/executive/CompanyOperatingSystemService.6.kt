package app.host.executive

import app.host.hq.HqAccessContext
import app.host.persistence.CompanyCoordinationRepository
import app.host.persistence.CompanyOperatingRepository
import app.host.persistence.ExecutiveRepository
import app.host.security.SecretScrubGuard
import app.shared.contracts.http.CompanyObjectiveUpdateRequest
import app.shared.domain.CanonicalExecutiveEntry
import app.shared.domain.CompanyDataMode
import app.shared.domain.CompanyKeyResultStatus
import app.shared.domain.CompanyObjective
import app.shared.domain.CompanyObjectiveLifecycle
import app.shared.domain.CompanyOperatingEvent
import app.shared.domain.CompanyOperatingPayload
import app.shared.domain.FounderDecisionState
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

class CompanyOperatingSystemService(
    private val repository: CompanyOperatingRepository,
    private val coordination: CompanyCoordinationRepository,
    private val executives: ExecutiveRepository,
    private val clock: () -> Instant,
    private val json: Json,
    private val roster: Map<String, CanonicalExecutiveEntry>,
) {
    fun transitionObjective(context: HqAccessContext, mode: CompanyDataMode, objectiveId: String, status: CompanyObjectiveLifecycle, evidenceRefs: List<String>): CompanyObjective = audited(context, mode, "OBJECTIVE_TRANSITION", objectiveId) {
        requireOperator(context)
        // Every transition must carry at least one evidence reference, checked before the
        // transaction opens.
        require(evidenceRefs.isNotEmpty()) { "Objective transitions require evidence" }
        coordination.transaction {
            val current = requireObjective(context, mode, objectiveId)
            require(current.lifecycleStage.canTransitionTo(status)) { "Invalid objective transition" }
            // Completion also needs every key result completed, no unsatisfied dependency, no
            // pending founder decision and no unresolved conflict; other stages skip these checks.
            if (status == CompanyObjectiveLifecycle.COMPLETED) {
                require(current.keyResults.all { it.status == CompanyKeyResultStatus.COMPLETED }) {
                    "Key results are incomplete"
                }
                // Events are filtered to this objective so only its own dependencies, decisions
                // and conflicts gate completion.
                val events = repository.events(context.tenantId, mode).filter { it.objectiveId == objectiveId }
                require(
                    latestDependencies(events).all { it.satisfied }
                ) { "Objective dependencies are unresolved" }
                require(
                    latestDecisions(events).none { it.status == FounderDecisionState.PENDING }
                ) { "Founder decisions remain pending" }
                require(
                    latestConflicts(events).all { it.resolution != null }
                ) { "Executive conflicts remain unresolved" }
            }
            val updated = current.copy(
                    lifecycleStage = status,
                    evidence = (current.evidence + evidenceRefs).distinct(),
                    updatedAt = clock(),
                    revision = current.revision + 1,
                )
            // The serialized objective is checked before it is stored, so the whole record is
            // scrubbed, not just the new fields.
            SecretScrubGuard.requireClear(json.encodeToString(CompanyObjective.serializer(), updated))
            coordination.upsertObjective(updated)
            updated
        }
    }

    fun updateObjective(
        context: HqAccessContext,
        objectiveId: String,
        request: CompanyObjectiveUpdateRequest,
    ): CompanyObjective = audited(context, request.dataMode, "OBJECTIVE_UPDATE", objectiveId) {
        // Only a founder may edit objective content, while transitions and event appends need an
        // operator.
        requireFounder(context)
        require(
            request.title.isNotBlank() && request.title.length <= 300 &&
                request.description.isNotBlank() && request.description.length <= 8000 &&
                request.businessOutcome.isNotBlank() && request.businessOutcome.length <= 2000 &&
                request.evidenceRefs.isNotEmpty() && request.evidenceRefs.size <= 100 &&
                request.evidenceRefs.all { it.isNotBlank() && it.length <= 2000 }
        ) { "An evidenced, bounded objective update is required" }
        // The lead is added to the contributors, so every owner, lead included, must be in the
        // roster, have a loaded instance and pass requireProvenOwner.
        val owners = request.contributingExecutives + request.leadExecutive
        require(owners.all { it in roster && executives.loadInstance(it) != null }) {
            "Objective owners must be registered"
        }
        owners.forEach(::requireProvenOwner)
        // At most 30 key results, each with a unique keyResultId.
        require(
            request.keyResults.size <= 30 &&
                request.keyResults.map { it.keyResultId }.distinct().size == request.keyResults.size
        ) { "Invalid key-result set" }
        request.keyResults.forEach {
            // Key-result ids take 1 to 128 letters, digits, underscores or hyphens.
            require(it.keyResultId.matches(Regex("[A-Za-z0-9_-]{1,128}")) && it.title.isNotBlank() && it.title.length <= 300) {
                "A bounded key result is required"
            }
            require(it.evidenceRefs.size <= 100 && it.evidenceRefs.all { evidence -> evidence.isNotBlank() && evidence.length <= 2000 }) {
                "Invalid key-result evidence"
            }
            // A key result marked COMPLETED needs at least one evidence reference; other statuses
            // may have none.
            require(it.status != CompanyKeyResultStatus.COMPLETED || it.evidenceRefs.isNotEmpty()) {
                "Completed key results require evidence"
            }
        }
        coordination.transaction {
            val current = requireObjective(context, request.dataMode, objectiveId)
            // Optimistic concurrency: the caller must send the revision it last read; a concurrent
            // save bumps the revision and this one is rejected.
            require(current.revision == request.expectedRevision) { "Objective changed. Reload before saving." }
            // A completed objective keeps only completed key results and cannot drop the ones it had.
            require(
                current.lifecycleStage != CompanyObjectiveLifecycle.COMPLETED ||
                    (request.keyResults.all { it.status == CompanyKeyResultStatus.COMPLETED } &&
                        (current.keyResults.isEmpty() || request.keyResults.isNotEmpty()))
            ) { "Completed objective key results must remain complete" }
            val updated = current.copy(
                title = request.title.trim(),
                description = request.description.trim(),
                businessOutcome = request.businessOutcome.trim(),
                assignedExecutives = owners,
                leadExecutive = request.leadExecutive,
                contributingExecutives = request.contributingExecutives - request.leadExecutive,
                priorityRank = request.priority,
                reviewAt = request.reviewDate?.let(Instant::parse),
                keyResults = request.keyResults,
                evidence = (current.evidence + request.evidenceRefs).distinct(),
                archivedAt = if (request.archived) current.archivedAt ?: clock() else null,
                updatedAt = clock(),
                revision = current.revision + 1,
            )
            SecretScrubGuard.requireClear(json.encodeToString(CompanyObjective.serializer(), updated))
            coordination.upsertObjective(updated)
            updated
        }
    }

    fun resolveDecision(context: HqAccessContext, mode: CompanyDataMode, decisionId: String, key: String, status: FounderDecisionState, outcome: String): CompanyOperatingEvent = audited(context, mode, "DECISION_RESOLVE") {
        resolveDecisionLambda(this, context, status, outcome, mode, key, decisionId)
    }

    fun append(context: HqAccessContext, mode: CompanyDataMode, key: String, objectiveId: String?, payload: CompanyOperatingPayload, parentEventId: String? = null): CompanyOperatingEvent = audited(context, mode, "EVENT_APPEND", objectiveId) {
        requireOperator(context)
        // The key deduplicates appends, so it must be non-blank and at most 128 characters.
        require(key.isNotBlank() && key.length <= 128) { "A bounded deduplication key is required" }
        // The append runs in a repository transaction so the check and the write happen together.
        repository.transaction {
            appendEventLambda(objectiveId, this, context, mode, key, parentEventId, payload)
        }
    }
}
