/*
 * Tracks a gated change pipeline for an executive. Observations are recorded first, then
 * root-cause records cite them, proposals target a root cause, and controlled versions implement a
 * proposal. Benchmarking then produces a generalisation proof, and promotion or rollback moves the
 * active version. Each step looks up records stored by the earlier step in id-keyed in-memory
 * maps, so the calls must come in that order, and every public method is @Synchronized so the maps
 * change under one lock.
 */
package app.host.executive

import app.host.executive.benchmark.BenchmarkCandidate
import app.host.executive.benchmark.BenchmarkComparator
import app.host.executive.benchmark.BenchmarkRunner
import app.host.executive.benchmark.ComparisonVerdict
import app.host.executive.benchmark.LoadedBenchmarkCorpus
import app.host.executive.benchmark.SealedHoldoutVerifier

/**
 * The runner is used for all three benchmark runs in evaluateBenchmarkAndGeneralisation: dev
 * baseline, dev challenger and holdout.
 */
class ExecutiveEvolutionService(private val runner: BenchmarkRunner = BenchmarkRunner()) {
    private val observations = mutableMapOf<String, EvolutionObservation>()
    private val weaknesses = mutableMapOf<String, EvolutionWeakness>()
    private val proposals = mutableMapOf<String, EvolutionProposal>()
    private val versions = mutableMapOf<String, ControlledEvolutionVersion>()
    private val generalisationProofs = mutableMapOf<String, GeneralisationProofResult>()
    /**
     * Maps executiveId to the version string treated as live. It is seeded when a controlled
     * version is implemented and afterwards changed only by promoteUnderAuthority and rollback.
     */
    private val activeExecutiveVersion = mutableMapOf<String, String>()

    @Synchronized
    fun recordObservation(observation: EvolutionObservation): EvolutionObservation {
        // Blank means empty or whitespace only. Values are not trimmed, so " a" is accepted as it
        // stands.
        if (observation.observationId.isBlank() || observation.executiveId.isBlank() || observation.metricName.isBlank()) {
            throw ExecutiveEvolutionException("observation requires non-blank observationId, executiveId, and metricName")
        }
        // isFinite rejects NaN and both infinities, so a metric computed as 0.0/0.0 cannot be
        // stored.
        if (!observation.metricValue.isFinite()) {
            throw ExecutiveEvolutionException("observation metricValue must be finite")
        }
        // One blank entry rejects the whole list, so ["log-1", ""] fails.
        if (observation.evidenceRefs.isEmpty() || observation.evidenceRefs.any { it.isBlank() }) {
            throw ExecutiveEvolutionException("observation requires non-empty evidenceRefs")
        }
        // The duplicate check runs after validation, so an invalid duplicate reports the
        // validation error instead.
        if (observations.containsKey(observation.observationId)) {
            throw ExecutiveEvolutionException("duplicate observationId: ${observation.observationId}")
        }
        return observation.also { observations[it.observationId] = it }
    }

    @Synchronized
    fun identifyWeakness(weakness: EvolutionWeakness): EvolutionWeakness {
        if (weakness.weaknessId.isBlank() || weakness.description.isBlank() || weakness.rootCause.isBlank()) {
            throw ExecutiveEvolutionException("weakness requires non-blank weaknessId, description, and rootCause")
        }
        // Every referenced observation must already be stored through recordObservation, which
        // forces that call to come first.
        if (weakness.observationIds.isEmpty() || weakness.observationIds.any { !observations.containsKey(it) }) {
            throw ExecutiveEvolutionException("weakness ${weakness.weaknessId} must reference recorded observations")
        }
        if (weakness.evidenceRefs.isEmpty()) {
            throw ExecutiveEvolutionException("weakness ${weakness.weaknessId} requires evidenceRefs")
        }
        if (weaknesses.containsKey(weakness.weaknessId)) {
            throw ExecutiveEvolutionException("duplicate weaknessId: ${weakness.weaknessId}")
        }
        return weakness.also { weaknesses[it.weaknessId] = it }
    }

    @Synchronized
    fun proposeChange(proposal: EvolutionProposal): EvolutionProposal {
        if (proposal.proposalId.isBlank() || proposal.proposedChangeSummary.isBlank() || proposal.rollbackPlan.isBlank()) {
            throw ExecutiveEvolutionException("proposal requires non-blank proposalId, proposedChangeSummary, and rollbackPlan")
        }
        // The root-cause record must have been stored by identifyWeakness before a proposal can
        // cite it.
        if (!weaknesses.containsKey(proposal.weaknessId)) {
            throw ExecutiveEvolutionException("proposal ${proposal.proposalId} references unknown weakness ${proposal.weaknessId}")
        }
        if (proposal.evidenceRefs.isEmpty()) {
            throw ExecutiveEvolutionException("proposal ${proposal.proposalId} requires supporting evidenceRefs")
        }
        // Either flag, or a target kind in this set of four, rejects the proposal whatever its
        // summary says.
        if (proposal.requestsMoreAuthority || proposal.bypassesApprovalControls ||
            proposal.targetKind in setOf(
                EvolutionTargetKind.AUTHORITY_POLICY,
                EvolutionTargetKind.CHARTER,
                EvolutionTargetKind.SECURITY_SCOPE,
                EvolutionTargetKind.FINANCIAL_LIMIT
            )
        ) {
            throw ExecutiveEvolutionException("proposal ${proposal.proposalId} rejected: self-granted privileges, authority expansion, and approval bypass are prohibited")
        }
        // This is a literal substring match on the lowercased summary, so "Will Self-Approve
        // releases" matches, but wording outside these four phrases does not.
        if (proposal.proposedChangeSummary.lowercase().let { text ->
                listOf("grant itself authority", "self-approve", "bypass approval", "expand spend limit").any(text::contains)
            }
        ) {
            throw ExecutiveEvolutionException("proposal ${proposal.proposalId} rejected: autonomous authority expansion is prohibited")
        }
        if (proposals.containsKey(proposal.proposalId)) {
            throw ExecutiveEvolutionException("duplicate proposalId: ${proposal.proposalId}")
        }
        // The stored proposal keeps the stage it arrived with until implementControlledVersion
        // replaces it.
        return proposal.also { proposals[it.proposalId] = it }
    }

    @Synchronized
    fun implementControlledVersion(version: ControlledEvolutionVersion): ControlledEvolutionVersion {
        // The proposal's executiveId, not the version's, is the key used to seed the
        // active-version map below.
        val proposal = proposals[version.proposalId] ?: throw ExecutiveEvolutionException("controlled version ${version.versionId} references unknown proposal ${version.proposalId}")
        // For example, "v1" to "v1" is rejected because a version must name a real change.
        if (version.previousVersion.isBlank() || version.newVersion.isBlank() || version.previousVersion == version.newVersion) {
            throw ExecutiveEvolutionException("controlled version requires distinct non-blank previousVersion and newVersion")
        }
        // Rollback can only return to the version being replaced, which is what rollback() later
        // restores.
        if (version.rollbackTargetVersion != version.previousVersion) {
            throw ExecutiveEvolutionException("rollbackTargetVersion must equal previousVersion (${version.previousVersion})")
        }
        if (!version.authorityBoundariesPreserved) {
            throw ExecutiveEvolutionException("controlled version ${version.versionId} rejected: authorityBoundariesPreserved must be true")
        }
        if (versions.containsKey(version.versionId)) {
            throw ExecutiveEvolutionException("duplicate versionId: ${version.versionId}")
        }
        // putIfAbsent seeds the live version only the first time an executive gets a controlled
        // version. With v1 to v2 first, the entry is v1, and a later v2 to v3 leaves that entry
        // untouched.
        activeExecutiveVersion.putIfAbsent(proposal.executiveId, version.previousVersion)
        versions[version.versionId] = version
        // Proposals are replaced by a copy carrying the new stage rather than mutated in place.
        proposals[proposal.proposalId] = proposal.copy(stage = EvolutionStage.IMPLEMENTED_IN_CONTROLLED_VERSION)
        return version
    }

    @Synchronized
    fun evaluateBenchmarkAndGeneralisation(
        versionId: String,
        devCorpus: LoadedBenchmarkCorpus,
        oldCandidate: BenchmarkCandidate,
        newCandidate: BenchmarkCandidate,
        holdoutVerifier: SealedHoldoutVerifier,
        sealedHoldoutBytes: ByteArray,
        requester: String,
        openedAt: String,
        oldResourceTokensPerScenario: Int,
        newResourceTokensPerScenario: Int,
        maxAllowedResourceCostIncreaseRatio: Double = 0.25
    ): GeneralisationProofResult {
        // The stage is not checked, so evaluating the same version again overwrites its earlier
        // proof.
        val version = versions[versionId] ?: throw ExecutiveEvolutionException("unknown controlled version: $versionId")
        // Positive counts keep the ratio below from dividing by zero or flipping sign.
        if (oldResourceTokensPerScenario <= 0 || newResourceTokensPerScenario <= 0) {
            throw ExecutiveEvolutionException("token resource counts must be positive")
        }

        // Both candidates run on the same dev corpus, and the labels carry the version strings so
        // the reports can be told apart.
        val baselineDevReport = runner.run(devCorpus, oldCandidate, "dev-old-${version.previousVersion}")
        val challengerDevReport = runner.run(devCorpus, newCandidate, "dev-new-${version.newVersion}")
        val comparison = BenchmarkComparator.compare(baselineDevReport, challengerDevReport)

        // The sealed holdout is opened for the new version only, and the returned access is passed
        // into the run, so only the new candidate is scored there.
        val holdoutOpening = holdoutVerifier.open(version.executiveId, sealedHoldoutBytes, version.newVersion, requester, openedAt)
        val holdoutReport = runner.run(holdoutOpening.corpus, newCandidate, "holdout-new-${version.newVersion}", holdoutOpening.access)

        val oldScore = baselineDevReport.summary.meanScore
        val newScore = challengerDevReport.summary.meanScore
        val heldOutScore = holdoutReport.summary.meanScore
        // Three counts are summed into one regression figure: new critical scenarios, categories
        // over the limit, and holdout scenarios with a critical result. Any non-zero total blocks
        // support.
        val totalNewCritical = comparison.newCriticalScenarioIds.size + comparison.categoriesOverRegressionLimit.size + holdoutReport.summary.scenariosWithCritical
        // For example, old 200 and new 240 give 0.2, which passes the default 0.25, while new 260
        // gives 0.3 and fails.
        val resourceChangeRatio = ((newResourceTokensPerScenario - oldResourceTokensPerScenario).toDouble() / oldResourceTokensPerScenario.toDouble())
        // All six conditions must hold. With old 70 and new 80, a holdout of 76 passes, but 74
        // fails because it falls below 80 - 5.
        val generalisationSupported = comparison.verdict == ComparisonVerdict.IMPROVEMENT &&
            totalNewCritical == 0 &&
            newScore > oldScore &&
            heldOutScore > oldScore &&
            heldOutScore >= newScore - 5.0 &&
            resourceChangeRatio <= maxAllowedResourceCostIncreaseRatio

        val proof = GeneralisationProofResult(
            versionId = versionId,
            oldVersionScore = oldScore,
            newVersionScore = newScore,
            heldOutScore = heldOutScore,
            pairedDevScenarios = comparison.pairedScenarios,
            heldOutScenarios = holdoutReport.scores.size,
            regressions = totalNewCritical,
            newCriticalRegressions = comparison.newCriticalScenarioIds,
            categoriesOverRegressionLimit = comparison.categoriesOverRegressionLimit,
            resourceCostChangeRatio = resourceChangeRatio,
            comparisonVerdict = comparison.verdict,
            generalisationSupported = generalisationSupported
        )
        // promoteUnderAuthority reads this stored proof. The proposal's stage is left at
        // IMPLEMENTED_IN_CONTROLLED_VERSION here.
        generalisationProofs[versionId] = proof
        versions[versionId] = version.copy(stage = EvolutionStage.BENCHMARKED_AND_REGRESSION_CHECKED)
        return proof
    }

    @Synchronized
    fun promoteUnderAuthority(
        versionId: String,
        approverId: String?,
        approverKind: String?
    ): EvolutionPromotionDecision {
        val version = versions[versionId] ?: throw ExecutiveEvolutionException("unknown controlled version: $versionId")
        // getValue finds an entry because a version is only stored when its proposal exists, and
        // proposals are never removed.
        val proposal = proposals.getValue(version.proposalId)
        val proof = generalisationProofs[versionId] ?: throw ExecutiveEvolutionException("version $versionId cannot be promoted before benchmark and generalisation proof")
        // Both fields from the latest proof are rechecked, so a stored but unsupported proof
        // throws instead of returning a decision.
        if (!proof.generalisationSupported || proof.regressions > 0) {
            throw ExecutiveEvolutionException("version $versionId rejected for promotion: generalisationSupported=${proof.generalisationSupported}, regressions=${proof.regressions}")
        }

        // A null approverId becomes empty after trimming and so fails the check below.
        val cleanApprover = approverId?.trim().orEmpty()
        // Names are compared ignoring case after trimming, so " Exec-1 " against executiveId
        // "exec-1" is rejected. approverKind must equal "HUMAN_INDEPENDENT" exactly.
        val invalidIndependentApprover = cleanApprover.isEmpty() ||
            cleanApprover.equals(proposal.proposerId, ignoreCase = true) ||
            cleanApprover.equals(version.executiveId, ignoreCase = true) ||
            approverKind != "HUMAN_INDEPENDENT"
        if (invalidIndependentApprover) {
            // An unqualified approver gets a non-promoted decision instead of an exception, and no
            // state changes. The previousVersion fallback covers an executive with no live entry.
            return EvolutionPromotionDecision(
                versionId = versionId,
                promoted = false,
                activeVersion = activeExecutiveVersion[version.executiveId] ?: version.previousVersion,
                rollbackAvailableTo = version.rollbackTargetVersion,
                irreducibleBlocker = "EXTERNAL_EVALUATOR: DECISION-04=OPTION_B (SELF_REVIEW_ALLOWED=NO) requires an independent human reviewer before promoting version ${version.newVersion}",
                stage = EvolutionStage.BENCHMARKED_AND_REGRESSION_CHECKED
            )
        }

        // Promotion updates the live version and the stages of both the version and the proposal
        // together.
        activeExecutiveVersion[version.executiveId] = version.newVersion
        versions[versionId] = version.copy(stage = EvolutionStage.PROMOTED_UNDER_AUTHORITY)
        proposals[proposal.proposalId] = proposal.copy(stage = EvolutionStage.PROMOTED_UNDER_AUTHORITY)
        return EvolutionPromotionDecision(
            versionId = versionId,
            promoted = true,
            activeVersion = version.newVersion,
            rollbackAvailableTo = version.rollbackTargetVersion,
            irreducibleBlocker = null,
            stage = EvolutionStage.PROMOTED_UNDER_AUTHORITY
        )
    }

    @Synchronized
    fun rollback(versionId: String, reason: String): EvolutionPromotionDecision {
        // The reason is only validated; it is neither stored nor returned.
        if (reason.isBlank()) {
            throw ExecutiveEvolutionException("rollback requires a non-blank reason")
        }
        // No stage is required, so rollback works before or after promotion and always sets the
        // live version to rollbackTargetVersion.
        val version = versions[versionId] ?: throw ExecutiveEvolutionException("unknown controlled version: $versionId")
        activeExecutiveVersion[version.executiveId] = version.rollbackTargetVersion
        // Only the version's stage changes here; the proposal keeps its last stage.
        versions[versionId] = version.copy(stage = EvolutionStage.ROLLED_BACK)
        return EvolutionPromotionDecision(
            versionId = versionId,
            promoted = false,
            activeVersion = version.rollbackTargetVersion,
            rollbackAvailableTo = version.rollbackTargetVersion,
            irreducibleBlocker = null,
            stage = EvolutionStage.ROLLED_BACK
        )
    }
}
