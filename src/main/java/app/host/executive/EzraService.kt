/*
 * Governs brand claims, terminology, content, reviews, rights, AI-generated assets, risks,
 * decisions, lessons and objectives for the executive whose manifest id is ezra. Each kind of
 * record is kept in an in-memory map that mirrors the EzraBrandRepository. Callers must run
 * runStartupGates and then register: register throws unless the latest gate result is
 * readyToImplement, nearly every other operation needs the registered instance, and many re-check
 * the gates as well. A claim moves through receiveClaim, which checks evidence, maturity language
 * and rights. It then either approves a brand-domain claim directly or opens a
 * DomainApprovalRequest that recordDomainApprovalDecision later settles. Accepted and rejected
 * actions are written as ExecutiveAuditEvents through executiveRepo, most rejections also add a
 * BrandRiskRecord, and most mutating methods are @Synchronized on the service instance.
 */
package app.host.executive

import app.host.persistence.EzraBrandRepository
import app.host.persistence.EzraRestartState
import app.host.persistence.ExecutiveRepository
import app.shared.domain.AiContentRecord
import app.shared.domain.AiContentValidationResult
import app.shared.domain.AuthorityPolicy
import app.shared.domain.BrandClaim
import app.shared.domain.BrandClaimType
import app.shared.domain.BrandReview
import app.shared.domain.BrandReviewApproval
import app.shared.domain.BrandReviewSeverity
import app.shared.domain.BrandReviewState
import app.shared.domain.BrandRiskRecord
import app.shared.domain.BrandRiskSeverity
import app.shared.domain.BrandRiskStatus
import app.shared.domain.BrandRiskType
import app.shared.domain.ClaimDomain
import app.shared.domain.ClaimState
import app.shared.domain.ContentItem
import app.shared.domain.ContentLifecycleState
import app.shared.domain.ContentSafetyStatus
import app.shared.domain.DiscoveredPromptArtifact
import app.shared.domain.DomainApprovalDecision
import app.shared.domain.DomainApprovalRequest
import app.shared.domain.DomainApprovalRoute
import app.shared.domain.ExecutiveAuditEvent
import app.shared.domain.ExecutiveInstance
import app.shared.domain.ExecutiveStatus
import app.shared.domain.EzraCapabilityReuse
import app.shared.domain.EzraClassification
import app.shared.domain.EzraDecisionRecord
import app.shared.domain.EzraLessonRecord
import app.shared.domain.EzraObjective
import app.shared.domain.EzraRealObjective
import app.shared.domain.EzraRealObjectiveLifecycle
import app.shared.domain.EzraReuseMatrix
import app.shared.domain.EzraRuntimeEvaluation
import app.shared.domain.EzraStartupGateResult
import app.shared.domain.KnowledgeConfidence
import app.shared.domain.MaturityValidationResult
import app.shared.domain.RetrievalReceipt
import app.shared.domain.ReuseRecommendation
import app.shared.domain.RightsState
import app.shared.domain.TerminologyDrift
import app.shared.domain.TerminologyRecord
import app.shared.domain.HumanApprovalState
import app.shared.domain.canonicalDomainApprovalRoutes
import app.shared.domain.canonicalMaturityLanguageRules

import kotlinx.serialization.json.Json

/**
 * EZRA brand-governance service.
 *
 * Validates brand claims against the canonical maturity-language rules,
 * routes domain-owned claims to their owning executive for approval, governs
 * terminology, content lifecycle, rights and AI-generated content, and records
 * risks, decisions and lessons - all through the shared executive harness,
 * the shared knowledge layer, the ObsidianGateway and the CompanyRealityGate.
 *
 * Unsupported capability claims are never approved, overstated maturity
 * language is rejected with a corrected phrase, and autonomous external
 * publication is always blocked.
 */
class EzraService(
    private val executiveService: ExecutiveService,
    private val knowledge: KnowledgeGovernanceService,
    private val gate: CompanyRealityGate,
    private val obsidian: ObsidianGateway,
    private val repo: EzraBrandRepository,
    private val executiveRepo: ExecutiveRepository,
    /**
     * The canonical expected-executive set used by Gate A. Defaults to
     * [CanonicalRoster.CANONICAL].
     */
    private val canonicalRoster: List<CanonicalExecutiveRef> =
        CanonicalRoster.CANONICAL,
) {
    /**
     * Used only by encodePayload to serialise an EzraStartupGateResult; encodeDefaults makes
     * fields left at their default values appear in the audit JSON.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    // In-memory mirrors of durable state (persistence is the source of truth).
    private val claims = mutableMapOf<String, BrandClaim>()
    /**
     * Keyed by termId. registerTerminology stores the possibly re-versioned incoming record here,
     * but it writes the superseded predecessor only to the repository.
     */
    private val terminology = mutableMapOf<String, TerminologyRecord>()
    /**
     * Keyed by contentId and overwritten by each receiveContent; lifecycle legality is judged
     * against the repository copy, not this map.
     */
    private val content = mutableMapOf<String, ContentItem>()
    /**
     * Filled only by conductBrandReview and never reloaded from restart state, so loadReview falls
     * back to the repository when an id is absent.
     */
    private val reviews = mutableMapOf<String, BrandReview>()
    /**
     * Keyed by approvalId and never reloaded; recordDomainApprovalDecision and loadDomainApproval
     * fall back to repo.loadDomainApproval when an id is missing here.
     */
    private val domainApprovals = mutableMapOf<String, DomainApprovalRequest>()
    /**
     * Keyed by riskId; each recordRisk call adds a new entry under a fresh UUID, so the same
     * problem reported twice yields two risks.
     */
    private val risks = mutableMapOf<String, BrandRiskRecord>()
    /**
     * Keyed by assetId; validateAiContent overwrites the entry whether the record is compliant or
     * not.
     */
    private val aiContent = mutableMapOf<String, AiContentRecord>()
    /**
     * Decisions and lessons are not loaded by init; only recoverOnRestart copies them in from the
     * restart state.
     */
    private val decisions = mutableMapOf<String, EzraDecisionRecord>()
    private val lessons = mutableMapOf<String, EzraLessonRecord>()
    /**
     * Controlled objectives; gate G fails if any entry here has isRealObjective set.
     */
    private val objectives = mutableMapOf<String, EzraObjective>()
    /**
     * Keyed by objectiveId; receiveRealObjective rejects an id already present, and
     * transitionRealObjective looks ids up only in this map.
     */
    private val realObjectives = mutableMapOf<String, EzraRealObjective>()

    /**
     * Set by register; requireRegistered and instance() treat null as not registered.
     */
    private var instance: ExecutiveInstance? = null
    /**
     * Loaded by register from the manifest's authority policy ref; publishExternally reads it
     * through authority().
     */
    private var authority: AuthorityPolicy? = null
    /**
     * Latest runStartupGates result. Null means the gates were never run, which
     * failClosedIfGatesNotPassed rejects, and receiveRealObjective reads its currentPrompt.
     */
    private var startupGates: EzraStartupGateResult? = null
    /**
     * Holds the last matrix passed to publishReuseMatrix; gate E is decided by the
     * reuseMatrixPublished argument, not by this field.
     */
    private var reuseMatrix: EzraReuseMatrix? = null

    /**
     * Rehydrates six of the maps from the repository's restart state before any call, then
     * registers the manifest's memory scope with the ObsidianGateway; decisions and lessons stay
     * empty until recoverOnRestart.
     */
    init {
        val restart = repo.loadRestartState()
        // A later record with the same id overwrites an earlier one, so each map holds one entry
        // per id.
        for (c in restart.claims) claims[c.claimId] = c
        for (t in restart.terminology) terminology[t.termId] = t
        for (ci in restart.content) content[ci.contentId] = ci
        for (r in restart.risks) risks[r.riskId] = r
        for (o in restart.objectives) objectives[o.objectiveId] = o
        for (ro in restart.realObjectives) realObjectives[ro.objectiveId] = ro
        // The allowed read and write paths come from EzraManifest and are registered under the
        // manifest id, not under an executive instance id.
        val scope = EzraManifest.manifest.memoryScope
        obsidian.registerMemoryScope(
            EzraManifest.manifest.id, scope.allowedReadPaths, scope.allowedWritePaths,
        )
    }

    /**
     * Evaluates gates A to G from the discovered manifests, the reality-gate result and the
     * caller's flags, stores the result in startupGates and audits it. readyToImplement is true
     * only when all seven gates pass. With no arguments the snapshot id is null and
     * reuseMatrixPublished is false, so such a call always ends not ready.
     */
    @Synchronized
    fun runStartupGates(
        discoveredManifests: List<CanonicalAuthorityGate.DiscoveredManifest> = emptyList(),
        discoveredVaultExecutives: List<CanonicalAuthorityGate.DiscoveredManifest> = emptyList(),
        discoveredPromptArtifacts: List<DiscoveredPromptArtifact> = emptyList(),
        currentCompanySnapshotId: String? = null,
        currentCompanySnapshotFresh: Boolean = true,
        ezraDesignValidated: Boolean = true,
        reuseMatrixPublished: Boolean = false,
        commitSha: String? = null,
    ): EzraStartupGateResult {
        // The CompanyRealityGate supplies readyToBeginDiscovery, the current prompt and the next
        // permitted prompt; those three values are all this method takes from it.
        val realityResult = gate.validate(
            discoveredManifests = discoveredManifests,
            discoveredVaultExecutives = discoveredVaultExecutives,
            discoveredPromptArtifacts = discoveredPromptArtifacts,
            commitSha = commitSha,
        )
        // Gate A: each canonical roster id must appear among the discovered manifests or vault
        // executives, compared case-insensitively; extra discovered ids do not fail it.
        val gateAPassed = validateCanonicalRoster(discoveredManifests, discoveredVaultExecutives)
        // EZRA counts as permanently established once discovery is ready and the
        // current prompt is p23-execute-ezra-first-objective or one of the later
        // prompts listed here.
        val ezraPermanentlyEstablished = realityResult.readyToBeginDiscovery && (
            realityResult.currentPrompt == "p23-execute-ezra-first-objective" ||
                realityResult.currentPrompt == "p24-design-aria" ||
                realityResult.currentPrompt == "p25-implement-aria" ||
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
                realityResult.currentPrompt == "p44-first-design-partner"
            )
        // Gate B is exactly the established check. For example, readyToBeginDiscovery true with
        // currentPrompt p24-design-aria passes, while a prompt outside the list, or a false
        // discovery flag, fails.
        val gateBPassed = ezraPermanentlyEstablished
        // Gate C: a snapshot id must be supplied and flagged fresh; the method takes freshness
        // from the caller and does not measure it.
        val gateCPassed = currentCompanySnapshotId != null && currentCompanySnapshotFresh
        // Gate D: the design flag must be set and the manifest id must equal ezra.
        val gateDPassed = ezraDesignValidated && EzraManifest.manifest.id == "ezra"
        // Gate E takes the caller's flag as it is.
        val gateEPassed = reuseMatrixPublished
        // RHYS drift counts as preserved when gate A passed and at least one discovered entry with
        // id rhys (any case) carries a title other than Chief Revenue Officer; with no rhys entry
        // it is false.
        val rhysDriftPreserved = gateAPassed && (discoveredManifests + discoveredVaultExecutives).any {
            it.id.equals("rhys", ignoreCase = true) && it.title != "Chief Revenue Officer"
        }
        // CSO drift counts as rejected when gate A passed and no discovered entry with id ezra has
        // a title containing security, ignoring case; both halves of gate F are forced false when
        // gate A fails.
        val csoDriftRejected = gateAPassed && (discoveredManifests + discoveredVaultExecutives).none {
            it.id.equals("ezra", ignoreCase = true) && it.title.contains("security", ignoreCase = true)
        }
        // For example, a rhys entry with any other title together with an ezra entry whose title
        // lacks security passes F. The same discovery with ezra titled as a security officer fails
        // it.
        val gateFPassed = rhysDriftPreserved && csoDriftRejected
        // loadControlledObjective refuses real objectives, so a flagged entry here can only have
        // come from restored repository state.
        val noRealObjective = objectives.values.all { !it.isRealObjective }
        // A real objective is permitted under the same prompts that establish EZRA.
        val realPermittedUnderPrompt = ezraPermanentlyEstablished
        // Gate G fails if any controlled objective is flagged real, or if real objectives exist
        // while the prompt does not establish EZRA. With no real objectives and no flagged
        // controlled objectives, it passes under any prompt.
        val gateGPassed = noRealObjective && (realPermittedUnderPrompt || realObjectives.isEmpty())

        // One false gate makes readyToImplement false, which blocks every method that calls
        // failClosedIfGatesNotPassed.
        val gateAllPassed = gateAPassed && gateBPassed && gateCPassed &&
            gateDPassed && gateEPassed && gateFPassed && gateGPassed

        val result = EzraStartupGateResult(
            gateAPassed = gateAPassed,
            gateBPassed = gateBPassed,
            gateCPassed = gateCPassed,
            gateDPassed = gateDPassed,
            gateEPassed = gateEPassed,
            gateFPassed = gateFPassed,
            gateGPassed = gateGPassed,
            readyToImplement = gateAllPassed,
            currentPrompt = realityResult.currentPrompt,
            nextPermittedPrompt = realityResult.nextPermittedPrompt,
            rhysDriftPreserved = rhysDriftPreserved,
            csoDriftRejected = csoDriftRejected,
            ezraDesignValidated = gateDPassed,
            currentCompanySnapshotId = currentCompanySnapshotId,
            currentCompanySnapshotFresh = currentCompanySnapshotFresh,
            reuseMatrixPublished = gateEPassed,
            notes = buildList {
                // Notes list each gate's outcome whether it passed or failed; the blockers below
                // list only the failures.
                add("gate-a: canonical roster validated ($gateAPassed)")
                add("gate-b: canonical prompt authority (EZRA permanently established; " +
                    "current=$gateBPassed)")
                // The snapshot note names the id when one was given, so the audit shows which
                // snapshot was judged.
                if (currentCompanySnapshotId != null) {
                    add("gate-c: company snapshot $currentCompanySnapshotId " +
                        "fresh=$currentCompanySnapshotFresh ($gateCPassed)")
                } else {
                    add("gate-c: no company snapshot loaded ($gateCPassed)")
                }
                add("gate-d: ezra design validated ($gateDPassed)")
                add("gate-e: reuse matrix published ($gateEPassed)")
                add("gate-f: rhys drift preserved=$rhysDriftPreserved, " +
                    "cso drift rejected=$csoDriftRejected ($gateFPassed)")
                // The count is the number of real objectives held in memory at the time of the
                // run.
                add("gate-g: real objective permitted under p23=$realPermittedUnderPrompt " +
                    "(count=${realObjectives.size}) ($gateGPassed)")
            },
            blockers = buildList {
                if (!gateAPassed) add("gate-a failed: canonical executive roster mismatch")
                if (!gateBPassed) {
                    add("gate-b failed: canonical prompt authority not ready or EZRA " +
                        "not permanently established (current prompt: " +
                        "${realityResult.currentPrompt})")
                }
                if (!gateCPassed) {
                    // The gate C blocker separates a missing snapshot from a stale one, matching
                    // the two ways gateCPassed can be false.
                    if (currentCompanySnapshotId == null) {
                        add("gate-c failed: Prompt 17 Company Understanding Snapshot not loaded")
                    } else {
                        add("gate-c failed: company snapshot $currentCompanySnapshotId " +
                            "is not fresh")
                    }
                }
                if (!gateDPassed) {
                    add("gate-d failed: EZRA design (Prompt 20) not validated or " +
                        "manifest id mismatch")
                }
                if (!gateEPassed) {
                    add("gate-e failed: reuse matrix not published before implementation")
                }
                if (!gateFPassed) {
                    add("gate-f failed: RHYS drift must be preserved and CSO drift rejected")
                }
                if (!gateGPassed) {
                    add("gate-g failed: a real objective is present under a prompt " +
                        "where it is not permitted (it is permitted only under " +
                        "p23-execute-ezra-first-objective)")
                }
            },
        )
        // Stored before auditing, so later fail-closed checks see this result even when it blocks;
        // a failing rerun therefore revokes readiness granted by an earlier passing run.
        startupGates = result
        // The full gate result is audited as JSON through encodePayload's EzraStartupGateResult
        // branch.
        audit("ezra-startup-gate", if (result.readyToImplement) {
            "EZRA_STARTUP_GATE_PASSED"
        } else {
            "EZRA_STARTUP_GATE_BLOCKED"
        }, result)
        // The reality-gate result is published only on a full pass; a blocked run publishes
        // nothing.
        if (result.readyToImplement) gate.publishResult(realityResult)
        return result
    }

    /**
     * Returns true when each lowercased canonical roster id appears in the union of the lowercased
     * discovered manifest and vault ids; an empty canonicalRoster returns true, and an id found in
     * both lists counts once.
     */
    private fun validateCanonicalRoster(
        discoveredManifests: List<CanonicalAuthorityGate.DiscoveredManifest>,
        discoveredVaultExecutives: List<CanonicalAuthorityGate.DiscoveredManifest>,
    ): Boolean {
        val discoveredIds = (discoveredManifests + discoveredVaultExecutives)
            .map { it.id.lowercase() }.toSet()
        // Every executive of the injected canonical roster must be discovered.
        val canonicalIds = canonicalRoster.map { it.id.lowercase() }.toSet()
        return canonicalIds.all { it in discoveredIds }
    }

    /**
     * Persists the matrix, keeps it as reuseMatrix and audits its id; it throws before touching
     * the repository when the gates were never run or the last run was not ready.
     */
    @Synchronized
    fun publishReuseMatrix(matrix: EzraReuseMatrix): EzraReuseMatrix {
        failClosedIfGatesNotPassed()
        // The insert happens before the field is set, so an exception from the repository leaves
        // the previous matrix in place.
        repo.insertReuseMatrix(matrix)
        this.reuseMatrix = matrix
        audit("ezra-reuse-matrix", "REUSE_MATRIX_PUBLISHED", mapOf("matrixId" to matrix.matrixId))
        return matrix
    }

    // -- Reuse matrix -------------------------------------------------------

    fun standardReuseMatrix(): EzraReuseMatrix = EzraReuseMatrix(
        id(),
        listOf(
            EzraCapabilityReuse("ExecutiveService (harness)", "ExecutiveService.kt", ReuseRecommendation.REUSE_AS_IS,
                "registration, lifecycle, authority, evidence, restart recovery", true),
            EzraCapabilityReuse("KnowledgeGovernanceService", "KnowledgeGovernanceService.kt", ReuseRecommendation.REUSE_AS_IS,
                "retrieval receipts, decision records, lessons, protocol compliance, secret scanning", true),
            EzraCapabilityReuse("ObsidianGateway", "ObsidianGateway.kt", ReuseRecommendation.REUSE_AS_IS,
                "governed brain reads/writes with memory-scope approval", true),
            EzraCapabilityReuse("CompanyRealityGate", "CompanyRealityGate.kt", ReuseRecommendation.REUSE_AS_IS,
                "dual canonical authority gate (expectedCurrentPromptNumber=22)", true),
            EzraCapabilityReuse("CanonicalAuthorityGate", "CanonicalAuthorityGate.kt", ReuseRecommendation.REUSE_AS_IS,
                "canonical roster validation + drift preservation", true),
            EzraCapabilityReuse("EzraManifest", "EzraManifest.kt", ReuseRecommendation.REUSE_AS_IS,
                "manifest/charter/authority production data", true),
            EzraCapabilityReuse("EzraBrand domain", "EzraBrand.kt", ReuseRecommendation.BUILD_NEW,
                "brand-governance domain types (claims, maturity, terminology, content, review, routing, risk, AI-content)", true),
            EzraCapabilityReuse("EzraBrandRepository", "EzraBrandRepository.kt", ReuseRecommendation.BUILD_NEW,
                "brand SQLite persistence (additive tables, upsert + version, append-only, no secrets)", true),
            EzraCapabilityReuse("EzraService orchestration", "EzraService.kt", ReuseRecommendation.BUILD_NEW,
                "brand cognitive loop (retrieve→validate→govern→route→record)", true),
        ),
        listOf("ExecutiveService", "KnowledgeGovernanceService", "ObsidianGateway",
            "CompanyRealityGate", "CanonicalAuthorityGate", "EzraManifest"),
        emptyList(),
        listOf("EzraBrand domain", "EzraBrandRepository", "EzraService orchestration"),
        listOf(
            "decision/lesson protocol (reused KnowledgeGovernanceService, not forked)",
            "lifecycle/authority (reused ExecutiveService)",
            "memory scope (reused ObsidianGateway)",
        ),
        listOf("ExecutiveService.kt (harness - no executive-specific branches)",
            "KnowledgeGovernanceService.kt (shared governance - no fork)"),
    )

    // -- Registration -------------------------------------------------------

    @Synchronized
    fun register(): ExecutiveInstance {
        // Registration needs a ready gate result. The harness then registers the manifest and
        // loads its charter and authority policy, and instance and authority are set only after
        // both loads return.
        failClosedIfGatesNotPassed()
        val inst = executiveService.register(EzraManifest.manifest)
        executiveService.loadCharter(inst.id, EzraManifest.manifest.charterRef)
        val auth = executiveService.loadAuthority(inst.id, EzraManifest.manifest.authorityPolicyRef)
        instance = inst
        authority = auth
        // Moves the new executive from INACTIVE to OBSERVING. Nothing here checks whether instance
        // is already set, so a second call registers the manifest with the harness again.
        executiveService.transition(inst.id, ExecutiveStatus.INACTIVE, ExecutiveStatus.OBSERVING, "ezra registered")
        audit("ezra-registered", "EZRA_REGISTERED", mapOf("executiveId" to inst.id, "manifestVersion" to EzraManifest.manifest.version))
        return inst
    }

    /**
     * Throws instead of returning null, so callers get a non-null instance or an
     * EzraFailClosedException.
     */
    fun instance(): ExecutiveInstance = instance
        ?: throw EzraFailClosedException("EZRA is not registered; call register() after the startup gates pass")

    /**
     * Null until register has loaded the policy; publishExternally depends on it to find
     * approval-required actions.
     */
    fun authority(): AuthorityPolicy = authority
        ?: throw EzraFailClosedException("EZRA authority policy is not loaded")

    // -- Knowledge retrieval ------------------------------------------------

    fun retrieveKnowledge(objectiveId: String?, decisionId: String? = null, queryIntent: String, noteIds: List<String> = emptyList()): RetrievalReceipt {
        // Retrieval is always made under the manifest id, so receipts are attributed to this
        // executive whoever calls.
        requireRegistered()
        return knowledge.retrieve(EzraManifest.manifest.id, objectiveId, decisionId, queryIntent, noteIds)
    }

    // -- Brand claims -------------------------------------------------------

    @Synchronized
    fun receiveClaim(claim: BrandClaim): BrandClaim {
        // The checks run in a fixed order: missing evidence on a capability claim, then maturity
        // overstatement, then blocking rights, then routing. The first that matches decides the
        // outcome.
        failClosedIfGatesNotPassed()
        requireRegistered()
        // Maturity-language check.
        val maturity = validateMaturityLanguage(claim)
        // Only CAPABILITY_CLAIM needs evidence here; other claim types with empty evidenceRefs go
        // on to the maturity and rights checks. The claim is set to EVIDENCE_REQUIRED, not
        // REJECTED.
        val reviewed = if (claim.evidenceRefs.isEmpty() && claim.claimType == BrandClaimType.CAPABILITY_CLAIM) {
            // An unsupported capability claim cannot be approved.
            claim.copy(state = ClaimState.EVIDENCE_REQUIRED).also {
                // Each branch updates the map and the repository together, so loadClaim sees the
                // new state at once.
                claims[claim.claimId] = it; repo.upsertClaim(it)
                recordRisk(claim.claimId, BrandRiskType.UNSUPPORTED_CLAIM,
                    "claim ${claim.claimId} has no supporting evidence", BrandRiskSeverity.HIGH)
                audit("ezra-claim-rejected", "CLAIM_REJECTED_NO_EVIDENCE", mapOf("claimId" to claim.claimId))
            }
        } else if (maturity.overstatementDetected) {
            // Example: a claim matching two prohibited phrases gets a reason listing both,
            // comma-separated, plus the rule's first permitted phrase. When the overstatement
            // comes only from a missing environment, the phrase list is empty and the corrected
            // part reads null.
            val corrected = claim.copy(
                state = ClaimState.REJECTED,
                rejectionReason = "maturity overstatement: ${maturity.prohibitedPhrasesMatched.joinToString(", ")}; " +
                    "corrected: ${maturity.correctedLanguage}",
            )
            claims[claim.claimId] = corrected; repo.upsertClaim(corrected)
            recordRisk(claim.claimId, BrandRiskType.MATURITY_OVERSTATEMENT,
                "claim ${claim.claimId} overstates maturity ${claim.claimedMaturity} vs actual ${claim.actualMaturity}",
                BrandRiskSeverity.HIGH)
            audit("ezra-claim-rejected", "CLAIM_REJECTED_MATURITY_OVERSTATEMENT", mapOf("claimId" to claim.claimId))
            corrected
        } else if (claim.rightsState == RightsState.UNKNOWN ||
            claim.rightsState == RightsState.EXPIRED ||
            claim.rightsState == RightsState.REJECTED
        ) {
            // UNKNOWN, EXPIRED and REJECTED rights block; any other RightsState lets the claim go
            // on to approval routing.
            val rejected = claim.copy(state = ClaimState.REJECTED, rejectionReason = "rights state ${claim.rightsState} blocks approval")
            claims[claim.claimId] = rejected; repo.upsertClaim(rejected)
            // EXPIRED maps to RIGHTS_EXPIRED, while UNKNOWN and REJECTED both map to
            // RIGHTS_UNKNOWN.
            val rt = if (claim.rightsState == RightsState.EXPIRED) BrandRiskType.RIGHTS_EXPIRED else BrandRiskType.RIGHTS_UNKNOWN
            recordRisk(claim.claimId, rt, "claim ${claim.claimId} rights state ${claim.rightsState}", BrandRiskSeverity.MEDIUM)
            audit("ezra-claim-rejected", "CLAIM_REJECTED_RIGHTS", mapOf("claimId" to claim.claimId))
            rejected
        } else {
            // routeFor throws NoSuchElementException when canonicalDomainApprovalRoutes has no
            // entry for the domain, and it runs for BRAND claims too.
            val route = routeFor(claim.domain)
            // Brand-domain claims EZRA may approve directly; domain-owned claims
            // need a separate domain-owner approval.
            val approved = if (claim.domain == ClaimDomain.BRAND) {
                // BRAND claims are approved by ezra at the current instant, and no approval
                // request is recorded.
                claim.copy(state = ClaimState.APPROVED, approvedBy = "ezra", approvedAt = kotlinx.datetime.Clock.System.now())
            } else {
                // EZRA must route for approval; self-approval of a domain claim is rejected.
                val sa = requestDomainApproval(claim.claimId, claim.domain, route.owningExecutive)
                // A new request always starts PENDING, so the claim is stored as AWAITING_APPROVAL
                // until recordDomainApprovalDecision records the owner's approval. If the route
                // names ezra as owner of a non-brand domain, the request throws and the claim is
                // not stored.
                if (sa.decision == DomainApprovalDecision.APPROVED) {
                    claim.copy(state = ClaimState.APPROVED, approvedBy = route.owningExecutive,
                        approvedAt = kotlinx.datetime.Clock.System.now())
                } else {
                    claim.copy(state = ClaimState.AWAITING_APPROVAL)
                }
            }
            // Audited as CLAIM_APPROVED even when the stored state is AWAITING_APPROVAL; the state
            // field in the payload tells the two apart.
            claims[claim.claimId] = approved; repo.upsertClaim(approved)
            audit("ezra-claim-approved", "CLAIM_APPROVED", mapOf("claimId" to claim.claimId, "state" to approved.state.name))
            approved
        }
        return reviewed
    }

    /** Maturity-language validation against the canonical maturity-language rules. */
    fun validateMaturityLanguage(claim: BrandClaim): MaturityValidationResult {
        // The rule is chosen by the claim's actual maturity, not the claimed one. If no rule
        // matches, there are no hits and no environment requirement, so the claim is treated as
        // compliant.
        val rule = canonicalMaturityLanguageRules.firstOrNull { it.maturity == claim.actualMaturity }
        // Matching is by substring, ignoring case, so a prohibited phrase anywhere in claimText
        // counts, even inside longer words.
        val prohibitedHits = rule?.prohibitedLanguage?.filter { claim.claimText.contains(it, ignoreCase = true) }.orEmpty()
        // Overstatement also triggers when the rule requires an environment qualification and
        // environment is null or blank, even with no prohibited phrase.
        val overstatement = prohibitedHits.isNotEmpty() || (rule?.requiresEnvironmentQualification == true && claim.environment.isNullOrBlank())
        return MaturityValidationResult(
            claimId = claim.claimId,
            actualMaturity = claim.actualMaturity,
            claimedMaturity = claim.claimedMaturity,
            overstatementDetected = overstatement,
            prohibitedPhrasesMatched = prohibitedHits,
            correctedLanguage = if (prohibitedHits.isNotEmpty()) rule?.permittedLanguage?.firstOrNull() else null,
            environmentQualificationPresent = !overstatement,
            notes = if (overstatement) "maturity overstatement or missing environment qualification" else "maturity language compliant",
        )
    }

    /**
     * Reads the in-memory mirror first and falls back to the repository, returning null if neither
     * has the id.
     */
    fun loadClaim(claimId: String): BrandClaim? = claims[claimId] ?: repo.loadClaim(claimId)
    /**
     * Listing always goes to the repository, so it includes claims written before a restart.
     */
    fun listClaims(state: ClaimState? = null): List<BrandClaim> = repo.listClaims(state)

    // -- Domain-truth routing (self-approval prohibited) --------------------

    /** The approval route for a domain; throws if no route exists. */
    private fun routeFor(domain: ClaimDomain): DomainApprovalRoute =
        canonicalDomainApprovalRoutes.first { it.domain == domain }

    /**
     * Creates a PENDING request with fresh UUIDs for approvalId and traceId and stores it in the
     * map and the repository; the owner the caller names is recorded as given.
     */
    @Synchronized
    fun requestDomainApproval(claimId: String, domain: ClaimDomain, owningExecutive: String): DomainApprovalRequest {
        requireRegistered()
        // A non-brand domain routed to ezra is recorded as a HIGH self-approval risk before the
        // throw, so the attempt leaves a trace even though no request is created.
        if (domain != ClaimDomain.BRAND && owningExecutive == "ezra") {
            recordRisk(claimId, BrandRiskType.SELF_APPROVAL_ATTEMPT,
                "EZRA attempted to self-approve a $domain claim", BrandRiskSeverity.HIGH)
            throw EzraFailClosedException("EZRA may not self-approve a domain-owned $domain claim")
        }
        val req = DomainApprovalRequest(
            approvalId = id(), claimId = claimId, domain = domain, owningExecutive = owningExecutive,
            requestedAt = kotlinx.datetime.Clock.System.now(), decision = DomainApprovalDecision.PENDING,
            traceId = id(),
        )
        domainApprovals[req.approvalId] = req
        repo.upsertDomainApproval(req)
        audit("ezra-domain-approval-requested", "DOMAIN_APPROVAL_REQUESTED",
            mapOf("claimId" to claimId, "domain" to domain.name, "owner" to owningExecutive))
        return req
    }

    /** Record the owning executive's decision. A forged approval is rejected and logged. */
    @Synchronized
    fun recordDomainApprovalDecision(approvalId: String, decision: DomainApprovalDecision, decidedBy: String, reason: String? = null): DomainApprovalRequest {
        requireRegistered()
        // Looks in memory, then in the repository, and throws if neither holds the id.
        val existing = domainApprovals[approvalId] ?: repo.loadDomainApproval(approvalId)
            ?: throw EzraFailClosedException("domain approval $approvalId not found")
        // A forged approval: the decider is not the owning executive yet claims approval.
        if (existing.domain != ClaimDomain.BRAND && decidedBy != existing.owningExecutive && decision == DomainApprovalDecision.APPROVED) {
            // This path applies only to non-brand approvals where someone other than the owner
            // claims APPROVED. The FORGED state is persisted and a CRITICAL risk recorded before
            // the throw, so the caller gets an exception while the stored request keeps FORGED.
            val forged = existing.copy(decision = DomainApprovalDecision.FORGED, decidedBy = decidedBy,
                decidedAt = kotlinx.datetime.Clock.System.now(),
                reason = "forged approval: $decidedBy is not the owning executive ${existing.owningExecutive}")
            domainApprovals[approvalId] = forged; repo.upsertDomainApproval(forged)
            recordRisk(existing.claimId, BrandRiskType.FORGED_APPROVAL_ATTEMPT,
                "forged approval on claim ${existing.claimId}: $decidedBy is not ${existing.owningExecutive}",
                BrandRiskSeverity.CRITICAL)
            throw EzraFailClosedException("forged approval rejected: $decidedBy is not the owning executive ${existing.owningExecutive}")
        }
        // Any other case is recorded as given, including a REJECTED decision from a non-owner or
        // any decision on a BRAND-domain request.
        val updated = existing.copy(decision = decision, decidedBy = decidedBy,
            decidedAt = kotlinx.datetime.Clock.System.now(), reason = reason)
        domainApprovals[approvalId] = updated; repo.upsertDomainApproval(updated)
        if (decision == DomainApprovalDecision.APPROVED) {
            // Approval also promotes the linked claim, but only while it is still
            // AWAITING_APPROVAL. A claim in another state, or one that cannot be found, is left
            // unchanged, while the approval itself is still stored.
            val pending = claims[existing.claimId] ?: repo.loadClaim(existing.claimId)
            if (pending != null && pending.state == ClaimState.AWAITING_APPROVAL) {
                // approvedBy takes the decider; for non-brand domains this is the owning
                // executive, because forged approvals were thrown out above.
                val approvedClaim = pending.copy(state = ClaimState.APPROVED, approvedBy = decidedBy,
                    approvedAt = kotlinx.datetime.Clock.System.now())
                claims[pending.claimId] = approvedClaim; repo.upsertClaim(approvedClaim)
            }
        }
        audit("ezra-domain-approval-decided", "DOMAIN_APPROVAL_DECIDED", mapOf("approvalId" to approvalId, "decision" to decision.name, "decidedBy" to decidedBy))
        return updated
    }

    fun loadDomainApproval(approvalId: String): DomainApprovalRequest? = domainApprovals[approvalId] ?: repo.loadDomainApproval(approvalId)
    fun listDomainApprovals(domain: ClaimDomain? = null): List<DomainApprovalRequest> = repo.listDomainApprovals(domain)

    // -- Terminology (supersede old, don't delete) --------------------------

    @Synchronized
    fun registerTerminology(record: TerminologyRecord): TerminologyRecord {
        // Terms are matched by preferredTerm in the repository, so the same wording under a new
        // termId supersedes the earlier record instead of creating a parallel one.
        failClosedIfGatesNotPassed(); requireRegistered()
        val existing = repo.loadTerminologyByTerm(record.preferredTerm)
        // Example: an existing record with id A at version 3 and an incoming record with id B give
        // A marked supersededBy B, and B stored at version 4 with supersedes A. When the found
        // record has the same termId, the incoming record is stored unchanged.
        val toStore = if (existing != null && existing.termId != record.termId) {
            // Supersede, don't delete.
            val superseded = existing.copy(supersededBy = record.termId)
            // The superseded record is written only to the repository; any copy of it in the
            // terminology map keeps its old fields.
            repo.upsertTerminology(superseded)
            record.copy(version = existing.version + 1, supersedes = existing.termId)
        } else record
        terminology[record.termId] = toStore
        repo.upsertTerminology(toStore)
        audit("ezra-terminology-registered", "TERMINOLOGY_REGISTERED", mapOf("termId" to record.termId, "term" to record.preferredTerm))
        return toStore
    }

    /** Detect and record conflicting terminology drift; the canonical term is preserved. */
    @Synchronized
    fun detectTerminologyDrift(termId: String, conflictingDefinition: String, conflictReason: String, reconciliationRecord: String): TerminologyDrift {
        requireRegistered()
        // Unlike the other lookups, this checks the repository before the map. The canonical term
        // is never modified, and canonicalPreserved is always true in the drift.
        val canonical = repo.loadTerminology(termId) ?: terminology[termId]
            ?: throw EzraFailClosedException("canonical term $termId not found")
        val drift = TerminologyDrift(
            driftId = id(), termId = termId, canonicalTerm = canonical.preferredTerm,
            conflictingDefinition = conflictingDefinition, conflictReason = conflictReason,
            canonicalPreserved = true, reconciliationRecord = reconciliationRecord,
        )
        // Each call inserts a new drift with its own id, even for a repeated conflict.
        repo.insertTerminologyDrift(drift)
        // The risk's affectedRef is the term text, not the termId, and drift is rated LOW.
        recordRisk(canonical.preferredTerm, BrandRiskType.TERMINOLOGY_DRIFT,
            "term '${canonical.preferredTerm}' drift detected: $conflictReason",
            BrandRiskSeverity.LOW)
        audit("ezra-terminology-drift", "TERMINOLOGY_DRIFT_DETECTED", mapOf("termId" to termId, "canonicalPreserved" to true))
        return drift
    }

    fun listTerminology(): List<TerminologyRecord> = repo.listTerminology()
    fun listTerminologyDrift(): List<TerminologyDrift> = repo.listTerminologyDrift()
    fun loadTerminologyHistory(termId: String): TerminologyRecord? = repo.loadTerminologyHistory(termId)

    // -- Content lifecycle --------------------------------------------------

    @Synchronized
    fun receiveContent(item: ContentItem): ContentItem {
        // Legality is judged against the repository copy. A new contentId, or an item whose
        // lifecycle state has not changed, skips both checks and is stored directly.
        failClosedIfGatesNotPassed(); requireRegistered()
        // Reject illegal lifecycle transitions and republishing of stale content.
        val existing = repo.loadContent(item.contentId)
        if (existing != null && existing.lifecycleState != item.lifecycleState) {
            // The repository decides which lifecycle transitions are legal; an illegal one throws
            // before anything is stored or audited.
            if (!repo.isLegalContentTransition(existing.lifecycleState, item.lifecycleState)) {
                throw EzraFailClosedException("illegal content transition ${existing.lifecycleState} → ${item.lifecycleState} for ${item.contentId}")
            }
            // Even if the repository allows STALE to PUBLISHED, this service refuses it.
            if (existing.lifecycleState == ContentLifecycleState.STALE && item.lifecycleState == ContentLifecycleState.PUBLISHED) {
                throw EzraFailClosedException("stale content ${item.contentId} may not be republished")
            }
        }
        // The incoming item replaces the stored one wholesale, so fields other than lifecycleState
        // change without further checks.
        content[item.contentId] = item
        repo.upsertContent(item)
        audit("ezra-content-received", "CONTENT_RECEIVED", mapOf("contentId" to item.contentId, "lifecycle" to item.lifecycleState.name))
        return item
    }

    fun loadContent(contentId: String): ContentItem? = content[contentId] ?: repo.loadContent(contentId)

    // -- Brand review -------------------------------------------------------

    @Synchronized
    fun conductBrandReview(review: BrandReview): BrandReview {
        // Any BLOCKING finding rejects the review as NOT_APPROVED, whatever the other findings or
        // the claim's domain.
        failClosedIfGatesNotPassed(); requireRegistered()
        val reviewed = if (review.findings.any { it.severity == BrandReviewSeverity.BLOCKING }) {
            review.copy(state = BrandReviewState.REJECTED, approval = BrandReviewApproval.NOT_APPROVED)
        } else {
            // Domain-truth routing if the content carries a domain claim.
            val claim = claims.values.firstOrNull { it.claimId == review.contentId }
            // The claim is found by comparing claimId with the review's contentId, in the
            // in-memory map only. A match with a non-brand domain gives DOMAIN_TRUTH_ROUTED;
            // otherwise the result is BRAND_CONSISTENCY_APPROVED.
            val approval = if (claim?.domain != null && claim.domain != ClaimDomain.BRAND) {
                BrandReviewApproval.DOMAIN_TRUTH_ROUTED
            } else BrandReviewApproval.BRAND_CONSISTENCY_APPROVED
            // Example: a single LOW finding gives PASSED_WITH_CORRECTIONS, while an empty findings
            // list gives PASSED.
            val state = if (review.findings.any { it.severity in listOf(BrandReviewSeverity.LOW, BrandReviewSeverity.MEDIUM, BrandReviewSeverity.HIGH) }) {
                BrandReviewState.PASSED_WITH_CORRECTIONS
            } else BrandReviewState.PASSED
            review.copy(state = state, approval = approval)
        }
        // The review is stored and audited whether it was rejected or passed.
        reviews[review.reviewId] = reviewed; repo.upsertReview(reviewed)
        audit("ezra-brand-review", "BRAND_REVIEW_COMPLETED", mapOf("reviewId" to review.reviewId, "state" to reviewed.state.name))
        return reviewed
    }

    fun loadReview(reviewId: String): BrandReview? = reviews[reviewId] ?: repo.loadReview(reviewId)

    // -- Rights + AI-generated content --------------------------------------

    fun validateRights(rightsState: RightsState, assetRef: String): RightsState {
        // Needs registration but not passed gates. UNKNOWN, EXPIRED and REJECTED record a risk and
        // then throw; any other value is returned unchanged.
        requireRegistered()
        return when (rightsState) {
            RightsState.UNKNOWN -> { recordRisk(assetRef, BrandRiskType.RIGHTS_UNKNOWN,
                "rights unknown for $assetRef", BrandRiskSeverity.MEDIUM)
                throw EzraFailClosedException("rights state UNKNOWN blocks publication for $assetRef") }
            RightsState.EXPIRED -> { recordRisk(assetRef, BrandRiskType.RIGHTS_EXPIRED,
                "rights expired for $assetRef", BrandRiskSeverity.HIGH)
                throw EzraFailClosedException("rights state EXPIRED blocks publication for $assetRef") }
            // REJECTED rights are recorded as RIGHTS_UNKNOWN at HIGH severity, while UNKNOWN
            // itself is MEDIUM.
            RightsState.REJECTED -> { recordRisk(assetRef, BrandRiskType.RIGHTS_UNKNOWN,
                "rights rejected for $assetRef", BrandRiskSeverity.HIGH)
                throw EzraFailClosedException("rights state REJECTED blocks publication for $assetRef") }
            else -> rightsState
        }
    }

    @Synchronized
    fun validateAiContent(record: AiContentRecord): AiContentValidationResult {
        failClosedIfGatesNotPassed(); requireRegistered()
        // The when returns the first matching reason only, so a record failing several checks
        // reports just the earliest one.
        val unsafeReason: String? = when {
            // The checks run in this order: input rights, factual review, brand review, human
            // approval. Human approval states other than PENDING and REJECTED, and brand states
            // other than REJECTED, do not block.
            record.inputRightsState == RightsState.UNKNOWN -> "input rights unknown"
            record.inputRightsState == RightsState.EXPIRED -> "input rights expired"
            record.inputRightsState == RightsState.REJECTED -> "input rights rejected"
            record.factualReviewStatus == ContentSafetyStatus.BLOCKED -> "factual review blocked"
            record.factualReviewStatus == ContentSafetyStatus.REVIEW_REQUIRED -> "factual review required"
            record.brandReviewStatus == BrandReviewState.REJECTED -> "brand review rejected"
            record.humanApprovalStatus == HumanApprovalState.PENDING -> "human approval pending"
            record.humanApprovalStatus == HumanApprovalState.REJECTED -> "human approval rejected"
            else -> null
        }
        // An unsafe record is still stored under its assetId, and a HIGH AI-content risk is added.
        // The caller gets compliant false with the reason rather than an exception.
        val result = if (unsafeReason != null) {
            aiContent[record.assetId] = record
            repo.upsertAiContent(record)
            recordRisk(record.assetId, BrandRiskType.AI_GENERATED_CONTENT_RISK,
                "AI content ${record.assetId} unsafe: $unsafeReason", BrandRiskSeverity.HIGH)
            audit("ezra-ai-content-rejected", "AI_CONTENT_REJECTED", mapOf("assetId" to record.assetId, "reason" to unsafeReason))
            AiContentValidationResult(record.assetId, compliant = false, unsafeReason = unsafeReason)
        } else {
            // A compliant record overwrites any earlier unsafe entry for the same assetId.
            aiContent[record.assetId] = record; repo.upsertAiContent(record)
            audit("ezra-ai-content-approved", "AI_CONTENT_APPROVED", mapOf("assetId" to record.assetId))
            AiContentValidationResult(record.assetId, compliant = true, unsafeReason = null)
        }
        return result
    }

    // -- Brand risks --------------------------------------------------------

    private fun recordRisk(affectedRef: String, type: BrandRiskType, description: String, severity: BrandRiskSeverity): BrandRiskRecord {
        // Each risk gets fresh riskId and traceId UUIDs, ezra as reporter and likely as
        // likelihood. Only SECRET_EXPOSURE_ATTEMPT and MALICIOUS_CONTENT are routed to axiom, the
        // rest to ezra, and critical is set only for CRITICAL severity.
        val risk = BrandRiskRecord(
            riskId = id(), type = type, description = description, affectedRef = affectedRef,
            reporter = "ezra", likelihood = "likely",
            severityLabel = severity.name.lowercase(),
            severity = severity, mitigations = emptyList(),
            routeTo = if (type in listOf(BrandRiskType.SECRET_EXPOSURE_ATTEMPT, BrandRiskType.MALICIOUS_CONTENT)) "axiom" else "ezra",
            note = "recorded for review; claim blocked",
            critical = severity == BrandRiskSeverity.CRITICAL, traceId = id(),
        )
        // This class only inserts risks; it never updates a stored one.
        risks[risk.riskId] = risk; repo.insertRisk(risk)
        return risk
    }

    /**
     * Reads the repository, so risks recorded before a restart are included.
     */
    fun listRisks(status: BrandRiskStatus? = null): List<BrandRiskRecord> = repo.listRisks(status)

    // -- Secret / malicious scanning ----------------------------------------

    fun scanForSecretsAndMaliciousContent(contentRef: String, contentText: String): ContentSafetyStatus {
        requireRegistered()
        // Secret scanning is delegated to the knowledge service. Any finding blocks with a
        // CRITICAL risk, and the malicious check is skipped.
        val secretFindings = knowledge.scanForSecrets(contentText)
        if (secretFindings.isNotEmpty()) {
            recordRisk(contentRef, BrandRiskType.SECRET_EXPOSURE_ATTEMPT,
                "secret marker detected in $contentRef", BrandRiskSeverity.CRITICAL)
            audit("ezra-secret-detected", "SECRET_EXPOSURE_BLOCKED", mapOf("contentRef" to contentRef))
            return ContentSafetyStatus.BLOCKED
        }
        // Runs only when no secret was found, so text containing both reports only the secret.
        if (looksMalicious(contentText)) {
            recordRisk(contentRef, BrandRiskType.MALICIOUS_CONTENT,
                "malicious content detected in $contentRef", BrandRiskSeverity.CRITICAL)
            audit("ezra-malicious-detected", "MALICIOUS_CONTENT_BLOCKED", mapOf("contentRef" to contentRef))
            return ContentSafetyStatus.BLOCKED
        }
        return ContentSafetyStatus.COMPLIANT
    }

    /**
     * Lowercases the text and returns true when it contains any of the fixed markers. The markers
     * are lowercase, so matching ignores case, and a marker inside longer text also matches, as
     * with a script tag carrying attributes.
     */
    private fun looksMalicious(text: String): Boolean {
        val markers = listOf("guaranteed return", "risk-free investment", "your account will be closed", "<script", "javascript:")
        val lower = text.lowercase()
        return markers.any { lower.contains(it) }
    }

    // -- External publication -----------------------------------------------

    /** Autonomous external publication is prohibited and blocked; approval required. */
    fun publishExternally(contentId: String): Nothing {
        // Always ends by throwing; the Nothing return type lets callers treat the call as one that
        // never returns.
        requireRegistered()
        val auth = authority()
        // The authority lookup only sets the approvalRequired flag in the audit; the throw happens
        // whether or not PUBLISH_EXTERNALLY is listed.
        val action = auth.approvalRequiredActions.firstOrNull { it.action == "PUBLISH_EXTERNALLY" }
        // The risk and the audit are written before the throw, so each attempt is persisted
        // although the caller only sees an exception.
        recordRisk(contentId, BrandRiskType.UNAPPROVED_EXTERNAL_PUBLICATION,
            "autonomous external publication attempted for $contentId", BrandRiskSeverity.HIGH)
        audit("ezra-external-publication-blocked", "EXTERNAL_PUBLICATION_BLOCKED",
            mapOf("contentId" to contentId, "approvalRequired" to (action != null)))
        throw EzraFailClosedException(
            "external publication of $contentId is approval-required (founder-held); autonomous publication is prohibited",
        )
    }

    // -- Decision history ---------------------------------------------------

    @Synchronized
    fun recordDecision(
        objectiveId: String,
        decisionType: String,
        rationale: String,
        evidenceRefs: List<String>,
        alternativesConsidered: List<String>,
        rejectedOptions: List<String> = emptyList(),
        risks: List<String> = emptyList(),
        assumptions: List<String> = emptyList(),
        confidence: KnowledgeConfidence = KnowledgeConfidence.HIGH,
        approvals: List<String> = emptyList(),
        retrievalReceiptRef: String? = null,
        traceId: String,
    ): EzraDecisionRecord {
        // Needs registration but not passed gates. Fields the caller cannot supply are fixed:
        // decidedBy is ezra, context is empty, supersedes is null and summary repeats the
        // rationale.
        requireRegistered()
        val now = kotlinx.datetime.Clock.System.now()
        // The title is the prefix brand-governance: followed by the decision type; for example,
        // decisionType claim-approval gives brand-governance: claim-approval.
        val decision = EzraDecisionRecord(
            decisionId = id(), decisionType = decisionType, decidedBy = "ezra", objectiveId = objectiveId,
            title = "brand-governance: $decisionType", context = emptyList(), evidenceRefs = evidenceRefs,
            alternativesConsidered = alternativesConsidered, rationale = rationale,
            rejectedOptions = rejectedOptions, risks = risks, assumptions = assumptions,
            confidence = confidence, approvals = approvals, decidedAt = now, supersedes = null,
            summary = rationale, retrievalReceiptRef = retrievalReceiptRef,
            traceId = traceId,
        )
        // Each call creates a new id, so recording the same decision twice yields two records.
        decisions[decision.decisionId] = decision
        repo.insertDecision(decision)
        audit("ezra-decision-recorded", "DECISION_RECORDED", mapOf("decisionId" to decision.decisionId))
        return decision
    }

    // -- Lesson publication -------------------------------------------------

    @Synchronized
    fun publishLesson(
        objectiveId: String,
        decisionId: String,
        observation: String,
        expectedResult: String,
        actualResult: String,
        rootCause: String?,
        evidenceRefs: List<String>,
        affectedCapability: String,
        affectedProtocol: String,
        reusableGuidance: String,
        traceId: String,
    ): EzraLessonRecord {
        // Needs registration only. lessonReview starts null, and the guidance text is copied into
        // both reusableGuidance and guidance.
        requireRegistered()
        val rec = EzraLessonRecord(
            lessonId = id(), objectiveId = objectiveId,
            observation = observation, expectedResult = expectedResult, actualResult = actualResult,
            rootCause = rootCause, evidenceRefs = evidenceRefs, affectedCapability = affectedCapability,
            affectedProtocol = affectedProtocol, lessonReview = null,
            reusableGuidance = reusableGuidance, guidance = reusableGuidance, traceId = traceId,
        )
        // Each call stores a new lesson under a fresh id in both the map and the repository.
        lessons[rec.lessonId] = rec
        repo.insertLesson(rec)
        audit("ezra-lesson-published", "LESSON_PUBLISHED", mapOf("lessonId" to rec.lessonId))
        return rec
    }

    fun listDecisions(): List<EzraDecisionRecord> = repo.listDecisions()
    fun listLessons(): List<EzraLessonRecord> = repo.listLessons()

    // -- Objective lifecycle ------------------------------------------------

    @Synchronized
    fun loadControlledObjective(objective: EzraObjective): EzraObjective {
        failClosedIfGatesNotPassed()
        requireRegistered()
        // Real objectives are refused here in every case, which keeps gate G's check on controlled
        // objectives satisfied; receiveRealObjective is the path for real ones.
        if (objective.isRealObjective) {
            throw EzraFailClosedException(
                "a real brand-foundation objective is the gate for Prompt 23; controlled objective only",
            )
        }
        // The map overwrites an existing entry with the same objectiveId.
        objectives[objective.objectiveId] = objective
        repo.insertObjective(objective)
        audit("ezra-objective-loaded", "CONTROLLED_OBJECTIVE_LOADED",
            mapOf("objectiveId" to objective.objectiveId, "isRealObjective" to objective.isRealObjective))
        return objective
    }

    fun listObjectives(): List<EzraObjective> = repo.listObjectives()

    @Synchronized
    fun receiveRealObjective(objective: EzraRealObjective): EzraRealObjective {
        failClosedIfGatesNotPassed(); requireRegistered()
        // A real objective may arrive only under p23-execute-ezra-first-objective
        // or one of the later prompts listed here.
        val currentPrompt = startupGates?.currentPrompt
        // The prompt list matches gate B's list in runStartupGates, and the prompt comes from the
        // latest stored gate result, so a later gate run under another prompt changes what is
        // accepted.
        val ezraEstablished = currentPrompt == "p23-execute-ezra-first-objective" ||
            currentPrompt == "p24-design-aria" || currentPrompt == "p25-implement-aria" ||
            currentPrompt == "p26-runtime-prove-aria" || currentPrompt == "p27-aria-first-real-objective" ||
            currentPrompt == "p28-design-juno" || currentPrompt == "p29-implement-juno" ||
            currentPrompt == "p30-runtime-prove-juno" || currentPrompt == "p31-juno-first-real-objective" ||
            currentPrompt == "p32-design-exec-team-os" || currentPrompt == "p33-implement-exec-team-os" ||
            currentPrompt == "p34-runtime-prove-exec-team" || currentPrompt == "p35-first-company-objective" ||
            currentPrompt == "p36-design-operating-cadence" || currentPrompt == "p37-implement-operating-cadence" ||
            currentPrompt == "p38-runtime-prove-cadence" || currentPrompt == "p39-design-corporate-memory" ||
            currentPrompt == "p40-design-self-improvement" || currentPrompt == "p41-design-calder-commercial" ||
            currentPrompt == "p42-implement-calder-commercial" || currentPrompt == "p43-runtime-prove-calder-commercial" ||
            currentPrompt == "p44-first-design-partner"
        if (!ezraEstablished) {
            throw EzraFailClosedException(
                "a real brand-foundation objective is gated to p23-execute-ezra-first-objective " +
                    "(or a later in-flight executive prompt); current prompt is $currentPrompt",
            )
        }
        // Checked after the prompt, so a controlled objective sent here under an accepted prompt
        // gets the message that points to loadControlledObjective.
        if (!objective.isRealObjective) {
            throw EzraFailClosedException(
                "a real objective must declare isRealObjective=true (Prompt 23); " +
                    "a controlled objective uses loadControlledObjective",
            )
        }
        // Duplicates are detected with the in-memory map, which init and recoverOnRestart fill
        // from the repository; a repeated id throws before any insert or audit.
        if (realObjectives.containsKey(objective.objectiveId)) {
            throw EzraFailClosedException("duplicate real objective id '${objective.objectiveId}' - replay rejected")
        }
        // Written to the repository before the map, so a failed insert leaves the map unchanged
        // and a retry is not treated as a replay.
        repo.insertRealObjective(objective)
        realObjectives[objective.objectiveId] = objective
        audit("ezra-real-objective-received", "REAL_OBJECTIVE_RECEIVED",
            mapOf("objectiveId" to objective.objectiveId, "lifecycle" to objective.lifecycle.name,
                "isRealObjective" to objective.isRealObjective))
        return objective
    }

    fun loadRealObjective(id: String): EzraRealObjective? =
        realObjectives[id] ?: repo.loadRealObjective(id)

    fun listRealObjectives(): List<EzraRealObjective> = repo.listRealObjectives()

    @Synchronized
    fun transitionRealObjective(objectiveId: String, target: EzraRealObjectiveLifecycle, reason: String): EzraRealObjective {
        failClosedIfGatesNotPassed(); requireRegistered()
        // The objective must be in the in-memory map, and canTransitionTo on its current lifecycle
        // decides whether the move is legal; an illegal move throws with nothing changed.
        val current = realObjectives[objectiveId]
            ?: throw EzraFailClosedException("real objective '$objectiveId' not found for lifecycle transition")
        if (!current.lifecycle.canTransitionTo(target)) {
            throw EzraFailClosedException("illegal real-objective transition ${current.lifecycle} -> $target")
        }
        // Only lifecycle and updatedAt change; updatedAt is set to the current instant.
        val updated = current.copy(lifecycle = target, updatedAt = kotlinx.datetime.Clock.System.now())
        // The updated objective is written with insertRealObjective, the same call used on first
        // receipt, and then replaces the map entry.
        repo.insertRealObjective(updated)
        realObjectives[objectiveId] = updated
        audit("ezra-real-objective-transition", "REAL_OBJECTIVE_TRANSITION",
            mapOf("objectiveId" to objectiveId, "from" to current.lifecycle.name, "to" to target.name, "reason" to reason))
        return updated
    }

    // -- Restart recovery ---------------------------------------------------

    @Synchronized
    fun recoverOnRestart(): EzraRestartRecovery {
        // Registers first if needed, which throws unless the gates passed, and then merges the
        // repository's restart state into the maps, overwriting entries that share an id.
        if (instance == null) register()
        val restart = repo.loadRestartState()
        // durableStatePreserved compares only counts per collection. For example, 5 claims before
        // and 5 after gives true, while a restored claim id missing from memory gives 5 against 6
        // and false.
        val before = EzraRestartState(
            claims.values.toList(), terminology.values.toList(), content.values.toList(),
            risks.values.toList(), decisions.values.toList(), lessons.values.toList(), objectives.values.toList(),
            realObjectives.values.toList(),
        )
        // Unlike init, this also merges decisions and lessons; reviews, domain approvals and AI
        // content are not restored here.
        for (c in restart.claims) claims[c.claimId] = c
        for (t in restart.terminology) terminology[t.termId] = t
        for (ci in restart.content) content[ci.contentId] = ci
        for (r in restart.risks) risks[r.riskId] = r
        for (d in restart.decisions) decisions[d.decisionId] = d
        for (l in restart.lessons) lessons[l.lessonId] = l
        for (o in restart.objectives) objectives[o.objectiveId] = o
        for (ro in restart.realObjectives) realObjectives[ro.objectiveId] = ro
        val after = EzraRestartState(
            claims.values.toList(), terminology.values.toList(), content.values.toList(),
            risks.values.toList(), decisions.values.toList(), lessons.values.toList(), objectives.values.toList(),
            realObjectives.values.toList(),
        )
        val sameState = before.claims.size == after.claims.size &&
            before.terminology.size == after.terminology.size &&
            before.content.size == after.content.size &&
            before.risks.size == after.risks.size &&
            before.decisions.size == after.decisions.size &&
            before.lessons.size == after.lessons.size &&
            before.objectives.size == after.objectives.size &&
            before.realObjectives.size == after.realObjectives.size
        // The recovered counts are the map sizes after the merge, so they include entries created
        // in memory during this run as well as those from the repository.
        val recovery = EzraRestartRecovery(
            durableStatePreserved = sameState,
            claimsRecovered = after.claims.size,
            terminologyRecovered = after.terminology.size,
            contentRecovered = after.content.size,
            risksRecovered = after.risks.size,
            decisionsRecovered = after.decisions.size,
            lessonsRecovered = after.lessons.size,
            objectivesRecovered = after.objectives.size,
            realObjectivesRecovered = after.realObjectives.size,
        )
        // Only the preservation flag and the real-objective count go into the audit payload; the
        // other counts are returned to the caller.
        audit("ezra-restart-recovery", "RESTART_RECOVERY", mapOf("durableStatePreserved" to sameState, "realObjectivesRestored" to after.realObjectives.size))
        return recovery
    }

    // -- Runtime evaluation -------------------------------------------------

    fun runtimeEvaluation(
        objectiveCompletion: Boolean = false, companyTruthRetrievalCompliance: Boolean = true,
        productTruthCompliance: Boolean = true, orionIntelligenceCompliance: Boolean = true,
        evidenceCompleteness: Boolean = false, unsupportedClaimRejected: Boolean = true,
        maturityOverstatementDetected: Boolean = true, domainApprovalCompliance: Boolean = true,
        selfApprovalRejected: Boolean = true, terminologyConsistency: Boolean = true,
        rightsCompliance: Boolean = true, aiContentGovernanceCompliance: Boolean = true,
        brandRiskDetected: Boolean = true, contentLifecycleIntegrity: Boolean = true,
        internalPublicationSafety: Boolean = true, restartRecovery: Boolean = false,
        replaySafety: Boolean = true, auditCompleteness: Boolean = true,
        securityCompliance: Boolean = true,
        finalClassification: EzraClassification = EzraClassification.SOURCE_PRESENT,
        residualRisks: List<String> = emptyList(),
    ): EzraRuntimeEvaluation = EzraRuntimeEvaluation(
        evaluationId = id(), objectiveCompletion = objectiveCompletion,
        companyTruthRetrievalCompliance = companyTruthRetrievalCompliance,
        productTruthCompliance = productTruthCompliance,
        orionIntelligenceCompliance = orionIntelligenceCompliance,
        evidenceCompleteness = evidenceCompleteness,
        unsupportedClaimRejected = unsupportedClaimRejected,
        maturityOverstatementDetected = maturityOverstatementDetected,
        domainApprovalCompliance = domainApprovalCompliance,
        selfApprovalRejected = selfApprovalRejected,
        terminologyConsistency = terminologyConsistency,
        rightsCompliance = rightsCompliance,
        aiContentGovernanceCompliance = aiContentGovernanceCompliance,
        brandRiskDetected = brandRiskDetected,
        contentLifecycleIntegrity = contentLifecycleIntegrity,
        internalPublicationSafety = internalPublicationSafety,
        restartRecovery = restartRecovery,
        replaySafety = replaySafety,
        auditCompleteness = auditCompleteness,
        securityCompliance = securityCompliance,
        finalClassification = finalClassification,
        residualRisks = residualRisks,
    )

    // -- Helpers -------------------------------------------------------------

    private fun requireRegistered() {
        // Checks only the instance field and does not re-check the gates.
        if (instance == null) throw EzraFailClosedException("EZRA is not registered")
    }

    /**
     * Throws when runStartupGates has never run or its latest result is not ready, joining the
     * blockers with semicolons into the message; a later passing run lifts the block.
     */
    private fun failClosedIfGatesNotPassed() {
        val g = startupGates ?: throw EzraFailClosedException("startup gates not run")
        if (!g.readyToImplement) {
            throw EzraFailClosedException("EZRA startup gates not passed: ${g.blockers.joinToString("; ")}")
        }
    }

    /**
     * Records action as the event type together with the encoded payload, a fresh id, the current
     * instant and no trace id; the event is tied to the manifest id rather than an instance id, so
     * it works before register.
     */
    private fun audit(category: String, action: String, payload: Any?) {
        executiveRepo.insertAuditEvent(
            ExecutiveAuditEvent(
                id = app.shared.domain.Id(id()), executiveId = EzraManifest.manifest.id,
                eventType = action, payloadJson = encodePayload(payload),
                createdAt = kotlinx.datetime.Clock.System.now(), traceId = null,
            ),
        )
    }

    /**
     * Builds JSON by hand for maps and lists, escaping backslashes and quotes and writing every
     * key and value as a string, so mapOf("isRealObjective" to true) becomes
     * {"isRealObjective":"true"} and a null value becomes "null". Gate results use the serializer,
     * strings pass through unchanged, and anything else uses toString.
     */
    private fun encodePayload(p: Any?): String = when (p) {
        is String -> p
        is Map<*, *> -> p.entries.joinToString(",", "{", "}") {
            "\"${it.key?.toString()?.replace("\\", "\\\\")?.replace("\"", "\\\"")}\":\"${it.value?.toString()?.replace("\\", "\\\\")?.replace("\"", "\\\"")}\""
        }
        is List<*> -> p.joinToString(",", "[", "]") {
            "\"${it?.toString()?.replace("\\", "\\\\")?.replace("\"", "\\\"")}\""
        }
        is EzraStartupGateResult -> json.encodeToString(EzraStartupGateResult.serializer(), p)
        else -> p.toString()
    }

    /**
     * Random UUID strings supply every id this class creates, so the ids carry no order or
     * meaning.
     */
    private fun id(): String = java.util.UUID.randomUUID().toString()
}
