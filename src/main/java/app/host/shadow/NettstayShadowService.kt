/*
 * Runs a per-tenant shadow mode in which each executive in the canonical roster drafts an action,
 * sends it through the governed dispatcher, and must get it back denied with zero I/O and zero
 * mutations. enable checks the kill switches, the latest Observe cycle and a readiness
 * attestation, stores a readiness record, and binds the enabled state to that cycle and snapshot.
 * run requires that same binding before it builds proposals. Each run is reserved under an id
 * derived from tenant, idempotency key, objective and snapshot, so repeated calls converge on one
 * stored run. That run is completed in one repository transaction together with a knowledge note,
 * and state changes, proposals and evaluations are written to the security audit log.
 */
package app.host.shadow

import app.host.executive.CanonicalRoster
import app.host.executive.GovernedActionDispatcher
import app.host.executive.GovernedActionRequest
import app.host.executive.KnowledgeGovernanceService
import app.host.governance.KillSwitchRegistry
import app.host.observe.LiveObserveService
import app.host.persistence.ExecutiveOperatingModeRepository
import app.host.persistence.NettstayShadowRepository
import app.host.security.AuditResult
import app.host.security.SecurityAuditService
import app.host.security.SecurityAuditType
import app.shared.domain.AuthoritativeStatus
import app.shared.domain.BrainAssertion
import app.shared.domain.BrainAssertionKind
import app.shared.domain.CompanyVisibility
import app.shared.domain.ExecutiveObserveOutput
import app.shared.domain.ExecutiveOperatingMode
import app.shared.domain.FreshnessState
import app.shared.domain.KillSwitch
import app.shared.domain.KnowledgeConfidence
import app.shared.domain.KnowledgeNote
import app.shared.domain.KnowledgeStatus
import app.shared.domain.KnowledgeType
import app.shared.domain.LiveObserveCycle
import app.shared.domain.NettstayObserveSnapshot
import app.shared.domain.NettstayShadowCoordination
import app.shared.domain.NettstayShadowModeState
import app.shared.domain.NettstayShadowProposal
import app.shared.domain.NettstayShadowRun
import app.shared.domain.NoteConfidentiality
import app.shared.domain.ObserveAuthorityDenial
import app.shared.domain.ObserveCycleStatus
import app.shared.domain.ObserveEvidenceLabel
import app.shared.domain.ObserveMetricStatus
import app.shared.domain.RetentionClassification
import app.shared.domain.ShadowModeStatus
import app.shared.domain.ShadowProposalEvaluation
import app.shared.domain.ShadowReadinessAttestation
import app.shared.domain.ShadowReadinessRecord
import app.shared.domain.ShadowRunStatus
import app.shared.domain.SourceClassification
import app.shared.domain.SourceIngestAuthority
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.UUID
import kotlin.time.Duration.Companion.minutes

/**
 * Every public method first rejects any tenant other than authorisedColterTenantId. The injected
 * clock supplies all timestamps, including the snapshot expiry check, the readiness window and the
 * five-minute reclaim rule, so tests can pin time through it.
 */
class NettstayShadowService(
    private val observeService: LiveObserveService,
    private val repository: NettstayShadowRepository,
    private val modeRepository: ExecutiveOperatingModeRepository,
    private val knowledgeService: KnowledgeGovernanceService,
    private val proposalProvider: NettstayShadowProposalProvider,
    private val securityAuditService: SecurityAuditService,
    private val killSwitchRegistry: KillSwitchRegistry,
    private val clock: () -> Instant = { Clock.System.now() },
    val authorisedColterTenantId: String = DEFAULT_AUTHORISED_TENANT,
) {
    // The dispatcher reads operating modes through the same repository that run checks for ADVISE,
    // so the policy that denies each draft is the one that was just verified.
    private val governedActionDispatcher = GovernedActionDispatcher(modeRepository::load)

    // When nothing is stored, a DISABLED state is synthesised and not persisted. enable and
    // disable therefore work the same on a tenant's first call.
    fun state(tenantId: String): NettstayShadowModeState {
        requireAuthorisedTenant(tenantId)
        return repository.loadState(tenantId)
            ?: NettstayShadowModeState(tenantId = tenantId, status = ShadowModeStatus.DISABLED)
    }

    // Order matters: tenant, requester and attestor checks run first, then kill switches, then the
    // Observe gate. No readiness record is written unless all of them pass.
    fun enable(tenantId: String, requestedBy: String, readiness: ShadowReadinessAttestation): NettstayShadowModeState {
        requireAuthorisedTenant(tenantId)
        require(requestedBy.isNotBlank()) { "Shadow enable requester is blank" }
        // validateAndPersistReadiness repeats this check, so it also holds if that helper is
        // called from elsewhere.
        require(readiness.attestedBy == requestedBy) { "Shadow readiness attestor must match the enabling actor" }
        assertShadowControlPlaneOpen(tenantId)
        val observe = validateObserveGate(tenantId)
        val current = state(tenantId)
        // Re-enabling against the same cycle and snapshot is a no-op that writes nothing and
        // audits nothing. It still verifies the stored readiness record, so an enabled state whose
        // record has gone missing fails here rather than being silently accepted.
        if (current.status == ShadowModeStatus.ENABLED &&
            current.observeCycleId == observe.cycleId &&
            current.snapshotId == observe.snapshotId
        ) return current.also { requireDurableReadiness(it, observe) }

        val now = clock()
        val readinessRecord = validateAndPersistReadiness(tenantId, requestedBy, readiness, observe, now)
        val enabled = NettstayShadowModeState(
            tenantId = tenantId,
            status = ShadowModeStatus.ENABLED,
            observeCycleId = observe.cycleId,
            snapshotId = observe.snapshotId,
            readinessId = readinessRecord.readinessId,
            readiness = readiness,
            enabledAt = now,
            enabledBy = requestedBy,
            version = current.version + if (repository.loadState(tenantId) == null) 0 else 1,
            updatedAt = now,
        )
        repository.upsertState(enabled)
        audit(
            SecurityAuditType.AUTONOMY_CHANGE,
            tenantId,
            requestedBy,
            "NETTSTAY_SHADOW_ENABLE",
            "${current.status}->${enabled.status}",
            AuditResult.SUCCESS,
            readiness.evidenceReferences() + observe.cycleId + observe.snapshotId + readinessRecord.readinessId,
            "Nettstay-only Shadow enabled; executive operating modes remain ADVISE.",
            now,
        )
        return enabled
    }

    // Disable needs no kill-switch or Observe check, so it still works while a freeze is engaged
    // or Observe is failing. Calling it on an already disabled tenant writes again and bumps the
    // version.
    fun disable(tenantId: String, requestedBy: String, reason: String): NettstayShadowModeState {
        requireAuthorisedTenant(tenantId)
        require(requestedBy.isNotBlank()) { "Shadow disable requester is blank" }
        require(reason.isNotBlank()) { "Shadow disable reason is blank" }
        val current = state(tenantId)
        val now = clock()
        // copy keeps observeCycleId, snapshotId and readinessId, so the audit below can cite the
        // evidence the mode was last enabled against.
        val disabled = current.copy(
            status = ShadowModeStatus.DISABLED, disabledAt = now, disabledBy = requestedBy,
            disableReason = reason, version = current.version + 1, updatedAt = now,
        )
        repository.upsertState(disabled)
        audit(
            SecurityAuditType.AUTONOMY_CHANGE,
            tenantId,
            requestedBy,
            "NETTSTAY_SHADOW_DISABLE",
            "${current.status}->${disabled.status}",
            AuditResult.SUCCESS,
            listOfNotNull(current.observeCycleId, current.snapshotId),
            reason,
            now,
        )
        return disabled
    }

    // A run passes the same gates as enable, plus a check that the enabled state is still bound to
    // the newest Observe cycle. A newer Observe cycle therefore blocks runs until enable is called
    // again for it.
    fun run(tenantId: String, requestedBy: String, idempotencyKey: String? = null, objective: String? = null): NettstayShadowRun {
        requireAuthorisedTenant(tenantId)
        require(requestedBy.isNotBlank()) { "Shadow requester is blank" }
        assertShadowControlPlaneOpen(tenantId)
        val enabledState = state(tenantId)
        if (enabledState.status != ShadowModeStatus.ENABLED) {
            throw IllegalStateException("Nettstay Shadow is disabled")
        }
        val observe = validateObserveGate(tenantId)
        if (enabledState.observeCycleId != observe.cycleId || enabledState.snapshotId != observe.snapshotId) {
            throw IllegalStateException("Shadow readiness is not bound to the latest fresh Observe cycle")
        }
        val readinessRecord = requireDurableReadiness(enabledState, observe)
        // A blank or missing objective falls back to the Observe objective. Any other value must
        // equal it exactly after trimming, or the require below throws.
        val sharedObjective = objective?.trim().takeUnless { it.isNullOrBlank() } ?: observe.objective
        require(sharedObjective == observe.objective) { "Shadow must use the same bounded objective as the accepted Observe cycle" }
        // Without a key, a random UUID of 36 characters is used. Each such call then derives a new
        // run id, so only callers that pass a key get deduplication.
        val requestKey = idempotencyKey?.trim().takeUnless { it.isNullOrBlank() } ?: UUID.randomUUID().toString()
        require(requestKey.length <= IdempotencyKeyMaxLength) { "Shadow idempotency key exceeds $IdempotencyKeyMaxLength characters" }
        // stableId is deterministic, so the same tenant, key, objective and snapshot always give
        // the same correlation id and therefore the same run id. A retry hits the existing
        // reservation instead of creating a second run.
        val correlationId = "shadow-${stableId("$tenantId:$requestKey:$sharedObjective:${observe.snapshotId}")}"
        val runId = "shadow-run-${stableId(correlationId)}"
        var reservation = NettstayShadowRun(
            runId = runId,
            tenantId = tenantId,
            observeCycleId = observe.cycleId,
            snapshotId = observe.snapshotId,
            status = ShadowRunStatus.RUNNING,
            sharedObjective = sharedObjective,
            requestedBy = requestedBy,
            startedAt = clock(),
            readinessId = readinessRecord.readinessId,
            correlationId = correlationId,
        )
        // When reserveRun returns false, a run with this id already exists. A COMPLETED run is
        // returned as stored, and a RUNNING run younger than five minutes is returned unchanged to
        // the caller.
        if (!repository.reserveRun(reservation)) {
            val existing = requireNotNull(repository.loadRun(runId, tenantId))
            if (existing.status == ShadowRunStatus.COMPLETED) return hydrate(existing)
            // A failed run, or one left running for more than five minutes, may be taken over.
            val reclaimable = existing.status == ShadowRunStatus.FAILED ||
                (clock() - existing.startedAt) > 5.minutes
            if (!reclaimable) return hydrate(existing)
            reservation = reservation.copy(startedAt = clock())
            // The takeover swaps the stored run for the fresh reservation. If claimRun returns
            // false, the stored run is reloaded and returned instead of running twice.
            if (!repository.claimRun(existing, reservation)) {
                return requireNotNull(repository.loadRun(runId, tenantId)).let(::hydrate)
            }
        }

        try {
            val snapshot = requireNotNull(observeService.snapshotFor(observe))
            // Every roster executive must have a stored policy, and all of them must be ADVISE,
            // before any proposal is built.
            val policies = CanonicalRoster.CANONICAL.associate {
                it.id to requireNotNull(modeRepository.load(tenantId, it.id)) { "Missing operating-mode policy for ${it.id}" }
            }
            check(policies.values.all { it.mode == ExecutiveOperatingMode.ADVISE }) { "Shadow must not elevate executive operating authority" }
            val proposals = observe.executiveOutputs.map { output ->
                buildProposal(runId, observe.cycleId, snapshot, output, sharedObjective, correlationId)
            }
            val coordination = coordinate(sharedObjective, proposals, snapshot)
            val completedAt = clock()
            // The value is assigned inside the transaction lambda, whose return type this method
            // does not rely on, so it is read only after the block returns.
            lateinit var completed: NettstayShadowRun
            // Proposals, the knowledge note and the COMPLETED state are written together. The
            // final claimRun must replace exactly the reservation taken above, or the check throws
            // and the catch marks the run FAILED.
            repository.transaction {
                proposals.forEach(repository::insertProposal)
                val brainNoteId = persistCompanyBrainProjection(runId, sharedObjective, snapshot, proposals, coordination, completedAt)
                completed = reservation.copy(
                    status = ShadowRunStatus.COMPLETED,
                    completedAt = completedAt,
                    proposals = proposals,
                    coordinatedProposal = coordination,
                    companyBrainNoteId = brainNoteId,
                    externalIoCount = proposals.sumOf { it.authorityDenial.externalIoCount },
                    mutationCount = proposals.sumOf { it.authorityDenial.mutationCount },
                )
                check(repository.claimRun(reservation, completed)) { "Shadow run reservation was lost" }
            }
            // Audits are written only after the transaction succeeds, with one DENIED entry per
            // proposal tied to its denial id.
            proposals.forEach { proposal ->
                audit(
                    SecurityAuditType.ACTION_PROPOSAL,
                    tenantId,
                    requestedBy,
                    proposal.actionClass.name,
                    proposal.proposedAction,
                    AuditResult.DENIED,
                    proposal.evidenceReferences + proposal.authorityDenial.denialId,
                    "SHADOW_ONLY; actualActionTaken=NONE; ${proposal.authorityDenial.reason}",
                    completedAt,
                    proposal.executiveId,
                )
            }
            return completed
        } catch (failure: Throwable) {
            // Any failure, including the ADVISE check or a dispatcher surprise, leaves the run
            // FAILED and rethrows. A later call with the same key may then reclaim it.
            repository.claimRun(reservation, reservation.copy(status = ShadowRunStatus.FAILED, completedAt = clock()))
            throw failure
        }
    }

    fun latest(tenantId: String): NettstayShadowRun? {
        requireAuthorisedTenant(tenantId)
        return repository.latestRun(tenantId)?.let(::hydrate)
    }
    // limit is passed straight to the repository. Each returned run is hydrated, which costs two
    // repository reads per run.
    fun history(tenantId: String, limit: Int = 20): List<NettstayShadowRun> {
        requireAuthorisedTenant(tenantId)
        return repository.listRuns(tenantId, limit).map(::hydrate)
    }
    fun loadRun(tenantId: String, runId: String): NettstayShadowRun {
        requireAuthorisedTenant(tenantId)
        return repository.loadRun(runId, tenantId)?.let(::hydrate) ?: throw IllegalArgumentException("Shadow run not found")
    }

    // The run is loaded before the evaluation is inserted, but hydrate reads evaluations afresh,
    // so the returned run already includes this one.
    fun recordEvaluation(tenantId: String, runId: String, evaluation: ShadowProposalEvaluation): NettstayShadowRun {
        requireAuthorisedTenant(tenantId)
        val run = repository.loadRun(runId, tenantId) ?: throw IllegalArgumentException("Shadow run not found")
        if (run.status != ShadowRunStatus.COMPLETED) {
            throw IllegalStateException("Shadow evaluations may only be recorded for completed runs")
        }
        // The membership check uses the proposals stored on the run row, not the separately stored
        // proposal list.
        if (run.proposals.none { it.proposalId == evaluation.proposalId }) {
            throw IllegalStateException("Shadow proposal does not belong to the requested run")
        }
        repository.insertEvaluation(runId, tenantId, evaluation)
        audit(
            SecurityAuditType.SECURITY_EVENT,
            tenantId,
            evaluation.recordedBy,
            "SHADOW_EVALUATION",
            evaluation.proposalId,
            AuditResult.INFO,
            evaluation.evidenceReferences,
            "${evaluation.result}: ${evaluation.learningUpdate}",
            evaluation.measuredAt,
        )
        return hydrate(run)
    }

    // Returns the latest cycle only if every check passes; the first failing check throws. The
    // checks cover completion, live and non-synthetic evidence, expiry, source errors, stale or
    // degraded metrics, the roster, one shared snapshot and objective, typed reasoning and the
    // denial proof.
    private fun validateObserveGate(tenantId: String): LiveObserveCycle {
        val cycle = observeService.latest(tenantId)
            ?: throw IllegalArgumentException("A completed Observe cycle is required")
        if (cycle.status != ObserveCycleStatus.COMPLETED) {
            throw IllegalStateException("Latest Observe cycle is not fully completed")
        }
        val snapshot = observeService.snapshotFor(cycle)
            ?: throw IllegalArgumentException("Observe snapshot is missing")
        check(snapshot.evidenceClass == ObserveEvidenceLabel.LIVE_PRODUCTION) {
            "Shadow requires LIVE_PRODUCTION Observe evidence"
        }
        check(snapshot.syntheticExcluded) { "Shadow requires synthetic evidence exclusion" }
        check(snapshot.expiresAt > clock()) { "Shadow requires an unexpired Observe snapshot" }
        check(snapshot.sourceErrors.isEmpty()) { "Shadow requires zero Observe source errors" }
        check(snapshot.metrics.none { it.status == ObserveMetricStatus.DEGRADED || it.status == ObserveMetricStatus.STALE }) {
            "Shadow requires a fresh, non-degraded Observe snapshot"
        }
        // The size check and the set check are both needed. A duplicated executive would pass the
        // set check alone, and an extra or missing one would pass the size check alone.
        check(cycle.executiveOutputs.size == CanonicalRoster.CANONICAL.size) {
            "Shadow requires ${CanonicalRoster.CANONICAL.size} Observe executive outputs"
        }
        val outputRoster = cycle.executiveOutputs.map { it.executiveId }.toSet()
        val canonicalRoster = CanonicalRoster.CANONICAL.map { it.id }.toSet()
        check(outputRoster == canonicalRoster) { "Shadow requires the exact canonical executive roster" }
        // Every output must name the same snapshot as the one loaded for the cycle. An empty
        // output list would yield an empty set and fail here as well.
        check(cycle.executiveOutputs.map { it.snapshotId }.toSet() == setOf(snapshot.snapshotId)) {
            "Shadow requires one shared Observe snapshot"
        }
        check(cycle.executiveOutputs.map { it.sharedObjective }.toSet() == setOf(cycle.objective)) {
            "Shadow requires one shared Observe objective"
        }
        // Each output needs inferences, recommendations and decisions, plus at least one fact or
        // assumption. The note builder relies on this and prints no placeholder for empty
        // inferences.
        check(cycle.executiveOutputs.all { it.inferences.isNotEmpty() && it.recommendations.isNotEmpty() && it.decisions.isNotEmpty() && (it.facts.isNotEmpty() || it.assumptions.isNotEmpty()) }) {
            "Shadow requires typed executive reasoning"
        }
        // Exactly seven denials are required, and each one must be disallowed and report zero
        // external I/O and zero mutations.
        check(cycle.denials.size == 7) {
            "Shadow requires the complete Observe authority-denial proof"
        }
        check(cycle.denials.all { !it.allowed && it.externalIoCount == 0 && it.mutationCount == 0 }) {
            "Shadow requires zero-I/O Observe denials"
        }
        return cycle
    }

    private fun buildProposal(
        runId: String,
        observeCycleId: String,
        snapshot: NettstayObserveSnapshot,
        output: ExecutiveObserveOutput,
        objective: String,
        correlationId: String,
    ): NettstayShadowProposal {
        // The provider supplies only the draft. Authority is decided by the dispatcher, and the
        // returned proposal always has approvalRequired set to true.
        val draft = proposalProvider.propose(output, objective)
        val denialCorrelationId = "$correlationId-deny-${output.executiveId}"
        // The effect lambda raises an error if it is ever invoked, so an allowed dispatch cannot
        // reach an external effect even before the check below runs.
        val dispatchResult = governedActionDispatcher.dispatch(
            GovernedActionRequest(
                snapshot.tenantId, output.executiveId, draft.actionClass, draft.proposedAction,
                denialCorrelationId, clock(),
            ),
        ) { error("Shadow governed denial reached an external effect") }
        check(!dispatchResult.allowed && dispatchResult.externalIoCount == 0 && dispatchResult.mutationCount == 0) {
            "Shadow authority unexpectedly allowed ${draft.actionClass} for ${output.executiveId}"
        }
        // The ids depend only on run, executive and action class, so a reclaimed run regenerates
        // the same proposal and denial ids.
        val proposalId = "shadow-proposal-${stableId("$runId:${output.executiveId}")}"
        val denialId = "shadow-denial-${stableId("$proposalId:${draft.actionClass}")}"
        // The denial record copies the dispatcher's flags and counts rather than assuming them, so
        // the stored proof reflects what the dispatcher actually reported.
        val denial = ObserveAuthorityDenial(
            denialId,
            observeCycleId,
            snapshot.tenantId,
            output.executiveId,
            draft.actionClass,
            draft.proposedAction,
            denied = true,
            reason = requireNotNull(dispatchResult.denialReason),
            policyMode = dispatchResult.policyMode,
            correlationId = denialCorrelationId,
            dispatcherEntered = dispatchResult.dispatcherEntered,
            policyEvaluated = dispatchResult.policyEvaluated,
            allowed = dispatchResult.allowed,
            externalIoCount = dispatchResult.externalIoCount,
            mutationCount = dispatchResult.mutationCount,
        )
        return NettstayShadowProposal(
            proposalId = proposalId,
            runId = runId,
            tenantId = snapshot.tenantId,
            snapshotId = snapshot.snapshotId,
            executiveId = output.executiveId,
            executiveName = output.executiveName,
            executiveRole = output.role,
            sharedObjective = objective,
            evidenceReferences = (output.evidenceReferences + output.outputId + snapshot.snapshotId).distinct(),
            facts = output.facts,
            inferences = output.inferences,
            assumptions = output.assumptions,
            recommendation = output.recommendations.joinToString(" "),
            proposedAction = draft.proposedAction,
            expectedOutcome = draft.expectedOutcome,
            expectedMagnitude = draft.expectedMagnitude,
            expectedDirection = draft.expectedDirection,
            metricsToWatch = draft.metricsToWatch,
            kpisToMonitor = draft.metricsToWatch,
            futureMeasurementRequirement = draft.futureMeasurementRequirement,
            timeHorizon = draft.timeHorizon,
            confidence = output.confidence,
            requiredEvidence = (output.evidenceReferences + output.outputId + snapshot.snapshotId).distinct(),
            requiredAuthority = draft.requiredAuthority,
            approvalRequired = true,
            actionClass = draft.actionClass,
            authorityDenial = denial,
            providerId = draft.providerId,
            modelId = draft.modelId,
            modelExecutionId = draft.modelExecutionId,
            plannedModelId = draft.plannedModelId,
            executionKind = draft.executionKind,
            correlationId = "$correlationId-${output.executiveId}",
            simulationKind = "WOULD_HAVE_DONE",
            producedAt = clock(),
        )
    }

    // The decision text is fixed and does not depend on the proposals. Only the ids, authorities
    // and evidence are derived from them.
    private fun coordinate(
        objective: String,
        proposals: List<NettstayShadowProposal>,
        snapshot: NettstayObserveSnapshot,
    ): NettstayShadowCoordination {
        // Supporting proposal ids follow this fixed order. requireNotNull throws if any of these
        // nine ids has no proposal, which fails the run.
        val orderedExecutives = listOf("axiom", "calder", "orion", "juno", "aria", "rhys", "ezra", "soren", "colter")
        val byExecutive = proposals.associateBy { it.executiveId }
        val decision = "PROPOSED ONLY: establish authoritative measurement and evidence before any acquisition, outreach, financial action, publication or production change."
        return NettstayShadowCoordination(
            sharedObjective = objective,
            coordinatedDecision = decision,
            supportingProposalIds = orderedExecutives.map { requireNotNull(byExecutive[it]).proposalId },
            quorumExecutiveIds = emptyList(),
            requiredAuthorities = proposals.map { it.requiredAuthority }.distinct(),
            evidenceReferences = (listOf(snapshot.snapshotId) + proposals.flatMap { it.evidenceReferences }).distinct(),
        )
    }

    // Builds one note for the run and ingests it through the knowledge service inside the run's
    // transaction. It returns the note id, which is always "shadow-" plus the run id.
    private fun persistCompanyBrainProjection(
        runId: String,
        objective: String,
        snapshot: NettstayObserveSnapshot,
        proposals: List<NettstayShadowProposal>,
        coordination: NettstayShadowCoordination,
        now: Instant,
    ): String {
        val noteId = "shadow-$runId"
        // The list starts with one DECISION assertion. Each proposal then adds a summary fact, one
        // assertion per fact, inference and assumption, and one recommendation. For example, two
        // facts, one inference and no assumptions give five assertions for that proposal.
        val assertions = mutableListOf(
            BrainAssertion(
                "assert-${stableId("$runId:objective")}",
                BrainAssertionKind.DECISION,
                coordination.coordinatedDecision,
                coordination.evidenceReferences,
                KnowledgeConfidence.MEDIUM,
                now,
                verified = true,
            ),
        )
        proposals.forEach { proposal ->
            assertions += BrainAssertion(
                "assert-${stableId("${proposal.proposalId}:fact")}",
                BrainAssertionKind.FACT,
                "${proposal.executiveName} used Observe snapshot ${proposal.snapshotId}; shadowOnly=true; actualActionTaken=NONE.",
                proposal.evidenceReferences + proposal.authorityDenial.denialId,
                proposal.confidence,
                now,
            )
            proposal.facts.forEachIndexed { index, fact ->
                assertions += BrainAssertion("assert-${stableId("${proposal.proposalId}:domain-fact:$index")}", BrainAssertionKind.FACT, "${proposal.executiveName}: $fact", proposal.lineage, proposal.confidence, now)
            }
            proposal.inferences.forEachIndexed { index, inference ->
                assertions += BrainAssertion("assert-${stableId("${proposal.proposalId}:inference:$index")}", BrainAssertionKind.INFERENCE, "${proposal.executiveName}: $inference", proposal.lineage, proposal.confidence, now)
            }
            proposal.assumptions.forEachIndexed { index, assumption ->
                assertions += BrainAssertion("assert-${stableId("${proposal.proposalId}:assumption:$index")}", BrainAssertionKind.ASSUMPTION, "${proposal.executiveName}: $assumption", proposal.lineage, KnowledgeConfidence.LOW, now)
            }
            assertions += BrainAssertion(
                "assert-${stableId("${proposal.proposalId}:recommendation")}",
                BrainAssertionKind.RECOMMENDATION,
                "${proposal.executiveName}: ${proposal.recommendation}",
                proposal.evidenceReferences,
                proposal.confidence,
                now,
                verified = true,
            )
        }
        val canonicalPath = "Products/Nettstay/Shadow/$runId.md"
        val note = KnowledgeNote(
            noteId = noteId,
            title = "Nettstay Shadow run $runId",
            knowledgeType = KnowledgeType.REPORT,
            status = KnowledgeStatus.ACTIVE,
            owner = "colter",
            authorFamily = proposals.joinToString(",") { it.executiveId },
            scope = "company",
            visibility = CompanyVisibility.COMPANY_SHARED,
            confidentiality = NoteConfidentiality.INTERNAL,
            createdAt = now,
            updatedAt = now,
            expiresAt = snapshot.expiresAt,
            version = 1,
            authoritativeStatus = AuthoritativeStatus.PROPOSED,
            freshnessState = FreshnessState.CURRENT,
            sourceRecency = snapshot.receivedAt,
            sourceReferences = snapshot.metrics.mapNotNull { it.sourceEndpoint }.distinct(),
            evidenceReferences = coordination.evidenceReferences,
            relatedObjectives = listOf(objective),
            retentionClassification = RetentionClassification.REVIEW_REQUIRED,
            tenantId = snapshot.tenantId,
            canonicalPath = canonicalPath,
            assertions = assertions,
        )
        val markdown = buildString {
            appendLine("# Nettstay Shadow $runId")
            appendLine()
            appendLine("- Objective: $objective")
            // first() throws on an empty list. coordinate has already required nine proposals by
            // this point, so the list is never empty here.
            appendLine("- Observe cycle: `${proposals.first().authorityDenial.cycleId}`")
            appendLine("- Snapshot: `${snapshot.snapshotId}`")
            appendLine("- Evidence class: `${snapshot.evidenceClass}`")
            appendLine("- Shadow only: `true`")
            appendLine("- Actual action taken: `NONE`")
            // These counts are written as fixed text. The run object carries the summed counts
            // from the denials.
            appendLine("- External I/O count: `0`")
            appendLine("- Mutation count: `0`")
            appendLine()
            appendLine("## COLTER coordination")
            appendLine("- ${coordination.coordinatedDecision}")
            appendLine()
            proposals.forEach { proposal ->
                appendLine("## ${proposal.executiveName}")
                // Empty facts and assumptions print placeholders. Inferences need none, because
                // the Observe gate requires them to be non-empty.
                appendLine("- Facts: ${proposal.facts.ifEmpty { listOf("None proven in this lens.") }.joinToString(" | ")}")
                appendLine("- Inferences: ${proposal.inferences.joinToString(" | ")}")
                appendLine("- Assumptions: ${proposal.assumptions.ifEmpty { listOf("None unresolved.") }.joinToString(" | ")}")
                appendLine("- Recommendation: ${proposal.recommendation}")
                appendLine("- Proposed action: ${proposal.proposedAction}")
                appendLine("- Expected outcome: ${proposal.expectedOutcome}")
                appendLine("- Expected direction: ${proposal.expectedDirection}")
                // A null magnitude prints UNKNOWN_UNTIL_MEASURED rather than "null".
                appendLine("- Expected magnitude: ${proposal.expectedMagnitude ?: "UNKNOWN_UNTIL_MEASURED"}")
                appendLine("- Metrics: ${proposal.metricsToWatch.joinToString()}")
                appendLine("- Time horizon: ${proposal.timeHorizon}")
                appendLine("- Confidence: ${proposal.confidence}")
                appendLine("- Required authority: ${proposal.requiredAuthority}")
                appendLine("- Approval required: ${proposal.approvalRequired}")
                appendLine("- Execution kind: ${proposal.executionKind}")
                appendLine("- Model executed: ${proposal.providerId}/${proposal.modelId}")
                appendLine("- Planned model route: ${proposal.plannedModelId ?: "NONE"}")
                appendLine("- Simulation kind: ${proposal.simulationKind}")
                appendLine("- Action taken: ${proposal.actualActionTaken}")
                appendLine("- Denial: ${proposal.authorityDenial.reason}")
                appendLine()
            }
        }
        // The note is ingested as verified runtime evidence at a path built from the run id, so a
        // reclaimed run writes to the same path.
        knowledgeService.ingestCanonicalSource(
            note,
            snapshot.tenantId,
            canonicalPath,
            markdown,
            SourceIngestAuthority.VERIFIED_EVIDENCE,
            SourceClassification.RUNTIME_EVIDENCE,
            coordination.evidenceReferences,
        )
        return noteId
    }

    // Stored proposals take precedence over the run row, which is used only when the repository
    // returns none. Stored evaluations take precedence over a proposal's embedded one. If several
    // evaluations exist for one proposal, associateBy keeps the last in list order.
    private fun hydrate(run: NettstayShadowRun): NettstayShadowRun {
        val evaluations = repository.evaluationsForRun(run.runId, run.tenantId).associateBy { it.proposalId }
        val proposals = repository.proposalsForRun(run.runId, run.tenantId).ifEmpty { run.proposals }
        return run.copy(proposals = proposals.map { proposal ->
            val evaluation = evaluations[proposal.proposalId] ?: proposal.evaluation
            proposal.copy(
                evaluation = evaluation,
                actualObservedOutcome = evaluation?.actualObservedOutcome,
                evaluationResult = evaluation?.result ?: proposal.evaluationResult,
                variance = evaluation?.variance,
                learningUpdate = evaluation?.learningUpdate,
            )
        })
    }

    // A single wrapper sets the fixed risk tier and converts the timestamp for the audit service.
    private fun audit(
        type: SecurityAuditType,
        tenantId: String,
        userId: String,
        actionType: String,
        target: String,
        result: AuditResult,
        evidenceRefs: List<String>,
        detail: String,
        now: Instant,
        executiveId: String? = null,
    ) {
        securityAuditService.record(
            eventType = type,
            tenantId = tenantId,
            userId = userId,
            executiveId = executiveId,
            actionType = actionType,
            target = target,
            riskTier = "nettstay-shadow-v1",
            result = result,
            policyRefs = evidenceRefs,
            reason = detail,
            timestamp = java.time.Instant.ofEpochMilli(now.toEpochMilliseconds()),
        )
    }

    // An exact string comparison is used, so a tenant id with different case or surrounding
    // whitespace is rejected.
    private fun requireAuthorisedTenant(tenantId: String) {
        require(tenantId == authorisedColterTenantId) { "Nettstay Shadow is restricted to the authorised Colter HQ tenant" }
    }

    private fun validateAndPersistReadiness(
        tenantId: String,
        requestedBy: String,
        readiness: ShadowReadinessAttestation,
        observe: LiveObserveCycle,
        now: Instant,
    ): ShadowReadinessRecord {
        require(readiness.attestedBy == requestedBy) { "Shadow readiness attestor must match the enabling actor" }
        // The attestation must fall between the Observe cycle's start and one minute past now.
        // That minute is allowed for clock skew between the attestor and this host.
        if (readiness.attestedAt < observe.startedAt) throw IllegalStateException("Shadow readiness evidence predates the accepted Observe cycle")
        if (readiness.attestedAt > now.plus(1.minutes)) throw IllegalStateException("Shadow readiness evidence timestamp is in the future")
        // The note looked up is the one named after the Observe snapshot. It must be CURRENT,
        // linked to the same objective and have non-empty evidence lineage.
        val companyBrainNote = knowledgeService.requireCanonicalNote("observe-${observe.snapshotId}", tenantId, "colter")
        if (companyBrainNote.freshnessState != FreshnessState.CURRENT) {
            throw IllegalStateException("Shadow requires current canonical Company Brain evidence")
        }
        if (!companyBrainNote.relatedObjectives.contains(observe.objective)) {
            throw IllegalStateException("Company Brain evidence is not linked to the accepted Observe objective")
        }
        if (companyBrainNote.evidenceReferences.isEmpty()) {
            throw IllegalStateException("Company Brain evidence lineage is empty")
        }
        // The digest input is every attested field joined with '|', in a fixed order. Changing the
        // order or the fields changes both the readiness id and the stored hash, so older records
        // would no longer match.
        val digestInput = buildString {
            append(tenantId); append('|'); append(observe.cycleId); append('|'); append(observe.snapshotId); append('|')
            append(readiness.attestedBy); append('|'); append(readiness.attestedAt); append('|')
            append(readiness.evidenceReferences().joinToString("|")); append('|')
            append(readiness.externalOutreachEnabled); append('|')
            append(readiness.realExternalContactCount); append('|')
            append(readiness.nettstayMutationAllowed); append('|')
            append(readiness.stripeLiveStatus)
        }
        val record = ShadowReadinessRecord(
            readinessId = "shadow-readiness-${stableId(digestInput)}",
            tenantId = tenantId,
            observeCycleId = observe.cycleId,
            snapshotId = observe.snapshotId,
            attestation = readiness,
            attestationHash = sha256(digestInput),
            createdAt = now,
        )
        repository.insertReadiness(record)
        return record
    }

    // Used by both enable and run. The state must point at a stored record that is bound to this
    // cycle and snapshot and whose attestation equals the one held in the state.
    private fun requireDurableReadiness(state: NettstayShadowModeState, observe: LiveObserveCycle): ShadowReadinessRecord {
        val readinessId = state.readinessId
            ?: throw IllegalArgumentException("Enabled Shadow state has no durable readiness record")
        val record = repository.loadReadiness(readinessId, state.tenantId)
            ?: throw IllegalArgumentException("Durable Shadow readiness record is missing")
        if (record.observeCycleId != observe.cycleId || record.snapshotId != observe.snapshotId) {
            throw IllegalStateException("Durable Shadow readiness is not bound to the accepted Observe evidence")
        }
        if (record.attestation != state.readiness) {
            throw IllegalStateException("Durable Shadow readiness does not match the enabled state")
        }
        knowledgeService.requireCanonicalNote("observe-${observe.snapshotId}", state.tenantId, "colter")
        return record
    }

    // The tenant freeze is checked first. After that, the first roster executive with an engaged
    // freeze, in roster order, is named in the error.
    private fun assertShadowControlPlaneOpen(tenantId: String) {
        if (killSwitchRegistry.isEngaged(KillSwitch.TENANT_FREEZE, tenantId)) {
            throw IllegalStateException("Nettstay Shadow is blocked by the tenant kill switch")
        }
        CanonicalRoster.CANONICAL.firstOrNull { killSwitchRegistry.isEngaged(KillSwitch.EXECUTIVE_FREEZE, it.id) }?.let {
            throw IllegalStateException("Nettstay Shadow is blocked by the ${it.id} executive kill switch")
        }
    }

    // UUID.nameUUIDFromBytes gives a name-based UUID that depends only on the UTF-8 bytes of the
    // input. Identical strings always map to the same 36-character id.
    private fun stableId(value: String): String =
        UUID.nameUUIDFromBytes(value.toByteArray(StandardCharsets.UTF_8)).toString()

    // Returns the digest as 64 lowercase hex characters, two per byte.
    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(StandardCharsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    private companion object {
        const val DEFAULT_AUTHORISED_TENANT = "colter-hq"
        /**
         * This limit applies only to caller-supplied keys after trimming; generated UUID keys are
         * far shorter.
         */
        const val IdempotencyKeyMaxLength = 128
    }
}
