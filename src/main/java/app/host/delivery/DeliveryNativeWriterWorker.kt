package app.host.delivery

import app.host.security.SecureCredentialStore
import app.host.session.GitService
import app.host.session.ShellExecutionBoundary
import app.shared.contracts.http.CallerTypeDto
import app.shared.contracts.http.InvokeCapabilityRequest
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import java.util.UUID

/** Validates delegated native Mobile worker requests against the plan, the acknowledged Mobile writer and the operator's scoped authority. */
internal class DeliveryNativeWriterWorker(
    private val config: DeliveryConfiguration,
    internal val store: DeliveryStore,
    private val credentials: SecureCredentialStore,
    private val keyProvider: String,
    internal val activeGrant: (DeliveryWriterPlan) -> DeliveryWriterGrant,
    private val handoffs: DeliveryWriterHandoff,
    private val requireOperator: (String) -> Unit,
    private val runtimeHash: () -> String,
    private val shell: ShellExecutionBoundary
) {
        /**
         * Decodes the request and rejects it unless it sits beneath the exact acknowledged Mobile
         * owner. With requireActive true, the grant from activeGrant must still validate against
         * the handoff. With false, the grant retained in the owner receipt is used instead, so an
         * ended predecessor can be re-read after the active grant has moved on. Every optional
         * section (contribution, initial review, applied recovery, publication recovery) is then
         * re-validated, so a returned request has passed all of them. Any mismatch throws; the
         * decoded request is returned unchanged.
         */
        fun loadRequest(
                plan: DeliveryWriterPlan,
                ref: String,
                requireActive: Boolean = true
        ): DeliveryNativeWorkerRequest {
                val request = deliveryJson.decodeFromString<DeliveryNativeWorkerRequest>(store.readArtifact(ref))
                // A receipt must exist even when requireActive is false, because the retained
                // original grant and owner are taken from it.
                val retainedOwner = checkNotNull(handoffs.receipt(plan)) {
                        "A worker requires a real acknowledged native Mobile owner"
                }
                val expectedGrant = if (requireActive) activeGrant(plan) else retainedOwner.originalGrant
                val owner = if (requireActive) {
                        handoffs.validateNativeGrant(plan, expectedGrant)
                } else {
                        retainedOwner
                }
                // The authorisation artifact is read raw so its hash can be compared with the
                // request's digest. Each directive below must appear as a whole trimmed line, so a
                // directive embedded inside a longer line does not count.
                val authority = store.readArtifact(request.authorisationRef)
                // The grant must be the index 0 turn of the MOBILE workstream and the owner must
                // be in the RESUMED phase. The worker session must differ from every plan turn and
                // from the owner's receiver, and the grant's turn must own every requested path.
                // The authorisation must also name this grant and the owner's session and pid, so
                // it cannot be reused beneath another parent.
                require(
                        request.operatorId == plan.operatorId &&
                            request.planHash == DeliverySerializedWriters.planHash(plan) &&
                            request.grantId == expectedGrant.id &&
                            expectedGrant.index == 0 &&
                            expectedGrant.turn.workstream == "MOBILE" &&
                            owner.phase == "RESUMED" &&
                            request.ownerHandoffSha256 == deliveryHash(deliveryJson.encodeToString(owner)) &&
                        request.workerSessionId !in plan.turns.map(DeliveryWriterTurn::sessionId) &&
                            request.workerSessionId != owner.receiver.sessionId &&
                            request.sourcePaths.all(expectedGrant.turn::owns) &&
                            deliveryHash(authority) == request.authorisationSha256 &&
                            authority.lineSequence().any { it.trim() == "NATIVE_MOBILE_WORKER_CONTINUATION=AUTHORISED" } &&
                            authority.lineSequence().any { it.trim() == "PARENT_WRITER_GRANT=${expectedGrant.id}" } &&
                            authority.lineSequence().any { it.trim() == "PARENT_WRITER_SESSION=${owner.receiver.sessionId}" } &&
                            authority.lineSequence().any { it.trim() == "PARENT_WRITER_PID=${owner.receiver.pid}" }
                ) { "A native worker requires scoped operator authority beneath the exact acknowledged Mobile writer" }
                // Called only for its check; the approved budget itself is not needed here.
                approvedBudget(request)
                // These run in order and each throws on a bad section. Their results are discarded
                // here; callers that need a section recompute it.
                contribution(plan, request)
                initialReview(plan, request)
                appliedRecovery(plan, request, requireActive)
                // Full publication recovery observes the repository and the active grant. A
                // non-active load therefore checks only the operator binding and its hash.
                if (requireActive) {
                        publicationRecovery(plan, request)
                } else {
                        publicationRecoveryBinding(request)
                }
                return request
        }

        /**
         * Picks the first configured contract for the request's model whose budget is at least as
         * large as the request in every limit and whose cash ceiling is exactly zero, and returns
         * that approved budget rather than the request's. For example, a request for 4000 input
         * tokens passes against an approved 6000 but fails against 3000. A contract with a
         * non-zero cash ceiling never qualifies, and if no contract qualifies the call throws.
         */
        private fun approvedBudget(request: DeliveryNativeWorkerRequest): DeliveryBudget = requireNotNull(
                config.contracts.filter { it.modelId == request.modelId }.map { it.budget }.firstOrNull { approved ->
                        request.budget.maxInputTokens <= approved.maxInputTokens &&
                            request.budget.maxOutputTokens <= approved.maxOutputTokens &&
                            request.budget.maxTotalTokens <= approved.maxTotalTokens &&
                            request.budget.timeBudgetMs <= approved.timeBudgetMs &&
                            request.budget.retryLimit <= approved.retryLimit &&
                            approved.maxCashUsd == 0.0
                }
        ) {
                "A delegated worker cannot select an unapproved model or enlarge the existing local-model budget"
        }

        /**
         * Returns null when the request names no contribution. Otherwise the stored text must hash
         * to the request's digest, and the authorisation must carry three separate directives
         * naming this exact ref and digest. The contribution must share the request's operator,
         * plan hash and grant, and the plan's starting commit. Its author must be an agent
         * distinct from the worker, from every plan turn session and from the owner's receiver,
         * and the author's evidence artifact must still hash to the recorded value.
         */
        fun contribution(
                plan: DeliveryWriterPlan,
                request: DeliveryNativeWorkerRequest
        ): DeliveryNativeSourceContribution? {
                val ref = request.contributionRef ?: return null
                val text = store.readArtifact(ref)
                require(deliveryHash(text) == request.contributionSha256) {
                        "The exact contributed source changed"
                }
                val contribution = deliveryJson.decodeFromString<DeliveryNativeSourceContribution>(text)
                // Directives are compared as a set of trimmed lines, so duplicate lines and
                // surrounding whitespace make no difference.
                val authority = store.readArtifact(request.authorisationRef).lineSequence().map(String::trim).toSet()
                require(
                        authority.contains("NATIVE_MOBILE_SOURCE_CONTRIBUTION=AUTHORISED") &&
                            authority.contains("SOURCE_CONTRIBUTION_REF=$ref") &&
                            authority.contains("SOURCE_CONTRIBUTION_SHA256=${request.contributionSha256}") &&
                            contribution.operatorId == request.operatorId &&
                            contribution.planHash == request.planHash &&
                            contribution.grantId == request.grantId &&
                            contribution.startingCommit == plan.startingCommit &&
                            contribution.authorAgentId != request.workerSessionId &&
                            contribution.authorAgentId !in plan.turns.map(DeliveryWriterTurn::sessionId) &&
                            contribution.authorAgentId != handoffs.receipt(plan)?.receiver?.sessionId &&
                            deliveryHash(store.readArtifact(contribution.authorEvidenceRef)) ==
                            contribution.authorEvidenceSha256
                ) { "A source contribution requires its exact author evidence and separately scoped operator binding" }
                return contribution
        }

        /**
         * Returns null when no initial review is named; a named review is only valid alongside a
         * validated contribution. The operator binding must name the initial review's ref and
         * hash, name the final review ref in advance, and allow zero native model invocations, so
         * a worker that carries an attested review is never given a model allowance again.
         */
        fun initialReview(
                plan: DeliveryWriterPlan,
                request: DeliveryNativeWorkerRequest
        ): DeliveryNativeAttestedReview? {
                val ref = request.attestedReviewRef ?: return null
                val text = store.readArtifact(ref)
                require(deliveryHash(text) == request.attestedReviewSha256) {
                        "The exact independent initial review changed"
                }
                val review = deliveryJson.decodeFromString<DeliveryNativeAttestedReview>(text)
                // An attested review is only accepted alongside a validated source contribution.
                val sourceContribution = checkNotNull(contribution(plan, request))
                val authority = store.readArtifact(request.authorisationRef).lineSequence().map(String::trim).toSet()
                require(
                        authority.contains("NATIVE_MOBILE_ATTESTED_REVIEWS=AUTHORISED") &&
                            authority.contains("INITIAL_REVIEW_REF=$ref") &&
                            authority.contains("INITIAL_REVIEW_SHA256=${request.attestedReviewSha256}") &&
                            authority.contains("FINAL_REVIEW_REF=${request.finalReviewRef}") &&
                            authority.contains("NATIVE_MODEL_INVOCATIONS_ALLOWED=0")
                ) { "Attested review inputs require scoped zero-model operator binding, not a renewed model allowance" }
                requireReviewIdentity(
                        plan,
                        request,
                        review,
                        sourceContribution
                )
                // No native check has run when the initial review is written. It must therefore be
                // an evidence review that carries no validation artifacts.
                require(
                        review.proposal.role == WorkerRole.EVIDENCE_REVIEWER &&
                            review.validationArtifacts.isEmpty()
                ) { "Initial review cannot substitute another role or pretend current native validation already ran" }
                // requireAll is false because a contribution may cover only some of the request's
                // paths. The review must still list every request path and agree with each
                // contributed file's content hash.
                requireReviewSources(request, review, sourceContribution.sources, false)
                return review
        }

    /**
     * Strict decoder for review evidence: a field that the evidence type does not declare makes
     * decoding fail.
     */
    private val reviewEvidenceJson = Json {
        ignoreUnknownKeys = false
    }

    /**
     * Binds a review to its request and contribution. It must have the same plan hash, grant,
     * starting commit and contribution hash, and its reviewer must be distinct from the author,
     * the worker, every plan turn and the owner's receiver. The evidence artifact must hash to its
     * recorded digest; it is then decoded strictly, and its reviewer, role, verdict, findings,
     * hashes and validation list must match what the review claims.
     */
    private fun requireReviewIdentity(
        plan: DeliveryWriterPlan,
        request: DeliveryNativeWorkerRequest,
        review: DeliveryNativeAttestedReview,
        contribution: DeliveryNativeSourceContribution,
    ) {
        require(
            review.planHash == request.planHash &&
                review.grantId == request.grantId &&
                review.startingCommit == contribution.startingCommit &&
                review.contributionSha256 == request.contributionSha256 &&
                review.reviewerAgentId != contribution.authorAgentId &&
                review.reviewerAgentId != request.workerSessionId &&
                review.reviewerAgentId !in plan.turns.map(DeliveryWriterTurn::sessionId) &&
                review.reviewerAgentId !=
                    handoffs.receipt(plan)?.receiver?.sessionId &&
                // The evidence must not be one of the two fixed review anchors.
                review.evidenceRef !in listOf(
                    request.attestedReviewRef,
                    request.finalReviewRef,
                ) &&
                deliveryHash(store.readArtifact(review.evidenceRef)) == review.evidenceSha256
        ) { "Independent review must bind its genuine separate reviewer, exact source contribution and immutable evidence" }
        // The evidence text is read again for decoding; the digest comparison above was made on an
        // earlier read of the same ref.
        val evidence = reviewEvidenceJson.decodeFromString<DeliveryNativeAttestedReviewEvidence>(
            store.readArtifact(review.evidenceRef)
        )
        requireReviewEvidence(review, evidence)
    }

    /**
     * Gate run before a worker signals readiness or is admitted. Without an attested review, the
     * whole requested input and output token budget is charged against the cumulative allowance up
     * front. With one, no new charge is made, and chargedTotals only validates that every
     * historical invocation record is well formed, throwing otherwise.
     */
    private fun requireReadyAllowance(
        plan: DeliveryWriterPlan,
        request: DeliveryNativeWorkerRequest,
    ) {
        if (request.attestedReviewRef == null) {
            requireInvocationAllowance(
                plan,
                request,
                request.budget.maxInputTokens,
                request.budget.maxOutputTokens,
            )
        } else {
            chargedTotals(priorInvocations(plan, request))
        }
    }

    /**
     * Returns the applied-source recovery for the request, or null when the request names no
     * recovery. Every predecessor artifact is re-checked, and the predecessor worker must no
     * longer be alive.
     */
    fun appliedRecovery(
        plan: DeliveryWriterPlan,
        request: DeliveryNativeWorkerRequest,
        requireActive: Boolean = true,
    ): DeliveryNativeAppliedRecovery? {
        // Null means the request is not an applied-source recovery. The predecessor request text
        // must hash to the request's recovery digest before it is decoded.
        val recoveryRef = request.recoveryRequestRef ?: return null
        val recoveryJson = store.readArtifact(recoveryRef)
        require(deliveryHash(recoveryJson) == request.recoveryRequestSha256) {
            "The applied-source predecessor request changed"
        }
        val predecessor = deliveryJson.decodeFromString<DeliveryNativeWorkerRequest>(recoveryJson)
        // The binding names the predecessor ref, its hash and the expected predecessor progress
        // hash, each as its own trimmed line.
        val authority = store.readArtifact(request.authorisationRef)
            .lineSequence()
            .map(String::trim)
            .toSet()
        // The new request must copy every identity field of its predecessor (operator, plan,
        // grant, owner handoff, model, paths, contribution and initial review) while using a
        // different id and worker session. Both requests must carry an attested review, so a
        // recovery never runs a model. The predecessor's own authorisation must still hash as
        // recorded.
        require(
            "NATIVE_MOBILE_APPLIED_SOURCE_RECOVERY=AUTHORISED" in authority &&
                "RECOVERY_REQUEST_REF=$recoveryRef" in authority &&
                "RECOVERY_REQUEST_SHA256=${request.recoveryRequestSha256}" in authority &&
                "RECOVERY_PROGRESS_SHA256=${request.recoveryProgressSha256}" in authority &&
                predecessor.id != request.id &&
                predecessor.workerSessionId != request.workerSessionId &&
                predecessor.operatorId == request.operatorId &&
                predecessor.planHash == request.planHash &&
                predecessor.grantId == request.grantId &&
                predecessor.ownerHandoffSha256 == request.ownerHandoffSha256 &&
                predecessor.modelId == request.modelId &&
                predecessor.sourcePaths == request.sourcePaths &&
                predecessor.contributionRef == request.contributionRef &&
                predecessor.contributionSha256 == request.contributionSha256 &&
                predecessor.attestedReviewRef == request.attestedReviewRef &&
                predecessor.attestedReviewSha256 == request.attestedReviewSha256 &&
                request.attestedReviewRef != null &&
                predecessor.attestedReviewRef != null &&
                deliveryHash(store.readArtifact(predecessor.authorisationRef)) ==
                    predecessor.authorisationSha256
        ) {
            "Applied-source recovery requires a distinct zero-model worker and the exact same reviewed contribution beneath its existing owner"
        }
        // The predecessor's signed admission lives in its own worker directory, which is derived
        // from the predecessor request's id.
        val predecessorDirectory = directory(plan, predecessor)
        val predecessorSigned = deliveryJson.decodeFromString<DeliveryNativeWorkerAdmission>(
            store.readArtifact("$predecessorDirectory/admission.json")
        )
        // Both the admission and its embedded ready record are verified by rebuilding the JSON of
        // a copy with its signature set to null and checking the stored signature against it. The
        // signature therefore covers every field except itself.
        verify(
            deliveryJson.encodeToString(
                DeliveryNativeWorkerAdmission.serializer(),
                predecessorSigned.copy(signature = null),
            ),
            predecessorSigned.signature,
        )
        verify(
            deliveryJson.encodeToString(
                DeliveryNativeWorkerReady.serializer(),
                predecessorSigned.ready.copy(signature = null),
            ),
            predecessorSigned.ready.signature,
        )
        // The admission must bind the predecessor request and its exact ready record, session and
        // runtime, and the same owner receiver as the handoff receipt. When requireActive is true,
        // the owner and the grant hash must also match the current active grant. Finally, the
        // predecessor process must have ended, so a recovery can never replace a worker that is
        // still running.
        require(
            predecessorSigned.operatorId == request.operatorId &&
                predecessorSigned.ready.requestRef == recoveryRef &&
                predecessorSigned.ready.requestSha256 == request.recoveryRequestSha256 &&
                predecessorSigned.readySha256 ==
                    deliveryHash(
                        deliveryJson.encodeToString(
                            DeliveryNativeWorkerReady.serializer(),
                            predecessorSigned.ready,
                        )
                    ) &&
                predecessorSigned.ready.worker.sessionId == predecessor.workerSessionId &&
                predecessorSigned.ready.worker.runtimeSha256 ==
                    predecessor.workerRuntimeSha256 &&
                predecessorSigned.ready.owner == checkNotNull(handoffs.receipt(plan)).receiver &&
                // The active grant is only checked when requested.
                (!requireActive ||
                    (predecessorSigned.ready.owner ==
                        handoffs.validateNativeGrant(plan, activeGrant(plan)).receiver &&
                        predecessorSigned.ready.grantSha256 ==
                            deliveryHash(
                                deliveryJson.encodeToString(
                                    DeliveryWriterGrant.serializer(),
                                    activeGrant(plan),
                                )
                            ))) &&
                // The predecessor worker must no longer be alive.
                !DeliveryWriterHandoff.identityAlive(predecessorSigned.ready.worker)
        ) {
            "Recovery cannot replay or replace a live predecessor or another signed source-writing owner"
        }
        // The preserved progress must be the exact one the operator bound. Its signature is
        // checked in the same way as the admission's.
        val progressJson = store.readArtifact("$predecessorDirectory/progress.json")
        require(deliveryHash(progressJson) == request.recoveryProgressSha256)
        val progress = deliveryJson.decodeFromString<DeliveryNativeWorkerProgress>(progressJson)
        verify(
            deliveryJson.encodeToString(
                DeliveryNativeWorkerProgress.serializer(),
                progress.copy(signature = null),
            ),
            progress.signature,
        )
        // The expected artifact paths are precommit-0-0.json, precommit-0-1.json and so on, one
        // per check of the plan's first turn. With three checks, the request must list exactly
        // those three paths, no more and no fewer.
        val validationArtifacts = plan.turns.first().checks.indices
            .map { "$predecessorDirectory/precommit-0-$it.json" }
            .toSet()
        // The predecessor must have stopped in REPAIR_REQUIRED_SOURCE_PRESERVED at the starting
        // commit, that is, before committing. It must not have reached publication or final review
        // admission.
        require(
            progress.admissionSha256 ==
                deliveryHash(
                    deliveryJson.encodeToString(
                        DeliveryNativeWorkerAdmission.serializer(),
                        predecessorSigned,
                    )
                ) &&
                progress.worker == predecessorSigned.ready.worker &&
                progress.phase == "REPAIR_REQUIRED_SOURCE_PRESERVED" &&
                progress.sourceCommit == plan.startingCommit &&
                request.recoveryValidationArtifacts.keys == validationArtifacts &&
                !store.artifactExists("$predecessorDirectory/publication.json") &&
                !store.artifactExists("$predecessorDirectory/final-review-admission.json")
        ) {
            "Only genuine preserved precommit validation failure may enter applied-source recovery"
        }
        // Re-check the failed evidence rather than trusting the request summary.
        val evidence = request.recoveryValidationArtifacts.map { (path, digest) ->
            val json = store.readArtifact(path)
            require(deliveryHash(json) == digest) { "A failed native validation artifact changed" }
            deliveryJson.decodeFromString<DeliveryWriterValidationResult>(json)
        }
        // Every listed artifact must still hash to its digest before it is decoded. A single
        // non-zero exit among otherwise passing checks is enough to qualify.
        require(evidence.any { it.output.exitCode != 0 }) {
            "Passing historical checks cannot masquerade as a failed validation recovery"
        }
        // The result pairs the predecessor's signed admission with its progress.
        // requireAppliedRecoveryState later compares the current snapshot against both.
        return DeliveryNativeAppliedRecovery(predecessorSigned, progress)
    }

    /**
     * Returns the decoded binding for a committed-publication recovery, or null when none is
     * named. The binding text must hash as recorded, and the directives must bind its ref and hash
     * and allow zero product source writes and zero model invocations. No repository or
     * predecessor state is checked at this stage.
     */
    private fun publicationRecoveryBinding(
        request: DeliveryNativeWorkerRequest,
    ): DeliveryNativePublicationRecoveryBinding? {
        val ref = request.publicationRecoveryRef ?: return null
        val binding = store.readArtifact(ref)
        val directives = store.readArtifact(request.authorisationRef)
            .lineSequence()
            .map(String::trim)
            .toSet()
        require(
            deliveryHash(binding) == request.publicationRecoverySha256 &&
                "NATIVE_MOBILE_COMMITTED_PUBLICATION_RECOVERY=AUTHORISED" in directives &&
                "PUBLICATION_RECOVERY_REF=$ref" in directives &&
                "PUBLICATION_RECOVERY_SHA256=${request.publicationRecoverySha256}" in directives &&
                "PRODUCT_SOURCE_WRITES_ALLOWED=0" in directives &&
                "NATIVE_MODEL_INVOCATIONS_ALLOWED=0" in directives
        ) { "Committed-source publication requires its own immutable zero-source-write operator binding" }
        return deliveryJson.decodeFromString<DeliveryNativePublicationRecoveryBinding>(binding)
    }

    // Publication recovery path: checks the predecessor request, its progress and its
    // final review, then verifies the repository state before building the recovery result.
    fun publicationRecovery(
        plan: DeliveryWriterPlan,
        request: DeliveryNativeWorkerRequest,
    ): DeliveryNativePublicationRecovery? {
        // Null when the request is not a publication recovery, so a normal worker passes straight
        // through.
        val binding = publicationRecoveryBinding(request) ?: return null
        val previousText = store.readArtifact(binding.predecessorRequestRef)
        require(deliveryHash(previousText) == binding.predecessorRequestSha256)
        val previous = deliveryJson.decodeFromString<DeliveryNativeWorkerRequest>(previousText)
        // The predecessor must itself be a non-recovery request with a different id and session.
        // Every identity field, including the pinned final review ref, must carry over unchanged.
        require(
            previous.publicationRecoveryRef == null &&
                previous.id != request.id &&
                previous.workerSessionId != request.workerSessionId &&
                previous.operatorId == request.operatorId &&
                previous.planHash == request.planHash &&
                previous.grantId == request.grantId &&
                previous.ownerHandoffSha256 == request.ownerHandoffSha256 &&
                previous.modelId == request.modelId &&
                previous.sourcePaths == request.sourcePaths &&
                previous.contributionRef == request.contributionRef &&
                previous.contributionSha256 == request.contributionSha256 &&
                previous.attestedReviewRef == request.attestedReviewRef &&
                previous.attestedReviewSha256 == request.attestedReviewSha256 &&
                previous.finalReviewRef == request.finalReviewRef
        ) {
            "Publication recovery cannot change the original owner, source contribution, review or bounded workstream"
        }
        // The predecessor's admission is read through loadRequest with requireActive false, so it
        // is checked against the grant retained in the owner receipt. The grant hash is compared
        // with the active grant explicitly below.
        val priorAdmission = status(plan, binding.predecessorRequestRef, false)
        val previousDirectory = directory(plan, previous)
        val progressText = store.readArtifact("$previousDirectory/progress.json")
        require(deliveryHash(progressText) == binding.predecessorProgressSha256)
        val progress = deliveryJson.decodeFromString<DeliveryNativeWorkerProgress>(progressText)
        verify(
            deliveryJson.encodeToString(progress.copy(signature = null)),
            progress.signature,
        )
        // The predecessor must have ended and must have been admitted under the same owner and the
        // current grant. It must have stopped in COMMITTED_AWAITING_EXACT_NATIVE_CHECKS at the
        // bound commit, and the plan's turn-0 release artifact must not exist yet.
        require(
            !DeliveryWriterHandoff.identityAlive(priorAdmission.ready.worker) &&
                priorAdmission.ready.owner == checkNotNull(handoffs.receipt(plan)).receiver &&
                priorAdmission.ready.grantSha256 == deliveryHash(deliveryJson.encodeToString(activeGrant(plan))) &&
                progress.worker == priorAdmission.ready.worker &&
                progress.admissionSha256 == deliveryHash(deliveryJson.encodeToString(priorAdmission)) &&
                progress.phase == "COMMITTED_AWAITING_EXACT_NATIVE_CHECKS" &&
                progress.sourceCommit == binding.sourceCommit &&
                !store.artifactExists(DeliverySerializedWriters.releaseRef(plan, 0))
        ) {
            "Only the genuine ended committed worker beneath the same unreleased parent may resume publication"
        }
        // finalReviewRequest re-validates the pending request, including each validation
        // artifact's hash and zero exit code.
        val pending = finalReviewRequest(plan, previous, priorAdmission)
        val reviewText = store.readArtifact(checkNotNull(request.finalReviewRef))
        val finalAdmissionText = store.readArtifact("$previousDirectory/final-review-admission.json")
        val finalAdmission = deliveryJson.decodeFromString<DeliveryNativeFinalReviewAdmission>(finalAdmissionText)
        verify(
            deliveryJson.encodeToString(finalAdmission.copy(signature = null)),
            finalAdmission.signature,
        )
        // The request, admission and review texts must all hash to the binding's values. The
        // signed admission must point at the pending request, this request's final review ref and
        // the same operator.
        require(
            deliveryHash(store.readArtifact("$previousDirectory/final-review-request.json")) ==
                binding.finalReviewRequestSha256 &&
                deliveryHash(finalAdmissionText) == binding.finalReviewAdmissionSha256 &&
                deliveryHash(reviewText) == binding.finalReviewSha256 &&
                finalAdmission.requestSha256 == deliveryHash(deliveryJson.encodeToString(pending)) &&
                finalAdmission.reviewRef == request.finalReviewRef &&
                finalAdmission.reviewSha256 == binding.finalReviewSha256 &&
                finalAdmission.operatorId == request.operatorId
        ) {
            "Publication recovery cannot invent, replace or reinterpret the genuine final source review"
        }
        // These are the current bounded file contents of the worktree, which must still match what
        // the final review approved.
        val sources = boundedSources(
            request,
            Path.of(activeGrant(plan).worktree),
            store.ownershipBoundary,
        )
        val review = deliveryJson.decodeFromString<DeliveryNativeAttestedReview>(reviewText)
        // Validating the final review again recomputes the security-review proposal. Publication
        // only proceeds on an APPROVE verdict with no findings.
        val accepted = validateFinalReview(plan, previous, review, pending, sources)
        require(accepted.verdict == "APPROVE" && accepted.findings.isEmpty())
        // There is one check receipt ref per check of the first turn. The binding must list
        // exactly these refs, so a missing or extra receipt fails.
        val expectedRefs = plan.turns.first().checks.indices.map {
            DeliverySerializedWriters.checkRef(plan, 0, it)
        }
        require(binding.checkReceiptHashes.keys == expectedRefs.toSet())
        // For each receipt the stored hash, signature, grant, index, success and exact commit and
        // tree are checked. The command evidence it points at must also still hash as recorded.
        // Receipts are returned in check order.
        val checks = expectedRefs.mapIndexed { index, checkRef ->
            val retained = store.readArtifact(checkRef)
            require(deliveryHash(retained) == binding.checkReceiptHashes[checkRef])
            val receipt = deliveryJson.decodeFromString<DeliveryWriterCheckReceipt>(retained)
            verify(
                deliveryJson.encodeToString(receipt.copy(signature = null)),
                receipt.signature,
            )
            requireCommittedPublicationCheck(
                request.grantId,
                binding,
                index,
                plan.turns.first().checks[index],
                receipt,
            )
            require(deliveryHash(store.readArtifact(receipt.artifactRef)) == receipt.artifactSha256) {
                "Exact committed-source command evidence changed"
            }
            receipt
        }
        // The original push receipt must be exactly these three entries naming the bound commit.
        // Any extra or missing key fails the map equality.
        val pushText = store.readArtifact("$previousDirectory/push-SUCCEEDED.json")
        val push = deliveryJson.decodeFromString<Map<String, String>>(pushText)
        require(
            deliveryHash(pushText) == binding.pushReceiptSha256 &&
                push == mapOf(
                    "action" to "PUSH_FEATURE_BRANCH",
                    "disposition" to "SUCCEEDED",
                    "receipt" to binding.sourceCommit,
                )
        ) {
            "A real original push receipt is required; it is not a substitute for fresh remote HEAD observation"
        }
        val grant = activeGrant(plan)
        // Git itself resolves the index path, and that path must lie inside the store's ownership
        // boundary. The native output marker must lie inside it too.
        val index = store.ownershipBoundary.requireOwned(
            Path.of(git(grant, "rev-parse", "--path-format=absolute", "--git-path", "index")),
        )
        val marker = store.ownershipBoundary.requireOwned(
            Path.of(grant.worktree).resolve("apps/mobile/.cxx/.gitignore"),
        )
        // HEAD must be exactly one commit on top of the grant's starting commit: HEAD^ is the
        // start, and start..HEAD lists only the bound commit. The branch, the clean status, the
        // index bytes and the marker file must all match the binding; the marker must be a regular
        // non-link file whose first line names the output receipt. The commit's changed names,
        // read NUL-separated without rename detection, must equal the request's path set.
        require(
            git(grant, "rev-parse", "HEAD") == binding.sourceCommit &&
                git(grant, "rev-parse", "HEAD^{tree}") == binding.sourceTree &&
                git(grant, "rev-parse", "HEAD^") == grant.startingCommit &&
                git(grant, "rev-list", "${grant.startingCommit}..HEAD") == binding.sourceCommit &&
                git(grant, "branch", "--show-current") == grant.turn.branch &&
                sourceStatus(grant).isBlank() &&
                GitService.fileSha256(index.toFile()) == binding.indexSha256 &&
                Files.isRegularFile(marker, LinkOption.NOFOLLOW_LINKS) &&
                GitService.fileSha256(marker.toFile()) == binding.outputMarkerSha256 &&
                Files.readString(marker).lineSequence().first() ==
                "# COLTER_NATIVE_OUTPUT_RECEIPT=${binding.outputReceiptRef}" &&
                deliveryHash(store.readArtifact(binding.outputReceiptRef)) == binding.outputReceiptSha256 &&
                git(
                    grant,
                    "diff-tree",
                    "--no-commit-id",
                    "--name-only",
                    "--no-renames",
                    "-r",
                    "-z",
                    binding.sourceCommit,
                ).split('\u0000').filter(String::isNotBlank).toSet() == request.sourcePaths.toSet() &&
                sourceHashes(sources) == pending.sourceHashes &&
                pending.sourceCommit == grant.startingCommit
        ) {
            "Recovery must preserve the exact clean reviewed five-file commit, current index and owned generated-output boundary"
        }
        // The returned checks are the verified receipts, in check order.
        return DeliveryNativePublicationRecovery(binding, checks)
    }

  /**
   * Collects model invocations from every worker directory under the plan, regardless of grant. An
   * absent workers directory means there is no history, while a present one must be a real
   * directory and not a symlink.
   */
  private fun priorInvocations(
    plan: DeliveryWriterPlan,
    request: DeliveryNativeWorkerRequest,
  ): List<DeliveryNativeModelInvocation> {
    val base = store.ownershipBoundary.sourcePath(
      store.root,
      DeliverySerializedWriters.directory(plan) + "/workers",
    )
    if (!Files.exists(base, LinkOption.NOFOLLOW_LINKS)) {
      return emptyList()
    }
    require(
      Files.isDirectory(base, LinkOption.NOFOLLOW_LINKS) &&
        !Files.isSymbolicLink(base),
    )
    val result = mutableListOf<DeliveryNativeModelInvocation>()
    Files.list(base).use { directories ->
      directories.forEach { path ->
        recordPriorInvocation(plan, request, result, path)
      }
    }
    return result
  }

  /** Adds every model invocation retained in one worker directory, in a stable order. */
  private fun recordPriorInvocation(
    plan: DeliveryWriterPlan,
    request: DeliveryNativeWorkerRequest,
    result: MutableList<DeliveryNativeModelInvocation>,
    path: java.nio.file.Path,
  ) {
    // Every entry under workers must be a real directory; a stray file or symlink aborts the whole
    // accounting.
    require(Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(path)) {
      "A worker record must be an owned directory"
    }
    Files.list(path).use { entries ->
      entries.filter { Regex("model-[0-9]+-[A-Z_]+\\.json").matches(it.fileName.toString()) }.sorted().forEach {
        val invocation = deliveryJson.decodeFromString(
          DeliveryNativeModelInvocation.serializer(),
          store.readArtifact("${DeliverySerializedWriters.directory(plan)}/workers/${path.fileName}/${it.fileName}"),
        )
        // Every delegated call draws on the plan's one approved model allowance.
        require(invocation.modelId == request.modelId) { "A prior invocation used another model" }
        result += invocation
      }
    }
  }

  /**
   * Charges a prospective model call of the given input and output tokens. Attested-review
   * requests are rejected first. Otherwise the call is added to all prior charged totals and
   * compared with the approved budget.
   */
  fun requireInvocationAllowance(
    plan: DeliveryWriterPlan,
    request: DeliveryNativeWorkerRequest,
    input: Long,
    output: Long,
  ) {
    requireOnlineModels(request)
    requireCumulativeAllowance(
      priorInvocations(plan, request),
      approvedBudget(request),
      input,
      output,
    )
  }

  /**
   * Checks that the admitted checkout is the right starting point for any contribution and that an
   * existing review covers the sources the worker will hold. It does nothing when there is no
   * contribution. Three exclusive cases are tried in order: publication recovery, then applied
   * recovery, then a fresh contribution.
   */
  private fun requireContributionBaseline(
    plan: DeliveryWriterPlan,
    request: DeliveryNativeWorkerRequest,
    snapshot: Map<String, String>,
  ) {
    val value = contribution(plan, request) ?: return
    val path = java.nio.file.Path.of(activeGrant(plan).worktree)
    val source = boundedSources(request, path, store.ownershipBoundary)
    // A publication recovery accepts only the clean committed state: the HEAD and index hash from
    // the binding, and zero dirty paths.
    publicationRecovery(plan, request)?.let { recovery ->
      require(
        snapshot["head"] == recovery.binding.sourceCommit &&
          snapshot["indexSha256"] == recovery.binding.indexSha256 &&
          snapshot["dirtyPathCount"] == "0",
      ) {
        "Publication-only recovery cannot absorb new source, index or checkout state"
      }
      return
    }
    // Outside publication recovery HEAD has not moved yet, so it must equal the contribution's
    // starting commit.
    require(value.startingCommit == snapshot["head"]) {
      "Contributed source must bind the actual admitted starting commit"
    }
    // Applied recovery: the contributed bytes are already present in the worktree as uncommitted
    // changes.
    appliedRecovery(plan, request)?.let { recovery ->
      val review = checkNotNull(initialReview(plan, request))
      val outputs = generatedOutputs(plan, request)
      // If generated outputs exist, every catalogue field must appear in the snapshot with the
      // same value. If not, the snapshot must carry no sourceDirtyPathCount, so catalogue metadata
      // cannot be claimed without a catalogue.
      require(outputs?.snapshotFields()?.all { (key, value) -> snapshot[key] == value } ?: (snapshot["sourceDirtyPathCount"] == null)) {
        "Generated output metadata must match the actual complete acknowledged output catalogue"
      }
      // Source dirtiness is taken from the catalogue when one exists, because generated build
      // files would otherwise inflate git's dirty list.
      val sourceDirtyPaths = outputs?.sourceDirtyPaths
        ?: GitService.dirtyPaths(sourceStatus(activeGrant(plan)))
      requireAppliedRecoveryState(request, value, review, recovery, snapshot, source, sourceDirtyPaths)
      // The initial review proposal is materialized against the current sources for its checks
      // only; the result is discarded.
      materialize(request, WorkerRole.EVIDENCE_REVIEWER, review.proposal, source)
      return
    }
    // Fresh contribution: the contribution becomes a builder proposal. The initial review must
    // then match the sources as they will look once its changes are applied.
    val proposal = contributionProposal(request, value, source)
    initialReview(plan, request)?.let { review ->
      requireReviewSources(
        request,
        review,
        projectedSources(source, proposal.applicableChanges()),
      )
      materialize(request, WorkerRole.EVIDENCE_REVIEWER, review.proposal, source)
    }
  }

  /**
   * Porcelain v1 status with NUL separators, listing every untracked file, limited to the worktree
   * and excluding one top-level observation tree under vault. An empty result means the checkout
   * is clean.
   */
  private fun sourceStatus(grant: DeliveryWriterGrant): String = git(
    grant,
    "status",
    "--porcelain=v1",
    "-z",
    "--untracked-files=all",
    "--",
    ".",
    ":(top,exclude)vault/Products/Nettstay/Observe/**",
  )

  /**
   * Captures the catalogue of generated native build outputs under apps/mobile/.cxx, or returns
   * null when capture yields none. Dirty paths there are refused unless the request is a reviewed
   * recovery whose authorisation holds the preparation directive as an exact line. A captured
   * catalogue must also be covered by that authorisation.
   */
  private fun generatedOutputs(
    plan: DeliveryWriterPlan,
    request: DeliveryNativeWorkerRequest,
  ): DeliveryNativeOutputCatalogue? {
    val grant = activeGrant(plan)
    val status = sourceStatus(grant)
    val authority = store.readArtifact(request.authorisationRef)
    // Both the directory itself and anything below it count. A sibling such as apps/mobile/.cxxfoo
    // does not.
    val nativeDirty = GitService.dirtyPaths(status).any {
      it == "apps/mobile/.cxx" ||
        it.startsWith("apps/mobile/.cxx/")
    }
    // Dirty native build outputs are only accepted on a reviewed recovery with explicit authority.
    if (nativeDirty) {
      require(
        request.recoveryRequestRef != null &&
          request.attestedReviewRef != null &&
          authority.lineSequence().any {
            it == "NATIVE_MOBILE_GENERATED_OUTPUT_PREPARATION=AUTHORISED"
          },
      ) {
        "Existing native build outputs require explicit hash-bound preservation authority"
      }
    }
    val path = java.nio.file.Path.of(grant.worktree)
    return DeliveryNativeGeneratedOutputs.capture(
      store,
      path,
      status,
      git(grant, "ls-files", "--cached", "-z", "--", "apps/mobile/.cxx"),
    )?.also { catalogue -> DeliveryNativeGeneratedOutputs.requireAuthority(store, authority, catalogue) }
  }

  /**
   * Combines the handoff snapshot of the active grant with the catalogue's fields. When outputs
   * exist, the handoff's dirty count must equal source dirty paths plus untracked generated paths,
   * for example 2 + 3 = 5, so no dirty path goes unaccounted for.
   */
  private fun workerSnapshot(
    plan: DeliveryWriterPlan,
    request: DeliveryNativeWorkerRequest,
  ): Map<String, String> {
    val outputs = generatedOutputs(plan, request)
    val original = handoffs.snapshot(plan, activeGrant(plan), true)
    return if (outputs == null) original else {
      require(original["dirtyPathCount"] == (outputs.sourceDirtyPaths.size + outputs.untrackedPaths.size).toString())
      original + outputs.snapshotFields()
    }
  }

  /**
   * Runs only when some check of the grant's turn invokes the :apps:mobile:assembleDebug task. The
   * caller is re-verified after the execution guard. Preparation receives a callback that confirms
   * the whole admitted snapshot is unchanged and then recaptures the catalogue.
   */
  fun prepareGeneratedOutputs(
    plan: DeliveryWriterPlan,
    request: DeliveryNativeWorkerRequest,
    admission: DeliveryNativeWorkerAdmission,
    executionGuard: () -> Unit,
  ) {
    val grant = activeGrant(plan)
    if (grant.turn.checks.none { ":apps:mobile:assembleDebug" in it.command }) {
      return
    }
    executionGuard()
    requireCaller(plan, grant, admission)
    val catalogue = generatedOutputs(plan, request)
    val source = boundedSources(request, java.nio.file.Path.of(grant.worktree), store.ownershipBoundary)
    DeliveryNativeGeneratedOutputs.prepare(
      store,
      java.nio.file.Path.of(grant.worktree),
      directory(plan, request),
      catalogue,
      git(grant, "ls-files", "--cached", "-z", "--", "apps/mobile/.cxx"),
      executionGuard,
    ) {
      require(workerSnapshot(plan, request) == admission.ready.snapshot) {
        "Output preparation must preserve the complete acknowledged checkout and raw index"
      }
      generatedOutputs(plan, request)
    }?.let { ref ->
      require(source == boundedSources(request, java.nio.file.Path.of(grant.worktree), store.ownershipBoundary))
      val after = handoffs.snapshot(plan, grant, true)
      require(
        after["head"] == admission.ready.snapshot["head"] &&
          after["indexSha256"] == admission.ready.snapshot["indexSha256"],
      )
      requireContributionBaseline(plan, request, after)
      progress(
        plan,
        request,
        admission,
        "GENERATED_NATIVE_OUTPUTS_DURABLY_PRESERVED",
        after.getValue("head"),
        deliveryHash(deliveryJson.encodeToString(source)),
        listOf(ref),
      )
    }
  }

  /**
   * Worker-side admission flow, run inside the worker process itself, where order matters. Request
   * validation, the operator and runtime checks and the model allowance all come before any file
   * is written. The single-use ready record is then signed and saved, the worker waits for the
   * parent's admission, and only then is control handed to execute.
   */
  suspend fun receive(
    plan: DeliveryWriterPlan,
    requestRef: String,
    execute: suspend (DeliveryNativeWorkerRequest, DeliveryNativeWorkerAdmission) -> DeliveryWriterRelease
  ): DeliveryWriterRelease {
    val request = loadRequest(plan, requestRef)
    requireOperator(request.operatorId)
    require(runtimeHash() == request.workerRuntimeSha256) {
      "The worker must run its exact admitted native image"
    }
    requireReadyAllowance(plan, request)
    val directory = directory(plan, request)
    val readyRef = "$directory/ready.json"
    // ready.json is never overwritten here, so each request can be received only once.
    require(!store.artifactExists(readyRef)) { "A worker invitation is single-use; preserve its history" }
    val grant = activeGrant(plan)
    val snapshot = workerSnapshot(plan, request)
    // A fresh worker must start from a clean checkout. Recovery requests may carry preserved dirty
    // source, which requireContributionBaseline then checks in detail.
    if (request.recoveryRequestRef == null) {
      require(snapshot["dirtyPathCount"] == "0") {
        "Worker admission cannot absorb existing uncommitted source or index changes"
      }
    }
    requireContributionBaseline(plan, request, snapshot)
    // The identity records the pid, the process start instant and the runtime hash. Because pids
    // can be reused, the start instant lets requireCaller tell a later process with the same pid
    // apart.
    val process = ProcessHandle.current()
    val identity = DeliveryNativeWriterIdentity(
      request.workerSessionId,
      process.pid(),
      checkNotNull(process.info().startInstant().orElse(null)).toString(),
      runtimeHash()
    )
    // The ready record binds the request hash, the active grant hash, the owner receiver, this
    // identity and the snapshot, plus a random nonce and the creation time. It is signed over its
    // own JSON without a signature.
    val ready = DeliveryNativeWorkerReady(
      requestRef,
      deliveryHash(store.readArtifact(requestRef)),
      deliveryHash(deliveryJson.encodeToString(DeliveryWriterGrant.serializer(), grant)),
      handoffs.validateNativeGrant(plan, grant).receiver,
      identity,
      snapshot,
      UUID.randomUUID().toString(),
      deliveryNow()
    ).let { it.copy(signature = sign(deliveryJson.encodeToString(DeliveryNativeWorkerReady.serializer(), it))) }
    store.saveArtifact(readyRef, deliveryJson.encodeToString(DeliveryNativeWorkerReady.serializer(), ready))
    // Attested-review workers write down their charged history: the upper-bound totals, the
    // original ceilings and any overage. For example, a charged output of 9000 against an 8000
    // ceiling records 1000. No new reservation is created.
    if (request.attestedReviewRef != null) {
      val historical = priorInvocations(plan, request)
      val (input, output) = chargedTotals(historical)
      val original = approvedBudget(request)
      val accountingRef = "$directory/native-model-accounting.json"
      store.saveArtifact(accountingRef, deliveryJson.encodeToString(MapSerializer(String.serializer(), String.serializer()), mapOf(
        "chargedInputUpperBound" to input.toString(),
        "chargedOutputUpperBound" to output.toString(),
        "originalInputCeiling" to original.maxInputTokens.toString(),
        "originalOutputCeiling" to original.maxOutputTokens.toString(),
        "historicalOutputReservationOverage" to maxOf(0L, output - original.maxOutputTokens).toString(),
        "nativeModelInvocationsAllowed" to "0",
        "newReservationsCreated" to "0",
        "historicalChargesRefunded" to "false",
        "reviewMode" to "IMMUTABLE_INDEPENDENT_REVIEW_INPUT"
      )))
    }
    // This stdout line announces readiness and gives the parent the pid and the worker directory.
    println("NATIVE_MOBILE_WORKER_READY=${identity.pid}:$directory")
    // Wait up to 15 minutes for the parent to write the signed admission.
    val started = System.nanoTime()
    while (true) {
      // 15 * 60_000_000_000 ns is 900 seconds, the same window admit allows between the ready
      // record's creation and the admission.
      if (System.nanoTime() - started >= 15 * 60_000_000_000L) throw DeliveryGate(
        DeliveryState.WAITING_FOR_RESOURCE,
        "The exact native Mobile worker did not receive its signed admission"
      )
      // Each poll runs the store's controls and aborts if the parent's grant has changed. Polls
      // are 500 ms apart.
      store.controls()
      require(activeGrant(plan) == grant) { "The parent writer changed while its worker awaited admission" }
      if (store.artifactExists("$directory/admission.json")) break
      delay(500)
    }
    // The admission is re-verified through status. Both the ready record and a fresh snapshot must
    // then equal what was signed before waiting.
    val admission = status(plan, requestRef)
    require(admission.ready == ready && workerSnapshot(plan, request) == snapshot) {
      "Worker acknowledgement must preserve the admitted checkout and raw index"
    }
    requireCaller(plan, grant, admission)
    // ACKNOWLEDGED progress records the snapshot's head and working tree hash, with no artifacts.
    progress(
      plan,
      request,
      admission,
      "ACKNOWLEDGED",
      snapshot.getValue("head"),
      snapshot.getValue("workingTreeSha256"),
      emptyList()
    )
    println("NATIVE_MOBILE_WORKER_ACKNOWLEDGED=${identity.pid}")
    return execute(request, admission)
  }

  /**
   * Parent-side counterpart of receive, which signs and stores the worker's admission exactly
   * once. The ready record must verify, name this request, and match the worker's session and
   * runtime. It must belong to a still-live process and bind the current owner and grant. It must
   * be 0 to 900 seconds old, so a future timestamp fails as well, and it must describe the current
   * checkout.
   */
  fun admit(plan: DeliveryWriterPlan, requestRef: String): DeliveryNativeWorkerAdmission {
    val request = loadRequest(plan, requestRef)
    requireOperator(request.operatorId)
    requireReadyAllowance(plan, request)
    val directory = directory(plan, request)
    require(!store.artifactExists("$directory/admission.json")) {
      "Worker admission cannot be replaced or replayed"
    }
    val ready = deliveryJson.decodeFromString<DeliveryNativeWorkerReady>(
      store.readArtifact("$directory/ready.json")
    )
    verify(
      deliveryJson.encodeToString(DeliveryNativeWorkerReady.serializer(), ready.copy(signature = null)),
      ready.signature
    )
    val grant = activeGrant(plan)
    require(
      ready.requestRef == requestRef &&
        ready.requestSha256 == deliveryHash(store.readArtifact(requestRef)) &&
        ready.worker.sessionId == request.workerSessionId &&
        ready.worker.runtimeSha256 == request.workerRuntimeSha256 &&
        DeliveryWriterHandoff.identityAlive(ready.worker) &&
        ready.owner == handoffs.validateNativeGrant(plan, grant).receiver &&
        ready.grantSha256 == deliveryHash(deliveryJson.encodeToString(DeliveryWriterGrant.serializer(), grant)) &&
        Duration.between(Instant.parse(ready.createdAt), Instant.now()).seconds in 0..900 &&
        workerSnapshot(plan, request) == ready.snapshot
    ) {
      "Only the real live worker invitation and unchanged parent-owned source may be admitted"
    }
    requireContributionBaseline(plan, request, ready.snapshot)
    // The admission carries the hash of the ready record, the record itself, the operator and the
    // parent's own pid.
    val admission = DeliveryNativeWorkerAdmission(
      deliveryHash(deliveryJson.encodeToString(DeliveryNativeWorkerReady.serializer(), ready)),
      ready,
      request.operatorId,
      ProcessHandle.current().pid(),
      deliveryNow()
    ).let { it.copy(signature = sign(deliveryJson.encodeToString(DeliveryNativeWorkerAdmission.serializer(), it))) }
    store.saveArtifact(
      "$directory/admission.json",
      deliveryJson.encodeToString(DeliveryNativeWorkerAdmission.serializer(), admission)
    )
    return admission
  }

  /**
   * Reads and verifies a worker's admission, including both signatures, the operator, the request
   * ref and hash, the ready record hash, the session and the runtime. It throws when the admission
   * artifact is absent or has been rebound. requireActive is passed straight to loadRequest.
   */
  fun status(
    plan: DeliveryWriterPlan,
    requestRef: String,
    requireActive: Boolean = true
  ): DeliveryNativeWorkerAdmission {
    val request = loadRequest(plan, requestRef, requireActive)
    val admission = deliveryJson.decodeFromString<DeliveryNativeWorkerAdmission>(
      store.readArtifact("${directory(plan, request)}/admission.json")
    )
    verify(
      deliveryJson.encodeToString(
        DeliveryNativeWorkerAdmission.serializer(),
        admission.copy(signature = null)
      ),
      admission.signature
    )
    verify(
      deliveryJson.encodeToString(DeliveryNativeWorkerReady.serializer(), admission.ready.copy(signature = null)),
      admission.ready.signature
    )
    require(
      admission.operatorId == request.operatorId &&
        admission.ready.requestRef == requestRef &&
        admission.ready.requestSha256 == deliveryHash(store.readArtifact(requestRef)) &&
        admission.readySha256 == deliveryHash(
          deliveryJson.encodeToString(DeliveryNativeWorkerReady.serializer(), admission.ready)
        ) &&
        admission.ready.worker.sessionId == request.workerSessionId &&
        admission.ready.worker.runtimeSha256 == request.workerRuntimeSha256
    ) { "The signed worker admission was rebound" }
    return admission
  }

    /**
     * Confirms that the caller is the admitted worker itself. The admission must still equal the
     * stored one, and the grant must be unchanged and still owned by the same receiver. This
     * process's pid, start instant and runtime hash must match the ready identity, and finally the
     * handoff's opaque references are verified.
     */
    fun requireCaller(plan: DeliveryWriterPlan, grant: DeliveryWriterGrant, admission: DeliveryNativeWorkerAdmission) {
        val current = status(plan, admission.ready.requestRef)
        val process = ProcessHandle.current()
        require(current == admission &&
            grant == activeGrant(plan) &&
            admission.ready.grantSha256 == deliveryHash(deliveryJson.encodeToString(DeliveryWriterGrant.serializer(), grant)) &&
            admission.ready.owner == handoffs.validateNativeGrant(plan, grant).receiver &&
            admission.ready.worker.pid == process.pid() &&
            admission.ready.worker.startedAt == process.info().startInstant().orElse(null)?.toString() &&
            admission.ready.worker.runtimeSha256 == runtimeHash(),
        ) { "Only the exact admitted worker process may act beneath this still-live parent writer" }
        handoffs.verifyOpaqueReferences(plan)
    }

    /**
     * Worker-side wait for the independent final review after validation. The remaining time may
     * not exceed the request's time budget, and the validation refs must be exactly the turn's
     * precommit artifacts, each unchanged with exit code 0. A signed request is written once and
     * the worker then polls every second under the timeout. On expiry it records deadline progress
     * and throws a WAITING_FOR_RESOURCE gate.
     */
    suspend fun awaitFinalReview(
        plan: DeliveryWriterPlan,
        request: DeliveryNativeWorkerRequest,
        admission: DeliveryNativeWorkerAdmission,
        source: List<DeliverySourceChange>,
        validations: Map<String, String>,
        timeoutMs: Long,
    ): DeliveryWorkerProposal {
        requireCaller(plan, activeGrant(plan), admission)
        requireExecutionTime(timeoutMs, request.budget.timeBudgetMs)
        val initial = checkNotNull(initialReview(plan, request))
        requireReviewSources(request, initial, source)
        require(validations.keys == validationRefs(plan, request) && validations.all { (ref, hash) ->
            deliveryHash(store.readArtifact(ref)) == hash &&
                deliveryJson.decodeFromString(DeliveryWriterValidationResult.serializer(), store.readArtifact(ref))
                    .output.exitCode == 0
        }) { "Final review requires the actual complete successful native validation artifacts" }
        val ref = "${directory(plan, request)}/final-review-request.json"
        require(!store.artifactExists(ref)) { "A post-validation review request cannot replace earlier evidence" }
        val waitingAdmissionSha256 = deliveryHash(deliveryJson.encodeToString(DeliveryNativeWorkerAdmission.serializer(), admission))
        val worker = admission.ready.worker
        // The request binds the admission hash, the worker, the current HEAD, the sorted source
        // hashes and the validation artifacts.
        val unsigned = DeliveryNativeFinalReviewRequest(waitingAdmissionSha256, worker, git(activeGrant(plan), "rev-parse", "HEAD"), sourceHashes(source), validations, deliveryNow())
        // HEAD must still equal the admitted snapshot's head, so no commit can slip in during
        // validation.
        require(unsigned.sourceCommit == admission.ready.snapshot["head"]) { "A post-validation source review cannot absorb an unexpected intervening commit" }
        val signed = unsigned.copy(signature = sign(deliveryJson.encodeToString(DeliveryNativeFinalReviewRequest.serializer(), unsigned)))
        store.saveArtifact(ref, deliveryJson.encodeToString(DeliveryNativeFinalReviewRequest.serializer(), signed))
        progress(plan, request, admission, "WAITING_FOR_INDEPENDENT_FINAL_REVIEW", unsigned.sourceCommit, deliveryHash(deliveryJson.encodeToString(ListSerializer(DeliverySourceChange.serializer()), source)), validations.keys.toList() + ref)
        // This stdout line gives the operator the request ref and the pre-bound final review ref.
        println("NATIVE_MOBILE_FINAL_REVIEW_REQUIRED=$ref;INPUT=${request.finalReviewRef}")
        try {
            withTimeout(timeoutMs) {
                // Wait until the operator has admitted the independent final review.
                while (!store.artifactExists("${directory(plan, request)}/final-review-admission.json")) {
                    // Each poll re-runs requireCaller, so a changed grant or a rebound admission
                    // ends the wait with an error rather than a timeout.
                    requireCaller(plan, activeGrant(plan), admission)
                    delay(1_000)
                }
            }
        } catch (_: TimeoutCancellationException) {
            progress(plan, request, admission, "FINAL_REVIEW_DEADLINE_EXPIRED_SOURCE_PRESERVED", unsigned.sourceCommit, deliveryHash(deliveryJson.encodeToString(ListSerializer(DeliverySourceChange.serializer()), source)), validations.keys.toList() + ref)
            throw DeliveryGate(DeliveryState.WAITING_FOR_RESOURCE, "Independent final review did not arrive within the finite deadline; source, evidence and parent ownership remain preserved")
        }
        return finalReview(plan, request, admission, source)
    }

    /**
     * Operator-side admission of the final review. The review ref must be the one pinned in the
     * request, and the request must carry an attested review. The worker must still be alive, and
     * the worktree sources and HEAD must equal the pending request. The review is validated before
     * the single-use admission is signed and saved.
     */
    fun admitFinalReview(plan: DeliveryWriterPlan, requestRef: String, reviewRef: String): DeliveryNativeFinalReviewAdmission {
        val request = loadRequest(plan, requestRef)
        requireOperator(request.operatorId)
        require(request.finalReviewRef == reviewRef && request.attestedReviewRef != null)
        val admission = status(plan, requestRef)
        require(DeliveryWriterHandoff.identityAlive(admission.ready.worker)) { "Only the actual live awaiting worker may receive final review" }
        val pending = finalReviewRequest(plan, request, admission)
        val actual = boundedSources(request, Path.of(activeGrant(plan).worktree), store.ownershipBoundary)
        require(sourceHashes(actual) == pending.sourceHashes && git(activeGrant(plan), "rev-parse", "HEAD") == pending.sourceCommit) { "Final review admission cannot approve changed or already replaced tested source" }
        val review = deliveryJson.decodeFromString(DeliveryNativeAttestedReview.serializer(), store.readArtifact(reviewRef))
        validateFinalReview(plan, request, review, pending, actual)
        val ref = "${directory(plan, request)}/final-review-admission.json"
        require(!store.artifactExists(ref)) { "Final review admission is immutable and single-use" }
        val unsigned = DeliveryNativeFinalReviewAdmission(deliveryHash(deliveryJson.encodeToString(DeliveryNativeFinalReviewRequest.serializer(), pending)), reviewRef, deliveryHash(store.readArtifact(reviewRef)), request.operatorId, ProcessHandle.current().pid(), deliveryNow())
        return unsigned.copy(signature = sign(deliveryJson.encodeToString(DeliveryNativeFinalReviewAdmission.serializer(), unsigned))).also {
            store.saveArtifact(ref, deliveryJson.encodeToString(DeliveryNativeFinalReviewAdmission.serializer(), it))
        }
    }

    /**
     * Worker-side read of the admitted final review. It verifies that the signed admission binds
     * the pending request, the operator and the review ref, and that the review text is unchanged.
     * It then revalidates the review against the current sources.
     */
    fun finalReview(
        plan: DeliveryWriterPlan,
        request: DeliveryNativeWorkerRequest,
        admission: DeliveryNativeWorkerAdmission,
        source: List<DeliverySourceChange>,
    ): DeliveryWorkerProposal {
        requireCaller(plan, activeGrant(plan), admission)
        val pending = finalReviewRequest(plan, request, admission)
        val admitted = deliveryJson.decodeFromString(DeliveryNativeFinalReviewAdmission.serializer(), store.readArtifact("${directory(plan, request)}/final-review-admission.json"))
        verify(deliveryJson.encodeToString(DeliveryNativeFinalReviewAdmission.serializer(), admitted.copy(signature = null)), admitted.signature)
        require(admitted.requestSha256 == deliveryHash(deliveryJson.encodeToString(DeliveryNativeFinalReviewRequest.serializer(), pending)) &&
            admitted.operatorId == request.operatorId &&
            admitted.reviewRef == request.finalReviewRef &&
            admitted.reviewSha256 == deliveryHash(store.readArtifact(admitted.reviewRef))
        ) { "Signed final review cannot be rebound or replaced" }
        val review = deliveryJson.decodeFromString(DeliveryNativeAttestedReview.serializer(), store.readArtifact(admitted.reviewRef))
        return validateFinalReview(plan, request, review, pending, source)
    }

    /** Loads the signed final review request and checks it binds the admitted worker and every successful native check. */
    private fun finalReviewRequest(
        plan: DeliveryWriterPlan,
        request: DeliveryNativeWorkerRequest,
        admission: DeliveryNativeWorkerAdmission,
    ): DeliveryNativeFinalReviewRequest {
        // Checks the signature, the admission hash, the worker, and every validation artifact's
        // hash and zero exit code.
        val value = deliveryJson.decodeFromString<DeliveryNativeFinalReviewRequest>(
            store.readArtifact("${directory(plan, request)}/final-review-request.json"),
        )
        verify(deliveryJson.encodeToString(value.copy(signature = null)), value.signature)
        require(value.admissionSha256 == deliveryHash(deliveryJson.encodeToString(admission)) &&
            value.worker == admission.ready.worker &&
            value.validationArtifacts.keys == validationRefs(plan, request) &&
            value.validationArtifacts.all { (ref, hash) ->
                deliveryHash(store.readArtifact(ref)) == hash &&
                    deliveryJson.decodeFromString<DeliveryWriterValidationResult>(
                        store.readArtifact(ref),
                    ).output.exitCode == 0
            }
        ) { "Independent final review must retain the actual admitted worker and complete native validation" }
        return value
    }

    /** Admits a native security review only for the exact plan, source, and checks under current review. */
    private fun validateFinalReview(
        plan: DeliveryWriterPlan,
        request: DeliveryNativeWorkerRequest,
        review: DeliveryNativeAttestedReview,
        pending: DeliveryNativeFinalReviewRequest,
        source: List<DeliverySourceChange>,
    ): DeliveryWorkerProposal {
        // The final review goes through the same identity checks as the initial review. It must
        // come from the same reviewer with new evidence, act as security reviewer, and bind the
        // pending request's validations and source hashes.
        val contribution = checkNotNull(contribution(plan, request))
        requireReviewIdentity(plan, request, review, contribution)
        val first = checkNotNull(initialReview(plan, request))
        require(review.reviewerAgentId == first.reviewerAgentId &&
            review.evidenceRef != first.evidenceRef && review.proposal.role == WorkerRole.SECURITY_REVIEWER &&
            review.validationArtifacts == pending.validationArtifacts &&
            sourceHashes(source) == pending.sourceHashes
        ) { "Final review must bind the independently reviewed exact source and actual native check artifacts" }
        requireReviewSources(request, review, source)
        // Returns the security review proposal, materialized against the given sources.
        return materialize(request, WorkerRole.SECURITY_REVIEWER, review.proposal, source)
    }

    /** Enumerates the precommit artifact of every check in the active grant's turn. */
    private fun validationRefs(
        plan: DeliveryWriterPlan,
        request: DeliveryNativeWorkerRequest,
    ): Set<String> = activeGrant(plan).turn.checks.indices.map { index ->
        "${directory(plan, request)}/precommit-0-$index.json"
    }.toSet()

    /** Runs git in the grant's worktree without a pager or optional locks; fails on a non-zero exit or shell failure. */
    private fun git(grant: DeliveryWriterGrant, vararg args: String): String {
        // Each call has a 30 000 ms limit. Trailing CR and LF are trimmed so that single-value
        // outputs such as rev-parse compare directly with stored hashes.
        val directory = Path.of(grant.worktree).toFile()
        return when (
            val result = shell.run(
                directory,
                listOf("git", "--no-pager", "--no-optional-locks") + args,
                30_000L,
            )
        ) {
            is ShellExecutionBoundary.Result.Ok -> {
                // A non-zero exit throws just as a shell failure does, so callers never receive
                // partial output.
                require(result.value.exitCode == 0) { "Native review source observation failed" }
                result.value.stdoutRedacted.orEmpty().trimEnd('\r', '\n')
            }
            is ShellExecutionBoundary.Result.Failure ->
                error("Native review source observation failed: ${result.code}")
        }
    }

    /** Records signed operational progress of the admitted worker. */
    fun progress(
        plan: DeliveryWriterPlan,
        request: DeliveryNativeWorkerRequest,
        admission: DeliveryNativeWorkerAdmission,
        phase: String,
        commit: String,
        snapshot: String,
        refs: List<String>,
    ) {
        // Only the admitted worker may write progress. Each phase rewrites the same progress.json
        // ref with the admission hash, worker, phase, commit, snapshot hash and related artifact
        // refs. The record is signed over its unsigned JSON.
        requireCaller(plan, activeGrant(plan), admission)
        val unsigned = DeliveryNativeWorkerProgress(
            deliveryHash(deliveryJson.encodeToString(admission)),
            admission.ready.worker,
            phase,
            commit,
            snapshot,
            refs,
            deliveryNow(),
        )
        val reference = "${directory(plan, request)}/progress.json"
        store.saveArtifact(
            reference,
            deliveryJson.encodeToString(unsigned.copy(signature = sign(deliveryJson.encodeToString(unsigned)))),
        )
    }

    /**
     * Signing and verification both use the configured key provider and credential store. In this
     * class each signature covers a record's JSON with its signature field null.
     */
    private fun sign(payload: String): String =
        DeliveryNativeAttestation.sign(payload, keyProvider, credentials)

    private fun verify(payload: String, signature: String?) =
        DeliveryNativeAttestation.requireVerified(payload, signature, keyProvider, credentials)

    /** Rejects unowned history and collects every signed invocation charged to the same model. */
    private fun checkPriorEntry(
        plan: DeliveryWriterPlan,
        request: DeliveryNativeWorkerRequest,
        prior: MutableList<DeliveryNativeModelInvocation>,
        entry: Path,
    ) {
        require(Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(entry)) {
            "Worker invocation history cannot contain an unowned or symlinked entry"
        }
        val reference = store.root.relativize(entry).toString()
        if (!store.artifactExists("$reference/ready.json")) {
            Files.list(entry).use { children ->
                require(children.noneMatch { it.fileName.toString().startsWith("model-") }) {
                    "Prior model charges cannot be discarded with their signed worker invitation"
                }
            }
            return
        }
        val ready = deliveryJson.decodeFromString<DeliveryNativeWorkerReady>(
            store.readArtifact("$reference/ready.json"),
        )
        verify(deliveryJson.encodeToString(ready.copy(signature = null)), ready.signature)
        val priorRequestText = store.readArtifact(ready.requestRef)
        require(deliveryHash(priorRequestText) == ready.requestSha256) {
            "Prior worker request history changed"
        }
        val priorRequest = deliveryJson.decodeFromString<DeliveryNativeWorkerRequest>(priorRequestText)
        require(directory(plan, priorRequest) == reference && priorRequest.planHash == request.planHash) {
            "Prior worker history belongs to a different writer plan"
        }
        if (priorRequest.grantId != request.grantId) return
        val allowedEntry = Regex("""model-[0-2]-(BUILDER|EVIDENCE_REVIEWER|SECURITY_REVIEWER)\.json""")
        Files.list(entry).use { children ->
            children.filter { it.fileName.toString().startsWith("model-") }.forEach { child ->
                val name = child.fileName.toString()
                require(allowedEntry.matches(name))
                val invocation = deliveryJson.decodeFromString<DeliveryNativeModelInvocation>(
                    store.readArtifact("$reference/${child.fileName}"),
                )
                require(invocation.modelId == priorRequest.modelId && invocation.modelId == request.modelId) {
                    "A worker cannot hide usage through a model change"
                }
                require(name == "model-${invocation.attempt}-${invocation.role.name}.json" &&
                    invocation.attempt in 0..priorRequest.budget.retryLimit
                ) { "Recorded invocation identity differs from its original bounded attempt" }
                prior += invocation
            }
        }
    }

    /**
     * Stateless checks and helpers that the instance methods use and that need no store access of
     * their own.
     */
    internal companion object {
        /** Requires a validated, successful receipt of this grant's check at the binding's exact commit and tree; tests must have run cases. */
        fun requireCommittedPublicationCheck(
            grantId: String,
            binding: DeliveryNativePublicationRecoveryBinding,
            index: Int,
            check: DeliveryWriterCheck,
            receipt: DeliveryWriterCheckReceipt,
        ) {
            // Example: a TEST check whose receipt has exit code 0 but 0 test cases fails. Checks
            // of other kinds need no test cases.
            require(receipt.grantId == grantId && receipt.checkIndex == index && receipt.validated &&
                receipt.exitCode == 0 && receipt.sourceCommit == binding.sourceCommit &&
                receipt.sourceTree == binding.sourceTree &&
                (check.kind != "TEST" || receipt.testCases > 0L)
            ) { "Publication recovery requires the genuine complete successful exact-commit tests and builds" }
        }

        /** Review evidence decoding ignores unknown keys. */
        private fun JsonBuilder.configureReviewEvidenceJson() {
            ignoreUnknownKeys = true
        }

        /**
         * A null observation also fails, with a STATE_CONFLICT gate.
         */
        fun requireRemoteFeatureHead(expected: String, observed: String?) {
            if (observed != expected)
                throw DeliveryGate(
                    state = DeliveryState.STATE_CONFLICT,
                    message = "Safe feature push must be confirmed by the exact remote branch HEAD, not porcelain command output"
                )
        }

        /**
         * Accepts a capability call only for the two listed capabilities, and only when the
         * workflow caller, actor and tenant come from the configuration. The input must equal the
         * intent's input with the target keys added, and target values win on a clash. The
         * idempotency key must be the intent key, ":delegation:" and the first 24 characters of
         * epoch, and the correlation id must equal it.
         */
        fun matchesPublicationIntent(
            req: InvokeCapabilityRequest,
            intent: DeliveryNativePublicationIntent,
            config: DeliveryConfiguration,
            epoch: String
        ): Boolean {
            if (
                intent.capability in setOf(
                    "github.pull_requests.create",
                    "trello.cards.update"
                ) &&
                req.callerType == CallerTypeDto.WORKFLOW &&
                req.callerId == config.authority.actorId &&
                req.tenantId == config.authority.tenantId &&
                req.capabilityKey == intent.capability
            ) {
                // Board-card updates target the configured board; pull requests target one fixed
                // owner and repository pair.
                val target = if (intent.capability.startsWith("trello.")) {
                    mapOf("boardId" to config.boardId)
                } else {
                    mapOf("owner" to "example-org", "repo" to "example-repo")
                }
                return req.input == intent.input + target &&
                    req.idempotencyKey == "${intent.key}:delegation:${epoch.take(24)}" &&
                    req.correlationId == req.idempotencyKey
            }
            return false
        }

        /**
         * Exceeding the original budget is checked first and is an argument error. Otherwise, zero
         * or negative remaining time becomes a WAITING_FOR_RESOURCE gate. For example, remaining
         * 70000 with budget 60000 throws, while remaining 0 with budget 60000 gates.
         */
        fun requireExecutionTime(remainingMs: Long, maximumMs: Long) {
            require(remainingMs <= maximumMs) {
                "A native worker cannot enlarge its original finite deadline"
            }
            if (remainingMs <= 0) {
                throw DeliveryGate(
                    state = DeliveryState.WAITING_FOR_RESOURCE,
                    message = "The bounded native worker deadline expired; source, evidence and parent ownership remain preserved"
                )
            }
        }

        /**
         * The evidence must restate every field the review claims. It must also hold a non-blank
         * actual response of at most 200 000 characters.
         */
        fun requireReviewEvidence(
            review: DeliveryNativeAttestedReview,
            evidence: DeliveryNativeAttestedReviewEvidence
        ) {
            require(
                evidence.reviewerAgentId == review.reviewerAgentId &&
                    evidence.role == review.proposal.role &&
                    evidence.verdict == review.proposal.verdict &&
                    evidence.findings == review.proposal.findings &&
                    evidence.sourceHashes == review.sourceHashes &&
                    evidence.validationArtifacts == review.validationArtifacts &&
                    evidence.actualResponse.isNotBlank() &&
                    evidence.actualResponse.length <= 200_000
            ) {
                "Review metadata must match the actual independent reviewer response, role, source and " +
                    "native validation evidence"
            }
        }

        /**
         * Checks the preserved applied sources at recovery time. expected is the set of
         * contributed paths whose content differs from their beforeHash, that is, the files the
         * contribution really changes.
         */
        fun requireAppliedRecoveryState(
            request: DeliveryNativeWorkerRequest,
            contribution: DeliveryNativeSourceContribution,
            review: DeliveryNativeAttestedReview,
            recovery: DeliveryNativeAppliedRecovery,
            snapshot: Map<String, String>,
            source: List<DeliverySourceChange>,
            dirty: Set<String>
        ) {
            requireContributionSourceBounds(request, contribution)
            val expected = contribution.sources.filter { it.beforeHash != deliveryHash(it.content) }
                .map { it.path }.toSet()
            // When sourceDirtyPathCount is present, the generated untracked count must be positive
            // and the catalogue hash must be 64 lowercase hex characters. The file count must be
            // at least the generated count, and the total dirty count must equal expected plus
            // generated. For example, 2 changed files and 3 generated paths need dirtyPathCount 5.
            val generated = snapshot["nativeGeneratedUntrackedPathCount"]?.toIntOrNull()
            val sourceCount = snapshot["sourceDirtyPathCount"] ?: snapshot["dirtyPathCount"]
            val metadataComplete = if (snapshot["sourceDirtyPathCount"] == null) {
                true
            } else {
                val catalogue = snapshot["nativeGeneratedOutputCatalogueSha256"]
                generated != null &&
                    generated > 0 &&
                    catalogue != null &&
                    catalogue.matches(Regex("[0-9a-f]{64}")) &&
                    snapshot["nativeGeneratedOutputFileCount"]?.toIntOrNull()?.let { it >= generated } == true &&
                    snapshot["dirtyPathCount"]?.toIntOrNull() == expected.size + generated
            }
            require(metadataComplete) {
                "Only complete signed generated-output metadata can separate build state from source dirtiness"
            }
            // The dirty source set must be exactly the changed paths. HEAD must equal the starting
            // commit, the predecessor's admitted head and its progress commit, and the index hash
            // must match the predecessor's admission. The current source list must hash to the
            // predecessor's saved snapshot.
            require(
                request.recoveryRequestRef != null &&
                expected.isNotEmpty() &&
                dirty == expected &&
                sourceCount == expected.size.toString() &&
                snapshot["indexSha256"] == recovery.admission.ready.snapshot["indexSha256"] &&
                snapshot["head"] == contribution.startingCommit &&
                snapshot["head"] == recovery.admission.ready.snapshot["head"] &&
                snapshot["head"] == recovery.progress.sourceCommit &&
                recovery.progress.sourceSnapshotSha256 == deliveryHash(
                    deliveryJson.encodeToString(
                        ListSerializer(DeliverySourceChange.serializer()),
                        source
                    )
                )
            ) {
                "Recovery must preserve the exact already applied reviewed bytes, starting commit, " +
                    "unchanged raw index and attributable dirty paths"
            }
            requireReviewSources(request, review, source)
        }

        /**
         * Accepts only .json refs under Artifacts/NativeMobileContributions/ with no empty or ..
         * segment and no backslash. For example, Artifacts/NativeMobileContributions/a//b.json is
         * rejected because of its empty segment.
         */
        fun reviewInputRef(ref: String): Boolean =
            ref.startsWith("Artifacts/NativeMobileContributions/") &&
                ref.endsWith(".json") &&
                ref.split('/').none { it == ".." || it.isEmpty() } &&
                '\\' !in ref

        /**
         * Model calls are allowed only for requests that carry no attested review.
         */
        fun requireOnlineModels(request: DeliveryNativeWorkerRequest) {
            require(request.attestedReviewRef == null) {
                "Attested-review delivery authorises zero native model invocations, not a renewed allowance"
            }
        }

        /**
         * The map is sorted by path, so equal sets give equal maps and stable JSON for hashing.
         */
        fun sourceHashes(source: List<DeliverySourceChange>): Map<String, String> =
            source.associate { it.path to deliveryHash(it.content) }.toSortedMap()

        /**
         * Replaces each source with the change for its path and resets beforeHash to the hash of
         * the new content, so the entry describes the projected file. A path with no change, or
         * with several changes, keeps its original entry.
         */
        fun projectedSources(
            source: List<DeliverySourceChange>,
            changes: List<DeliverySourceChange>
        ): List<DeliverySourceChange> = source.map { original ->
            changes.singleOrNull { it.path == original.path }?.let {
                it.copy(beforeHash = deliveryHash(it.content))
            } ?: original
        }

        /**
         * The review must list exactly the request paths, the sources must contain no duplicate
         * paths, and each source's content hash must equal the review's entry for it. With
         * requireAll, the sources must also cover every request path.
         */
        fun requireReviewSources(
            request: DeliveryNativeWorkerRequest,
            review: DeliveryNativeAttestedReview,
            source: List<DeliverySourceChange>,
            requireAll: Boolean = true
        ) = require(
            review.sourceHashes.keys == request.sourcePaths.toSet() &&
                source.map { it.path }.distinct().size == source.size &&
                (!requireAll || source.map { it.path }.toSet() == request.sourcePaths.toSet()) &&
                source.all { review.sourceHashes[it.path] == deliveryHash(it.content) }
        ) {
            "Independent review source hashes must cover exactly the actual bounded proposed or tested files"
        }

        /**
         * Wraps the contribution as a BUILDER approval whose changes are the contributed files. It
         * is bounds-checked and then materialized against the current sources.
         */
        fun contributionProposal(
            request: DeliveryNativeWorkerRequest,
            value: DeliveryNativeSourceContribution,
            source: List<DeliverySourceChange>
        ): DeliveryWorkerProposal {
            requireContributionSourceBounds(request, value)
            val proposal = DeliveryWorkerProposal(
                role = WorkerRole.BUILDER,
                summary = "Pinned source contribution from bounded author ${value.authorAgentId}; not a model approval",
                verdict = "APPROVE",
                changes = value.sources
            )
            DeliveryWorkerRuntime.requireProposalBounds(proposal, WorkerRole.BUILDER)
            return proposal.materialize(source).also { it.applicableChanges() }
        }

        private fun requireContributionSourceBounds(
            request: DeliveryNativeWorkerRequest,
            value: DeliveryNativeSourceContribution
        ) {
            // A contribution holds between one file and as many files as the request has paths,
            // all distinct, totalling at most 200 000 UTF-8 bytes. Each file is whole non-blank
            // content with no replacements and no NUL, and its beforeHash is MISSING or 64
            // lowercase hex characters.
            require(request.contributionRef != null &&
                value.operatorId == request.operatorId &&
                value.planHash == request.planHash &&
                value.grantId == request.grantId &&
                value.sources.size in 1..request.sourcePaths.size &&
                value.sources.map { it.path }.distinct().size == value.sources.size &&
                value.sources.sumOf { it.content.toByteArray(Charsets.UTF_8).size.toLong() } <= 200_000L &&
                value.sources.all {
                    it.path in request.sourcePaths &&
                        it.replacements.isEmpty() &&
                        it.content.isNotBlank() &&
                        '\u0000' !in it.content &&
                        (it.beforeHash == "MISSING" || Regex("[0-9a-f]{64}").matches(it.beforeHash))
                }
            ) { "Contributed code is complete bounded source data, never new path or execution authority" }
        }

        /**
         * Reads each request path inside the ownership boundary. Each file must be absent, or a
         * regular non-link file of at most 200 000 bytes. All contents together may not exceed 80
         * 000 UTF-8 bytes.
         */
        fun boundedSources(
            request: DeliveryNativeWorkerRequest,
            root: Path,
            boundary: ColterPathBoundary
        ): List<DeliverySourceChange> = request.sourcePaths.map { relative ->
            val path = boundary.sourcePath(root, relative)
            val exists = Files.exists(path, LinkOption.NOFOLLOW_LINKS)
            require(!Files.isSymbolicLink(path) &&
                (!exists || (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && Files.size(path) <= 200_000L))
            ) { "A worker may read only its exact bounded regular source files" }
            val content = if (exists) Files.readString(path) else ""
            // Files that do not exist yet are marked so the worker may only create them whole
            DeliverySourceChange(relative, if (exists) deliveryHash(content) else "MISSING", content)
        }.also { files ->
            require(files.sumOf { file -> file.content.toByteArray(Charsets.UTF_8).size.toLong() } <= 80_000L)
        }

        /**
         * Adds the next call to the prior charged totals using overflow-checked arithmetic.
         * Example: prior 3000 input and 1300 output plus a next call of 1000 and 500 gives 4000
         * and 1800. With a 1500 output ceiling this throws a BLOCKED_HUMAN gate even though the
         * input fits.
         */
        fun requireCumulativeAllowance(
            prior: List<DeliveryNativeModelInvocation>,
            budget: DeliveryBudget,
            nextInput: Long,
            nextOutput: Long
        ) {
            require(nextInput >= 0L && nextOutput >= 0L)
            val totals = chargedTotals(prior)
            val input = Math.addExact(totals.first, nextInput)
            val output = Math.addExact(totals.second, nextOutput)
            if (input > budget.maxInputTokens || output > budget.maxOutputTokens ||
                Math.addExact(input, output) > budget.maxTotalTokens
            ) {
                throw DeliveryGate(
                    DeliveryState.BLOCKED_HUMAN,
                    "The original cumulative native model allowance is exhausted; prior failed or unknown charges cannot be refunded"
                )
            }
        }

        // Every prior invocation is charged at its reserved upper bounds, measured or not
        fun chargedTotals(prior: List<DeliveryNativeModelInvocation>): Pair<Long, Long> {
            var input = 0L
            var output = 0L
            for (invocation in prior) {
                // Only the MEASURED and INVOKED_USAGE_UNSETTLED states count, and both upper
                // bounds must be positive. Measured tokens must be present and within those
                // bounds. Example: bounds of 1000/500 and 2000/800 charge 3000/1300 whatever
                // tokens were measured.
                require(invocation.state in setOf("MEASURED", "INVOKED_USAGE_UNSETTLED") &&
                    invocation.inputUpperBound > 0L && invocation.outputUpperBound > 0L
                )
                if (invocation.state == "MEASURED") {
                    val inputTokens = invocation.inputTokens
                    val outputTokens = invocation.outputTokens
                    require(inputTokens != null && outputTokens != null &&
                        inputTokens in 0L..invocation.inputUpperBound &&
                        outputTokens in 0L..invocation.outputUpperBound
                    )
                }
                input = Math.addExact(input, invocation.inputUpperBound)
                output = Math.addExact(output, invocation.outputUpperBound)
            }
            return input to output
        }

        /**
         * Each request's artifacts live under the plan directory at workers/<request id>.
         */
        fun directory(plan: DeliveryWriterPlan, request: DeliveryNativeWorkerRequest): String =
            "${DeliverySerializedWriters.directory(plan)}/workers/${request.id}"

        /**
         * Prompt text for model workers. Builders are given the exact change format, and reviewers
         * are told to return no changes.
         */
        fun proposalInstructions(role: WorkerRole): String =
            if (role == WorkerRole.BUILDER) {
                "Your task is to AUTHOR ACTUAL COMPILABLE SOURCE CHANGES, not review unchanged source or provide advice.\n" +
                    "APPROVE means your proposed edits implement the objective and are ready for independent review, not already tested.\n" +
                    "Emit each changed path exactly once. Copy its exact path and beforeHash from the supplied source inputs.\n" +
                    "Existing files require content=\"\" and one or more replacements with exact unique before text and complete after text.\n" +
                    "New files require beforeHash=\"MISSING\", complete nonempty content and replacements=[].\n" +
                    "Do not emit placeholder comments, ellipses, fragments of a full file, duplicate paths or a tests-only substitute.\n" +
                    "An APPROVE verdict MUST contain nonempty genuine source changes. Approving unchanged input is invalid.\n" +
                    "If unable to implement, return REVISE or BLOCKED with changes=[] and specific findings instead of false approval.\n" +
                    "Unchanged files need no change entry. Successful implementation has findings=[].\n" +
                    "Implementation response shape, with placeholders replaced by exact supplied input and actual repaired source:\n" +
                    "{\"role\":\"BUILDER\",\"summary\":\"Actual bounded implementation\",\"verdict\":\"APPROVE\",\"changes\":[{\"path\":\"EXACT_SUPPLIED_PATH\",\"beforeHash\":\"EXACT_SUPPLIED_HASH\",\"content\":\"\",\"replacements\":[{\"before\":\"EXACT_UNIQUE_SOURCE_FRAGMENT\",\"after\":\"COMPLETE_REPAIRED_SOURCE_FRAGMENT\"}]}],\"findings\":[]}"
            } else {
                "Your task is independent review of the supplied proposed or tested source, not source implementation.\n" +
                    "Return changes=[]. APPROVE requires no unresolved significant findings; otherwise return REVISE or BLOCKED.\n" +
                    "Do not invent test, device, provider or deployment evidence and do not supply repair code."
            }

        fun outputReservation(role: WorkerRole, maximum: Long): Int {
            // The builder leaves room for the two review outputs
            val reservation = if (role == WorkerRole.BUILDER) minOf(8_000L, maximum - 2_400L) else 1_200L
            // With maximum 10000 the builder reserves 7600, and with 12000 it caps at 8000. With
            // 2400 or less the builder reservation is non-positive and fails. Reviewers always
            // reserve 1200, which must not exceed maximum.
            require(reservation in 1L..maximum) {
                "The native budget must reserve builder output and both independent review outputs"
            }
            return reservation.toInt()
        }

        /**
         * Bounds a proposal before it touches any source. The role must match and the verdict must
         * be one of three values. The summary and findings are limited, and changes may touch only
         * request paths and only come from builders.
         */
        fun materialize(
            request: DeliveryNativeWorkerRequest,
            role: WorkerRole,
            proposal: DeliveryWorkerProposal,
            source: List<DeliverySourceChange>
        ): DeliveryWorkerProposal {
            require(proposal.role == role &&
                proposal.verdict in setOf("APPROVE", "REVISE", "BLOCKED") &&
                proposal.summary.isNotBlank() && proposal.summary.length <= 4_000 &&
                proposal.findings.size <= 30 &&
                proposal.findings.all { it.isNotBlank() && it.length <= 4_000 } &&
                proposal.changes.all { it.path in request.sourcePaths } &&
                (role == WorkerRole.BUILDER || proposal.changes.isEmpty())
            ) { "Worker proposals cannot acquire action or path authority" }
            // New files (beforeHash MISSING) need whole content and no replacements. Existing
            // files need empty content and at least one replacement.
            require(proposal.changes.all {
                if (it.beforeHash == "MISSING") {
                    it.content.isNotBlank() && it.replacements.isEmpty()
                } else {
                    it.content.isEmpty() && it.replacements.isNotEmpty()
                }
            }) {
                "Native source proposals require exact replacements for existing files and complete content only for new files"
            }
            // After materialization, the full change contents are limited to 200 000 UTF-8 bytes
            // with no NUL. An approving builder's changes are then evaluated through
            // applicableChanges.
            return proposal.materialize(source).also {
                require(
                    it.changes.sumOf { change -> change.content.toByteArray(Charsets.UTF_8).size.toLong() } <= 200_000L &&
                        it.changes.all { change -> '\u0000' !in change.content }
                )
                if (role == WorkerRole.BUILDER && it.verdict == "APPROVE") {
                    it.applicableChanges()
                }
            }
        }
    }
}
