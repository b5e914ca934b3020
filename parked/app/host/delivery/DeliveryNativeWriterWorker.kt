package app.host.delivery

import app.host.security.SecureCredentialStore
import app.host.session.ShellExecutionBoundary
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/** Validates delegated native Mobile worker requests against the plan, the acknowledged Mobile writer and the operator's scoped authority. */
class DeliveryNativeWriterWorker(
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
        fun loadRequest(
                plan: DeliveryWriterPlan,
                ref: String,
                requireActive: Boolean = true
        ): DeliveryNativeWorkerRequest {
                val request = deliveryJson.decodeFromString<DeliveryNativeWorkerRequest>(store.readArtifact(ref))
                val retainedOwner = checkNotNull(handoffs.receipt(plan)) {
                        "A worker requires a real acknowledged native Mobile owner"
                }
                // With requireActive false the grant is the one retained in the acknowledged
                // receipt rather than the current active grant, so an earlier request can still be
                // checked after the grant has moved on.
                val expectedGrant = if (requireActive) activeGrant(plan) else retainedOwner.originalGrant
                val owner = if (requireActive) {
                        handoffs.validateNativeGrant(plan, expectedGrant)
                } else {
                        retainedOwner
                }
                val authority = store.readArtifact(request.authorisationRef)
                // Every clause must hold together: the request must match the plan hash, the first
                // Mobile grant and a RESUMED owner whose serialized receipt hashes to the recorded
                // value, and its worker session must differ from every plan turn session and from
                // the receiving owner.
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
                // These checks run only after the identity checks pass, and each throws on its own
                // mismatch; their return values are discarded here.
                approvedBudget(request)
                contribution(plan, request)
                initialReview(plan, request)
                // Recovery checks take requireActive, so a retained request is checked against its
                // recorded state rather than the live plan.
                appliedRecovery(plan, request, requireActive)
                if (requireActive) {
                        publicationRecovery(plan, request)
                } else {
                        publicationRecoveryBinding(request)
                }
                return request
        }

        /**
         * A budget is accepted only if some contract for the same model allows at least every
         * requested limit and has zero cash allowance; if none does, requireNotNull throws.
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

        fun contribution(
                plan: DeliveryWriterPlan,
                request: DeliveryNativeWorkerRequest
        ): DeliveryNativeSourceContribution? {
                // A request without a contribution reference has no contribution, so null is
                // returned and nothing further is checked.
                val ref = request.contributionRef ?: return null
                val text = store.readArtifact(ref)
                require(deliveryHash(text) == request.contributionSha256) {
                        "The exact contributed source changed"
                }
                val contribution = deliveryJson.decodeFromString<DeliveryNativeSourceContribution>(text)
                // Authority lines are trimmed into a set, so marker order and surrounding
                // whitespace do not matter.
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

        fun initialReview(
                plan: DeliveryWriterPlan,
                request: DeliveryNativeWorkerRequest
        ): DeliveryNativeAttestedReview? {
                // A request without a review reference carries no review and returns null.
                val ref = request.attestedReviewRef ?: return null
                val text = store.readArtifact(ref)
                require(deliveryHash(text) == request.attestedReviewSha256) {
                        "The exact independent initial review changed"
                }
                val review = deliveryJson.decodeFromString<DeliveryNativeAttestedReview>(text)
                // An attested review is only accepted alongside a validated source contribution.
                val sourceContribution = checkNotNull(contribution(plan, request))
                val authority = store.readArtifact(request.authorisationRef).lineSequence().map(String::trim).toSet()
                // Review markers must bind both review references and allow zero model calls, so
                // the review cannot be used to grant more model access.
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
                // An initial review must keep the evidence reviewer role and carry no validation
                // artifacts of its own.
                require(
                        review.proposal.role == WorkerRole.EVIDENCE_REVIEWER &&
                            review.validationArtifacts.isEmpty()
                ) { "Initial review cannot substitute another role or pretend current native validation already ran" }
                requireReviewSources(request, review, sourceContribution.sources, false)
                return review
        }

}
