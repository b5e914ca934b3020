package app.host.delivery

import app.shared.contracts.http.CallerTypeDto
import app.shared.contracts.http.InvokeCapabilityRequest
import kotlinx.serialization.builtins.ListSerializer

class DeliveryNativeWriterWorker(private val store: DeliveryStore, private val ownerId: String) {
    companion object {
        fun requireRemoteFeatureHead(expected: String, observed: String?) {
            if (observed != expected)
                throw DeliveryGate(
                    state = DeliveryState.STATE_CONFLICT,
                    message = "Safe feature push must be confirmed by the exact remote branch HEAD, not porcelain command output"
                )
        }

        fun matchesPublicationIntent(
            req: InvokeCapabilityRequest,
            intent: DeliveryNativePublicationIntent,
            config: DeliveryConfiguration,
            epoch: String
        ): Boolean {
            // Only these two capabilities, called as a workflow by the configured authority in its
            // own tenant, can match an intent; everything else returns false.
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
                val target = if (intent.capability.startsWith("trello.")) {
                    mapOf("boardId" to config.boardId)
                } else {
                    mapOf("owner" to "example-org", "repo" to "example-repo")
                }
                // Map addition lets the target entries override same-named keys in the intent
                // input, so the request must carry exactly the merged map.
                return req.input == intent.input + target &&
                    req.idempotencyKey == "${intent.key}:delegation:${epoch.take(24)}" &&
                    req.correlationId == req.idempotencyKey
            }
            return false
        }

        fun requireExecutionTime(remainingMs: Long, maximumMs: Long) {
            // A larger remaining time than the original maximum is a caller error, checked before
            // expiry so it is never reported as a resource wait.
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

        fun requireAppliedRecoveryState(
            request: DeliveryNativeWorkerRequest,
            contribution: DeliveryNativeSourceContribution,
            review: DeliveryNativeAttestedReview,
            recovery: DeliveryNativeAppliedRecovery,
            snapshot: Map<String, String>,
            source: List<DeliverySourceChange>,
            dirty: Set<String>
        ) {
            // The bounds check on the contribution runs before any snapshot comparison, so an
            // out-of-bounds contribution is rejected even when the working tree happens to match.
            requireContributionSourceBounds(request, contribution)
            // Only sources whose content differs from their recorded beforeHash count as applied;
            // a source already equal to its beforeHash is expected to leave no dirty path.
            val expected = contribution.sources.filter { it.beforeHash != deliveryHash(it.content) }
                .map { it.path }.toSet()
            val generated = snapshot["nativeGeneratedUntrackedPathCount"]?.toIntOrNull()
            val sourceCount = snapshot["sourceDirtyPathCount"] ?: snapshot["dirtyPathCount"]
            // Without sourceDirtyPathCount the plain dirtyPathCount is taken as the source count
            // and no generated-output metadata is demanded.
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
            // An empty expected set fails here, so a recovery with no applied bytes is rejected
            // rather than treated as trivially consistent.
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

        fun reviewInputRef(ref: String): Boolean =
            ref.startsWith("Artifacts/NativeMobileContributions/") &&
                ref.endsWith(".json") &&
                ref.split('/').none { it == ".." || it.isEmpty() } &&
                '\\' !in ref

        fun requireOnlineModels(request: DeliveryNativeWorkerRequest) {
            require(request.attestedReviewRef == null) {
                "Attested-review delivery authorises zero native model invocations, not a renewed allowance"
            }
        }

        fun sourceHashes(source: List<DeliverySourceChange>): Map<String, String> =
            source.associate { it.path to deliveryHash(it.content) }.toSortedMap()

        fun projectedSources(
            source: List<DeliverySourceChange>,
            changes: List<DeliverySourceChange>
        ): List<DeliverySourceChange> = source.map { original ->
            changes.singleOrNull { it.path == original.path }?.let {
                // beforeHash is reset to the new content hash, so the projected entry reads as
                // unchanged against itself.
                it.copy(beforeHash = deliveryHash(it.content))
            } ?: original
        }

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

        fun contributionProposal(
            request: DeliveryNativeWorkerRequest,
            value: DeliveryNativeSourceContribution,
            source: List<DeliverySourceChange>
        ): DeliveryWorkerProposal {
            requireContributionSourceBounds(request, value)
            val proposal = DeliveryWorkerProposal(
                role = WorkerRole.BUILDER,
                findings = "Pinned source contribution from bounded author ${value.authorAgentId}; not a model approval",
                verdict = "APPROVE",
                sources = value.sources
            )
            DeliveryWorkerRuntime.requireProposalBounds(proposal, WorkerRole.BUILDER)
            // applicableChanges is called only for its checks; its result is discarded.
            return proposal.materialize(source).also { it.applicableChanges() }
        }
    }
}
