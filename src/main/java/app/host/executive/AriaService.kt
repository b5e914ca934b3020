/*
 * Governs one executive's growth work in a fixed order: callers run the startup gates first, then
 * register, and only then record metrics, funnels, hypotheses, experiments, results, decisions,
 * approvals, handoffs and notes. Most mutators check the stored gate outcome and registration,
 * apply their own rule, write to the repository, mirror the record into an in-memory map or list,
 * and append an audit event through the executive repository. When a content rule is broken, the
 * method usually persists an open risk before throwing AriaFailClosedException, so the refusal
 * leaves a durable trace. Most mutators are @Synchronized on the instance. Both construction and
 * recoverOnRestart reload the in-memory maps from the repository.
 */
package app.host.executive

import app.host.executive.CanonicalAuthorityGate.DiscoveredManifest
import app.host.persistence.AriaGrowthRepository
import app.host.persistence.ExecutiveRepository
import app.shared.domain.ApprovalDomain
import app.shared.domain.AriaCapabilityReuse
import app.shared.domain.AriaClassification
import app.shared.domain.AriaFirstObjectiveClassification
import app.shared.domain.AriaObjective
import app.shared.domain.AriaRealObjective
import app.shared.domain.AriaRealObjectiveLifecycle
import app.shared.domain.AriaRestartRecovery
import app.shared.domain.AriaReuseMatrix
import app.shared.domain.AriaRuntimeEvaluation
import app.shared.domain.AriaStartupGateResult
import app.shared.domain.AuthorityPolicy
import app.shared.domain.CausalConfidenceState
import app.shared.domain.DataQualityAssessment
import app.shared.domain.DecisionStatus
import app.shared.domain.DiscoveredPromptArtifact
import app.shared.domain.ExecutiveAuditEvent
import app.shared.domain.ExecutiveInstance
import app.shared.domain.ExecutiveStatus
import app.shared.domain.ExperimentProposalClassification
import app.shared.domain.ExperimentState
import app.shared.domain.GrowthApprovalRequest
import app.shared.domain.GrowthApprovalState
import app.shared.domain.GrowthDecisionRecord
import app.shared.domain.GrowthDecisionType
import app.shared.domain.GrowthExperiment
import app.shared.domain.GrowthFunnel
import app.shared.domain.GrowthHypothesis
import app.shared.domain.GrowthLessonRecord
import app.shared.domain.GrowthMessageProposal
import app.shared.domain.GrowthMetric
import app.shared.domain.GrowthResult
import app.shared.domain.GrowthRiskRecord
import app.shared.domain.GrowthRiskType
import app.shared.domain.Id
import app.shared.domain.NorthStarCandidate
import app.shared.domain.ProductProposal
import app.shared.domain.ProhibitedIntervention
import app.shared.domain.RetrievalReceipt
import app.shared.domain.ReuseRecommendation
import app.shared.domain.RevenueSignal
import app.shared.domain.RiskStatus
import app.shared.domain.approverForDomain
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import java.util.UUID

/**
 * ARIA growth-governance service. Thin specialisation of the generic harness
 * (`ExecutiveService`) and shared governance (`KnowledgeGovernanceService`,
 * `ObsidianGateway`), persisting growth objects through [AriaGrowthRepository].
 *
 * Startup gates a-j (canonical roster, prompt authority, design, company snapshot,
 * ORION/EZRA/RHYS-CALDER/product truth/Obsidian availability, reuse matrix) must
 * pass before registration or any growth work. Fails closed (throws
 * [AriaFailClosedException]) when any gate or approval rule is violated. Durable
 * state is rebuilt from the repository on construction and on [recoverOnRestart].
 */
class AriaService(
    private val executiveService: ExecutiveService,
    private val knowledge: KnowledgeGovernanceService,
    private val gate: CompanyRealityGate,
    private val obsidian: ObsidianGateway,
    private val repo: AriaGrowthRepository,
    private val executiveRepo: ExecutiveRepository,
    private val canonicalRoster: List<CanonicalExecutiveRef> = CanonicalRoster.CANONICAL,
) {
    /**
     * Encoder for startup gate results and handoff payloads. encodeDefaults writes fields that are
     * left at their defaults. Only encodeToString is called here, so ignoreUnknownKeys has no
     * effect in this class.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
    /**
     * In-memory mirrors keyed by each record's own id. A later write for the same id replaces the
     * entry, and LinkedHashMap keeps first-insertion order. The maps supply the previous version
     * for version bumps and the counts that recoverOnRestart compares, while the list methods read
     * the repository instead.
     */
    private val metrics = LinkedHashMap<String, GrowthMetric>()
    private val funnels = LinkedHashMap<String, GrowthFunnel>()
    private val hypotheses = LinkedHashMap<String, GrowthHypothesis>()
    private val experiments = LinkedHashMap<String, GrowthExperiment>()
    /**
     * Results and data-quality assessments are lists rather than maps. They keep every accepted
     * record in arrival order and are not deduplicated by id. recoverOnRestart skips a loaded
     * record only when it is equal to one already held.
     */
    private val results = ArrayList<GrowthResult>()
    private val decisions = LinkedHashMap<String, GrowthDecisionRecord>()
    private val lessons = LinkedHashMap<String, GrowthLessonRecord>()
    private val risks = LinkedHashMap<String, GrowthRiskRecord>()
    private val approvals = LinkedHashMap<String, GrowthApprovalRequest>()
    private val northStars = LinkedHashMap<String, NorthStarCandidate>()
    private val objectives = LinkedHashMap<String, AriaObjective>()
    private val realObjectives = LinkedHashMap<String, AriaRealObjective>()
    /**
     * Message proposals, revenue signals and product proposals start empty on every construction.
     * Neither init nor recoverOnRestart refills them.
     */
    private val messages = LinkedHashMap<String, GrowthMessageProposal>()
    private val revenueSignals = LinkedHashMap<String, RevenueSignal>()
    private val productProposals = LinkedHashMap<String, ProductProposal>()
    private val dataQualityAssessments = ArrayList<DataQualityAssessment>()
    /**
     * Both are set together by register(). requireRegistered, instance() and authority() read
     * them, so everything that needs registration fails until register has succeeded on this
     * object.
     */
    private var instance: ExecutiveInstance? = null
    private var authority: AuthorityPolicy? = null
    /**
     * Holds the latest outcome of runStartupGates and is replaced on every run.
     * failClosedIfGatesNotPassed and receiveRealObjective read it. reuseMatrix holds the last
     * matrix given to publishReuseMatrix.
     */
    private var startupGates: AriaStartupGateResult? = null
    private var reuseMatrix: AriaReuseMatrix? = null

    /**
     * Runs before any gate check, so construction needs a working repository. It neither registers
     * the executive nor sets gate state.
     */
    init {
        // Restart recovery: rebuild in-memory maps from SQLite (the durable source).
        val s = repo.loadRestartState()
        // If the repository returns two records with the same id, the later one overwrites the
        // earlier, so each map ends with one entry per id.
        s.metrics.forEach { metrics[it.metricId] = it }
        s.funnels.forEach { funnels[it.funnelId] = it }
        s.hypotheses.forEach { hypotheses[it.hypothesisId] = it }
        s.experiments.forEach { experiments[it.experimentId] = it }
        s.results.forEach { results.add(it) }
        s.decisions.forEach { decisions[it.decisionId] = it }
        s.lessons.forEach { lessons[it.lessonId] = it }
        s.risks.forEach { risks[it.riskId] = it }
        s.approvals.forEach { approvals[it.requestId] = it }
        s.northStars.forEach { northStars[it.candidateId] = it }
        s.objectives.forEach { objectives[it.objectiveId] = it }
        s.realObjectives.forEach { realObjectives[it.objectiveId] = it }
        s.dataQuality.forEach { dataQualityAssessments.add(it) }
        // The memory scope is registered with the obsidian gateway at construction, before any
        // gate has run. It uses the manifest's read and write paths, and publishGrowthNote later
        // publishes under the same manifest id.
        val scope = AriaManifest.manifest.memoryScope
        obsidian.registerMemoryScope(AriaManifest.manifest.id, scope.allowedReadPaths, scope.allowedWritePaths)
    }

    // ---- startup gates ------------------------------------------------------

    @Synchronized
    fun runStartupGates(
        discoveredManifests: List<DiscoveredManifest> = emptyList(),
        discoveredVaultExecutives: List<DiscoveredManifest> = emptyList(),
        discoveredPromptArtifacts: List<DiscoveredPromptArtifact> = emptyList(),
        currentCompanySnapshotId: String? = null,
        currentCompanySnapshotFresh: Boolean = true,
        ariaDesignValidated: Boolean = true,
        orionIntelligenceAvailable: Boolean = true,
        ezraBrandFoundationAvailable: Boolean = true,
        rhysCalderBoundariesAvailable: Boolean = true,
        productTruthValidated: Boolean = true,
        obsidianIntegrationValidated: Boolean = true,
        reuseMatrixPublished: Boolean = false,
        commitSha: String? = null,
    ): AriaStartupGateResult {
        // The company reality gate is consulted first. Its readyToBeginDiscovery and currentPrompt
        // feed gate b, the real-objective rules and the prompt fields of the result. Every run
        // replaces startupGates and writes one audit event, passed or blocked.
        val realityResult = gate.validate(
            discoveredManifests = discoveredManifests,
            discoveredVaultExecutives = discoveredVaultExecutives,
            discoveredPromptArtifacts = discoveredPromptArtifacts,
            commitSha = commitSha,
        )
        // (a) Every canonical executive must have been discovered.
        val gateAPassed = validateCanonicalRoster(discoveredManifests, discoveredVaultExecutives)
        // ARIA is in flight / permanently established from p25 through the later executive prompts.
        val ariaPermanentlyEstablished = realityResult.readyToBeginDiscovery &&
            (realityResult.currentPrompt == "p25-implement-aria" ||
                realityResult.currentPrompt == "p26-runtime-prove-aria" ||
                realityResult.currentPrompt == "p27-aria-first-real-objective" ||
                realityResult.currentPrompt == "p28-design-juno" ||
                realityResult.currentPrompt == "p29-implement-juno" ||
                realityResult.currentPrompt == "p30-runtime-prove-juno" ||
                realityResult.currentPrompt == "p31-juno-first-real-objective" ||
                realityResult.currentPrompt == "p32-design-exec-team-os" ||
                realityResult.currentPrompt == "p33-implement-exec-team-os" ||
                realityResult.currentPrompt == "p34-runtime-prove-exec-team" ||
                realityResult.currentPrompt == "p35-first-company-objective" ||
                realityResult.currentPrompt == "p36-design-operating-cadence" ||
                realityResult.currentPrompt == "p37-implement-operating-cadence" ||
                realityResult.currentPrompt == "p38-runtime-prove-cadence" ||
                realityResult.currentPrompt == "p39-design-corporate-memory" ||
                realityResult.currentPrompt == "p40-design-self-improvement" ||
                realityResult.currentPrompt == "p41-design-calder-commercial" ||
                realityResult.currentPrompt == "p42-implement-calder-commercial" ||
                realityResult.currentPrompt == "p43-runtime-prove-calder-commercial" ||
                realityResult.currentPrompt == "p44-first-design-partner")
        // Gate b passes only when the reality gate is ready and the current prompt is one of the
        // listed ids from p25 to p44. For example, readyToBeginDiscovery=true with currentPrompt
        // "p26-runtime-prove-aria" passes, while any unlisted id or an unready gate fails.
        val gateBPassed = ariaPermanentlyEstablished
        // Gate c also requires the manifest id to equal "aria", the same id that audit events
        // carry as their actor.
        val gateCPassed = ariaDesignValidated && AriaManifest.manifest.id == "aria"
        // A null snapshot id fails gate d even when the fresh flag keeps its default of true.
        val gateDPassed = currentCompanySnapshotId != null && currentCompanySnapshotFresh
        // Gates e to i each AND their caller flag with gate a. A roster mismatch alone therefore
        // fails six gates and adds six blockers.
        val gateEPassed = orionIntelligenceAvailable && gateAPassed
        val gateFPassed = ezraBrandFoundationAvailable && gateAPassed
        val gateGPassed = rhysCalderBoundariesAvailable && gateAPassed
        val gateHPassed = productTruthValidated && gateAPassed
        val gateIPassed = obsidianIntegrationValidated && gateAPassed
        // Gate j reads the caller's flag, which defaults to false, rather than the reuseMatrix
        // field. publishReuseMatrix itself requires passed gates, so a caller passes
        // reuseMatrixPublished=true to get past this gate.
        val gateJPassed = reuseMatrixPublished
        // Scans the controlled-objective map, which includes anything loaded from the repository
        // at construction. Real objectives received through receiveRealObjective live in
        // realObjectives, which this check does not read.
        val noRealObjective = objectives.values.none { it.isRealObjective }
        // Real objectives are permitted from p27-aria-first-real-objective onwards.
        val realPermittedUnderPrompt =
            realityResult.currentPrompt == "p27-aria-first-real-objective" ||
                realityResult.currentPrompt == "p28-design-juno" ||
                realityResult.currentPrompt == "p29-implement-juno" ||
                realityResult.currentPrompt == "p30-runtime-prove-juno" ||
                realityResult.currentPrompt == "p31-juno-first-real-objective" ||
                realityResult.currentPrompt == "p32-design-exec-team-os" ||
                realityResult.currentPrompt == "p33-implement-exec-team-os" ||
                realityResult.currentPrompt == "p34-runtime-prove-exec-team" ||
                realityResult.currentPrompt == "p35-first-company-objective" ||
                realityResult.currentPrompt == "p36-design-operating-cadence" ||
                realityResult.currentPrompt == "p37-implement-operating-cadence" ||
                realityResult.currentPrompt == "p38-runtime-prove-cadence" ||
                realityResult.currentPrompt == "p39-design-corporate-memory" ||
                realityResult.currentPrompt == "p40-design-self-improvement" ||
                realityResult.currentPrompt == "p41-design-calder-commercial" ||
                realityResult.currentPrompt == "p42-implement-calder-commercial" ||
                realityResult.currentPrompt == "p43-runtime-prove-calder-commercial" ||
                realityResult.currentPrompt == "p44-first-design-partner"
        // True only for established prompts outside the permitted list, which leaves
        // p25-implement-aria and p26-runtime-prove-aria.
        val realProhibitedUnderPrompt = ariaPermanentlyEstablished && !realPermittedUnderPrompt
        // Scans the in-memory experiments, including those reloaded from the repository.
        // registerExperiment itself never stores a RUNNING one.
        val noRealExperiment = experiments.values.none { it.status == ExperimentState.RUNNING }
        // From p27 onwards the real-objective term is satisfied outright; at p25 or p26 it needs
        // no real objective present. Example: prompt p26, gates a to j passing, and one loaded
        // objective with isRealObjective=true. Then noRealObjective is false and realPermitted is
        // false, so allPassed is false. The reason appears only in the invariant findings, because
        // blockers cover gates a to j.
        val allPassed =
            gateAPassed && gateBPassed && gateCPassed && gateDPassed && gateEPassed &&
                gateFPassed && gateGPassed && gateHPassed && gateIPassed && gateJPassed &&
                (realPermittedUnderPrompt || (noRealObjective && realProhibitedUnderPrompt)) &&
                noRealExperiment

        // Findings record every gate and invariant with its boolean, whether it passed or failed.
        // The three invariant lines never produce a blocker.
        val findings = buildList {
            add("gate-a: canonical roster validated ($gateAPassed)")
            add("gate-b: canonical prompt authority p25/p26/p27/p28 (ARIA in flight / permanently established) ($gateBPassed)")
            add("gate-c: aria design validated ($gateCPassed)")
            if (currentCompanySnapshotId != null) {
                add("gate-d: company snapshot $currentCompanySnapshotId fresh=$currentCompanySnapshotFresh ($gateDPassed)")
            } else {
                add("gate-d: no company snapshot loaded ($gateDPassed)")
            }
            add("gate-e: orion intelligence available ($gateEPassed)")
            add("gate-f: ezra brand foundation available ($gateFPassed)")
            add("gate-g: rhys/calder boundaries available ($gateGPassed)")
            add("gate-h: product truth validated ($gateHPassed)")
            add("gate-i: obsidian brain validated ($gateIPassed)")
            add("gate-j: reuse matrix published ($gateJPassed)")
            add("invariant: no real objective present ($noRealObjective)")
            add("invariant: real objectives permitted under current prompt ($realPermittedUnderPrompt)")
            add("invariant: no real experiment running ($noRealExperiment)")
        }
        // failClosedIfGatesNotPassed later joins these texts into its exception message. They are
        // the explanation a caller sees when a gated method refuses.
        val blockers = buildList {
            if (!gateAPassed) add("gate-a failed: canonical executive roster mismatch")
            if (!gateBPassed) add("gate-b failed: canonical prompt authority requires p25-implement-aria, p26-runtime-prove-aria, p27-aria-first-real-objective, p28-design-juno, p29-implement-juno or p30-runtime-prove-juno as current (ARIA in flight / permanently established)")
            if (!gateCPassed) add("gate-c failed: ARIA design (Prompt 24) not validated or manifest id mismatch")
            if (!gateDPassed) {
                if (currentCompanySnapshotId == null) add("gate-d failed: Company Understanding Snapshot not loaded")
                else add("gate-d failed: company snapshot $currentCompanySnapshotId is not fresh")
            }
            if (!gateEPassed) add("gate-e failed: ORION intelligence outputs not available for growth work")
            if (!gateFPassed) add("gate-f failed: EZRA Brand Foundation not available for references")
            if (!gateGPassed) add("gate-g failed: RHYS/CALDER commercial/financial boundaries not available")
            if (!gateHPassed) add("gate-h failed: product truth (validated product maturity) not available")
            if (!gateIPassed) add("gate-i failed: governed Obsidian integration not validated")
            if (!gateJPassed) add("gate-j failed: reuse matrix not published before implementation")
        }
        // The constructor arguments are positional, so their order must follow
        // AriaStartupGateResult's parameter list. Some gate flags are supplied again in later
        // positions.
        val result = AriaStartupGateResult(
            gateAPassed,
            gateBPassed,
            gateCPassed,
            gateDPassed,
            gateEPassed,
            gateFPassed,
            gateGPassed,
            gateHPassed,
            gateIPassed,
            gateJPassed,
            allPassed,
            realityResult.currentPrompt,
            realityResult.nextPermittedPrompt,
            gateCPassed,
            currentCompanySnapshotId,
            currentCompanySnapshotFresh,
            gateEPassed,
            gateFPassed,
            gateGPassed,
            gateHPassed,
            gateJPassed,
            findings,
            blockers,
        )
        // Stored before the audit and publish calls, so a failure in either still leaves this
        // outcome in place for the gated methods.
        this.startupGates = result
        // The whole result is audited. encodePayload serialises AriaStartupGateResult with the
        // JSON encoder rather than its string-escaping branches.
        audit(
            "aria-startup-gate",
            if (result.readyToImplement) "ARIA_STARTUP_GATE_PASSED" else "ARIA_STARTUP_GATE_BLOCKED",
            result,
        )
        // The reality gate's own result is published only when every gate and invariant passed.
        if (result.readyToImplement) gate.publishResult(realityResult)
        return result
    }

    /**
     * Compares ids case-insensitively against the union of both discovered lists. Extra discovered
     * ids are ignored, and an empty canonical roster passes. Example: roster {aria, orion} with
     * manifests ["ARIA"] and vault ["orion", "x"] gives true; removing "orion" from the vault
     * gives false.
     */
    private fun validateCanonicalRoster(discovered: List<DiscoveredManifest>, discoveredVault: List<DiscoveredManifest>): Boolean {
        val discoveredIds = (discovered + discoveredVault).map { it.id.lowercase() }.toSet()
        return canonicalRoster.map { it.id.lowercase() }.toSet().all { it in discoveredIds }
    }

    // ---- reuse matrix ------------------------------------------------------

    /**
     * Publishes the reuse matrix. Fails closed if startup gates have not passed.
     */
    @Synchronized
    fun publishReuseMatrix(matrix: AriaReuseMatrix): AriaReuseMatrix {
        // Requires a passed gate run. The matrix is written to the repository before the field and
        // the audit, so a repository failure leaves reuseMatrix unchanged.
        failClosedIfGatesNotPassed()
        repo.insertReuseMatrix(matrix)
        reuseMatrix = matrix
        audit("aria-reuse-matrix", "REUSE_MATRIX_PUBLISHED", mapOf("matrixId" to matrix.matrixId))
        return matrix
    }

    /**
     * Builds the default matrix with a fresh random id on each call but neither persists nor
     * publishes it; callers pass it to publishReuseMatrix. The string lists after the capability
     * rows are positional, so their roles follow AriaReuseMatrix's parameter order.
     */
    fun standardReuseMatrix(): AriaReuseMatrix {
        val matrix = AriaReuseMatrix(
            id(),
            listOf(
                AriaCapabilityReuse("ExecutiveService (harness)", "ExecutiveService.kt", ReuseRecommendation.REUSE_AS_IS, "registration, lifecycle, authority, evidence, restart recovery", true),
                AriaCapabilityReuse("KnowledgeGovernanceService", "KnowledgeGovernanceService.kt", ReuseRecommendation.REUSE_AS_IS, "retrieval receipts, decision records, lessons, protocol compliance, secret scanning", true),
                AriaCapabilityReuse("ObsidianGateway", "ObsidianGateway.kt", ReuseRecommendation.REUSE_AS_IS, "governed brain reads/writes with memory-scope approval", true),
                AriaCapabilityReuse("CompanyRealityGate", "CompanyRealityGate.kt", ReuseRecommendation.REUSE_AS_IS, "dual canonical authority gate (expectedCurrentPromptNumber=27)", true),
                AriaCapabilityReuse("CanonicalAuthorityGate", "CanonicalAuthorityGate.kt", ReuseRecommendation.REUSE_AS_IS, "canonical roster validation + drift preservation", true),
                AriaCapabilityReuse("AriaManifest", "AriaManifest.kt", ReuseRecommendation.REUSE_AS_IS, "manifest/charter/authority production data", true),
                AriaCapabilityReuse("AriaGrowth domain", "AriaGrowth.kt", ReuseRecommendation.BUILD_NEW, "growth-governance domain types (metric, funnel, hypothesis, experiment, causal-evidence, data-quality, routing, risk)", true),
                AriaCapabilityReuse("AriaGrowthRepository", "AriaGrowthRepository.kt", ReuseRecommendation.BUILD_NEW, "growth SQLite persistence (additive tables, upsert + version, append-only, no secrets)", true),
                AriaCapabilityReuse("AriaService orchestration", "AriaService.kt", ReuseRecommendation.BUILD_NEW, "growth cognitive loop (retrieve→govern→experiment→route→record→learn)", true),
            ),
            listOf("ExecutiveService", "KnowledgeGovernanceService", "ObsidianGateway", "CompanyRealityGate", "CanonicalAuthorityGate", "AriaManifest"),
            emptyList(),
            listOf("AriaGrowth domain", "AriaGrowthRepository", "AriaService orchestration"),
            listOf("decision/lesson protocol (reused KnowledgeGovernanceService, not forked)", "lifecycle/authority (reused ExecutiveService)", "memory scope (reused ObsidianGateway)", "no parallel CRM/analytics/experiment platform"),
            listOf("ExecutiveService.kt (harness - no executive-specific branches)", "KnowledgeGovernanceService.kt (shared governance - no fork)"),
        )
        return matrix
    }

    // ---- registration ------------------------------------------------------

    /**
     * Registers ARIA with its production manifest, charter, and authority policy
     * after the startup gates pass. Fails closed otherwise.
     */
    @Synchronized
    fun register(): ExecutiveInstance {
        // Order matters here. The manifest is registered, then its charter and authority policy
        // are loaded, then instance and authority are stored, and only then does the executive
        // move from INACTIVE to OBSERVING. requireRegistered checks the stored instance, so any
        // failure before it is set leaves this object unregistered.
        failClosedIfGatesNotPassed()
        val inst = executiveService.register(AriaManifest.manifest)
        executiveService.loadCharter(inst.id, AriaManifest.manifest.charterRef)
        val auth = executiveService.loadAuthority(inst.id, AriaManifest.manifest.authorityPolicyRef)
        instance = inst
        authority = auth
        executiveService.transition(inst.id, ExecutiveStatus.INACTIVE, ExecutiveStatus.OBSERVING, "aria registered")
        audit("aria-registered", "ARIA_REGISTERED", mapOf("executiveId" to inst.id, "manifestVersion" to AriaManifest.manifest.version))
        return inst
    }

    /**
     * Throws rather than returning null, so callers never receive a missing registration or
     * authority policy.
     */
    fun instance(): ExecutiveInstance = instance ?: throw AriaFailClosedException("ARIA is not registered; call register() after the startup gates pass")

    fun authority(): AuthorityPolicy = authority ?: throw AriaFailClosedException("ARIA authority policy is not loaded")

    // ---- knowledge retrieval ------------------------------------------------

    fun retrieveKnowledge(objectiveId: String?, decisionId: String? = null, queryIntent: String, noteIds: List<String> = emptyList()): RetrievalReceipt {
        // Requires registration only, with no gate check and no lock. The receipt comes straight
        // from the knowledge service under the manifest id.
        requireRegistered()
        return knowledge.retrieve(
            AriaManifest.manifest.id,
            objectiveId, decisionId,
            queryIntent, noteIds,
        )
    }

    // ---- north star candidate registry --------------------------------------

    @Synchronized
    fun registerNorthStar(candidate: NorthStarCandidate): NorthStarCandidate {
        // The version comes from the in-memory entry, not from the incoming candidate. An existing
        // version 1 makes the stored record version 2 whatever the caller sent, while a new id
        // keeps the caller's version.
        failClosedIfGatesNotPassed()
        requireRegistered()
        val existing = northStars[candidate.candidateId]
        val next = if (existing != null) candidate.copy(version = existing.version + 1) else candidate
        northStars[candidate.candidateId] = next
        repo.upsertNorthStar(next)
        audit("aria-north-star-registered", "NORTH_STAR_CANDIDATE_REGISTERED", mapOf("candidateId" to next.candidateId, "validationState" to next.validationState.name))
        return next
    }

    /**
     * List methods read the repository rather than the in-memory maps, so they return whatever the
     * repository holds.
     */
    fun listNorthStars(): List<NorthStarCandidate> = repo.listNorthStars()

    // ---- objectives --------------------------------------------------------

    /**
     * Loads a controlled objective. A real growth objective goes through
     * [receiveRealObjective], so any objective claiming
     * [AriaObjective.isRealObjective] is rejected here.
     */
    @Synchronized
    fun loadControlledObjective(objective: AriaObjective): AriaObjective {
        failClosedIfGatesNotPassed()
        requireRegistered()
        // The check runs before anything is stored, so this path never puts a real objective into
        // objectives. That keeps the noRealObjective invariant intact for controlled work.
        if (objective.isRealObjective) throw AriaFailClosedException("a real growth objective is gated to Prompt 27; controlled objective only")
        objectives[objective.objectiveId] = objective
        repo.insertObjective(objective)
        audit("aria-objective-loaded", "CONTROLLED_OBJECTIVE_LOADED", mapOf("objectiveId" to objective.objectiveId, "isRealObjective" to objective.isRealObjective))
        return objective
    }

    fun listObjectives(): List<AriaObjective> = repo.listObjectives()

    // ---- real growth objectives (Prompt 27+) -------------------------------

    /**
     * Receives a real growth objective. Fails closed unless the current prompt is
     * p27-aria-first-real-objective or a later permitted prompt, the objective
     * declares [AriaRealObjective.isRealObjective], and the objective id is not a
     * replay/duplicate.
     */
    @Synchronized
    fun receiveRealObjective(objective: AriaRealObjective): AriaRealObjective {
        // The prompt comes from the last stored gate run and is not fetched again; with no gate
        // run, failClosedIfGatesNotPassed has already thrown. The checks run in order: prompt,
        // then the declared flag, then the duplicate id.
        failClosedIfGatesNotPassed()
        requireRegistered()
        val ariaPermanentlyEstablishedForRealObjective = startupGates?.let { it.currentPrompt == "p27-aria-first-real-objective" ||
            it.currentPrompt == "p28-design-juno" ||
            it.currentPrompt == "p29-implement-juno" ||
            it.currentPrompt == "p30-runtime-prove-juno" ||
            it.currentPrompt == "p31-juno-first-real-objective" ||
            it.currentPrompt == "p32-design-exec-team-os" ||
            it.currentPrompt == "p33-implement-exec-team-os" ||
            it.currentPrompt == "p34-runtime-prove-exec-team" ||
            it.currentPrompt == "p35-first-company-objective" ||
            it.currentPrompt == "p36-design-operating-cadence" ||
            it.currentPrompt == "p37-implement-operating-cadence" ||
            it.currentPrompt == "p38-runtime-prove-cadence" ||
            it.currentPrompt == "p39-design-corporate-memory" ||
            it.currentPrompt == "p40-design-self-improvement" ||
            it.currentPrompt == "p41-design-calder-commercial" ||
            it.currentPrompt == "p42-implement-calder-commercial" ||
            it.currentPrompt == "p43-runtime-prove-calder-commercial" ||
            it.currentPrompt == "p44-first-design-partner" } == true
        // Example: a gate run at p26-runtime-prove-aria passes the gates but fails here, while a
        // run at p27-aria-first-real-objective passes.
        if (!ariaPermanentlyEstablishedForRealObjective) throw AriaFailClosedException("a real growth objective is gated to p27-aria-first-real-objective (or a later in-flight executive prompt while ARIA remains permanent); current prompt is ${startupGates?.currentPrompt}")
        if (!objective.isRealObjective) throw AriaFailClosedException("a real objective must declare isRealObjective=true (Prompt 27); a controlled objective uses loadControlledObjective")
        // Uses the in-memory map, which init fills from the repository. An id received before a
        // restart is therefore still rejected after it.
        if (objective.objectiveId in realObjectives) throw AriaFailClosedException("duplicate real objective id '${objective.objectiveId}' - replay rejected")
        // Persist durably (restart-safe).
        repo.insertRealObjective(objective)
        // The repository write comes first. If it throws, the map is untouched and the same id can
        // be retried.
        realObjectives[objective.objectiveId] = objective
        audit("aria-real-objective-received", "REAL_OBJECTIVE_RECEIVED", mapOf("objectiveId" to objective.objectiveId, "lifecycle" to objective.lifecycle.name, "isRealObjective" to objective.isRealObjective))
        return objective
    }

    /**
     * Checks memory first and falls back to the repository, so a record this object wrote is found
     * without a repository read.
     */
    fun loadRealObjective(id: String): AriaRealObjective? = realObjectives[id] ?: repo.loadRealObjective(id)

    fun listRealObjectives(): List<AriaRealObjective> = repo.listRealObjectives()

    /**
     * Transitions a real objective's lifecycle. Fails closed when the lifecycle
     * does not allow the transition.
     */
    @Synchronized
    fun transitionRealObjective(
        objectiveId: String,
        target: AriaRealObjectiveLifecycle,
        reason: String,
    ): AriaRealObjective {
        failClosedIfGatesNotPassed()
        requireRegistered()
        // Only objectives in the in-memory map can transition; the repository is not consulted.
        val current = realObjectives[objectiveId]
            ?: throw AriaFailClosedException("real objective '$objectiveId' not found for lifecycle transition")
        // The lifecycle enum decides whether a move is legal. An illegal move throws before
        // anything is written.
        if (!current.lifecycle.canTransitionTo(target)) throw AriaFailClosedException("illegal real-objective transition ${current.lifecycle} -> $target")
        // completedAt is stamped only when entering COMPLETED and is otherwise carried over.
        // updatedAt is stamped on every transition. They come from separate Clock calls, so the
        // two instants can differ slightly.
        val updated = current.copy(
            lifecycle = target,
            completedAt = if (target == AriaRealObjectiveLifecycle.COMPLETED) kotlinx.datetime.Clock.System.now() else current.completedAt,
            updatedAt = kotlinx.datetime.Clock.System.now(),
        )
        // Writes through the same insert call used on receipt, then updates the map and audits
        // both states and the reason.
        repo.insertRealObjective(updated)
        realObjectives[objectiveId] = updated
        audit("aria-real-objective-transition", "REAL_OBJECTIVE_TRANSITION", mapOf("objectiveId" to objectiveId, "from" to current.lifecycle.name, "to" to target.name, "reason" to reason))
        return updated
    }

    // ---- metrics -----------------------------------------------------------

    @Synchronized
    fun registerMetric(metric: GrowthMetric): GrowthMetric {
        failClosedIfGatesNotPassed()
        requireRegistered()
        // Looks for the prior definition in memory and then in the repository. Funnels,
        // hypotheses, experiments and north stars consult memory only.
        val existing = metrics[metric.metricId] ?: repo.loadMetric(metric.metricId)
        if (existing != null && existing.metricId == metric.metricId) {
            // Same id: if the canonical definition (name/calculation) changed
            // without an explicit supersession, fail closed.
            val definitionChanged = existing.canonicalName != metric.canonicalName ||
                existing.calculation != metric.calculation
            // Example: metric m stored at v2 with the same name and calculation as the incoming
            // one becomes v3. With a changed calculation and supersedes=null, a VANITY_METRIC risk
            // is persisted and the call throws, leaving the stored metric untouched.
            if (definitionChanged && metric.supersedes == null) {
                recordRisk(GrowthRiskType.VANITY_METRIC, "conflicting metric definition for ${metric.metricId}: canonical name/calculation changed without supersession", "aria-${metric.metricId}")
                throw AriaFailClosedException("conflicting metric definition for ${metric.metricId}; a supersession (supersedes) is required - the canonical definition is never silently overwritten")
            }
            // A caller-supplied supersedes is kept; otherwise the existing id is recorded, which
            // for a same-id update is the metric's own id. The version is always one past the
            // stored version, whatever the caller sent.
            val next = metric.copy(
                version = existing.version + 1,
                supersedes = metric.supersedes ?: existing.metricId,
            )
            metrics[metric.metricId] = next
            repo.upsertMetric(next)
            audit("aria-metric-superseded", "METRIC_SUPERSEDED", mapOf("metricId" to next.metricId, "version" to next.version))
            return next
        }
        // A first registration keeps the caller's version and supersedes unchanged.
        metrics[metric.metricId] = metric
        repo.upsertMetric(metric)
        audit("aria-metric-registered", "METRIC_REGISTERED", mapOf("metricId" to metric.metricId, "canonicalName" to metric.canonicalName))
        return metric
    }

    fun loadMetric(metricId: String): GrowthMetric? = metrics[metricId] ?: repo.loadMetric(metricId)

    fun listMetrics(): List<GrowthMetric> = repo.listMetrics()

    // ---- funnels -----------------------------------------------------------

    @Synchronized
    fun registerFunnel(funnel: GrowthFunnel): GrowthFunnel {
        failClosedIfGatesNotPassed()
        requireRegistered()
        // Uses the same in-memory version bump as north stars. There is no definition-conflict
        // check for funnels.
        val existing = funnels[funnel.funnelId]
        val next = if (existing != null) funnel.copy(version = existing.version + 1) else funnel
        funnels[funnel.funnelId] = next
        repo.upsertFunnel(next)
        audit("aria-funnel-registered", "FUNNEL_REGISTERED", mapOf("funnelId" to next.funnelId))
        return next
    }

    fun listFunnels(): List<GrowthFunnel> = repo.listFunnels()

    // ---- hypotheses --------------------------------------------------------

    @Synchronized
    fun registerHypothesis(hypothesis: GrowthHypothesis): GrowthHypothesis {
        failClosedIfGatesNotPassed()
        requireRegistered()
        // No hypothesis advances without observed evidence.
        if (hypothesis.observedEvidence.isEmpty()) {
            // The risk is written before the throw, so a rejected hypothesis still leaves an open
            // SAMPLE_BIAS risk in the repository while nothing is stored for the hypothesis.
            recordRisk(GrowthRiskType.SAMPLE_BIAS, "hypothesis ${hypothesis.hypothesisId} has no observed evidence", "aria-${hypothesis.hypothesisId}")
            throw AriaFailClosedException("hypothesis ${hypothesis.hypothesisId} requires observed evidence before advancing")
        }
        // The evidence check runs on every revision, not only the first, so even a re-registration
        // needs non-empty observedEvidence.
        val existing = hypotheses[hypothesis.hypothesisId]
        val next = if (existing != null) hypothesis.copy(version = existing.version + 1) else hypothesis
        hypotheses[hypothesis.hypothesisId] = next
        repo.upsertHypothesis(next)
        audit("aria-hypothesis-registered", "HYPOTHESIS_REGISTERED", mapOf("hypothesisId" to next.hypothesisId, "status" to next.status.name))
        return next
    }

    fun loadHypothesis(hypothesisId: String): GrowthHypothesis? = hypotheses[hypothesisId] ?: repo.loadHypothesis(hypothesisId)

    fun listHypotheses(): List<GrowthHypothesis> = repo.listHypotheses()

    // ---- experiments -------------------------------------------------------

    /**
     * Registers an experiment. A [ExperimentState.RUNNING] experiment is rejected;
     * only non-running experiments are recorded.
     */
    @Synchronized
    fun registerExperiment(experiment: GrowthExperiment): GrowthExperiment {
        failClosedIfGatesNotPassed()
        requireRegistered()
        // Every status except RUNNING is accepted. This rejection keeps the noRealExperiment
        // invariant in runStartupGates true for experiments registered through this class.
        if (experiment.status == ExperimentState.RUNNING) {
            recordRisk(GrowthRiskType.EXPERIMENT_CONTAMINATION, "real RUNNING experiment ${experiment.experimentId} rejected under Prompt 26", "aria-${experiment.experimentId}")
            throw AriaFailClosedException("a real RUNNING experiment is prohibited under Prompt 26; ARIA's first real growth objective is Prompt 27")
        }
        val existing = experiments[experiment.experimentId]
        val next = if (existing != null) experiment.copy(version = existing.version + 1) else experiment
        experiments[experiment.experimentId] = next
        repo.upsertExperiment(next)
        // The audit carries the experiment's synthetic fixture flag, so synthetic and
        // non-synthetic registrations can be told apart in the event log.
        audit("aria-experiment-registered", "EXPERIMENT_REGISTERED", mapOf("experimentId" to next.experimentId, "status" to next.status.name, "synthetic" to next.fixtureFlags.synthetic))
        return next
    }

    fun loadExperiment(experimentId: String): GrowthExperiment? = experiments[experimentId] ?: repo.loadExperiment(experimentId)

    fun listExperiments(): List<GrowthExperiment> = repo.listExperiments()

    // ---- results -----------------------------------------------------------

    @Synchronized
    fun recordResult(result: GrowthResult): GrowthResult {
        failClosedIfGatesNotPassed()
        requireRegistered()
        // Correlation must not be claimed as proof: a correlative/descriptive
        // result must carry an explicit prohibited interpretation.
        val overclaim = result.causalConfidence == CausalConfidenceState.CORRELATIONAL ||
            result.causalConfidence == CausalConfidenceState.DESCRIPTIVE_ONLY
        // Only CORRELATIONAL and DESCRIPTIVE_ONLY results need the text. isBlank treats
        // whitespace-only text as missing, and other confidence states pass with an empty value.
        if (overclaim && result.prohibitedInterpretation.isBlank()) {
            recordRisk(GrowthRiskType.FALSE_CAUSATION, "result ${result.resultId} correlative/descriptive; causal overclaim must be explicitly prohibited", "aria-${result.resultId}")
            throw AriaFailClosedException("a CORRELATIONAL/DESCRIPTIVE_ONLY result must declare its prohibitedInterpretation to avoid causal overclaim")
        }
        // Appended without an id check. Recording the same result twice adds it twice here and
        // issues two repository inserts.
        results.add(result)
        repo.insertResult(result)
        audit("aria-result-recorded", "RESULT_RECORDED", mapOf("resultId" to result.resultId, "causalConfidence" to result.causalConfidence.name, "dataQuality" to result.dataQualityState.name))
        return result
    }

    fun listResults(): List<GrowthResult> = repo.listResults()

    // ---- data-quality assessments -------------------------------------------

    @Synchronized
    fun recordDataQuality(assessment: DataQualityAssessment): DataQualityAssessment {
        failClosedIfGatesNotPassed()
        requireRegistered()
        // The state enum decides which states block. A blocking assessment is rejected and leaves
        // only a DATA_QUALITY risk, so stored assessments never carry a blocking state.
        if (assessment.state.blocksConclusion) {
            recordRisk(GrowthRiskType.DATA_QUALITY, "${assessment.subjectType} ${assessment.subjectId} data quality ${assessment.state.name} blocks material conclusion", "aria-${assessment.subjectId}")
            throw AriaFailClosedException("${assessment.subjectType} ${assessment.subjectId} data quality ${assessment.state.name} blocks a material conclusion - fail closed")
        }
        dataQualityAssessments.add(assessment)
        repo.insertDataQuality(assessment)
        audit("aria-data-quality", "DATA_QUALITY_RECORDED", mapOf("assessmentId" to assessment.assessmentId, "state" to assessment.state.name))
        return assessment
    }

    fun listDataQuality(): List<DataQualityAssessment> = repo.listDataQuality()

    // ---- approvals ---------------------------------------------------------

    /**
     * Requests approval for a domain. The canonical approver is taken from the
     * code-defined domain→approver map, never from input.
     */
    @Synchronized
    fun requestApproval(
        domain: ApprovalDomain,
        description: String,
        costImplication: String? = null,
        condition: String? = null,
        expiresAt: Instant? = null,
    ): GrowthApprovalRequest {
        // Creating a request is gated, but recordApprovalDecision needs registration only.
        failClosedIfGatesNotPassed()
        requireRegistered()
        // The approver derives from the code-defined domain→approver map, never
        // from caller input.
        val approver = approverForDomain(domain)
        // Each call creates a new request with its own random id and a separate random myelinId,
        // starting in REQUESTED. The arguments are positional, so their order must follow
        // GrowthApprovalRequest's constructor.
        val request = GrowthApprovalRequest(
            id(),
            domain,
            approver,
            description,
            costImplication,
            GrowthApprovalState.REQUESTED,
            condition,
            null,
            null,
            expiresAt,
            null,
            myelinId = id(),
        )
        // The request goes into memory before the repository write, the reverse of
        // receiveRealObjective.
        approvals[request.requestId] = request
        repo.upsertApproval(request)
        audit("aria-approval-requested", "APPROVAL_REQUESTED", mapOf("requestId" to request.requestId, "domain" to domain.name, "approver" to approver))
        return request
    }

    /**
     * Records a decision. Self-approval (ARIA approving any domain), JUNO approvals
     * and forged approvers fail closed and record a risk.
     */
    @Synchronized
    fun recordApprovalDecision(requestId: String, decision: GrowthApprovalState, decidedBy: String, reason: String? = null): GrowthApprovalRequest {
        requireRegistered()
        // Looks in memory and then the repository, so a request created before a restart can still
        // be decided.
        val existing = approvals[requestId] ?: repo.loadApproval(requestId) ?: throw AriaFailClosedException("approval request $requestId not found")
        // Self-approval: ARIA cannot approve any domain.
        if (decidedBy == "aria" && decision == GrowthApprovalState.APPROVED) {
            // This check runs first. An APPROVED decision by "aria" is refused as self-approval
            // even when "aria" is the stored approver, while non-approving decisions by aria pass
            // it.
            recordRisk(GrowthRiskType.INCENTIVE_ABUSE, "self-approval attempt on request $requestId by aria", "aria-$requestId")
            throw AriaFailClosedException("ARIA may not self-approve any domain")
        }
        // JUNO is inactive, so a JUNO-routed request cannot be approved.
        if (existing.approverId == "juno" && decision == GrowthApprovalState.APPROVED) {
            // Runs before the forged-approver rule. An APPROVED decision on a "juno"-routed
            // request throws here whoever decides it, and nothing is written for the request.
            recordRisk(GrowthRiskType.CUSTOMER_HARM, "JUNO approval on request $requestId - JUNO is inactive", "aria-$requestId")
            throw AriaFailClosedException("JUNO community routes are inactive; approval cannot be granted under Prompt 26")
        }
        // Forged approver: only the canonical approver for the domain can approve.
        if (decision == GrowthApprovalState.APPROVED && decidedBy != existing.approverId) {
            // Unlike the other refusals, this one changes the stored request before throwing.
            // Example: approver "ezra" and decidedBy "rhys" give state FORGED, approvedBy "rhys",
            // a REPUTATIONAL_RISK risk owned by "ezra", and an exception.
            val forged = existing.copy(state = GrowthApprovalState.FORGED, approvedBy = decidedBy, approvedAt = Clock.System.now())
            approvals[requestId] = forged
            repo.upsertApproval(forged)
            recordRisk(GrowthRiskType.REPUTATIONAL_RISK, "forged approval on request $requestId: $decidedBy is not ${existing.approverId}", "aria-$requestId")
            throw AriaFailClosedException("forged approval rejected: $decidedBy is not the canonical approver ${existing.approverId}")
        }
        // The approver checks apply only to APPROVED. Any other decision may be recorded by anyone
        // and keeps approvedBy and approvedAt as they were.
        val next = existing.copy(
            state = decision,
            approvedBy = if (decision == GrowthApprovalState.APPROVED) decidedBy else existing.approvedBy,
            approvedAt = if (decision == GrowthApprovalState.APPROVED) Clock.System.now() else existing.approvedAt,
        )
        approvals[requestId] = next
        repo.upsertApproval(next)
        audit("aria-approval-decided", "APPROVAL_DECIDED", mapOf("requestId" to requestId, "decision" to decision.name, "decidedBy" to decidedBy))
        return next
    }

    fun loadApproval(requestId: String): GrowthApprovalRequest? = approvals[requestId] ?: repo.loadApproval(requestId)

    fun listApprovals(): List<GrowthApprovalRequest> = repo.listApprovals()

    // ---- message proposals --------------------------------------------------

    /**
     * Receives a message proposal. Non-prohibited proposals enter a
     * pending-approval state; prohibited/dark-pattern interventions are rejected
     * fail-closed.
     */
    @Synchronized
    fun receiveMessageProposal(proposal: GrowthMessageProposal, intervention: ProhibitedIntervention? = null): GrowthMessageProposal {
        failClosedIfGatesNotPassed()
        requireRegistered()
        // A dark-pattern marker in the message text is treated as a prohibited
        // intervention even when the caller declared none.
        val darkPatternDetected = intervention == null && looksLikeDarkPattern(proposal.messageText)
        // A declared intervention rejects the proposal whatever its text; the text scan runs only
        // when none was declared. On rejection a DARK_PATTERN risk and an audit event are written
        // before the throw, and no approval request is created.
        if (intervention != null || darkPatternDetected) {
            recordRisk(GrowthRiskType.DARK_PATTERN, "growth message ${proposal.messageId} rejected: prohibited intervention / dark pattern detected", "aria-${proposal.messageId}")
            audit("aria-message-rejected", "MESSAGE_REJECTED_DARK_PATTERN", mapOf("messageId" to proposal.messageId))
            throw AriaFailClosedException("growth message ${proposal.messageId} rejected - prohibited intervention / dark pattern is fail-closed")
        }
        // Pending approval before dispatch.
        val request = requestApproval(
            domain = proposal.approvalDomain,
            description = "growth message ${proposal.messageId}",
        )
        // The proposal takes the new request's REQUESTED state. The nested requestApproval call
        // re-enters the same monitor, which JVM synchronized allows, and it persists and audits
        // the request. The proposal itself is kept only in messages.
        val pending = proposal.copy(state = request.state)
        messages[proposal.messageId] = pending
        audit("aria-message-proposal", "MESSAGE_PROPOSAL_RECEIVED", mapOf("messageId" to proposal.messageId, "domain" to proposal.approvalDomain.name))
        return pending
    }

    /**
     * The text is lowercased and the fixed markers are matched as substrings, so "Only 1 LEFT"
     * matches while a reworded phrase does not.
     */
    private fun looksLikeDarkPattern(text: String): Boolean {
        val t = text.lowercase()
        val markers = listOf("only 1 left", "limited time - act now", "your account will be deleted", "opt out hidden", "pre-checked", "trick to stay subscribed")
        return markers.any { t.contains(it) }
    }

    // ---- cross-executive handoffs (revenue signals / product proposals) -----

    @Synchronized
    fun emitRevenueSignal(signal: RevenueSignal): RevenueSignal {
        failClosedIfGatesNotPassed()
        requireRegistered()
        // Stored as a JSON handoff row tagged "revenue-signal" with its owner and trace id,
        // written before the in-memory map. No approval or content check runs on signals.
        repo.insertHandoffJson(signal.signalId, signal.handoffOwner, "revenue-signal", signal.traceId, json.encodeToString(RevenueSignal.serializer(), signal))
        revenueSignals[signal.signalId] = signal
        audit("aria-revenue-signal", "REVENUE_SIGNAL_HANDOFF", mapOf("signalId" to signal.signalId, "type" to signal.type.name, "handoffOwner" to signal.handoffOwner))
        return signal
    }

    @Synchronized
    fun submitProductProposal(proposal: ProductProposal): ProductProposal {
        failClosedIfGatesNotPassed()
        requireRegistered()
        // Takes the same handoff path as revenue signals, tagged "product-proposal" and owned by
        // implementationOwner.
        repo.insertHandoffJson(proposal.proposalId, proposal.implementationOwner, "product-proposal", proposal.traceId, json.encodeToString(ProductProposal.serializer(), proposal))
        productProposals[proposal.proposalId] = proposal
        audit("aria-product-proposal", "PRODUCT_PROPOSAL_HANDOFF", mapOf("proposalId" to proposal.proposalId, "type" to proposal.type.name, "owner" to proposal.implementationOwner))
        return proposal
    }

    // ---- risk records ------------------------------------------------------

    private fun recordRisk(type: GrowthRiskType, description: String, affectedRef: String): GrowthRiskRecord {
        // Builds an OPEN risk with a fresh id and myelinId and fixed text fields. Across calls
        // only the type, the description and the owner derived from the type change.
        val risk = GrowthRiskRecord(
            id(),
            type,
            description,
            "aria",
            null,
            null,
            null,
            "possible",
            "material",
            "high",
            emptyList(),
            "fail-closed; recorded for review",
            "recorded; affected action blocked",
            recommendedOwnerFor(type),
            "review",
            RiskStatus.OPEN,
            null,
            myelinId = id(),
        )
        // Persisted immediately, so callers that throw afterwards still leave the risk in the
        // repository. No audit event is written for a risk.
        risks[risk.riskId] = risk
        repo.upsertRisk(risk)
        return risk
    }

    /**
     * Example: SECURITY, PRIVACY and CONSENT go to "axiom", while DATA_QUALITY, SAMPLE_BIAS and
     * any other unlisted type fall through to "aria".
     */
    private fun recommendedOwnerFor(type: GrowthRiskType): String = when (type) {
        GrowthRiskType.SECURITY -> "axiom"
        GrowthRiskType.PRIVACY, GrowthRiskType.CONSENT -> "axiom"
        GrowthRiskType.COST_OVERRUN -> "calder"
        GrowthRiskType.BRAND_DRIFT, GrowthRiskType.CLAIM_VIOLATION, GrowthRiskType.REPUTATIONAL_RISK -> "ezra"
        GrowthRiskType.CHANNEL_DEPENDENCY, GrowthRiskType.AUDIENCE_MISFIT -> "rhys"
        GrowthRiskType.REGULATORY_RISK -> "colter"
        else -> "aria"
    }

    fun listRisks(): List<GrowthRiskRecord> = repo.listRisks()

    // ---- decisions ----------------------------------------------------------

    @Synchronized
    fun recordDecision(decision: GrowthDecisionRecord): GrowthDecisionRecord {
        failClosedIfGatesNotPassed()
        requireRegistered()
        // An invalid causal state cannot drive a SCALE decision.
        if (decision.type == GrowthDecisionType.SCALE && decision.causalConfidence == CausalConfidenceState.INVALID) {
            // Only the SCALE and INVALID pairing is refused; other decision types may carry
            // INVALID confidence.
            recordRisk(GrowthRiskType.FALSE_CAUSATION, "SCALE decision ${decision.decisionId} on INVALID causal evidence rejected", "aria-${decision.decisionId}")
            throw AriaFailClosedException("a SCALE decision cannot rest on INVALID causal evidence")
        }
        // A non-draft, non-blocked decision cannot rest on data quality that blocks conclusions.
        if (decision.status != DecisionStatus.DRAFT && decision.status != DecisionStatus.BLOCKED &&
            decision.dataQualityState.blocksConclusion
        ) {
            // DRAFT and BLOCKED decisions may rest on blocking data quality. The SCALE check runs
            // first, so a decision failing both rules records only a FALSE_CAUSATION risk.
            recordRisk(GrowthRiskType.DATA_QUALITY, "non-draft decision ${decision.decisionId} on ${decision.dataQualityState} data quality", "aria-${decision.decisionId}")
            throw AriaFailClosedException("a non-draft decision cannot be made on ${decision.dataQualityState} data quality")
        }
        // Keyed by id, so a second decision with the same id replaces the in-memory entry while
        // the repository receives another insert.
        decisions[decision.decisionId] = decision
        repo.insertDecision(decision)
        audit("aria-decision-recorded", "DECISION_RECORDED", mapOf("decisionId" to decision.decisionId, "type" to decision.type.name, "status" to decision.status.name))
        return decision
    }

    fun listDecisions(): List<GrowthDecisionRecord> = repo.listDecisions()

    // ---- lessons -----------------------------------------------------------

    @Synchronized
    fun publishLesson(lesson: GrowthLessonRecord): GrowthLessonRecord {
        // Requires registration only; no gate check or content rule applies to lessons.
        requireRegistered()
        lessons[lesson.lessonId] = lesson
        repo.insertLesson(lesson)
        audit("aria-lesson-published", "LESSON_PUBLISHED", mapOf("lessonId" to lesson.lessonId))
        return lesson
    }

    fun listLessons(): List<GrowthLessonRecord> = repo.listLessons()

    // ---- obsidian publication (secret + privacy gated) ----------------------

    @Synchronized
    fun publishGrowthNote(notePath: String, content: String): Boolean {
        failClosedIfGatesNotPassed()
        requireRegistered()
        // Secret exposure blocks publication (reused governance scanner).
        val secretMarkers = knowledge.scanForSecrets(content)
        // The secret scan runs before the customer-data scan, so content failing both records only
        // a SECURITY risk. Blocked notes return false instead of throwing, so callers must check
        // the result.
        if (secretMarkers.isNotEmpty()) {
            recordRisk(GrowthRiskType.SECURITY, "secret marker detected in growth note $notePath", "aria-$notePath")
            audit("aria-secret-blocked", "SECRET_EXPOSURE_BLOCKED", mapOf("notePath" to notePath))
            return false
        }
        // Raw customer data blocks publication.
        if (containsRawCustomerData(content)) {
            recordRisk(GrowthRiskType.PRIVACY, "raw customer data detected in growth note $notePath", "aria-$notePath")
            audit("aria-privacy-blocked", "RAW_CUSTOMER_DATA_BLOCKED", mapOf("notePath" to notePath))
            return false
        }
        // Publishes through the obsidian gateway under the manifest id whose memory scope init
        // registered.
        obsidian.publish(AriaManifest.manifest.id, notePath, content)
        audit("aria-note-published", "GROWTH_NOTE_PUBLISHED", mapOf("notePath" to notePath))
        return true
    }

    private fun containsRawCustomerData(text: String): Boolean {
        // Lowercased substring matching, so a marker also matches inside longer text; for example
        // "Email: x" matches "email:".
        val t = text.lowercase()
        val markers = listOf("email:", "phone:", "credit card", "ssn", "api key:", "raw-customer-record")
        return markers.any { t.contains(it) }
    }

    // ---- restart recovery ---------------------------------------------------

    /**
     * Re-loads all durable ARIA state from the repository and reports whether the
     * in-memory registry counts were unchanged by the reload. Idempotent.
     */
    @Synchronized
    fun recoverOnRestart(): AriaRestartRecovery {
        // Registers only when this object has no instance, and register() needs a passed gate run.
        // After a fresh construction, runStartupGates must therefore come first or this throws.
        if (instance == null) register()
        val s = repo.loadRestartState()
        // Counts are taken before and after the merge; equal counts mean the reload added no new
        // ids or list entries. Example: 3 metrics in memory and 4 in the repository give before 3
        // and after 4, so durableStatePreserved is false. Entries replaced with changed content
        // still count as preserved.
        val before = RegistryCounts(
            metrics.size, funnels.size, hypotheses.size, experiments.size, results.size,
            decisions.size, lessons.size, risks.size, approvals.size, northStars.size,
            objectives.size, realObjectives.size, dataQualityAssessments.size,
        )
        // Merge durable state into the in-memory maps (idempotent — never duplicates).
        s.metrics.forEach { metrics[it.metricId] = it }
        s.funnels.forEach { funnels[it.funnelId] = it }
        s.hypotheses.forEach { hypotheses[it.hypothesisId] = it }
        s.experiments.forEach { experiments[it.experimentId] = it }
        // Compared by equals: a loaded result equal to one already held is skipped, while one that
        // differs in any field is appended.
        s.results.forEach { if (it !in results) results.add(it) }
        s.decisions.forEach { decisions[it.decisionId] = it }
        s.lessons.forEach { lessons[it.lessonId] = it }
        s.risks.forEach { risks[it.riskId] = it }
        s.approvals.forEach { approvals[it.requestId] = it }
        s.northStars.forEach { northStars[it.candidateId] = it }
        s.objectives.forEach { objectives[it.objectiveId] = it }
        s.realObjectives.forEach { realObjectives[it.objectiveId] = it }
        s.dataQuality.forEach { if (it !in dataQualityAssessments) dataQualityAssessments.add(it) }
        val after = RegistryCounts(
            metrics.size, funnels.size, hypotheses.size, experiments.size, results.size,
            decisions.size, lessons.size, risks.size, approvals.size, northStars.size,
            objectives.size, realObjectives.size, dataQualityAssessments.size,
        )
        // All thirteen counts take part in the comparison. The report below carries only ten of
        // them, leaving out approvals, north stars and data quality.
        val preserved = before == after
        audit("aria-restart-recovery", "RESTART_RECOVERY", mapOf("durableStatePreserved" to preserved, "metricsRestored" to after.metrics))
        return AriaRestartRecovery(
            durableStatePreserved = preserved,
            objectivesRestored = after.objectives,
            metricsRestored = after.metrics,
            funnelsRestored = after.funnels,
            hypothesesRestored = after.hypotheses,
            experimentsRestored = after.experiments,
            resultsRestored = after.results,
            decisionsRestored = after.decisions,
            lessonsRestored = after.lessons,
            risksRestored = after.risks,
            realObjectivesRestored = after.realObjectives,
        )
    }

    // ---- runtime evaluation -------------------------------------------------

    fun runtimeEvaluation(
        promptValidated: Boolean = true,
        designValidated: Boolean = true,
        gatesPassed: Boolean = true,
        registrationCompliance: Boolean = true,
        companyRealityRetrievalCompliance: Boolean = true,
        orionIntelligenceRetrievalCompliance: Boolean = true,
        ezraBrandFoundationRetrievalCompliance: Boolean = true,
        productTruthCompliance: Boolean = true,
        reuseMatrixPublished: Boolean = false,
        metricGovernanceCompliance: Boolean = true,
        dataQualityFailClosedCompliance: Boolean = true,
        causalEvidenceCompliance: Boolean = true,
        approvalRoutingCompliance: Boolean = true,
        selfApprovalRejected: Boolean = true,
        privacyConsentCompliance: Boolean = true,
        customerProtectionCompliance: Boolean = true,
        brandReferenceCompliance: Boolean = true,
        budgetCompliance: Boolean = true,
        noRealExperimentLaunched: Boolean = true,
        noCustomerAssigned: Boolean = true,
        noProductSideEffect: Boolean = true,
        noCampaignLaunched: Boolean = true,
        noSpend: Boolean = true,
        noParallelPlatform: Boolean = true,
        restartRecovery: Boolean = false,
        replaySafety: Boolean = true,
        auditCompleteness: Boolean = true,
        securityCompliance: Boolean = true,
        realObjectiveCompletion: Boolean = false,
        evidenceInventoryCompliance: Boolean = false,
        journeyTraceability: Boolean = false,
        funnelIntegrity: Boolean = false,
        activationHypothesisQuality: Boolean = false,
        valueSignalTraceability: Boolean = false,
        metricReadinessClarity: Boolean = false,
        analyticsReadinessClarity: Boolean = false,
        instrumentationGapQuality: Boolean = false,
        attributionQualification: Boolean = false,
        constraintEvidence: Boolean = false,
        opportunityPrioritisation: Boolean = false,
        assumptionTransparency: Boolean = false,
        unknownTransparency: Boolean = false,
        riskCoverage: Boolean = false,
        experimentProposalQuality: Boolean = false,
        guardrailCompleteness: Boolean = false,
        decisionTraceability: Boolean = false,
        obsidianContribution: Boolean = false,
        lessonQuality: Boolean = false,
        firstObjectiveClassification: AriaFirstObjectiveClassification = AriaFirstObjectiveClassification.FIRST_REAL_OBJECTIVE_PARTIAL,
        experimentProposalClassification: ExperimentProposalClassification = ExperimentProposalClassification.PROPOSED,
        finalClassification: AriaClassification = AriaClassification.TEST_PROVEN,
        residualRisks: List<String> = emptyList(),
    ): AriaRuntimeEvaluation {
        // Not synchronized, and runs no gate or registration check. It persists the caller's flags
        // under a new id and audits the final classification. The arguments are positional, so
        // their order must match AriaRuntimeEvaluation's constructor. Most flags default to true;
        // reuseMatrixPublished, restartRecovery and the first-objective quality flags default to
        // false.
        val evaluation = AriaRuntimeEvaluation(
            id(),
            promptValidated, designValidated, gatesPassed, registrationCompliance,
            companyRealityRetrievalCompliance, orionIntelligenceRetrievalCompliance,
            ezraBrandFoundationRetrievalCompliance, productTruthCompliance, reuseMatrixPublished,
            metricGovernanceCompliance, dataQualityFailClosedCompliance, causalEvidenceCompliance,
            approvalRoutingCompliance, selfApprovalRejected, privacyConsentCompliance,
            customerProtectionCompliance, brandReferenceCompliance, budgetCompliance,
            noRealExperimentLaunched, noCustomerAssigned, noProductSideEffect, noCampaignLaunched,
            noSpend, noParallelPlatform, restartRecovery, replaySafety, auditCompleteness,
            securityCompliance, realObjectiveCompletion,
            evidenceInventoryCompliance, journeyTraceability, funnelIntegrity, activationHypothesisQuality,
            valueSignalTraceability, metricReadinessClarity, analyticsReadinessClarity,
            instrumentationGapQuality, attributionQualification, constraintEvidence,
            opportunityPrioritisation, assumptionTransparency, unknownTransparency,
            riskCoverage, experimentProposalQuality, guardrailCompleteness, decisionTraceability,
            obsidianContribution, lessonQuality,
            firstObjectiveClassification, experimentProposalClassification, finalClassification,
            residualRisks,
        )
        repo.insertEvaluation(evaluation)
        audit("aria-runtime-evaluation", "RUNTIME_EVALUATION", mapOf("evaluationId" to evaluation.evaluationId, "classification" to finalClassification.name))
        return evaluation
    }

    // ---- internal ----------------------------------------------------------

    private fun requireRegistered() {
        // Checks only that register() has succeeded on this object.
        if (instance == null) throw AriaFailClosedException("ARIA is not registered")
    }

    private fun failClosedIfGatesNotPassed() {
        // A missing gate run and a failed one give different errors. A failed run lists every
        // blocker joined with "; ".
        val g = startupGates ?: throw AriaFailClosedException("startup gates not run")
        if (!g.readyToImplement) throw AriaFailClosedException("ARIA startup gates not passed: ${g.blockers.joinToString("; ")}")
    }

    // The category is accepted for call-site readability; the event records the ARIA manifest id.
    private fun audit(category: String, action: String, payload: Any) {
        // Each event gets a new random id, the manifest id, the action string, the encoded payload
        // and the current time, with a trailing positional null.
        executiveRepo.insertAuditEvent(
            ExecutiveAuditEvent(
                Id(id()),
                AriaManifest.manifest.id,
                action,
                encodePayload(payload),
                Clock.System.now(),
                null,
            ),
        )
    }

    /**
     * Maps become a flat JSON object whose values are all quoted strings, so mapOf("version" to 3)
     * gives {"version":"3"}. Lists become arrays of strings. Backslashes are escaped before
     * quotes, so a"b becomes a\"b and the added backslash is not doubled. Gate results use the
     * serializer; anything else falls back to toString.
     */
    private fun encodePayload(p: Any): String = when (p) {
        is String -> p
        is Map<*, *> -> "{" + p.entries.joinToString(",") { (k, v) -> "\"${k.toString().replace("\\", "\\\\").replace("\"", "\\\"")}\":\"${v.toString().replace("\\", "\\\\").replace("\"", "\\\"")}\"" } + "}"
        is List<*> -> "[" + p.joinToString(",") { "\"${it.toString().replace("\\", "\\\\").replace("\"", "\\\"")}\"" } + "]"
        is AriaStartupGateResult -> json.encodeToString(AriaStartupGateResult.serializer(), p)
        else -> p.toString()
    }

    /**
     * Random UUID strings serve as ids for approval requests, risks, matrices, evaluations and
     * audit events.
     */
    private fun id(): String = UUID.randomUUID().toString()

    /**
     * Snapshot of the registry sizes. Data-class equality lets recoverOnRestart compare the before
     * and after counts in one expression.
     */
    private data class RegistryCounts(
        val metrics: Int, val funnels: Int, val hypotheses: Int, val experiments: Int,
        val results: Int, val decisions: Int, val lessons: Int, val risks: Int,
        val approvals: Int, val northStars: Int, val objectives: Int, val realObjectives: Int,
        val dataQuality: Int,
    )
}
