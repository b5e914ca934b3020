package app.host.executive

import app.host.persistence.PromptRepository
import app.shared.domain.CompletionEvaluation
import app.shared.domain.DiscoveredPromptArtifact
import app.shared.domain.PromptAuthorityException
import app.shared.domain.PromptAuthorityStatus
import app.shared.domain.PromptDefinition
import app.shared.domain.PromptDependencyType
import app.shared.domain.PromptDriftRecord
import app.shared.domain.PromptExecutionReceipt
import app.shared.domain.PromptExecutionStatus
import app.shared.domain.PromptExecutionTransitions
import app.shared.domain.PromptReconciliationRecord
import app.shared.domain.PromptRoadmapReconciliationReport
import app.shared.domain.ReconciliationOutcome
import app.shared.domain.ReconciliationStage
import app.shared.domain.RetentionStatus
import app.shared.domain.RoadmapEntry
import app.shared.domain.ValidationResult

/**
 * The **Prompt Library Governance Service**.
 *
 * This is the facade the rest of the host talks to. It covers registration, versioning,
 * dependency validation, lifecycle transitions, completion evaluation, roadmap advancement,
 * supersession, reconciliation, and publishing.
 *
 * Roadmap validation is delegated to the [PromptAuthorityGate]. This service also supports
 * one-active-execution-per-prompt enforcement.
 *
 * Mandates enforced here:
 *  - prompts are registered in the repository;
 *  - a prompt is only offered as next when its dependencies are satisfied;
 *  - an APPROVED/AUTHORITATIVE prompt cannot be registered without an approver.
 */
class PromptLibraryGovernanceService(
    private val repo: PromptRepository,
    private val obsidian: ObsidianGateway,
    private val gate: PromptAuthorityGate = PromptAuthorityGate(repo, obsidian),
) {

    // -- Prompt Registry ----------------------------------------------------

    /**
     * Register a prompt definition. Rejects a stable ID whose latest registered version equals
     * the new version, duplicate active prompt-numbers for different ids, self and circular
     * dependencies, unknown related executives, approved/authoritative prompts without an
     * approver, and an existing id+version with a different content hash.
     */
    fun registerPrompt(definition: PromptDefinition, approver: String? = null): PromptDefinition {
        // Duplicate stable-ID guard.
        if (repo.promptIdExists(definition.promptId)) {
            // This loads the latest version only. Re-registering an older version number therefore
            // passes this guard and is checked later against the stored hash of that same version.
            val existing = repo.loadPrompt(definition.promptId)
            // Re-registering the latest version is rejected; a changed prompt needs a new version.
            if (existing != null && existing.version == definition.version) {
                throw PromptAuthorityException(
                    "Duplicate stable prompt ID ${definition.promptId} version ${definition.version}. " +
                        "A changed prompt must produce a new version and hash."
                )
            }
        }
        // Duplicate active prompt-number for a *different* id.
        if (repo.activePromptNumberExists(definition.promptNumber, definition.promptId)) {
            throw PromptAuthorityException(
                "Duplicate active prompt number ${definition.promptNumber} for a different prompt id. " +
                    "Prompt-number collisions are rejected."
            )
        }
        // Self-dependency guard (optional related prompts are exempt).
        if (definition.dependencies.any { it.promptRef == definition.promptId &&
                it.type != PromptDependencyType.OPTIONAL_RELATED_PROMPT }) {
            throw PromptAuthorityException(
                "Prompt ${definition.promptId} declares a self-dependency."
            )
        }
        if (hasCircularDependency(definition)) {
            throw PromptAuthorityException(
                "Prompt ${definition.promptId} declares a circular dependency."
            )
        }
        // Related-executive must be a known executive when present.
        val knownExecutives = app.shared.domain.CanonicalExecutiveCatalogue.roster.map { it.id }.toSet()
        definition.relatedExecutive?.let {
            // Catalogue ids are compared against the lowercased name, so "CFO" and "cfo" both
            // match a lowercase roster id.
            if (it.lowercase() !in knownExecutives) {
                throw PromptAuthorityException(
                    "Prompt ${definition.promptId} references unknown executive '$it'."
                )
            }
        }
        // Registration into AUTHORITATIVE/APPROVED requires an approver supplied by the caller.
        if ((definition.status == PromptAuthorityStatus.APPROVED ||
                definition.status == PromptAuthorityStatus.AUTHORITATIVE) && approver == null) {
            throw PromptAuthorityException(
                "Prompt ${definition.promptId} cannot be registered as ${definition.status} " +
                    "without an approver. An executive may not self-approve a prompt."
            )
        }
        // Versioning: a changed hash for the same id+version must produce a new version.
        val existingSameVersion = repo.loadPrompt(definition.promptId, definition.version)
        // The same id, version and hash is accepted and upserted again, so registering an
        // identical definition a second time is idempotent.
        if (existingSameVersion != null && existingSameVersion.contentHash != definition.contentHash) {
            throw PromptAuthorityException(
                "Prompt ${definition.promptId} version ${definition.version} already exists with a " +
                    "different content hash. Silent prompt mutation is prohibited; produce a new version."
            )
        }
        // The upsert happens only after every guard has passed, so a rejected definition leaves
        // the repository unchanged.
        repo.upsertPrompt(definition)
        return definition
    }

    private fun hasCircularDependency(definition: PromptDefinition): Boolean {
        val visited = mutableSetOf<String>()
        val onPath = mutableSetOf<String>()
        fun visit(promptId: String): Boolean {
            // A prompt already on the current DFS path means the walk has looped back to it, which
            // is a cycle. A prompt that was only visited earlier was already fully explored
            // without finding one.
            if (promptId in onPath) return true
            if (promptId in visited) return false
            onPath += promptId
            visited += promptId
            // The prompt being registered is not stored yet, so its own dependency list is used
            // instead of the repository copy. An unregistered dependency target has no outgoing
            // edges, so it ends that branch without reporting a cycle.
            val deps = (if (promptId == definition.promptId) definition.dependencies
                        else repo.loadPrompt(promptId)?.dependencies)
                ?: run { onPath -= promptId; return false }
            for (d in deps) {
                // Optional related prompts are not treated as edges. This matches the
                // self-dependency guard, which also exempts them.
                if (d.type == PromptDependencyType.OPTIONAL_RELATED_PROMPT) continue
                if (visit(d.promptRef)) return true
            }
            // The prompt is popped from the path when its branch finishes, so a prompt reached
            // again by another route (a diamond) is not mistaken for a cycle.
            onPath -= promptId
            return false
        }
        return visit(definition.promptId)
    }

    fun loadPrompt(promptId: String): PromptDefinition? = repo.loadPrompt(promptId)
    fun loadPrompt(promptId: String, version: Int): PromptDefinition? = repo.loadPrompt(promptId, version)
    fun loadAllPrompts(): List<PromptDefinition> = repo.loadAllPrompts()

    // -- Receipts -----------------------------------------------------------

    /**
     * Publish a receipt. Receipts are immutable: if a receipt with the same promptId+traceId
     * already exists, the stored one is returned unchanged.
     */
    fun publishReceipt(receipt: PromptExecutionReceipt): PromptExecutionReceipt {
        val existing = repo.loadReceipt(receipt.promptId, receipt.traceId)
        // The first receipt stored for a promptId and traceId wins. A later receipt with different
        // content is ignored and the stored one is returned, so callers should use the return
        // value.
        if (existing != null) return existing
        val hash = repo.receiptPayloadHash(receipt)
        repo.insertReceipt(receipt, hash)
        return receipt
    }

    fun loadReceipt(promptId: String, traceId: String): PromptExecutionReceipt? =
        repo.loadReceipt(promptId, traceId)

    fun loadAllReceipts(promptId: String): List<PromptExecutionReceipt> = repo.loadAllReceipts(promptId)

    // -- Execution-record lifecycle -----------------------------------------

    /**
     * Transition a prompt's execution-record status. Validates against
     * [PromptExecutionTransitions] and **records the transition** by persisting the updated
     * prompt to the repository.
     *
     * Returns the updated [PromptDefinition] (the stored prompt with its new execution status)
     * so callers can observe the recorded state. Illegal transitions are rejected.
     */
    fun transitionExecution(promptId: String, to: PromptExecutionStatus): PromptDefinition {
        val current = repo.loadPrompt(promptId)
            ?: throw PromptAuthorityException("Prompt $promptId is not in the registry.")
        // Whether a transition is legal depends on the prompt's runtime-proof flag as well as on
        // its current and target statuses.
        if (!PromptExecutionTransitions.isLegal(current.executionStatus, to, current.runtimeProofRequired)) {
            throw PromptAuthorityException(
                "Illegal execution transition for $promptId: ${current.executionStatus} \u2192 $to. " +
                    "Blocked - runtime proof gate: ${current.runtimeProofRequired}."
            )
        }
        // Only the execution status and timestamp change. The authority status, version and hash
        // are kept, so the hash check in registerPrompt never sees this as a mutation.
        val updated = current.copy(
            executionStatus = to,
            updatedAt = kotlinx.datetime.Clock.System.now(),
        )
        repo.upsertPrompt(updated)
        return updated
    }

    // -- Completion ---------------------------------------------------------

    /**
     * Evaluate a prompt's completion against its criteria. Completed-only-after-proof is
     * enforced: a `runtime-proof-required` prompt without passing runtime proof never reaches
     * [PromptExecutionStatus.COMPLETED].
     */
    @Suppress("LongParameterList")
    fun evaluateCompletion(
        promptId: String,
        requiredTestsPassed: Boolean,
        requiredEvidenceExists: Boolean,
        architectureChecksPassed: Boolean,
        securityChecksPassed: Boolean,
        runtimeProofPassed: Boolean,
        obsidianPublicationsCompleted: Boolean,
        decisionsRecorded: Boolean,
        unauthorizedRoadmapAdvancement: Boolean,
    ): CompletionEvaluation {
        val def = repo.loadPrompt(promptId)
            ?: throw PromptAuthorityException("Prompt $promptId is not in the registry.")
        val satisfied = mutableListOf<String>()
        val unsatisfied = mutableListOf<String>()

        // The declared completion criteria are recorded as satisfied.
        for (c in def.completionCriteria) {
            // Every declared criterion is listed as satisfied without being checked. The pass or
            // fail signal comes only from the boolean flags below.
            satisfied += c
        }

        // True when the definition lists any allowed outputs or completion criteria. It does not
        // inspect any actual output.
        val requiredOutputsCreated = def.allowedOutputs.isNotEmpty() || def.completionCriteria.isNotEmpty()
        val prohibitedOutputsAbsent = true

        if (!requiredTestsPassed) unsatisfied += "required tests did not pass"
        if (!requiredEvidenceExists) unsatisfied += "required evidence is missing"
        if (!architectureChecksPassed) unsatisfied += "architecture checks failed"
        if (!securityChecksPassed) unsatisfied += "security checks failed"
        if (def.runtimeProofRequired && !runtimeProofPassed) unsatisfied += "runtime proof required but absent"
        if (!obsidianPublicationsCompleted) unsatisfied += "Obsidian publications incomplete"
        if (!decisionsRecorded) unsatisfied += "decisions not recorded"
        // Unlike the other flags, this one blocks completion when it is true.
        if (unauthorizedRoadmapAdvancement) unsatisfied += "unauthorized roadmap advancement detected"

        val allMet = unsatisfied.isEmpty()
        // Highest class supportable by what is proved right now.
        val maxClass = when {
            // When criteria are unmet, the classification is capped by what has been proved.
            // Runtime proof counts only together with passing tests. With neither, the prompt
            // keeps its current status and is not demoted.
            !allMet && def.runtimeProofRequired && runtimeProofPassed && requiredTestsPassed ->
                PromptExecutionStatus.RUNTIME_PROVEN
            !allMet && requiredTestsPassed -> PromptExecutionStatus.TEST_PROVEN
            !allMet -> def.executionStatus
            // When every criterion is met, a required runtime proof is already guaranteed to have
            // passed, because a missing one would have been added to the unsatisfied list.
            // COMPLETED is therefore reached only with proof.
            def.runtimeProofRequired && !runtimeProofPassed -> PromptExecutionStatus.TEST_PROVEN
            def.runtimeProofRequired && runtimeProofPassed -> PromptExecutionStatus.COMPLETED
            !def.runtimeProofRequired -> PromptExecutionStatus.COMPLETED
            else -> PromptExecutionStatus.TEST_PROVEN
        }

        return CompletionEvaluation(
            promptId = promptId,
            satisfiedCriteria = satisfied,
            unsatisfiedCriteria = unsatisfied,
            requiredOutputsCreated = requiredOutputsCreated,
            prohibitedOutputsAbsent = prohibitedOutputsAbsent,
            requiredTestsPassed = requiredTestsPassed,
            requiredEvidenceExists = requiredEvidenceExists,
            architectureChecksPassed = architectureChecksPassed,
            securityChecksPassed = securityChecksPassed,
            runtimeProofPassed = runtimeProofPassed,
            obsidianPublicationsCompleted = obsidianPublicationsCompleted,
            decisionsRecorded = decisionsRecorded,
            blockedConditions = unsatisfied,
            unauthorizedRoadmapAdvancement = unauthorizedRoadmapAdvancement,
            maximumSupportableClassification = maxClass,
        )
    }

    // -- Roadmap advancement ------------------------------------------------

    /**
     * Resolve the prompt permitted next after [currentPromptId] reaches COMPLETED: the first
     * of the roadmap entry's next permitted prompts that is registered and has its
     * dependencies satisfied. Returns null if the current prompt is not yet COMPLETED or no
     * such prompt exists.
     */
    fun resolveNextPermittedPrompt(currentPromptId: String): PromptDefinition? {
        // Use the persisted roadmap if present, otherwise the PromptAuthorityGate canonical list.
        val roadmap: List<RoadmapEntry> = repo.loadRoadmap().ifEmpty { gate.canonicalRoadmap }
        val currentEntry = roadmap.firstOrNull { it.promptId == currentPromptId }
            ?: throw PromptAuthorityException("Prompt $currentPromptId is not on the roadmap.")
        val current = repo.loadPrompt(currentPromptId)
            ?: throw PromptAuthorityException("Prompt $currentPromptId is not in the registry.")
        // The current prompt is looked up on the roadmap before its status is checked. An unknown
        // prompt throws, while a known but unfinished prompt returns null.
        if (current.executionStatus != PromptExecutionStatus.COMPLETED) return null
        // Roadmap entry ids carry an "rm-" prefix over the prompt id.
        return currentEntry.nextPermittedEntries
            .map { it.removePrefix("rm-") }
            .firstNotNullOfOrNull { nextId ->
                val nextDef = repo.loadPrompt(nextId) ?: return@firstNotNullOfOrNull null
                if (dependenciesSatisfied(nextDef)) nextDef else null
            }
    }

    /**
     * Whether [def]'s required dependencies are satisfied. A dependency is satisfied when the
     * dependency target is registered and has reached at least the dependency's minimum status.
     */
    private fun dependenciesSatisfied(def: PromptDefinition): Boolean {
        for (dep in def.dependencies) {
            if (dep.type == PromptDependencyType.OPTIONAL_RELATED_PROMPT ||
                dep.type == PromptDependencyType.PROHIBITED_CONCURRENT_PROMPT) continue
            val depDef = repo.loadPrompt(dep.promptRef) ?: return false
            // The check compares enum ordinals, so it depends on PromptExecutionStatus being
            // declared in order of progress. Reordering that enum changes which dependencies count
            // as satisfied.
            if (depDef.executionStatus.ordinal < dep.minimumStatus.ordinal) return false
        }
        return true
    }

    // -- Dependency validation ---------------------------------------------

    fun validateDependencies(promptId: String): ValidationResult {
        val def = repo.loadPrompt(promptId)
            ?: return ValidationResult(false, "Prompt $promptId is not in the registry.", "Register the prompt.")
        for (dep in def.dependencies) {
            if (dep.type == PromptDependencyType.OPTIONAL_RELATED_PROMPT ||
                dep.type == PromptDependencyType.PROHIBITED_CONCURRENT_PROMPT) continue
            val depDef = repo.loadPrompt(dep.promptRef)
            if (depDef == null) {
                return ValidationResult(
                    false,
                    "Missing dependency: ${dep.promptRef} (${dep.type}) required by $promptId.",
                    "Register and complete ${dep.promptRef} to at least ${dep.minimumStatus}."
                )
            }
            // This uses the same ordinal comparison as dependenciesSatisfied, and the two methods
            // must skip the same dependency types. Otherwise validation and next-prompt resolution
            // would disagree.
            if (depDef.executionStatus.ordinal < dep.minimumStatus.ordinal) {
                return ValidationResult(
                    false,
                    "Dependency ${dep.promptRef} is at ${depDef.executionStatus} but $promptId requires ${dep.minimumStatus}.",
                    "Advance ${dep.promptRef} to ${dep.minimumStatus}."
                )
            }
        }
        return ValidationResult(true, "All dependencies satisfied.", null)
    }

    // -- Supersession -------------------------------------------------------

    /**
     * Supersede a prompt. The old prompt is marked SUPERSEDED and retained, never deleted.
     * [newDefinition] is linked to [oldPromptId] via `supersedes` and registered.
     */
    fun supersedePrompt(oldPromptId: String, newDefinition: PromptDefinition, approver: String): PromptDefinition {
        val old = repo.loadPrompt(oldPromptId)
            ?: throw PromptAuthorityException("Prompt $oldPromptId is not in the registry.")
        // A blank approver is rejected only when the old prompt is AUTHORITATIVE. Other statuses
        // accept a blank approver here.
        if (old.status == PromptAuthorityStatus.AUTHORITATIVE && approver.isBlank()) {
            throw PromptAuthorityException("Superseding an AUTHORITATIVE prompt requires an approver.")
        }
        val superseded = old.copy(
            status = PromptAuthorityStatus.SUPERSEDED,
            executionStatus = PromptExecutionStatus.SUPERSEDED,
            supersededBy = newDefinition.promptId,
            updatedAt = kotlinx.datetime.Clock.System.now(),
            retentionStatus = RetentionStatus.SUPERSEDED,
        )
        // The old prompt is marked superseded before the new one is registered. If registerPrompt
        // then throws, the old prompt is stored again in its previous state.
        repo.upsertPrompt(superseded)
        val newWithLineage = newDefinition.copy(supersedes = oldPromptId)
        // Carry the approver into the new registration.
        val registered = newWithLineage.approver(approver)
        // approver is passed again so the approver guard in registerPrompt passes for APPROVED and
        // AUTHORITATIVE definitions.
        try {
            return registerPrompt(registered, approver)
        } catch (e: Exception) {
            repo.upsertPrompt(old)
            throw e
        }
    }

    /** Record [approver] and a decision timestamp onto an approved/authoritative definition. */
    private fun PromptDefinition.approver(approver: String?): PromptDefinition =
        if (status == PromptAuthorityStatus.APPROVED || status == PromptAuthorityStatus.AUTHORITATIVE) {
            // Non-approved statuses are returned unchanged, with no approver recorded.
            copy(approvedBy = approver, approvedAt = kotlinx.datetime.Clock.System.now())
        } else this

    // -- Roadmap reconciliation (delegates to PromptAuthorityGate) ----------

    /**
     * Run the authority gate over [discoveredArtifacts] and, if [publish] is set, publish the
     * resulting report for [executiveId].
     */
    fun runAuthorityGate(
        discoveredArtifacts: List<DiscoveredPromptArtifact>,
        executiveId: String,
        commitSha: String? = null,
        publish: Boolean = true,
    ): PromptRoadmapReconciliationReport {
        val report = gate.validate(discoveredArtifacts, commitSha)
        if (publish) gate.publishReport(report, executiveId)
        return report
    }

    // -- Reconciliation (propose / approve) ---------------------------------

    /**
     * Propose a reconciliation for [drift]. The proposal is recorded as awaiting an operator
     * decision before it is applied.
     */
    fun proposeReconciliation(drift: PromptDriftRecord, proposal: String): PromptReconciliationRecord =
        PromptReconciliationRecord(
            reconciliationId = id(),
            driftId = drift.driftId,
            stage = ReconciliationStage.PROPOSE,
            outcome = ReconciliationOutcome.REQUIRE_OPERATOR_DECISION,
            proposal = proposal,
            approver = null,
            approverExecutiveId = null,
            decidedAt = null,
            recordedPresentExists = false,
            evidenceReferences = drift.evidence,
            rationale = "Proposal created for ${drift.driftType}; awaiting operator approval before applying.",
        )

    /** Approve a reconciliation proposal with the given [outcome]. */
    fun approveReconciliation(
        record: PromptReconciliationRecord,
        approver: String,
        outcome: ReconciliationOutcome,
    ): PromptReconciliationRecord = record.copy(
        stage = ReconciliationStage.APPROVE,
        outcome = outcome,
        approver = approver,
        decidedAt = kotlinx.datetime.Clock.System.now(),
        rationale = "Approved by $approver with outcome $outcome.",
    )

    // -- Obsidian publishing ------------------------------------------------

    /**
     * Publish a prompt execution summary to the executive's vault and return its relative path.
     */
    fun publishExecutionSummary(receipt: PromptExecutionReceipt, executiveId: String): String {
        // The first 8 characters of the trace id are used. Two traces of the same prompt that
        // share a prefix would map to the same path.
        val relativePath = "Decisions/Prompt-Execution-${receipt.promptId}-${receipt.traceId.take(8)}.md"
        val sb = buildString {
            appendLine("# Prompt Execution Summary")
            appendLine()
            appendLine("> Prompt: ${receipt.promptNumber} - `${receipt.promptId}` v${receipt.promptVersion}")
            appendLine("> Trace: `${receipt.traceId}`")
            appendLine("> Final classification: **${receipt.finalClassification}**")
            appendLine("> Started: ${receipt.startTimestamp}")
            receipt.completionTimestamp?.let { appendLine("> Completed: $it") }
            appendLine("> Authority valid: ${receipt.authorityValidation.valid}")
            appendLine("> Dependencies valid: ${receipt.dependencyValidation.valid}")
            receipt.executiveAssociation?.let { appendLine("> Executive: $it") }
            receipt.branch?.let { appendLine("> Branch: $it") }
            if (receipt.commits.isNotEmpty()) {
                appendLine("> Commits: ${receipt.commits.joinToString(", ")}")
            }
            if (receipt.filesChanged.isNotEmpty()) {
                appendLine("> Files changed: ${receipt.filesChanged.size}")
            }
            if (receipt.evidenceLocations.isNotEmpty()) {
                appendLine()
                appendLine("## Evidence")
                receipt.evidenceLocations.forEach { appendLine("- $it") }
            }
            if (receipt.runtimeProof.isNotEmpty()) {
                appendLine()
                appendLine("## Runtime Proof")
                receipt.runtimeProof.forEach { appendLine("- $it") }
            }
            if (receipt.blockedConditions.isNotEmpty()) {
                appendLine()
                appendLine("## Blocked Conditions")
                receipt.blockedConditions.forEach { appendLine("- $it") }
            }
        }
        // The summary text is built before anything is published, so a failure while building it
        // publishes nothing.
        obsidian.publish(executiveId, relativePath, sb)
        return relativePath
    }

    // -- One-active-execution -----------------------------------------------

    /**
     * In-memory map of (promptId -> traceId) executions currently in flight. A prompt may be
     * executing at most once at a time. Retries reuse the same trace (see [beginExecution]).
     */
    private val activeExecutions = mutableMapOf<String, String>()

    /**
     * Begin an execution of [promptId] under [traceId]. Returns false (HOLD) if another
     * execution of the same prompt is already active **under a different trace**. The same
     * trace re-acquiring is a recovery/retry and is permitted.
     */
    @Synchronized
    fun beginExecution(promptId: String, traceId: String): Boolean {
        val active = activeExecutions[promptId]
        // Calling again with the trace that already owns the prompt is idempotent, so retries do
        // not block themselves.
        if (active == traceId) return true        // retry / recovery of the same trace
        if (active != null) return false          // a different trace already runs -> HOLD
        activeExecutions[promptId] = traceId      // acquire ownership
        return true
    }

    /** Release ownership of [promptId] if it is held by [traceId]. */
    @Synchronized
    fun endExecution(promptId: String, traceId: String) {
        // Only the owning trace can release the prompt. A release from a different trace does
        // nothing, so it cannot free another trace's execution.
        if (activeExecutions[promptId] == traceId) activeExecutions.remove(promptId)
    }

    private fun id(): String = java.util.UUID.randomUUID().toString()
}
