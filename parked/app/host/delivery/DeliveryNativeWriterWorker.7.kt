package app.host.delivery

import app.host.security.SecureCredentialStore
import app.host.session.ShellExecutionBoundary
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonBuilder

class DeliveryNativeWriterWorker(
    private val store: DeliveryStore,
    private val credentials: SecureCredentialStore,
    private val keyProvider: String,
    private val activeGrant: (DeliveryWriterPlan) -> DeliveryWriterGrant,
    private val shell: ShellExecutionBoundary,
) {
    /** Loads the signed final review request and checks it binds the admitted worker and every successful native check. */
    private fun finalReviewRequest(
        plan: DeliveryWriterPlan,
        request: DeliveryNativeWorkerRequest,
        admission: DeliveryNativeWorkerAdmission,
    ): DeliveryNativeFinalReviewRequest {
        val value = deliveryJson.decodeFromString<DeliveryNativeFinalReviewRequest>(
            store.readArtifact("${directory(plan, request)}/final-review-request.json"),
        )
        // The signature covers the encoding with the signature field nulled, so signing and
        // verifying must both serialize the same copy; any field added after signing breaks
        // verification.
        verify(deliveryJson.encodeToString(value.copy(signature = null)), value.signature)
        // Key sets must be equal, not a subset: a missing or extra artifact for any check in the
        // active grant's turn rejects the request.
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
        val contribution = checkNotNull(contribution(plan, request))
        requireReviewIdentity(plan, request, review, contribution)
        val first = checkNotNull(initialReview(plan, request))
        // The final review must come from the same reviewer as the initial one but cite different
        // evidence, so reused initial evidence does not count as a second review.
        require(review.reviewerAgentId == first.reviewerAgentId &&
            review.evidenceRef != first.evidenceRef && review.proposal.role == WorkerRole.SECURITY_REVIEWER &&
            review.validationArtifacts == pending.validationArtifacts &&
            sourceHashes(source) == pending.sourceHashes
        ) { "Final review must bind the independently reviewed exact source and actual native check artifacts" }
        requireReviewSources(request, review, source)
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
        val directory = Path.of(grant.worktree).toFile()
        return when (
            val result = shell.run(
                directory,
                listOf("git", "--no-pager", "--no-optional-locks") + args,
                30_000L,
            )
        ) {
            is ShellExecutionBoundary.Result.Ok -> {
                // A shell that ran but exited non-zero is treated like a shell failure, so callers
                // never see partial output.
                require(result.value.exitCode == 0) { "Native review source observation failed" }
                // Only trailing line breaks are stripped, so single-line output such as a hash
                // compares directly; null output becomes an empty string.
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
        // Only the admitted caller of the current grant may write progress; each call overwrites
        // the previous progress.json.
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
        // Both tests are needed: the directory check does not follow links, and the explicit
        // symlink check rejects a link even if it points at a directory.
        require(Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(entry)) {
            "Worker invocation history cannot contain an unowned or symlinked entry"
        }
        val reference = store.root.relativize(entry).toString()
        // An entry with no ready.json is tolerated only if it holds no model charges; deleting the
        // invitation must not erase usage.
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
        // The request is re-hashed against the signed ready record, so editing a prior request
        // after signing is detected.
        require(deliveryHash(priorRequestText) == ready.requestSha256) {
            "Prior worker request history changed"
        }
        val priorRequest = deliveryJson.decodeFromString<DeliveryNativeWorkerRequest>(priorRequestText)
        require(directory(plan, priorRequest) == reference && priorRequest.planHash == request.planHash) {
            "Prior worker history belongs to a different writer plan"
        }
        // History from another grant of the same plan is validated but contributes no charges.
        if (priorRequest.grantId != request.grantId) return
        // Attempts are limited to 0 through 2 by the pattern, and further to the retry limit
        // below.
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
                // The file name must match the invocation's own attempt and role, so a charge
                // cannot be renamed into a different slot.
                require(name == "model-${invocation.attempt}-${invocation.role.name}.json" &&
                    invocation.attempt in 0..priorRequest.budget.retryLimit
                ) { "Recorded invocation identity differs from its original bounded attempt" }
                prior += invocation
            }
        }
    }

    internal companion object {
        /** Requires a validated, successful receipt of this grant's check at the binding's exact commit and tree; tests must have run cases. */
        fun requireCommittedPublicationCheck(
            grantId: String,
            binding: DeliveryNativePublicationRecoveryBinding,
            index: Int,
            check: DeliveryWriterCheck,
            receipt: DeliveryWriterCheckReceipt,
        ) {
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
    }
}
