package app.host.delivery

import app.host.session.GitService
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class DeliveryNativeWriterWorker(
    internal val store: DeliveryStore,
    internal val activeGrant: (DeliveryWriterPlan) -> DeliveryWriterGrant,
    private val handoffs: DeliveryWriterHandoff,
) {
    // Publication recovery path: checks the predecessor request, its progress and its
    // final review, then verifies the repository state before building the recovery result.
    fun publicationRecovery(
        plan: DeliveryWriterPlan,
        request: DeliveryNativeWorkerRequest,
    ): DeliveryNativePublicationRecovery? {
        // A request without a recovery binding is not a recovery, so null lets the caller take the
        // ordinary path.
        val binding = publicationRecoveryBinding(request) ?: return null
        val previousText = store.readArtifact(binding.predecessorRequestRef)
        // Hashing the raw text before decoding pins the exact bytes named by the binding, so
        // re-serialised or reformatted JSON is rejected.
        require(deliveryHash(previousText) == binding.predecessorRequestSha256)
        val previous = deliveryJson.decodeFromString<DeliveryNativeWorkerRequest>(previousText)
        // The predecessor must not itself be a recovery, so recoveries never chain. It must also
        // differ by request id and worker session while matching every owner, plan, source and
        // review field.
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
        val priorAdmission = status(plan, binding.predecessorRequestRef, false)
        val previousDirectory = directory(plan, previous)
        val progressText = store.readArtifact("$previousDirectory/progress.json")
        require(deliveryHash(progressText) == binding.predecessorProgressSha256)
        val progress = deliveryJson.decodeFromString<DeliveryNativeWorkerProgress>(progressText)
        // Signatures cover the record encoded with its signature cleared, so the same
        // copy(signature = null) form must be used when verifying.
        verify(
            deliveryJson.encodeToString(progress.copy(signature = null)),
            progress.signature,
        )
        // Resumption is allowed only when the prior worker identity is no longer alive, the
        // handoff receiver still owns it, and the grant hash matches. It also requires that no
        // release artifact exists for turn 0.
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
        // The final review request is rebuilt from the predecessor and its admission rather than
        // read back, so the admission's requestSha256 proves it matches what was originally sent.
        val pending = finalReviewRequest(plan, previous, priorAdmission)
        val reviewText = store.readArtifact(checkNotNull(request.finalReviewRef))
        val finalAdmissionText = store.readArtifact("$previousDirectory/final-review-admission.json")
        val finalAdmission = deliveryJson.decodeFromString<DeliveryNativeFinalReviewAdmission>(finalAdmissionText)
        verify(
            deliveryJson.encodeToString(finalAdmission.copy(signature = null)),
            finalAdmission.signature,
        )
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
        val sources = boundedSources(
            request,
            Path.of(activeGrant(plan).worktree),
            store.ownershipBoundary,
        )
        val review = deliveryJson.decodeFromString<DeliveryNativeAttestedReview>(reviewText)
        val accepted = validateFinalReview(plan, previous, review, pending, sources)
        // Recovery proceeds only on an unconditional approval; any finding, even with an APPROVE
        // verdict, stops it.
        require(accepted.verdict == "APPROVE" && accepted.findings.isEmpty())
        // Only the first turn's checks are expected; the binding must name exactly those receipt
        // refs, no more and no fewer.
        val expectedRefs = plan.turns.first().checks.indices.map {
            DeliverySerializedWriters.checkRef(plan, 0, it)
        }
        require(binding.checkReceiptHashes.keys == expectedRefs.toSet())
        // For each check, the receipt's hash, signature and committed-source fields are verified,
        // along with the hash of the command output it points to, before it is kept.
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
        // The push receipt must equal this three-entry map exactly; any extra or differing key
        // fails, and it only records the original push.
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
        val index = store.ownershipBoundary.requireOwned(
            Path.of(git(grant, "rev-parse", "--path-format=absolute", "--git-path", "index")),
        )
        // The marker must be a regular file, not a symlink, inside the ownership boundary, and its
        // first line must name the output receipt that the binding hashes.
        val marker = store.ownershipBoundary.requireOwned(
            Path.of(grant.worktree).resolve("apps/mobile/.cxx/.gitignore"),
        )
        // Every git check below runs against the live worktree, not retained artifacts: HEAD must
        // be exactly one commit on top of the grant's starting commit, on the grant's branch, with
        // a blank status and the recorded index hash.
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
        return DeliveryNativePublicationRecovery(binding, checks)
    }
}
