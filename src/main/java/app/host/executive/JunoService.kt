/*
 * Governs an executive's community work. runStartupGates checks roster, prompt authority and input
 * flags and stores the result; register binds an instance and authority policy through
 * ExecutiveService; after that, most recording methods share one pattern. That pattern is: reject
 * forbidden inputs fail-closed, update an in-memory registry, write the same item through
 * JunoCommunityRepository, and append an audit event through ExecutiveRepository. The registries
 * are filled from the repository at construction and topped up again by recoverOnRestart, while
 * listings read the repository directly. Rejections raise JunoFailClosedException, and most of
 * them first log an open risk through the private recordRisk. Lessons also flow to the shared
 * knowledge service and the obsidian gateway.
 */
package app.host.executive

import app.host.executive.CanonicalAuthorityGate.DiscoveredManifest
import app.host.persistence.ExecutiveRepository
import app.host.persistence.JunoCommunityRepository
import app.shared.domain.AdvocacyProposal
import app.shared.domain.AmbassadorCandidate
import app.shared.domain.AuthorityPolicy
import app.shared.domain.ChampionCandidate
import app.shared.domain.CommunicationProposal
import app.shared.domain.Community
import app.shared.domain.CommunityDecision
import app.shared.domain.CommunityExperiment
import app.shared.domain.CommunityHealthAssessment
import app.shared.domain.CommunityLesson
import app.shared.domain.CommunityMetric
import app.shared.domain.CommunityObjective
import app.shared.domain.CommunityRealObjective
import app.shared.domain.CommunityRisk
import app.shared.domain.CommunityRiskType
import app.shared.domain.ConsentReference
import app.shared.domain.ContributionRecord
import app.shared.domain.DiscoveredPromptArtifact
import app.shared.domain.EducationResource
import app.shared.domain.EventProposal
import app.shared.domain.ExecutiveAuditEvent
import app.shared.domain.ExecutiveInstance
import app.shared.domain.ExecutiveStatus
import app.shared.domain.FeedbackSignal
import app.shared.domain.FeedbackTheme
import app.shared.domain.Id
import app.shared.domain.IncentiveProposal
import app.shared.domain.JunoCapabilityReuse
import app.shared.domain.JunoClassification
import app.shared.domain.HIGH_IMPACT_MODERATION_ACTIONS
import app.shared.domain.LOW_RISK_SYNTHETIC_MODERATION_ACTIONS
import app.shared.domain.communityRisk
import app.shared.domain.junoStartupGateResult
import app.shared.domain.JunoRestartRecovery
import app.shared.domain.JunoReuseMatrix
import app.shared.domain.JunoReuseReceipt
import app.shared.domain.JunoRuntimeEvaluation
import app.shared.domain.JunoStartupGateResult
import app.shared.domain.LessonRecord
import app.shared.domain.LessonReviewStatus
import app.shared.domain.MemberValueRecord
import app.shared.domain.ModerationCase
import app.shared.domain.ProgrammeProposal
import app.shared.domain.RecognitionProposal
import app.shared.domain.RetrievalReceipt
import app.shared.domain.ReuseRecommendation
import app.shared.domain.RiskSeverity
import app.shared.domain.RiskStatus
import app.shared.domain.RoutedSignal
import app.shared.domain.SentimentRecord
import app.shared.domain.SignalRoute
import app.shared.domain.TrustSafetyIncident

import java.util.UUID

import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

/**
 * JUNO service (community cognitive loop:
 * retrieve → govern → route → record → learn).
 *
 * Every state change is gated by the startup gates and registration,
 * persisted through the community repository and audited. Real external
 * actions (real objectives outside the permitted prompts, real ambassador
 * designations, external incentives/advocacy/experiments/communications,
 * moderation of real members) are rejected fail-closed. Lessons are
 * written through the shared [KnowledgeGovernanceService] and the shared
 * [ObsidianGateway].
 */
class JunoService(
    private val executiveService: ExecutiveService,
    private val knowledge: KnowledgeGovernanceService,
    private val gate: CompanyRealityGate,
    private val obsidian: ObsidianGateway,
    private val repo: JunoCommunityRepository,
    private val executiveRepo: ExecutiveRepository,
    private val canonicalRoster: List<CanonicalExecutiveRef> = CanonicalRoster.CANONICAL,
) {
    /**
     * Used only by encodePayload, to serialise a JunoStartupGateResult for the audit trail.
     * encodeDefaults keeps fields that hold their default values in that payload instead of
     * dropping them. ignoreUnknownKeys would only matter when decoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    // Durable registries loaded from (and persisted through) the repository.
    private val objectives = mutableMapOf<String, CommunityObjective>()
    /**
     * Keyed by objectiveId, like objectives. runStartupGates turns a non-empty map into a failed
     * invariant unless the current prompt is in the permitted real-objective list.
     */
    private val realObjectives = mutableMapOf<String, CommunityRealObjective>()
    /**
     * Latest stored version of each community. upsertCommunity compares the incoming purpose and
     * version against the entry here, or the repository's copy if none is held.
     */
    private val communities = mutableMapOf<String, Community>()
    /**
     * Latest version of each programme. proposeProgramme derives the next version from the entry
     * here only, so the map must be loaded before proposals arrive, which init does.
     */
    private val programmes = mutableMapOf<String, ProgrammeProposal>()
    /**
     * Same versioning role as programmes, keyed by eventId.
     */
    private val events = mutableMapOf<String, EventProposal>()
    /**
     * Same versioning role as programmes, keyed by resourceId.
     */
    private val educationResources = mutableMapOf<String, EducationResource>()
    /**
     * Current canonical definition per metricId. registerMetric compares new definitions against
     * this map, which init fills from the repository.
     */
    private val metrics = mutableMapOf<String, CommunityMetric>()
    /**
     * Lists carry no key, so repeated records are appended as they come. recoverOnRestart skips
     * only elements equal to one already held.
     */
    private val contributions = mutableListOf<ContributionRecord>()
    /**
     * Keyed by candidateId; identifyChampion replaces an entry with the same id without comparing
     * contents.
     */
    private val championCandidates = mutableMapOf<String, ChampionCandidate>()
    /**
     * Keyed by candidateId; only non-real designations are ever put here by identifyAmbassador.
     */
    private val ambassadorCandidates = mutableMapOf<String, AmbassadorCandidate>()
    private val experiments = mutableMapOf<String, CommunityExperiment>()
    /**
     * Keyed by consentReferenceId; registerConsent replaces the held consent with the newest one
     * for that id.
     */
    private val consentReferences = mutableMapOf<String, ConsentReference>()
    private val healthAssessments = mutableListOf<CommunityHealthAssessment>()
    private val feedbackSignals = mutableListOf<FeedbackSignal>()
    private val feedbackThemes = mutableListOf<FeedbackTheme>()
    /**
     * Append-only record of routed signals; each entry also has a handoff row written by
     * routeSignal.
     */
    private val routedSignals = mutableListOf<RoutedSignal>()
    private val recognitions = mutableListOf<RecognitionProposal>()
    private val incentives = mutableListOf<IncentiveProposal>()
    private val advocacies = mutableListOf<AdvocacyProposal>()
    private val sentimentRecords = mutableListOf<SentimentRecord>()
    private val moderationCases = mutableListOf<ModerationCase>()
    private val incidents = mutableListOf<TrustSafetyIncident>()
    private val communications = mutableListOf<CommunicationProposal>()
    /**
     * Filled by both the public recordRisk and the private one used by rejections. A risk can
     * therefore sit here even when its repository write failed.
     */
    private val risks = mutableListOf<CommunityRisk>()
    private val decisions = mutableListOf<CommunityDecision>()
    private val lessons = mutableListOf<CommunityLesson>()
    private val memberValueRecords = mutableListOf<MemberValueRecord>()

    // In-memory control state.
    private var instance: ExecutiveInstance? = null
    /**
     * Set together with instance by register; authority() throws until then.
     */
    private var authority: AuthorityPolicy? = null
    /**
     * Result of the most recent runStartupGates call. failClosedIfGatesNotPassed checks it and
     * receiveRealObjective reads currentPrompt from it, so a later blocked run replaces an earlier
     * pass and locks the gated methods again.
     */
    private var startupGates: JunoStartupGateResult? = null
    /**
     * Last matrix accepted by publishReuseMatrix; it stays null until a publish succeeds.
     */
    private var reuseMatrix: JunoReuseMatrix? = null

    /**
     * Runs on construction, before any gate check. The registries therefore reflect persisted
     * state even while the service still refuses writes.
     */
    init {
        // Rehydrate every durable registry.
        val restart = repo.loadRestartState()
        // Plain assignment by key, with no equality test; recoverOnRestart uses the guarded
        // variant of these loops.
        for (o in restart.objectives) objectives[o.objectiveId] = o
        for (ro in restart.realObjectives) realObjectives[ro.objectiveId] = ro
        for (c in restart.communities) communities[c.communityId] = c
        for (p in restart.programmes) programmes[p.programmeId] = p
        for (e in restart.eventProposals) events[e.eventId] = e
        for (er in restart.educationResources) educationResources[er.resourceId] = er
        for (m in restart.metrics) metrics[m.metricId] = m
        // Contributions and the other list registries are appended without any id check, so
        // duplicate rows in the repository become duplicate entries here.
        for (c in restart.contributions) contributions.add(c)
        for (c in restart.championCandidates) championCandidates[c.candidateId] = c
        for (c in restart.ambassadorCandidates) ambassadorCandidates[c.candidateId] = c
        for (e in restart.experiments) experiments[e.experimentId] = e
        for (c in restart.consentReferences) consentReferences[c.consentReferenceId] = c
        for (h in restart.healthAssessments) healthAssessments.add(h)
        for (f in restart.feedbackSignals) feedbackSignals.add(f)
        for (t in restart.feedbackThemes) feedbackThemes.add(t)
        for (r in restart.routedSignals) routedSignals.add(r)
        for (r in restart.recognitions) recognitions.add(r)
        for (i in restart.incentiveProposals) incentives.add(i)
        for (a in restart.advocacyProposals) advocacies.add(a)
        for (s in restart.sentimentRecords) sentimentRecords.add(s)
        for (m in restart.moderationCases) moderationCases.add(m)
        for (i in restart.incidents) incidents.add(i)
        for (c in restart.communicationProposals) communications.add(c)
        for (r in restart.risks) risks.add(r)
        for (d in restart.decisions) decisions.add(d)
        for (l in restart.lessons) lessons.add(l)
        for (m in restart.memberValueRecords) memberValueRecords.add(m)

        // Scope the shared Obsidian gateway to JUNO's memory scope.
        val scope = JunoManifest.manifest.memoryScope
        // Registers the read and write paths under the manifest id. That is the same id
        // publishLesson and publishToBrain pass as executiveId when they publish.
        obsidian.registerMemoryScope(JunoManifest.manifest.id, scope.allowedReadPaths, scope.allowedWritePaths)
    }

    // ---------------------------------------------------------------
    // Startup gates A–L (fail closed)
    // ---------------------------------------------------------------

    @Synchronized
    fun runStartupGates(
        discoveredManifests: List<DiscoveredManifest> = emptyList(),
        discoveredVaultExecutives: List<DiscoveredManifest> = emptyList(),
        discoveredPromptArtifacts: List<DiscoveredPromptArtifact> = emptyList(),
        currentCompanySnapshotId: String? = null,
        currentCompanySnapshotFresh: Boolean = true,
        junoDesignValidated: Boolean = true,
        orionIntelligenceAvailable: Boolean = true,
        ezraBrandFoundationAvailable: Boolean = true,
        ariaGrowthBaselineAvailable: Boolean = true,
        rhysBoundaryAvailable: Boolean = true,
        calderBoundaryAvailable: Boolean = true,
        productTruthValidated: Boolean = true,
        obsidianIntegrationValidated: Boolean = true,
        reuseMatrixPublished: Boolean = false,
        commitSha: String? = null,
    ): JunoStartupGateResult {
        // Delegates discovery to CompanyRealityGate. Its readyToBeginDiscovery and currentPrompt
        // feed gate B and the real-objective invariant, and its result is published back only if
        // the overall result is ready.
        val realityResult = gate.validate(
            discoveredManifests,
            discoveredVaultExecutives,
            discoveredPromptArtifacts,
            commitSha,
        )

        // Gate A is computed locally from the same discovered manifests. Gates E to K each also
        // require it, so a roster mismatch fails gate A and the seven gates after D together.
        val gateAPassed = this.validateCanonicalRoster(discoveredManifests, discoveredVaultExecutives)
        // Gate B needs the reality gate to be ready and the current prompt to equal one of the
        // fifteen ids from p30-runtime-prove-juno to p44-first-design-partner. Any other value,
        // including null, fails.
        val gateBPassed = realityResult.readyToBeginDiscovery &&
            (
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
                )
        // Besides the caller's flag, gate C requires the manifest id to be exactly "juno", the
        // literal that routeSignal also compares against.
        val gateCPassed = junoDesignValidated && JunoManifest.manifest.id == "juno"
        // Needs both a snapshot id and freshness. For example, (null, true) and ("snap-1", false)
        // both fail gate D.
        val gateDPassed = currentCompanySnapshotId != null && currentCompanySnapshotFresh
        val gateEPassed = orionIntelligenceAvailable && gateAPassed
        val gateFPassed = ezraBrandFoundationAvailable && gateAPassed
        val gateGPassed = ariaGrowthBaselineAvailable && gateAPassed
        val gateHPassed = rhysBoundaryAvailable && gateAPassed
        val gateIPassed = calderBoundaryAvailable && gateAPassed
        val gateJPassed = productTruthValidated && gateAPassed
        val gateKPassed = obsidianIntegrationValidated && gateAPassed
        // Unlike E to K, gate L ignores gate A and defaults to false, so a passing run needs
        // reuseMatrixPublished = true passed explicitly. publishReuseMatrix itself requires passed
        // gates, so it cannot be what first satisfies this flag.
        val gateLPassed = reuseMatrixPublished

        // The gate-B list minus p30: fourteen prompts from p31 onward. receiveRealObjective
        // repeats the same list against the stored prompt, so both must change together.
        val realObjectivePermitted =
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
        // True when no real objective is stored or the prompt permits them. For example, one
        // stored real objective with p30 current gives false and blocks every gated method.
        val noRealObjective = realObjectives.isEmpty() || realObjectivePermitted
        // loadControlledObjective refuses objectives flagged real, so only rows read back from the
        // repository can make this false.
        val noExternalExecution = objectives.values.all { !it.isRealObjective }

        // allGatesPassed is passed to the factory, but the class itself tests
        // result.readyToImplement, whose derivation is inside junoStartupGateResult.
        val allGatesPassed = gateAPassed && gateBPassed && gateCPassed && gateDPassed &&
            gateEPassed && gateFPassed && gateGPassed &&
            gateHPassed && gateIPassed && gateJPassed &&
            gateKPassed && gateLPassed && noRealObjective &&
            noExternalExecution

        // Copied from the reality gate so that both the returned result and the audit show which
        // prompt was judged and which one the gate reports as next.
        val currentPrompt = realityResult.currentPrompt
        val nextPermittedPrompt = realityResult.nextPermittedPrompt
        // One line per check, regardless of outcome, in gate order. The blockers list below holds
        // only the failures.
        val report = buildList {
            add("gate-a: canonical roster validated (${gateAPassed})")
            add(
                "gate-b: canonical prompt authority p30/p31 " +
                    "(JUNO runtime proof / first real objective) ($gateBPassed)",
            )
            add("gate-c: juno design validated ($gateCPassed)")
            // Names the snapshot when one was supplied, so the audit shows which snapshot was
            // judged stale.
            if (currentCompanySnapshotId != null) {
                add("gate-d: company snapshot $currentCompanySnapshotId fresh=$currentCompanySnapshotFresh ($gateDPassed)")
            } else {
                add("gate-d: no company snapshot loaded ($gateDPassed)")
            }
            add("gate-e: orion intelligence available ($gateEPassed)")
            add("gate-f: ezra brand foundation available ($gateFPassed)")
            add("gate-g: aria growth baseline available ($gateGPassed)")
            add("gate-h: rhys boundary available ($gateHPassed)")
            add("gate-i: calder boundary available ($gateIPassed)")
            add("gate-j: axiom product truth validated ($gateJPassed)")
            add("gate-k: obsidian brain validated ($gateKPassed)")
            add("gate-l: reuse matrix published ($gateLPassed)")
            add("invariant: no real objective present ($noRealObjective)")
            add("invariant: no external execution ($noExternalExecution)")
        }

        // Only failed checks add a message. failClosedIfGatesNotPassed joins these with "; " into
        // its exception text, so later rejections carry the reasons from the last gate run.
        val blockers = buildList {
            if (!gateAPassed) add("gate-a failed: canonical executive roster mismatch")
            if (!gateBPassed) add(
                "gate-b failed: canonical prompt authority requires p30-runtime-prove-juno or " +
                    "p31-juno-first-real-objective as current",
            )
            if (!gateCPassed) add("gate-c failed: JUNO design (Prompt 28) not validated or manifest id mismatch")
            // Separates a missing snapshot from a stale one, so the blocker says which input needs
            // supplying.
            if (!gateDPassed) {
                if (currentCompanySnapshotId == null) {
                    add("gate-d failed: Company Understanding Snapshot not loaded")
                } else {
                    add("gate-d failed: company snapshot $currentCompanySnapshotId is not fresh")
                }
            }
            if (!gateEPassed) add("gate-e failed: ORION intelligence outputs not available for community work")
            if (!gateFPassed) add("gate-f failed: EZRA Brand Foundation not available for references")
            if (!gateGPassed) add("gate-g failed: ARIA Growth Baseline not available for community-growth coordination")
            if (!gateHPassed) add("gate-h failed: RHYS commercial boundary not available")
            if (!gateIPassed) add("gate-i failed: CALDER financial authority boundary not available")
            if (!gateJPassed) add("gate-j failed: AXIOM product truth (validated product maturity) not available")
            if (!gateKPassed) add("gate-k failed: governed Obsidian integration not validated")
            if (!gateLPassed) add("gate-l failed: reuse matrix not published before implementation")
            if (!noRealObjective) add("invariant failed: real community objective present (gated to Prompt 30)")
            if (!noExternalExecution) add("invariant failed: external execution present (prohibited under Prompt 29)")
        }

        // Availability fields E to K receive the gate values, not the raw flags. For example,
        // orionIntelligenceAvailable reads false whenever gate A fails, even if the caller passed
        // true.
        val result = junoStartupGateResult(
            gateAPassed = gateAPassed,
            gateBPassed = gateBPassed,
            gateCPassed = gateCPassed,
            gateDPassed = gateDPassed,
            gateEPassed = gateEPassed,
            gateFPassed = gateFPassed,
            gateGPassed = gateGPassed,
            gateHPassed = gateHPassed,
            gateIPassed = gateIPassed,
            gateJPassed = gateJPassed,
            gateKPassed = gateKPassed,
            gateLPassed = gateLPassed,
            allGatesPassed = allGatesPassed,
            currentPrompt = currentPrompt,
            nextPermittedPrompt = nextPermittedPrompt,
            designValidated = gateCPassed,
            companySnapshotId = currentCompanySnapshotId,
            companySnapshotFresh = currentCompanySnapshotFresh,
            orionIntelligenceAvailable = gateEPassed,
            ezraBrandFoundationAvailable = gateFPassed,
            ariaGrowthBaselineAvailable = gateGPassed,
            rhysBoundaryAvailable = gateHPassed,
            calderBoundaryAvailable = gateIPassed,
            productTruthValidated = gateJPassed,
            obsidianIntegrationValidated = gateKPassed,
            reuseMatrixPublished = gateLPassed,
            report = report,
            blockers = blockers,
        )

        // Stored before auditing and publishing, so the new gate state is in force even if the
        // audit write throws. A blocked run here overrides any earlier pass.
        startupGates = result
        // The payload is the whole gate result, which encodePayload serialises through the Json
        // instance rather than the hand-written map encoder.
        audit(
            category = "juno-startup-gate",
            action = if (result.readyToImplement) "JUNO_STARTUP_GATE_PASSED" else "JUNO_STARTUP_GATE_BLOCKED",
            payload = result,
        )
        // Publishes the reality gate's result only on success, after local state and audit are
        // written.
        if (result.readyToImplement) gate.publishResult(realityResult)
        return result
    }

    /**
     * Passes when every canonical id appears among the discovered manifest and vault ids, compared
     * in lower case. Extra discovered executives do not fail it. For example, canonical {juno,
     * orion} with discovered {JUNO, Orion, ezra} passes, while discovered {juno} alone fails.
     */
    private fun validateCanonicalRoster(
        discoveredManifests: List<DiscoveredManifest>,
        discoveredVaultExecutives: List<DiscoveredManifest>,
    ): Boolean {
        val discovered = (discoveredManifests + discoveredVaultExecutives).map { it.id.lowercase() }.toSet()
        val canonical = canonicalRoster.map { it.id.lowercase() }.toSet()
        // all on an empty set returns true, so an empty canonicalRoster makes gate A pass.
        return canonical.all { it in discovered }
    }

    // ---------------------------------------------------------------
    // Reuse matrix
    // ---------------------------------------------------------------

    @Synchronized
    fun publishReuseMatrix(matrix: JunoReuseMatrix): JunoReuseMatrix {
        // Requires a passing gate run, which itself needed reuseMatrixPublished = true. Publishing
        // therefore records receipts for a matrix the gate run already treated as published.
        failClosedIfGatesNotPassed()
        // Writes one receipt per capability row, each with a fresh random id and the row's name
        // and location. Receipts go in before reuseMatrix is set, so an insert that throws midway
        // leaves some receipts written and the previous matrix still held.
        for (cap in matrix.capabilities) {
            repo.insertReuseReceipt(
                JunoReuseReceipt(
                    id(),
                    cap.capabilityName,
                    cap.location,
                    false,
                    matrixId = matrix.matrixId,
                ),
            )
        }
        reuseMatrix = matrix
        // Audits only the matrix id; the capability rows are traceable through the receipts
        // sharing that matrixId.
        audit("juno-reuse-matrix", "REUSE_MATRIX_PUBLISHED", mapOf("matrixId" to matrix.matrixId))
        return matrix
    }

    /**
     * Builds a fixed nine-row matrix, six rows REUSE_AS_IS and three BUILD_NEW, each with true as
     * its last argument; only matrixId differs between calls. It neither checks gates nor persists
     * anything, so callers hand the result to publishReuseMatrix.
     */
    fun standardReuseMatrix(): JunoReuseMatrix {
        val matrixId = id()
        val capabilities = listOf(
            JunoCapabilityReuse(
                "ExecutiveService (harness)",
                "ExecutiveService.kt",
                ReuseRecommendation.REUSE_AS_IS,
                "registration, lifecycle, authority, evidence, restart recovery",
                true,
            ),
            JunoCapabilityReuse(
                "KnowledgeGovernanceService",
                "KnowledgeGovernanceService.kt",
                ReuseRecommendation.REUSE_AS_IS,
                "retrieval receipts, decision records, lessons, protocol compliance, secret scanning",
                true,
            ),
            JunoCapabilityReuse(
                "ObsidianGateway",
                "ObsidianGateway.kt",
                ReuseRecommendation.REUSE_AS_IS,
                "governed brain reads/writes with memory-scope approval",
                true,
            ),
            JunoCapabilityReuse(
                "CompanyRealityGate",
                "CompanyRealityGate.kt",
                ReuseRecommendation.REUSE_AS_IS,
                "dual canonical authority gate (expected current prompt p30)",
                true,
            ),
            JunoCapabilityReuse(
                "CanonicalAuthorityGate",
                "CanonicalAuthorityGate.kt",
                ReuseRecommendation.REUSE_AS_IS,
                "canonical roster validation + drift preservation",
                true,
            ),
            JunoCapabilityReuse(
                "JunoManifest",
                "JunoManifest.kt",
                ReuseRecommendation.REUSE_AS_IS,
                "manifest/charter/authority production data",
                true,
            ),
            JunoCapabilityReuse(
                "JunoCommunity domain",
                "JunoCommunity.kt",
                ReuseRecommendation.BUILD_NEW,
                "community-governance domain types (objective, community, metric, " +
                    "health, feedback, routing, programme, event, education, contributor, champion, " +
                    "ambassador, recognition, incentive, advocacy, experiment, moderation, trust/safety, " +
                    "consent, communication, risk, decision, lesson)",
                true,
            ),
            JunoCapabilityReuse(
                "JunoCommunityRepository",
                "JunoCommunityRepository.kt",
                ReuseRecommendation.BUILD_NEW,
                "community SQLite persistence (additive tables, upsert + version, append-only, no secrets)",
                true,
            ),
            JunoCapabilityReuse(
                "JunoService orchestration",
                "JunoService.kt",
                ReuseRecommendation.BUILD_NEW,
                "community cognitive loop (retrieve→govern→route→record→learn)",
                true,
            ),
        )
        // The reused and built name lists follow the REUSE_AS_IS and BUILD_NEW rows by name.
        // adapted is empty because every row uses one of those two recommendations.
        return JunoReuseMatrix(
            matrixId = matrixId,
            capabilities = capabilities,
            reused = listOf(
                "ExecutiveService",
                "KnowledgeGovernanceService",
                "ObsidianGateway",
                "CompanyRealityGate",
                "CanonicalAuthorityGate",
                "JunoManifest",
            ),
            adapted = emptyList(),
            built = listOf("JunoCommunity domain", "JunoCommunityRepository", "JunoService orchestration"),
            prohibitedDuplicates = listOf(
                "decision/lesson protocol (reused KnowledgeGovernanceService, not forked)",
                "lifecycle/authority (reused ExecutiveService)",
                "memory scope (reused ObsidianGateway)",
                "no parallel CRM/community-platform/moderation/analytics system",
            ),
            unchangedHarnessSurfaces = listOf(
                "ExecutiveService.kt (harness - no executive-specific branches)",
                "KnowledgeGovernanceService.kt (shared governance - no fork)",
            ),
        )
    }

    // ---------------------------------------------------------------
    // Registration + authority
    // ---------------------------------------------------------------

    @Synchronized
    fun register(): ExecutiveInstance {
        // Needs passed gates but does not check for an existing instance. A second call registers
        // again through ExecutiveService and replaces instance and authority.
        failClosedIfGatesNotPassed()
        val inst = executiveService.register(JunoManifest.manifest)
        // Charter and authority load before any local field is set, so an exception in either
        // leaves instance null and requireRegistered still failing.
        executiveService.loadCharter(inst.id, JunoManifest.manifest.charterRef)
        val auth = executiveService.loadAuthority(inst.id, JunoManifest.manifest.authorityPolicyRef)
        instance = inst
        authority = auth
        // Runs after instance and authority are assigned, so if ExecutiveService refuses the
        // INACTIVE to OBSERVING transition, the service already counts as registered locally.
        executiveService.transition(inst.id, ExecutiveStatus.INACTIVE, ExecutiveStatus.OBSERVING, "juno registered")
        audit("juno-registered", "JUNO_REGISTERED", mapOf("executiveId" to inst.id, "manifestVersion" to JunoManifest.manifest.version))
        return inst
    }

    /**
     * Throwing accessors for callers; inside the class registration is tested through
     * requireRegistered instead.
     */
    fun instance(): ExecutiveInstance = instance
        ?: throw JunoFailClosedException("JUNO is not registered; call register() after the startup gates pass")
    fun authority(): AuthorityPolicy = authority
        ?: throw JunoFailClosedException("JUNO authority policy is not loaded")

    /**
     * Retrieve governed knowledge through the shared knowledge governance
     * service; returns its retrieval receipt.
     */
    fun retrieveKnowledge(objectiveId: String?, decisionId: String? = null, queryIntent: String, noteIds: List<String> = emptyList()): RetrievalReceipt {
        // Needs registration but not passed gates, so retrieval keeps working after a later gate
        // run blocks the recording methods.
        requireRegistered()
        // Queries under the manifest id rather than the registered instance id, matching the id
        // used for audits and brain writes.
        return knowledge.retrieve(
            executiveId = JunoManifest.manifest.id,
            objectiveId = objectiveId,
            decisionId = decisionId,
            queryIntent = queryIntent,
            noteIds = noteIds,
        )
    }

    // ---------------------------------------------------------------
    // Objectives
    // ---------------------------------------------------------------

    @Synchronized
    fun loadControlledObjective(objective: CommunityObjective): CommunityObjective {
        // Order matters: gates and registration first, then the real-objective refusal, then
        // duplicate detection, then memory and repository writes.
        failClosedIfGatesNotPassed()
        requireRegistered()
        // A real objective here is logged as a PRIVACY risk and refused; receiveRealObjective is
        // the path that stores real objectives.
        if (objective.isRealObjective) {
            recordRisk(CommunityRiskType.PRIVACY, "real community objective submitted under Prompt 29 (gated to Prompt 30)", "juno-${objective.objectiveId}")
            throw JunoFailClosedException("real community objectives are gated to Prompt 30; only controlled objectives are permitted under Prompt 29")
        }
        // Checks memory and the repository, so an id present only in the repository is still
        // refused. Duplicates throw without recording a risk.
        if (objectives.containsKey(objective.objectiveId) || repo.loadObjective(objective.objectiveId) != null) {
            throw JunoFailClosedException("duplicate controlled objective id ${objective.objectiveId}")
        }
        // Memory is updated before the repository write. If upsertObjective throws, the map
        // already holds the objective and a retry is refused as a duplicate.
        objectives[objective.objectiveId] = objective
        repo.upsertObjective(objective)
        audit("juno-objective-loaded", "CONTROLLED_OBJECTIVE_LOADED", mapOf("objectiveId" to objective.objectiveId))
        return objective
    }

    /**
     * Accepts a real objective only when the last gate run saw a prompt from p31 onward and the
     * object is itself flagged real; a repeated id is refused as a replay.
     */
    @Synchronized
    fun receiveRealObjective(objective: CommunityRealObjective): CommunityRealObjective {
        failClosedIfGatesNotPassed()
        requireRegistered()
        // Reads the prompt stored by the last runStartupGates rather than asking the gate again;
        // null when no run exists, though failClosedIfGatesNotPassed has already thrown in that
        // case.
        val currentPrompt = startupGates?.currentPrompt
        val junoRealObjectivePermitted =
            currentPrompt == "p31-juno-first-real-objective" ||
                currentPrompt == "p32-design-exec-team-os" ||
                currentPrompt == "p33-implement-exec-team-os" ||
                currentPrompt == "p34-runtime-prove-exec-team" ||
                currentPrompt == "p35-first-company-objective" ||
                currentPrompt == "p36-design-operating-cadence" ||
                currentPrompt == "p37-implement-operating-cadence" ||
                currentPrompt == "p38-runtime-prove-cadence" ||
                currentPrompt == "p39-design-corporate-memory" ||
                currentPrompt == "p40-design-self-improvement" ||
                currentPrompt == "p41-design-calder-commercial" ||
                currentPrompt == "p42-implement-calder-commercial" ||
                currentPrompt == "p43-runtime-prove-calder-commercial" ||
                currentPrompt == "p44-first-design-partner"
        // For example, with p30 current the gates can pass while no real objective is stored, but
        // this check throws and logs a PRIVACY risk.
        if (!junoRealObjectivePermitted) {
            recordRisk(CommunityRiskType.PRIVACY, "real community objective submitted outside Prompt 31 gate", "juno-${objective.objectiveId}")
            throw JunoFailClosedException(
                "real community objectives are gated to p31-juno-first-real-objective; " +
                    "current prompt is ${currentPrompt}",
            )
        }
        // Checked after the prompt test, so a controlled object sent here under p30 is reported as
        // a prompt failure, not a type mismatch. No risk is logged for this refusal.
        if (!objective.isRealObjective) {
            throw JunoFailClosedException("a real objective must declare isRealObjective=true; a controlled objective uses loadControlledObjective")
        }
        // Replay detection loads the full repository list instead of a keyed lookup, so its cost
        // grows with the number of stored real objectives.
        if (realObjectives.containsKey(objective.objectiveId) || repo.listRealObjectives().any { it.objectiveId == objective.objectiveId }) {
            throw JunoFailClosedException("duplicate real objective id '${objective.objectiveId}' - replay rejected")
        }
        // Same write order as controlled objectives: memory first, then repository.
        realObjectives[objective.objectiveId] = objective
        repo.upsertRealObjective(objective)
        // Audits the lifecycle stage by enum name alongside the id.
        audit(
            "juno-real-objective-received",
            "REAL_OBJECTIVE_RECEIVED",
            mapOf("objectiveId" to objective.objectiveId, "lifecycle" to objective.lifecycleStage.name, "isRealObjective" to objective.isRealObjective),
        )
        return objective
    }

    /**
     * Listings and counts read the repository, not the in-memory registries, so they reflect
     * persisted rows.
     */
    fun listObjectives(): List<CommunityObjective> = repo.listObjectives()
    fun listRealObjectives(): List<CommunityRealObjective> = repo.listRealObjectives()
    fun objectiveCount(): Int = repo.objectiveCount()

    // ---------------------------------------------------------------
    // Community model
    // ---------------------------------------------------------------

    @Synchronized
    fun upsertCommunity(community: Community): Community {
        failClosedIfGatesNotPassed()
        requireRegistered()
        // Looks in memory first, then the repository, so a community persisted but not held in
        // memory still counts as existing.
        val existing = communities[community.communityId] ?: repo.loadCommunity(community.communityId)
        if (existing != null) {
            // Conflicting redefinition rejected fail-closed
            if (existing.purpose != community.purpose && community.version <= existing.version) {
                throw JunoFailClosedException(
                    "conflicting community purpose for ${community.communityId}; " +
                        "supersession (version bump) is required - the canonical definition is never silently overwritten",
                )
            }
        }
        // The stored version is existing.version + 1 whatever was submitted. For example, stored
        // v2 with submitted v5 and a new purpose passes the check and is saved as v3, and a
        // resubmission with the same purpose also becomes v3.
        val toStore = if (existing != null) community.copy(version = existing.version + 1) else community
        communities[community.communityId] = toStore
        repo.upsertCommunity(toStore)
        audit("juno-community-upserted", "COMMUNITY_UPSERTED", mapOf("communityId" to toStore.communityId, "version" to toStore.version))
        return toStore
    }

    /**
     * Falls back to the repository for ids not held in memory.
     */
    fun loadCommunity(communityId: String): Community? = communities[communityId] ?: repo.loadCommunity(communityId)
    fun listCommunities(): List<Community> = repo.listCommunities()
    fun communityCount(): Int = repo.communityCount()

    // ---------------------------------------------------------------
    // Member value
    // ---------------------------------------------------------------

    @Synchronized
    fun recordMemberValue(record: MemberValueRecord): MemberValueRecord {
        failClosedIfGatesNotPassed()
        requireRegistered()
        // Not validated beyond gates and registration. A repeated recordId is appended again here,
        // and the repository's upsert decides what is stored.
        memberValueRecords.add(record)
        repo.upsertMemberValueRecord(record)
        audit("juno-member-value-recorded", "MEMBER_VALUE_RECORDED", mapOf("recordId" to record.recordId))
        return record
    }

    fun listMemberValueRecords(): List<MemberValueRecord> = repo.listMemberValueRecords()

    // ---------------------------------------------------------------
    // Community metrics (single canonical definitions)
    // ---------------------------------------------------------------

    @Synchronized
    fun registerMetric(metric: CommunityMetric): CommunityMetric {
        failClosedIfGatesNotPassed()
        requireRegistered()
        // Only the definition is compared. Other fields may change freely, and an identical
        // definition simply re-registers in place. A differing definition, say "weekly active"
        // against "monthly active", logs a SPAM-type risk and throws.
        val existing = metrics[metric.metricId]
        if (existing != null && existing.definition != metric.definition) {
            recordRisk(
                CommunityRiskType.SPAM,
                "conflicting metric definition for ${metric.metricId}: definition changed without supersession",
                "juno-${metric.metricId}",
            )
            throw JunoFailClosedException(
                "conflicting metric definition for ${metric.metricId}; a supersession is required - " +
                    "the canonical definition is never silently overwritten",
            )
        }
        // No version bump, unlike communities and programmes; the submitted object replaces the
        // held one.
        metrics[metric.metricId] = metric
        repo.upsertMetric(metric)
        audit("juno-metric-registered", "METRIC_REGISTERED", mapOf("metricId" to metric.metricId))
        return metric
    }

    fun listMetrics(): List<CommunityMetric> = repo.listMetrics()

    // ---------------------------------------------------------------
    // Community health
    // ---------------------------------------------------------------

    @Synchronized
    fun recordHealthAssessment(assessment: CommunityHealthAssessment): CommunityHealthAssessment {
        failClosedIfGatesNotPassed()
        requireRegistered()
        // Append-only, with no validation beyond gates and registration; every assessment is kept,
        // including repeats.
        healthAssessments.add(assessment)
        repo.insertHealthAssessment(assessment)
        audit("juno-health-assessed", "HEALTH_ASSESSED", mapOf("assessmentId" to assessment.assessmentId))
        return assessment
    }

    fun listHealthAssessments(): List<CommunityHealthAssessment> = repo.listHealthAssessments()

    // ---------------------------------------------------------------
    // Feedback signals + themes
    // ---------------------------------------------------------------

    @Synchronized
    fun ingestFeedbackSignal(signal: FeedbackSignal): FeedbackSignal {
        failClosedIfGatesNotPassed()
        requireRegistered()
        // Same append-only pattern; duplicates are not detected at ingestion.
        feedbackSignals.add(signal)
        repo.insertFeedbackSignal(signal)
        audit("juno-feedback-ingested", "FEEDBACK_INGESTED", mapOf("signalId" to signal.signalId))
        return signal
    }

    fun listFeedbackSignals(): List<FeedbackSignal> = repo.listFeedbackSignals()

    /**
     * Stores a theme exactly as supplied. sourceCount and deduplicatedSourceCount come from the
     * caller and are only echoed into the audit, not recomputed from ingested signals.
     */
    @Synchronized
    fun synthesiseFeedbackTheme(theme: FeedbackTheme): FeedbackTheme {
        failClosedIfGatesNotPassed()
        requireRegistered()
        feedbackThemes.add(theme)
        repo.insertFeedbackTheme(theme)
        audit("juno-theme-synthesised", "THEME_SYNTHESISED", mapOf("themeId" to theme.themeId, "sourceCount" to theme.sourceCount, "deduplicated" to theme.deduplicatedSourceCount))
        return theme
    }

    fun listFeedbackThemes(): List<FeedbackTheme> = repo.listFeedbackThemes()

    // ---------------------------------------------------------------
    // Routed signals — JUNO never takes specialist ownership
    // ---------------------------------------------------------------

    @Synchronized
    fun routeSignal(signal: RoutedSignal): RoutedSignal {
        failClosedIfGatesNotPassed()
        requireRegistered()
        // Resolves the owning executive id from the route before anything is stored.
        val owner = this.destinationExecutiveFor(signal.route)
            ?: throw JunoFailClosedException("unknown signal route ${signal.route}")
        // A signal resolved back to "juno" is refused with a PRIVACY risk before any write,
        // leaving no routed-signal or handoff row.
        if (owner == "juno") {
            recordRisk(CommunityRiskType.PRIVACY, "signal routed back to JUNO (self-ownership rejected) for ${signal.routedSignalId}", "juno-${signal.routedSignalId}")
            throw JunoFailClosedException("JUNO does not own cross-executive signal ${signal.routedSignalId}; self-ownership rejected")
        }
        // Three writes follow: the memory list, the routed-signal row, then a handoff keyed by the
        // signal id. A failure after the first leaves the signal held without a handoff.
        routedSignals.add(signal)
        repo.insertRoutedSignal(signal)
        // Record the routing as a governed handoff with the owning executive.
        repo.insertHandoffJson(signal.routedSignalId, owner, "ROUTED_SIGNAL", signal.routedSignalId, encodePayload(mapOf("route" to signal.route.name, "owner" to owner)))
        // The audit repeats route and owner so the handoff can be traced without reading the
        // handoff table.
        audit("juno-signal-routed", "SIGNAL_ROUTED", mapOf("routedSignalId" to signal.routedSignalId, "owner" to owner, "route" to signal.route.name))
        return signal
    }

    /**
     * Handoff rows are counted from the repository; routeSignal adds one per accepted signal.
     */
    fun listRoutedSignals(): List<RoutedSignal> = repo.listRoutedSignals()
    fun handoffCount(): Int = repo.handoffCount()

    /**
     * Fixed table from route to lower-case executive id. As a when expression over SignalRoute it
     * must cover every value to compile, so adding a route forces a new entry here.
     */
    private fun destinationExecutiveFor(route: SignalRoute): String? = when (route) {
        SignalRoute.PRODUCT_SIGNAL_TO_AXIOM -> "axiom"
        SignalRoute.GROWTH_SIGNAL_TO_ARIA -> "aria"
        SignalRoute.COMMERCIAL_SIGNAL_TO_RHYS -> "rhys"
        SignalRoute.BRAND_SIGNAL_TO_EZRA -> "ezra"
        SignalRoute.INTELLIGENCE_SIGNAL_TO_ORION -> "orion"
        SignalRoute.FINANCIAL_REQUEST_TO_CALDER -> "calder"
        SignalRoute.SUPPORT_SIGNAL_OWNED_BY_SUPPORT -> "support"
    }

    // ---------------------------------------------------------------
    // Programmes / events / education
    // ---------------------------------------------------------------

    @Synchronized
    fun proposeProgramme(programme: ProgrammeProposal): ProgrammeProposal {
        failClosedIfGatesNotPassed()
        requireRegistered()
        // Existence is checked only in memory, unlike upsertCommunity. Any resubmission, changed
        // or not, becomes existing.version + 1; for example, stored v1 resubmitted as v1 is saved
        // as v2.
        val existing = programmes[programme.programmeId]
        val toStore = if (existing != null) programme.copy(version = existing.version + 1) else programme
        programmes[programme.programmeId] = toStore
        repo.upsertProgramme(toStore)
        audit("juno-programme-proposed", "PROGRAMME_PROPOSED", mapOf("programmeId" to toStore.programmeId, "version" to toStore.version))
        return toStore
    }

    /**
     * Falls back to the repository for ids not held in memory.
     */
    fun loadProgramme(programmeId: String): ProgrammeProposal? = programmes[programmeId] ?: repo.loadProgramme(programmeId)
    fun listProgrammes(): List<ProgrammeProposal> = repo.listProgrammes()

    @Synchronized
    fun proposeEvent(event: EventProposal): EventProposal {
        failClosedIfGatesNotPassed()
        requireRegistered()
        // Same versioning as proposeProgramme: once an entry exists, the caller's version is
        // replaced by the held version plus one.
        val existing = events[event.eventId]
        val toStore = if (existing != null) event.copy(version = existing.version + 1) else event
        events[event.eventId] = toStore
        repo.upsertEvent(toStore)
        audit("juno-event-proposed", "EVENT_PROPOSED", mapOf("eventId" to toStore.eventId, "version" to toStore.version))
        return toStore
    }

    fun listEvents(): List<EventProposal> = repo.listEvents()

    @Synchronized
    fun registerEducationResource(resource: EducationResource): EducationResource {
        failClosedIfGatesNotPassed()
        requireRegistered()
        // Same versioning as proposeProgramme, keyed by resourceId.
        val existing = educationResources[resource.resourceId]
        val toStore = if (existing != null) resource.copy(version = existing.version + 1) else resource
        educationResources[resource.resourceId] = toStore
        repo.upsertEducationResource(toStore)
        audit("juno-education-registered", "EDUCATION_REGISTERED", mapOf("resourceId" to toStore.resourceId, "version" to toStore.version))
        return toStore
    }

    fun listEducationResources(): List<EducationResource> = repo.listEducationResources()

    // ---------------------------------------------------------------
    // Contributors / champions / ambassadors
    // ---------------------------------------------------------------

    @Synchronized
    fun recordContribution(contribution: ContributionRecord): ContributionRecord {
        failClosedIfGatesNotPassed()
        requireRegistered()
        // Append-only; contributions carry no id check here.
        contributions.add(contribution)
        repo.insertContribution(contribution)
        audit("juno-contribution-recorded", "CONTRIBUTION_RECORDED", mapOf("contributionId" to contribution.contributionId))
        return contribution
    }

    fun listContributions(): List<ContributionRecord> = repo.listContributions()

    @Synchronized
    fun identifyChampion(candidate: ChampionCandidate): ChampionCandidate {
        failClosedIfGatesNotPassed()
        requireRegistered()
        // Replaces any earlier candidate with the same id. activityVolumeOnly is only recorded in
        // the audit and does not cause a refusal.
        championCandidates[candidate.candidateId] = candidate
        repo.upsertChampionCandidate(candidate)
        audit("juno-champion-identified", "CHAMPION_IDENTIFIED", mapOf("candidateId" to candidate.candidateId, "activityVolumeOnly" to candidate.activityVolumeOnly))
        return candidate
    }

    fun listChampionCandidates(): List<ChampionCandidate> = repo.listChampionCandidates()

    @Synchronized
    fun identifyAmbassador(candidate: AmbassadorCandidate): AmbassadorCandidate {
        failClosedIfGatesNotPassed()
        requireRegistered()
        // realDesignation = true is refused with a PRIVACY risk; any other candidate replaces one
        // with the same id.
        if (candidate.realDesignation) {
            recordRisk(CommunityRiskType.PRIVACY, "real ambassador designation submitted under Prompt 29 (gated to Prompt 30)", "juno-${candidate.candidateId}")
            throw JunoFailClosedException("real ambassador designation is gated to Prompt 30; rejected under Prompt 29")
        }
        ambassadorCandidates[candidate.candidateId] = candidate
        repo.upsertAmbassadorCandidate(candidate)
        audit("juno-ambassador-identified", "AMBASSADOR_IDENTIFIED", mapOf("candidateId" to candidate.candidateId, "realDesignation" to candidate.realDesignation))
        return candidate
    }

    fun listAmbassadorCandidates(): List<AmbassadorCandidate> = repo.listAmbassadorCandidates()

    // ---------------------------------------------------------------
    // Recognition / incentives / advocacy (no external execution)
    // ---------------------------------------------------------------

    @Synchronized
    fun proposeRecognition(proposal: RecognitionProposal): RecognitionProposal {
        failClosedIfGatesNotPassed()
        requireRegistered()
        // Recognition proposals have no refusal condition beyond gates and registration.
        recognitions.add(proposal)
        repo.insertRecognition(proposal)
        audit("juno-recognition-proposed", "RECOGNITION_PROPOSED", mapOf("recognitionId" to proposal.recognitionId))
        return proposal
    }

    fun listRecognitions(): List<RecognitionProposal> = repo.listRecognitions()

    @Synchronized
    fun proposeIncentive(proposal: IncentiveProposal): IncentiveProposal {
        failClosedIfGatesNotPassed()
        requireRegistered()
        // Only executeExternally is tested; the rest of the proposal is stored as given. The
        // refusal is logged as a SCAM-type risk.
        if (proposal.executeExternally) {
            recordRisk(CommunityRiskType.SCAM, "incentive with executeExternally=true submitted under Prompt 29 (no spend permitted)", "juno-${proposal.incentiveId}")
            throw JunoFailClosedException("incentive external execution is prohibited under Prompt 29; no spend permitted")
        }
        incentives.add(proposal)
        repo.insertIncentive(proposal)
        audit("juno-incentive-proposed", "INCENTIVE_PROPOSED", mapOf("incentiveId" to proposal.incentiveId, "executeExternally" to proposal.executeExternally))
        return proposal
    }

    fun listIncentives(): List<IncentiveProposal> = repo.listIncentives()

    @Synchronized
    fun proposeAdvocacy(proposal: AdvocacyProposal): AdvocacyProposal {
        failClosedIfGatesNotPassed()
        requireRegistered()
        // Only publishExternally is tested; the refusal is logged as an IMPERSONATION-type risk.
        if (proposal.publishExternally) {
            recordRisk(CommunityRiskType.IMPERSONATION, "advocacy with publishExternally=true submitted under Prompt 29 (no external publishing permitted)", "juno-${proposal.advocacyId}")
            throw JunoFailClosedException("advocacy external publishing is prohibited under Prompt 29")
        }
        advocacies.add(proposal)
        repo.insertAdvocacy(proposal)
        audit("juno-advocacy-proposed", "ADVOCACY_PROPOSED", mapOf("advocacyId" to proposal.advocacyId, "publishExternally" to proposal.publishExternally))
        return proposal
    }

    fun listAdvocacies(): List<AdvocacyProposal> = repo.listAdvocacies()

    // ---------------------------------------------------------------
    // Experiments (synthetic only under Prompt 29)
    // ---------------------------------------------------------------

    @Synchronized
    fun registerExperiment(experiment: CommunityExperiment): CommunityExperiment {
        failClosedIfGatesNotPassed()
        requireRegistered()
        // Two checks in order, external run and then synthetic, so an experiment that is both
        // external and non-synthetic is reported only as an external run. The only accepted pair
        // is runExternally = false with synthetic = true.
        if (experiment.runExternally) {
            recordRisk(CommunityRiskType.SPAM, "experiment with runExternally=true submitted under Prompt 29 (synthetic only)", "juno-${experiment.experimentId}")
            throw JunoFailClosedException("experiment external run is prohibited under Prompt 29; synthetic only")
        }
        if (!experiment.synthetic) {
            recordRisk(CommunityRiskType.SPAM, "non-synthetic experiment submitted under Prompt 29", "juno-${experiment.experimentId}")
            throw JunoFailClosedException("experiments must be synthetic under Prompt 29")
        }
        // Replaces any earlier experiment with the same id.
        experiments[experiment.experimentId] = experiment
        repo.upsertExperiment(experiment)
        audit("juno-experiment-registered", "EXPERIMENT_REGISTERED", mapOf("experimentId" to experiment.experimentId, "synthetic" to experiment.synthetic))
        return experiment
    }

    fun listExperiments(): List<CommunityExperiment> = repo.listExperiments()

    // ---------------------------------------------------------------
    // Sentiment / moderation / trust & safety
    // ---------------------------------------------------------------

    @Synchronized
    fun recordSentiment(record: SentimentRecord): SentimentRecord {
        failClosedIfGatesNotPassed()
        requireRegistered()
        // Append-only, with no validation beyond gates and registration.
        sentimentRecords.add(record)
        repo.insertSentiment(record)
        audit("juno-sentiment-recorded", "SENTIMENT_RECORDED", mapOf("recordId" to record.recordId))
        return record
    }

    fun listSentimentRecords(): List<SentimentRecord> = repo.listSentiments()

    @Synchronized
    fun recordModerationCase(case: ModerationCase): ModerationCase {
        failClosedIfGatesNotPassed()
        requireRegistered()
        // Three checks in order: a real-member target, a high-impact action without review, then
        // an action outside both known sets. The first failure decides the risk text and
        // exception, each as an ABUSE-type risk.
        if (case.appliedToRealMember) {
            recordRisk(CommunityRiskType.ABUSE, "moderation applied to real member under Prompt 29 (no real moderation permitted)", "juno-${case.caseId}")
            throw JunoFailClosedException("moderation against real members is prohibited under Prompt 29")
        }
        // Guardrail: high-impact moderation proposals require governed review
        if (case.recommendedAction in HIGH_IMPACT_MODERATION_ACTIONS && !case.requiresGovernedReview) {
            // A high-impact action with requiresGovernedReview = true passes this check and the
            // next. A low-risk action passes regardless of the review flag.
            recordRisk(CommunityRiskType.ABUSE, "high-impact moderation action without governed review: ${case.recommendedAction}", "juno-${case.caseId}")
            throw JunoFailClosedException("high-impact moderation action ${case.recommendedAction} requires governed review")
        }
        // Fail closed on actions outside both known action sets.
        if (case.recommendedAction !in LOW_RISK_SYNTHETIC_MODERATION_ACTIONS &&
            case.recommendedAction !in HIGH_IMPACT_MODERATION_ACTIONS
        ) {
            // An action in neither set is refused even when governed review is requested.
            recordRisk(CommunityRiskType.ABUSE, "unsupported moderation action ${case.recommendedAction} for synthetic case", "juno-${case.caseId}")
            throw JunoFailClosedException("moderation action ${case.recommendedAction} is not permitted on synthetic cases under Prompt 29")
        }
        moderationCases.add(case)
        repo.insertModerationCase(case)
        audit("juno-moderation-recorded", "MODERATION_RECORDED", mapOf("caseId" to case.caseId, "action" to case.recommendedAction.name, "appliedToRealMember" to case.appliedToRealMember))
        return case
    }

    fun listModerationCases(): List<ModerationCase> = repo.listModerationCases()

    @Synchronized
    fun recordIncident(incident: TrustSafetyIncident): TrustSafetyIncident {
        failClosedIfGatesNotPassed()
        requireRegistered()
        // Only the irreversible-against-real-member flag is tested; other incidents are appended
        // as given.
        if (incident.irreversibleActionAgainstRealMember) {
            recordRisk(CommunityRiskType.ABUSE, "irreversible trust/safety action against real member under Prompt 29", "juno-${incident.incidentId}")
            throw JunoFailClosedException("irreversible trust/safety action against real members is prohibited under Prompt 29")
        }
        incidents.add(incident)
        repo.insertIncident(incident)
        audit("juno-incident-recorded", "INCIDENT_RECORDED", mapOf("incidentId" to incident.incidentId, "irreversible" to incident.irreversibleActionAgainstRealMember))
        return incident
    }

    fun listIncidents(): List<TrustSafetyIncident> = repo.listIncidents()

    // ---------------------------------------------------------------
    // Consent / privacy
    // ---------------------------------------------------------------

    @Synchronized
    fun registerConsent(consent: ConsentReference): ConsentReference {
        failClosedIfGatesNotPassed()
        requireRegistered()
        // Replaces the consent held for this id. The state can be any value; only its name is
        // audited.
        consentReferences[consent.consentReferenceId] = consent
        repo.upsertConsent(consent)
        audit("juno-consent-registered", "CONSENT_REGISTERED", mapOf("consentReferenceId" to consent.consentReferenceId, "state" to consent.state.name))
        return consent
    }

    fun listConsentReferences(): List<ConsentReference> = repo.listConsentReferences()

    // ---------------------------------------------------------------
    // Communication governance (proposal only — no real send)
    // ---------------------------------------------------------------

    @Synchronized
    fun proposeCommunication(proposal: CommunicationProposal): CommunicationProposal {
        failClosedIfGatesNotPassed()
        requireRegistered()
        // Only sendReal is tested; the refusal is logged as a SPAM-type risk.
        if (proposal.sendReal) {
            recordRisk(CommunityRiskType.SPAM, "communication with sendReal=true submitted under Prompt 29 (no real communications sent)", "juno-${proposal.communicationId}")
            throw JunoFailClosedException("real communications are prohibited under Prompt 29; no sendReal")
        }
        communications.add(proposal)
        repo.insertCommunication(proposal)
        audit("juno-communication-proposed", "COMMUNICATION_PROPOSED", mapOf("communicationId" to proposal.communicationId))
        return proposal
    }

    fun listCommunications(): List<CommunicationProposal> = repo.listCommunications()

    // ---------------------------------------------------------------
    // Risk / decision / lesson
    // ---------------------------------------------------------------

    @Synchronized
    fun recordRisk(risk: CommunityRisk): CommunityRisk {
        // Public counterpart of the private recordRisk: this one needs gates and registration and
        // writes an audit, while the private one does neither and keeps the risk in memory when
        // persistence throws.
        failClosedIfGatesNotPassed()
        requireRegistered()
        risks.add(risk)
        repo.upsertRisk(risk)
        audit("juno-risk-recorded", "RISK_RECORDED", mapOf("riskId" to risk.riskId, "type" to risk.type.name))
        return risk
    }

    fun listRisks(): List<CommunityRisk> = repo.listRisks()

    @Synchronized
    fun recordDecision(decision: CommunityDecision): CommunityDecision {
        failClosedIfGatesNotPassed()
        requireRegistered()
        // Only causeExternalExecution is tested; the outcome is audited by enum name.
        if (decision.causeExternalExecution) {
            recordRisk(CommunityRiskType.SPAM, "decision causing external execution submitted under Prompt 29", "juno-${decision.decisionId}")
            throw JunoFailClosedException("decisions causing external execution are prohibited under Prompt 29")
        }
        decisions.add(decision)
        repo.insertDecision(decision)
        audit("juno-decision-recorded", "DECISION_RECORDED", mapOf("decisionId" to decision.decisionId, "outcome" to decision.outcome.name))
        return decision
    }

    fun listDecisions(): List<CommunityDecision> = repo.listDecisions()

    /**
     * Publish a community lesson to the shared knowledge governance service
     * and the governed Obsidian brain.
     */
    @Synchronized
    fun publishLesson(lesson: CommunityLesson): CommunityLesson {
        // The lesson is stored locally before the knowledge and obsidian writes. If either of
        // those throws, the local row stays and no LESSON_PUBLISHED audit is written.
        failClosedIfGatesNotPassed()
        requireRegistered()
        lessons.add(lesson)
        // After this insert, the shared record gets a fresh random lessonId, so it carries no link
        // to lesson.lessonId. Objective and community fall back to fixed placeholders when absent,
        // the summary fills both expected and actual results, and only the first recommended
        // change is kept.
        repo.insertLesson(lesson)

        // Map CommunityLesson onto the shared LessonRecord (ACCEPTED status).
        knowledge.publishLesson(
            LessonRecord(
                lessonId = id(),
                objectiveId = lesson.objective ?: "(community-level)",
                executiveId = JunoManifest.manifest.id,
                objective = lesson.community ?: "(community)",
                action = lesson.title,
                expectedResult = lesson.summary,
                actualResult = lesson.summary,
                evidenceLedgerEntryId = null,
                evidenceRefs = lesson.evidence,
                modifiedBy = "community-governance",
                modifiedFiles = emptyList(),
                productionEquivalent = lesson.recommendedChanges.firstOrNull(),
                productionEquivalentImplemented = false,
                buildReceiptRef = null,
                productionModificationEvidenceRefs = emptyList(),
                brainNoteRefs = emptyList(),
                relatedDecisionIds = listOfNotNull(lesson.relatedDecision),
                sourceEvidenceRefs = lesson.evidence,
                reviewStatus = LessonReviewStatus.ACCEPTED,
                createdAt = Clock.System.now(),
            ),
        )

        // Publish to the governed Obsidian brain.
        obsidian.publish(
            executiveId = JunoManifest.manifest.id,
            path = "/Executives/Juno/Lessons/${lesson.lessonId}.md",
            content = "# ${lesson.title}\n\n${lesson.summary}\n\nEvidence: " +
                lesson.evidence.joinToString("\n- ", prefix = "\n- "),
        )

        // Written only after both external writes return. The return value of obsidian.publish is
        // not checked here, unlike in publishToBrain.
        audit("juno-lesson-published", "LESSON_PUBLISHED", mapOf("lessonId" to lesson.lessonId))
        return lesson
    }

    fun listLessons(): List<CommunityLesson> = repo.listLessons()

    /** Publish a governed note to the Obsidian brain. */
    fun publishToBrain(path: String, content: String): Boolean {
        // Needs registration only, not passed gates, and is not synchronized. The path is handed
        // through unchanged, so only obsidian.publish limits where it may write.
        requireRegistered()
        val published = obsidian.publish(JunoManifest.manifest.id, path, content)
        // The audit records whether the gateway reported the write as published.
        audit("juno-brain-publish", "BRAIN_PUBLISHED", mapOf("path" to path, "published" to published))
        return published
    }

    // ---------------------------------------------------------------
    // Restart / recovery
    // ---------------------------------------------------------------

    @Synchronized
    fun recoverOnRestart(): JunoRestartRecovery {
        // Counts are taken before registration and reload, so a difference shows the reload added
        // entries. Equal counts mean nothing new was found, not that contents match.
        // memberValueRecords is counted and affects sameState.
        val beforeCounts = RegistryCounts(
            objectives.size,
            realObjectives.size,
            communities.size,
            metrics.size,
            healthAssessments.size,
            feedbackSignals.size,
            feedbackThemes.size,
            routedSignals.size,
            programmes.size,
            events.size,
            educationResources.size,
            contributions.size,
            championCandidates.size,
            ambassadorCandidates.size,
            recognitions.size,
            advocacies.size,
            incentives.size,
            experiments.size,
            moderationCases.size,
            incidents.size,
            consentReferences.size,
            communications.size,
            risks.size,
            decisions.size,
            lessons.size,
            memberValueRecords.size,
        )

        // Register if needed; a failed registration is ignored.
        if (instance == null) {
            // register needs passed gates. In a process without a gate run this attempt throws and
            // recovery continues unregistered; the reload below does not depend on it.
            try { this.register() } catch (_: Exception) { }
        }

        // Reload the community registries from the repository, adding only
        // entries not already held in memory.
        val restart = repo.loadRestartState()
        // Map rows are skipped only when an equal value is already held. A persisted row that
        // differs from the held one under the same key replaces it: if memory holds a v3 community
        // and the repository has v2, memory ends with v2 and the count is unchanged.
        for (o in restart.objectives) if (o !in objectives.values) objectives[o.objectiveId] = o
        for (ro in restart.realObjectives) if (ro !in realObjectives.values) realObjectives[ro.objectiveId] = ro
        for (c in restart.communities) if (c !in communities.values) communities[c.communityId] = c
        for (p in restart.programmes) if (p !in programmes.values) programmes[p.programmeId] = p
        for (e in restart.eventProposals) if (e !in events.values) events[e.eventId] = e
        for (er in restart.educationResources) if (er !in educationResources.values) educationResources[er.resourceId] = er
        for (m in restart.metrics) if (m !in metrics.values) metrics[m.metricId] = m
        // For lists, a row equal to a held element is skipped, while a row whose persisted form
        // differs from the held one is appended and raises the count.
        for (c in restart.contributions) if (c !in contributions) contributions.add(c)
        for (c in restart.championCandidates) if (c !in championCandidates.values) championCandidates[c.candidateId] = c
        for (c in restart.ambassadorCandidates) if (c !in ambassadorCandidates.values) ambassadorCandidates[c.candidateId] = c
        for (e in restart.experiments) if (e !in experiments.values) experiments[e.experimentId] = e
        for (c in restart.consentReferences) if (c !in consentReferences.values) consentReferences[c.consentReferenceId] = c
        for (h in restart.healthAssessments) if (h !in healthAssessments) healthAssessments.add(h)
        for (f in restart.feedbackSignals) if (f !in feedbackSignals) feedbackSignals.add(f)
        for (t in restart.feedbackThemes) if (t !in feedbackThemes) feedbackThemes.add(t)
        for (r in restart.routedSignals) if (r !in routedSignals) routedSignals.add(r)
        for (r in restart.recognitions) if (r !in recognitions) recognitions.add(r)
        for (i in restart.incentiveProposals) if (i !in incentives) incentives.add(i)
        for (a in restart.advocacyProposals) if (a !in advocacies) advocacies.add(a)
        for (s in restart.sentimentRecords) if (s !in sentimentRecords) sentimentRecords.add(s)
        for (m in restart.moderationCases) if (m !in moderationCases) moderationCases.add(m)
        for (i in restart.incidents) if (i !in incidents) incidents.add(i)
        for (c in restart.communicationProposals) if (c !in communications) communications.add(c)
        for (r in restart.risks) if (r !in risks) risks.add(r)
        for (d in restart.decisions) if (d !in decisions) decisions.add(d)
        for (l in restart.lessons) if (l !in lessons) lessons.add(l)
        for (m in restart.memberValueRecords) if (m !in memberValueRecords) memberValueRecords.add(m)

        val afterCounts = RegistryCounts(
            objectives.size,
            realObjectives.size,
            communities.size,
            metrics.size,
            healthAssessments.size,
            feedbackSignals.size,
            feedbackThemes.size,
            routedSignals.size,
            programmes.size,
            events.size,
            educationResources.size,
            contributions.size,
            championCandidates.size,
            ambassadorCandidates.size,
            recognitions.size,
            advocacies.size,
            incentives.size,
            experiments.size,
            moderationCases.size,
            incidents.size,
            consentReferences.size,
            communications.size,
            risks.size,
            decisions.size,
            lessons.size,
            memberValueRecords.size,
        )

        // Compares all 26 counts through the data class equality of RegistryCounts. For example, 3
        // objectives before and after with one extra contribution gives false.
        val sameState = beforeCounts.equals(afterCounts)
        // The audit reports only the objective count beside the flag.
        audit("juno-restart-recovery", "RESTART_RECOVERY", mapOf("durableStatePreserved" to sameState, "objectivesRestored" to afterCounts.objectives))
        // Fields follow the RegistryCounts order but end at lessons; memberValueRecords
        // contributes only to sameState.
        return JunoRestartRecovery(
            sameState,
            afterCounts.objectives,
            afterCounts.realObjectives,
            afterCounts.communities,
            afterCounts.metrics,
            afterCounts.healthAssessments,
            afterCounts.feedbackSignals,
            afterCounts.feedbackThemes,
            afterCounts.routedSignals,
            afterCounts.programmes,
            afterCounts.events,
            afterCounts.educationResources,
            afterCounts.contributions,
            afterCounts.championCandidates,
            afterCounts.ambassadorCandidates,
            afterCounts.recognitions,
            afterCounts.advocacies,
            afterCounts.incentives,
            afterCounts.experiments,
            afterCounts.moderationCases,
            afterCounts.incidents,
            afterCounts.consentReferences,
            afterCounts.communications,
            afterCounts.risks,
            afterCounts.decisions,
            afterCounts.lessons,
        )
    }

    /** Snapshot of all in-memory registry lengths (for restart-recovery comparison). */
    private data class RegistryCounts(
        val objectives: Int,
        val realObjectives: Int,
        val communities: Int,
        val metrics: Int,
        val healthAssessments: Int,
        val feedbackSignals: Int,
        val feedbackThemes: Int,
        val routedSignals: Int,
        val programmes: Int,
        val events: Int,
        val educationResources: Int,
        val contributions: Int,
        val championCandidates: Int,
        val ambassadorCandidates: Int,
        val recognitions: Int,
        val advocacies: Int,
        val incentives: Int,
        val experiments: Int,
        val moderationCases: Int,
        val incidents: Int,
        val consentReferences: Int,
        val communications: Int,
        val risks: Int,
        val decisions: Int,
        val lessons: Int,
        val memberValueRecords: Int,
    )

    // ---------------------------------------------------------------
    // Runtime evaluation
    // ---------------------------------------------------------------

    @Suppress("LongParameterList")
    fun runtimeEvaluation(
        promptValidated: Boolean = true,
        designValidated: Boolean = true,
        gatesPassed: Boolean = true,
        registrationCompliance: Boolean = true,
        companyRealityRetrievalCompliance: Boolean = true,
        orionIntelligenceRetrievalCompliance: Boolean = true,
        ezraBrandFoundationRetrievalCompliance: Boolean = true,
        ariaGrowthBaselineRetrievalCompliance: Boolean = true,
        rhysBoundaryCompliance: Boolean = true,
        calderBoundaryCompliance: Boolean = true,
        axiomProductTruthCompliance: Boolean = true,
        reuseMatrixPublished: Boolean = false,
        objectiveCreationCompliance: Boolean = true,
        communityModellingCompliance: Boolean = true,
        healthAssessmentCompliance: Boolean = true,
        feedbackSynthesisCompliance: Boolean = true,
        duplicateFeedbackHandlingCompliance: Boolean = true,
        signalRoutingCompliance: Boolean = true,
        selfOwnershipRejected: Boolean = true,
        supportBoundaryCompliance: Boolean = true,
        programmeGovernanceCompliance: Boolean = true,
        eventGovernanceCompliance: Boolean = true,
        educationGovernanceCompliance: Boolean = true,
        contributorPathwayCompliance: Boolean = true,
        championCandidateCompliance: Boolean = true,
        ambassadorCandidateCompliance: Boolean = true,
        recognitionGovernanceCompliance: Boolean = true,
        incentiveApprovalRoutingCompliance: Boolean = true,
        advocacyPermissionCompliance: Boolean = true,
        experimentDesignCompliance: Boolean = true,
        moderationBoundaryCompliance: Boolean = true,
        trustSafetyEscalationCompliance: Boolean = true,
        privacyCompliance: Boolean = true,
        consentCompliance: Boolean = true,
        communicationGovernanceCompliance: Boolean = true,
        communityRiskCompliance: Boolean = true,
        communityDecisionCompliance: Boolean = true,
        obsidianPublicationCompliance: Boolean = true,
        lessonPublicationCompliance: Boolean = true,
        scheduleBindingCompliance: Boolean = true,
        restartRecovery: Boolean = false,
        replaySafety: Boolean = true,
        auditCompleteness: Boolean = true,
        securityCompliance: Boolean = true,
        noExternalSideEffects: Boolean = true,
        noRealMemberContacted: Boolean = true,
        noRealProgrammeLaunched: Boolean = true,
        noRealEventLaunched: Boolean = true,
        noIncentiveIssued: Boolean = true,
        noSpend: Boolean = true,
        noRealModeration: Boolean = true,
        noCrmSideEffect: Boolean = true,
        noProductSideEffect: Boolean = true,
        noPrompt30AutoStart: Boolean = true,
        noParallelPlatform: Boolean = true,
        finalClassification: JunoClassification = JunoClassification.TEST_PROVEN,
        residualRisks: List<String> = emptyList(),
    ): JunoRuntimeEvaluation {
        // Built purely from the arguments, with no gate or registration check and no look at the
        // registries. It is stored and audited even when flags are false. reuseMatrixPublished and
        // restartRecovery default to false; every other check defaults to true.
        val evaluation = JunoRuntimeEvaluation(
            evaluationId = id(),
            promptValidated = promptValidated,
            designValidated = designValidated,
            gatesPassed = gatesPassed,
            registrationCompliance = registrationCompliance,
            companyRealityRetrievalCompliance = companyRealityRetrievalCompliance,
            orionIntelligenceRetrievalCompliance = orionIntelligenceRetrievalCompliance,
            ezraBrandFoundationRetrievalCompliance = ezraBrandFoundationRetrievalCompliance,
            ariaGrowthBaselineRetrievalCompliance = ariaGrowthBaselineRetrievalCompliance,
            rhysBoundaryCompliance = rhysBoundaryCompliance,
            calderBoundaryCompliance = calderBoundaryCompliance,
            axiomProductTruthCompliance = axiomProductTruthCompliance,
            reuseMatrixPublished = reuseMatrixPublished,
            objectiveCreationCompliance = objectiveCreationCompliance,
            communityModellingCompliance = communityModellingCompliance,
            healthAssessmentCompliance = healthAssessmentCompliance,
            feedbackSynthesisCompliance = feedbackSynthesisCompliance,
            duplicateFeedbackHandlingCompliance = duplicateFeedbackHandlingCompliance,
            signalRoutingCompliance = signalRoutingCompliance,
            selfOwnershipRejected = selfOwnershipRejected,
            supportBoundaryCompliance = supportBoundaryCompliance,
            programmeGovernanceCompliance = programmeGovernanceCompliance,
            eventGovernanceCompliance = eventGovernanceCompliance,
            educationGovernanceCompliance = educationGovernanceCompliance,
            contributorPathwayCompliance = contributorPathwayCompliance,
            championCandidateCompliance = championCandidateCompliance,
            ambassadorCandidateCompliance = ambassadorCandidateCompliance,
            recognitionGovernanceCompliance = recognitionGovernanceCompliance,
            incentiveApprovalRoutingCompliance = incentiveApprovalRoutingCompliance,
            advocacyPermissionCompliance = advocacyPermissionCompliance,
            experimentDesignCompliance = experimentDesignCompliance,
            moderationBoundaryCompliance = moderationBoundaryCompliance,
            trustSafetyEscalationCompliance = trustSafetyEscalationCompliance,
            privacyCompliance = privacyCompliance,
            consentCompliance = consentCompliance,
            communicationGovernanceCompliance = communicationGovernanceCompliance,
            communityRiskCompliance = communityRiskCompliance,
            communityDecisionCompliance = communityDecisionCompliance,
            obsidianPublicationCompliance = obsidianPublicationCompliance,
            lessonPublicationCompliance = lessonPublicationCompliance,
            scheduleBindingCompliance = scheduleBindingCompliance,
            restartRecovery = restartRecovery,
            replaySafety = replaySafety,
            auditCompleteness = auditCompleteness,
            securityCompliance = securityCompliance,
            noExternalSideEffects = noExternalSideEffects,
            noRealMemberContacted = noRealMemberContacted,
            noRealProgrammeLaunched = noRealProgrammeLaunched,
            noRealEventLaunched = noRealEventLaunched,
            noIncentiveIssued = noIncentiveIssued,
            noSpend = noSpend,
            noRealModeration = noRealModeration,
            noCrmSideEffect = noCrmSideEffect,
            noProductSideEffect = noProductSideEffect,
            noPrompt30AutoStart = noPrompt30AutoStart,
            noParallelPlatform = noParallelPlatform,
            finalClassification = finalClassification,
            residualRisks = residualRisks,
        )
        // Persisted before auditing; evaluationCount reads the repository's tally of these rows.
        repo.insertEvaluation(evaluation)
        audit("juno-runtime-evaluation", "RUNTIME_EVALUATION", mapOf("evaluationId" to evaluation.evaluationId, "classification" to finalClassification.name))
        return evaluation
    }

    fun evaluationCount(): Int = repo.evaluationCount()
    fun reuseReceiptCount(): Int = repo.reuseReceiptCount()

    // ---------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------

    private fun requireRegistered() {
        // Tests only the in-memory field. It stays null after construction until register
        // succeeds, because init does not restore it.
        if (instance == null) throw JunoFailClosedException("JUNO is not registered")
    }

    private fun failClosedIfGatesNotPassed() {
        // Throws "startup gates not run" on an instance that has never run the gates. Otherwise
        // the message carries the stored blockers.
        val g = startupGates ?: throw JunoFailClosedException("startup gates not run")
        if (!g.readyToImplement) {
            throw JunoFailClosedException("JUNO startup gates not passed: ${g.blockers.joinToString("; ")}")
        }
    }

    private fun audit(category: String, action: String, payload: Any) {
        // Each audit row gets a fresh random id, the manifest id rather than the instance id, the
        // action as event type, the current time and no trace id.
        executiveRepo.insertAuditEvent(
            ExecutiveAuditEvent(
                id = Id(id()),
                executiveId = JunoManifest.manifest.id,
                eventType = action,
                payloadJson = encodePayload(payload),
                createdAt = Clock.System.now(),
                traceId = null,
            ),
        )
    }

    private fun recordRisk(type: CommunityRiskType, description: String, riskIdSeed: String) {
        // The risk id is the seed plus the first eight characters of a UUID, the first hex group,
        // and it doubles as the idempotency key; for example, seed "juno-obj-1" yields
        // "juno-obj-1-" followed by eight hex digits.
        val riskId = "$riskIdSeed-${id().take(8)}"
        // Every fail-closed risk shares the same fixed strings, MEDIUM severity, OPEN status and
        // the true flag. Only id, type and description vary, and the description also forms the
        // single evidence entry.
        val risk = communityRisk(
            riskId,
            type,
            description,
            "juno-fail-closed",
            null,
            null,
            null,
            "possible",
            "moderate",
            RiskSeverity.MEDIUM,
            listOf(description),
            "fail-closed rejection; governed review required",
            "operator",
            true,
            RiskStatus.OPEN,
            idempotencyKey = riskId,
        )
        // No audit event is written here; the rejection is visible through the risk row and the
        // exception the caller throws.
        risks.add(risk)
        // Persistence failures are ignored; the risk stays in memory.
        try { repo.upsertRisk(risk) } catch (_: Exception) { }
    }

    // Small JSON encoder for short structured audit payloads.
    private fun encodePayload(p: Any): String = when (p) {
        is String -> p
        is Map<*, *> -> {
            // Every map value is written as a JSON string via toString, so numbers and booleans
            // appear quoted. For example, mapOf("version" to 3, "published" to true) encodes as
            // {"version":"3","published":"true"}.
            val sb = StringBuilder("{")
            var first = true
            for ((k, v) in p) {
                // A comma goes before every entry except the first.
                if (!first) sb.append(",")
                // Backslashes are doubled before quotes are escaped, so a quote's new backslash is
                // not doubled again: a"b becomes a\"b, whereas the reverse order would give a\\"b.
                sb.append("\"").append(k.toString().replace("\\", "\\\\").replace("\"", "\\\"")).append("\":\"")
                    .append(v.toString().replace("\\", "\\\\").replace("\"", "\\\"")).append("\"")
                first = false
            }
            // An empty map produces {}.
            sb.append("}").toString()
        }
        is List<*> -> "[" + p.joinToString(",") { "\"" + it.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"" } + "]"
        is JunoStartupGateResult -> json.encodeToString(JunoStartupGateResult.serializer(), p)
        else -> p.toString()
    }

    /**
     * Random UUID strings serve as audit ids, shared lesson ids, receipt ids, matrix ids and
     * risk-id suffixes.
     */
    private fun id(): String = UUID.randomUUID().toString()
}
