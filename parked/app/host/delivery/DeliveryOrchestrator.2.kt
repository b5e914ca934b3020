package app.host.delivery

import java.time.Duration
import java.time.Instant
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

class DeliveryOrchestrator(
    private val config: DeliveryConfiguration,
    private val store: DeliveryStore,
    private val now: () -> String,
    private val decisions: HumanDecisionQueue
) {
    suspend fun runOnce(excluded: Set<String> = emptySet()): DeliveryRun? {
        val runner = store.claimRunner() ?: throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Another delivery runner owns the process lease")
        // use closes the lease after the run, even when it throws.
        return runner.use { runOnceClaimed(excluded) }
    }
    suspend fun retryPublication(runId: String): DeliveryRun {
        val runner = store.claimRunner() ?: throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Another delivery runner owns the process lease")
        return runner.use {
            store.controls()
            config.authority.requireMandatedAction("UPDATE_TRELLO", config.authority.tenantId, config.authority.actorId)
            val run = store.read().runs.single { it.id == runId }
            val publication = checkNotNull(run.pendingTrelloPublication) { "Exact pending publication required" }
            // The blocker reason must name this exact matching decision id.
            val recoveringApprovalCheckpoint = run.state == DeliveryState.BLOCKED_HUMAN && store.read().decisions.any {
                it.runId == run.id && decisions.matchesTrelloAction(it, run) &&
                    run.blocker?.reason == "Independent approval required for UPDATE_TRELLO; decision=${it.id}"
            }
            val incompleteAttempt = run.blocker?.reason?.startsWith("Trello publication ${publication.runInputHash} incomplete: ") == true
            val resumable = run.mission.authority == config.authority &&
                (deliveryFailurePublication(run) || retryablePublicationCheckpoint(run)) &&
                ((run.state == publication.state && run.blocker == publication.blocker) || incompleteAttempt || recoveringApprovalCheckpoint)
            require(resumable) { "Failure publication recovery cannot resume source or override another blocker" }
            // All resumability checks happen under the runner lease, before the ticket lease is
            // taken.
            val ticket = store.claimItem(run.mission.itemId)
                ?: throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Canonical ticket lease is already held")
            ticket.use { execute(run) }
        }
    }

    private fun retryablePublicationCheckpoint(run: DeliveryRun): Boolean {
        val elapsed = Duration.between(Instant.parse(run.startedAt), Instant.parse(now())).toMillis()
        // The range is half-open and starts at zero: with a 60000 ms budget, an elapsed time of
        // 60000 or a negative skew is not retryable.
        return frozenRetryablePublicationCheckpoint(run) && elapsed in 0 until run.mission.contract.budget.timeBudgetMs
    }

    // A run frozen before commit by an incomplete, still retryable Trello publication for its own card.
    private fun frozenRetryablePublicationCheckpoint(run: DeliveryRun): Boolean {
        val publication = run.pendingTrelloPublication ?: return false
        return run.mission.authority == config.authority && run.state == DeliveryState.BLOCKED_EXTERNAL &&
            run.blocker?.type == DeliveryState.BLOCKED_EXTERNAL &&
            run.blocker?.reason?.startsWith("Trello publication ${publication.runInputHash} incomplete: ") == true &&
            (publication.state == DeliveryState.FAILED_RETRYABLE) &&
            publication.blocker?.type == DeliveryState.FAILED_RETRYABLE && publication.blocker?.retryable == true &&
            publication.cardId == run.mission.cardId && publication.runInputHash == deliveryTrelloRunHash(deliveryTrelloRun(run, publication)) &&
            run.currentStep.ordinal < DeliveryStep.COMMIT.ordinal && run.sourceFinalSha == null && run.pullRequest == null &&
            run.repairCount in 1..run.mission.contract.budget.retryLimit
    }

    private fun expiredPublicationRef(run: DeliveryRun): String = "Runs/${run.id}/expired-unimplemented-publication.json"

    /**
     * The checkout and pending publication are dropped, and the new blocker is not retryable.
     */
    private fun expiredPublicationRun(original: DeliveryRun, updatedAt: String): DeliveryRun = original.copy(
        state = DeliveryState.BLOCKED_INTERNAL,
        checkoutId = null,
        updatedAt = updatedAt,
        blocker = DeliveryBlocker(
            DeliveryState.BLOCKED_INTERNAL,
            "Unimplemented pending publication exceeded its original source deadline",
            retryable = false
        ),
        pendingTrelloPublication = null
    )

    // Returns the run as it was before expiry, once the recorded claim cleanup matches it exactly.
    private fun completedExpiredPublicationOriginal(run: DeliveryRun): DeliveryRun? {
        val ref = expiredPublicationRef(run)
        val completed = "Runs/${run.id}/expired-publication-claims-released.json"
        // Returns null when the run is not in this expiry state or either artifact is missing; if
        // both exist but do not match, the require throws instead.
        if (run.state != DeliveryState.BLOCKED_INTERNAL || run.blocker?.reason != "Unimplemented pending publication exceeded its original source deadline" ||
            !store.artifactExists(ref) || !store.artifactExists(completed)) return null
        val original = store.readArtifact(ref)
        val origin = deliveryJson.decodeFromString(DeliveryRun.serializer(), original)
        val exact = origin.id == run.id && frozenRetryablePublicationCheckpoint(origin) &&
            origin.changedPaths.isEmpty() && origin.testReceipts.isEmpty() &&
            run == expiredPublicationRun(origin, run.updatedAt).copy(appliedDecisionIds = run.appliedDecisionIds) &&
            store.readArtifact(completed) == deliveryJson.encodeToString(
                MapSerializer(String.serializer(), String.serializer()),
                mapOf("runId" to run.id, "originalHash" to deliveryHash(original))
            )
        require(exact) { "Continuation requires the exact completed unimplemented publication cleanup" }
        return origin
    }

}
