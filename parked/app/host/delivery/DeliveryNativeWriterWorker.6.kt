package app.host.delivery

import java.nio.file.Path
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.builtins.ListSerializer

class DeliveryNativeWriterWorker(
    private val store: DeliveryStore,
    private val activeGrant: (DeliveryWriterPlan) -> DeliveryWriterGrant,
    private val handoffs: DeliveryWriterHandoff,
    private val requireOperator: (String) -> Unit,
    private val runtimeHash: () -> String,
) {

    fun requireCaller(plan: DeliveryWriterPlan, grant: DeliveryWriterGrant, admission: DeliveryNativeWorkerAdmission) {
        val current = status(plan, admission.ready.requestRef)
        val process = ProcessHandle.current()
        // The process start instant is compared with the pid because a pid alone can be reused by
        // a later process. If the start instant is unavailable, the recorded value must also be
        // null. The runtime hash must match, so the same process running a different runtime is
        // rejected.
        require(current == admission &&
            grant == activeGrant(plan) &&
            admission.ready.grantSha256 == deliveryHash(deliveryJson.encodeToString(DeliveryWriterGrant.serializer(), grant)) &&
            admission.ready.owner == handoffs.validateNativeGrant(plan, grant).receiver &&
            admission.ready.worker.pid == process.pid() &&
            admission.ready.worker.startedAt == process.info().startInstant().orElse(null)?.toString() &&
            admission.ready.worker.runtimeSha256 == runtimeHash(),
        ) { "Only the exact admitted worker process may act beneath this still-live parent writer" }
        // Opaque references are checked only after every identity check has passed.
        handoffs.verifyOpaqueReferences(plan)
    }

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
        // The keys must match the expected refs exactly, with no extras and none missing. Each
        // artifact must hash to its recorded value and report exit code 0.
        require(validations.keys == validationRefs(plan, request) && validations.all { (ref, hash) ->
            deliveryHash(store.readArtifact(ref)) == hash &&
                deliveryJson.decodeFromString(DeliveryWriterValidationResult.serializer(), store.readArtifact(ref))
                    .output.exitCode == 0
        }) { "Final review requires the actual complete successful native validation artifacts" }
        val ref = "${directory(plan, request)}/final-review-request.json"
        // Nothing is ever overwritten, so an earlier request remains as evidence.
        require(!store.artifactExists(ref)) { "A post-validation review request cannot replace earlier evidence" }
        val waitingAdmissionSha256 = deliveryHash(deliveryJson.encodeToString(DeliveryNativeWorkerAdmission.serializer(), admission))
        val worker = admission.ready.worker
        val unsigned = DeliveryNativeFinalReviewRequest(waitingAdmissionSha256, worker, git(activeGrant(plan), "rev-parse", "HEAD"), sourceHashes(source), validations, deliveryNow())
        // The HEAD read here must equal the snapshot head taken at admission. Any commit made
        // after that snapshot stops the request before it is saved.
        require(unsigned.sourceCommit == admission.ready.snapshot["head"]) { "A post-validation source review cannot absorb an unexpected intervening commit" }
        // The signature covers the unsigned form. `finalReview` verifies it by recomputing with
        // `signature = null`, so the two encodings must stay identical.
        val signed = unsigned.copy(signature = sign(deliveryJson.encodeToString(DeliveryNativeFinalReviewRequest.serializer(), unsigned)))
        store.saveArtifact(ref, deliveryJson.encodeToString(DeliveryNativeFinalReviewRequest.serializer(), signed))
        progress(plan, request, admission, "WAITING_FOR_INDEPENDENT_FINAL_REVIEW", unsigned.sourceCommit, deliveryHash(deliveryJson.encodeToString(ListSerializer(DeliverySourceChange.serializer()), source)), validations.keys.toList() + ref)
        println("NATIVE_MOBILE_FINAL_REVIEW_REQUIRED=$ref;INPUT=${request.finalReviewRef}")
        try {
            withTimeout(timeoutMs) {
                // Wait until the operator has admitted the independent final review.
                while (!store.artifactExists("${directory(plan, request)}/final-review-admission.json")) {
                    // Identity and grant are checked again on every poll. Losing the grant or
                    // changing the admission ends the wait with an error instead of running until
                    // the timeout.
                    requireCaller(plan, activeGrant(plan), admission)
                    // Polling happens once per second, so `timeoutMs` is effectively rounded up to
                    // the next whole second.
                    delay(1_000)
                }
            }
        } catch (_: TimeoutCancellationException) {
            // On timeout, progress is recorded before the gate is thrown. Source and artifacts are
            // left untouched.
            progress(plan, request, admission, "FINAL_REVIEW_DEADLINE_EXPIRED_SOURCE_PRESERVED", unsigned.sourceCommit, deliveryHash(deliveryJson.encodeToString(ListSerializer(DeliverySourceChange.serializer()), source)), validations.keys.toList() + ref)
            throw DeliveryGate(DeliveryState.WAITING_FOR_RESOURCE, "Independent final review did not arrive within the finite deadline; source, evidence and parent ownership remain preserved")
        }
        return finalReview(plan, request, admission, source)
    }

    fun admitFinalReview(plan: DeliveryWriterPlan, requestRef: String, reviewRef: String): DeliveryNativeFinalReviewAdmission {
        val request = loadRequest(plan, requestRef)
        requireOperator(request.operatorId)
        require(request.finalReviewRef == reviewRef && request.attestedReviewRef != null)
        val admission = status(plan, requestRef)
        require(DeliveryWriterHandoff.identityAlive(admission.ready.worker)) { "Only the actual live awaiting worker may receive final review" }
        val pending = finalReviewRequest(plan, request, admission)
        val actual = boundedSources(request, Path.of(activeGrant(plan).worktree), store.ownershipBoundary)
        // Sources are re-read from the live worktree rather than taken from the caller. This means
        // edits made after the request are caught here.
        require(sourceHashes(actual) == pending.sourceHashes && git(activeGrant(plan), "rev-parse", "HEAD") == pending.sourceCommit) { "Final review admission cannot approve changed or already replaced tested source" }
        val review = deliveryJson.decodeFromString(DeliveryNativeAttestedReview.serializer(), store.readArtifact(reviewRef))
        validateFinalReview(plan, request, review, pending, actual)
        val ref = "${directory(plan, request)}/final-review-admission.json"
        // The existence check comes after all validation. A rejected review therefore leaves no
        // admission behind and can be retried.
        require(!store.artifactExists(ref)) { "Final review admission is immutable and single-use" }
        // The pid recorded is the admitting process, not the worker's.
        val unsigned = DeliveryNativeFinalReviewAdmission(deliveryHash(deliveryJson.encodeToString(DeliveryNativeFinalReviewRequest.serializer(), pending)), reviewRef, deliveryHash(store.readArtifact(reviewRef)), request.operatorId, ProcessHandle.current().pid(), deliveryNow())
        return unsigned.copy(signature = sign(deliveryJson.encodeToString(DeliveryNativeFinalReviewAdmission.serializer(), unsigned))).also {
            store.saveArtifact(ref, deliveryJson.encodeToString(DeliveryNativeFinalReviewAdmission.serializer(), it))
        }
    }

    fun finalReview(
        plan: DeliveryWriterPlan,
        request: DeliveryNativeWorkerRequest,
        admission: DeliveryNativeWorkerAdmission,
        source: List<DeliverySourceChange>,
    ): DeliveryWorkerProposal {
        requireCaller(plan, activeGrant(plan), admission)
        val pending = finalReviewRequest(plan, request, admission)
        // The admission is read from the same directory that the wait loop polls.
        val admitted = deliveryJson.decodeFromString(DeliveryNativeFinalReviewAdmission.serializer(), store.readArtifact("${directory(plan, request)}/final-review-admission.json"))
        verify(deliveryJson.encodeToString(DeliveryNativeFinalReviewAdmission.serializer(), admitted.copy(signature = null)), admitted.signature)
        // The hashes bind the admission to this exact pending request and review bytes. Swapping
        // either file after admission fails here.
        require(admitted.requestSha256 == deliveryHash(deliveryJson.encodeToString(DeliveryNativeFinalReviewRequest.serializer(), pending)) &&
            admitted.operatorId == request.operatorId &&
            admitted.reviewRef == request.finalReviewRef &&
            admitted.reviewSha256 == deliveryHash(store.readArtifact(admitted.reviewRef))
        ) { "Signed final review cannot be rebound or replaced" }
        val review = deliveryJson.decodeFromString(DeliveryNativeAttestedReview.serializer(), store.readArtifact(admitted.reviewRef))
        // The review is validated against the caller's source list, whereas admission validated it
        // against the worktree.
        return validateFinalReview(plan, request, review, pending, source)
    }

}
