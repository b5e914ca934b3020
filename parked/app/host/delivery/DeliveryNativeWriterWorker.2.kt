package app.host.delivery

import kotlinx.serialization.json.Json

class DeliveryNativeWriterWorker(
    private val store: DeliveryStore,
    private val activeGrant: (DeliveryWriterPlan) -> DeliveryWriterGrant,
    private val handoffs: DeliveryWriterHandoff,
) {
    /**
     * Unknown keys are rejected, so review evidence carrying any field the evidence type does not
     * declare fails to decode instead of being silently accepted.
     */
    private val reviewEvidenceJson = Json {
        ignoreUnknownKeys = false
    }

    private fun requireReviewIdentity(
        plan: DeliveryWriterPlan,
        request: DeliveryNativeWorkerRequest,
        review: DeliveryNativeAttestedReview,
        contribution: DeliveryNativeSourceContribution,
    ) {
        // The reviewer must differ from the contribution author, this worker session, every plan
        // turn session and the current handoff receiver. The evidence artifact must also hash to
        // the recorded digest before it is parsed.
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
        // Decoding runs only after the identity and digest checks above have passed.
        val evidence = reviewEvidenceJson.decodeFromString<DeliveryNativeAttestedReviewEvidence>(
            store.readArtifact(review.evidenceRef)
        )
        requireReviewEvidence(review, evidence)
    }

    private fun requireReadyAllowance(
        plan: DeliveryWriterPlan,
        request: DeliveryNativeWorkerRequest,
    ) {
        // Without an attested review, the request's own token budget is checked as a fresh
        // invocation allowance. With one, only the charged totals of prior invocations are
        // computed.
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
        // Returns null when the request names no recovery, and the checks below are then skipped.
        val recoveryRef = request.recoveryRequestRef ?: return null
        val recoveryJson = store.readArtifact(recoveryRef)
        require(deliveryHash(recoveryJson) == request.recoveryRequestSha256) {
            "The applied-source predecessor request changed"
        }
        val predecessor = deliveryJson.decodeFromString<DeliveryNativeWorkerRequest>(recoveryJson)
        // Directives are matched as whole trimmed lines, so each must appear exactly as built here
        // on a line of its own.
        val authority = store.readArtifact(request.authorisationRef)
            .lineSequence()
            .map(String::trim)
            .toSet()
        // The predecessor must be a different request and session, and must share the operator,
        // plan, grant, owner handoff, model, source paths, contribution and attested review. Both
        // sides must carry a non-null attested review.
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
        val predecessorDirectory = directory(plan, predecessor)
        val predecessorSigned = deliveryJson.decodeFromString<DeliveryNativeWorkerAdmission>(
            store.readArtifact("$predecessorDirectory/admission.json")
        )
        // Each signature is verified over the same object with its signature set to null, because
        // a signature cannot cover itself.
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
        // readySha256 is compared with a hash of the ready record including its signature, unlike
        // the verification above.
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
        // The progress file must hash to the value the operator authorised before it is decoded or
        // trusted.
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
        // Expects one validation artifact per check of the first turn, named by index. For
        // example, three checks give precommit-0-0, precommit-0-1 and precommit-0-2. The request's
        // keys must equal this set exactly, with none missing and none extra.
        val validationArtifacts = plan.turns.first().checks.indices
            .map { "$predecessorDirectory/precommit-0-$it.json" }
            .toSet()
        // The progress must bind this exact admission and worker and sit in the preserved-source
        // repair phase at the plan's starting commit. No publication or final-review admission may
        // exist yet, so a predecessor that went further cannot be recovered.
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
        // At least one recorded check must have a nonzero exit code. A set of checks that all
        // passed is not a validation failure and is rejected.
        require(evidence.any { it.output.exitCode != 0 }) {
            "Passing historical checks cannot masquerade as a failed validation recovery"
        }
        return DeliveryNativeAppliedRecovery(predecessorSigned, progress)
    }

    private fun publicationRecoveryBinding(
        request: DeliveryNativeWorkerRequest,
    ): DeliveryNativePublicationRecoveryBinding? {
        // Returns null when the request names no publication recovery.
        val ref = request.publicationRecoveryRef ?: return null
        val binding = store.readArtifact(ref)
        val directives = store.readArtifact(request.authorisationRef)
            .lineSequence()
            .map(String::trim)
            .toSet()
        // The binding must match its digest, and the authorisation must declare zero product
        // source writes and zero model invocations.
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

}
