package app.host.delivery

import kotlinx.serialization.encodeToString

// Publishing a run to Trello or blocking it, completing a finished run, and running the orchestrator until
// it is idle or a checkout becomes available. The members used here but declared elsewhere in the class are:
//   private fun executionRuns(state: DeliveryRuntimeState? = null): List<DeliveryRun>
//   private fun frozenRetryablePublicationCheckpoint(run: DeliveryRun): Boolean
//   private fun releaseExpiredPublicationClaims()
//   private fun continuationRequests(refs: List<String>): Map<String, String>
//   private fun latest(id: String): DeliveryRun
//   private fun operationalLocalAcceptance(run: DeliveryRun, evaluated: List<AcceptanceEvaluation>): Boolean
//   private fun queueDecision(run: DeliveryRun)
//   private suspend fun runUntilIdleClaimed(retryPristineAdmissions: Boolean, continuationRequests: Map<String, String>, checkoutLease: DeliveryCheckoutLease? = null): List<DeliveryRun>
class DeliveryOrchestrator(
  private val config: DeliveryConfiguration,
  internal val store: DeliveryStore,
  internal val trello: DeliveryTrelloPort,
  private val repository: DeliveryRepositoryPort,
  private val workers: DeliveryWorkerPort,
  internal val now: () -> String,
) {
  /**
   * Publishes the run to Trello and saves the observed result.
   * A gate failure with a pending Trello publication blocks the run; without one the failure is rethrown.
   */
  private suspend fun publishOrBlock(run: DeliveryRun, evaluations: List<AcceptanceEvaluation>): DeliveryRun =
    try {
      trello.publish(run, evaluations)
      val current = latest(run.id)
      val publication = current.pendingTrelloPublication
      // If the pending publication was cleared meanwhile, the run passed in is kept; otherwise the
      // result is rebuilt from the stored run's pending publication.
      val observed = if (publication == null) run else deliveryTrelloRun(current, publication)
      // Decision ids come from the latest stored run, so decisions applied during publishing are
      // kept.
      val published = observed.copy(appliedDecisionIds = current.appliedDecisionIds, pendingTrelloPublication = null)
      store.saveRun(published)
      published
    }
    catch (cause: DeliveryGate) {
      val completed = latest(run.id)
      // Without a pending publication the gate is unrelated to publishing, so it propagates
      // unchanged.
      val publication = completed.pendingTrelloPublication ?: throw cause
      // The independent-approval message is kept verbatim; any other message is prefixed with the
      // publication's input hash.
      val message = if (cause.state == DeliveryState.BLOCKED_HUMAN && cause.message.orEmpty().startsWith("Independent approval required for UPDATE_TRELLO; decision=")) cause.message.orEmpty() else "Trello publication ${publication.runInputHash} incomplete: ${cause.message.orEmpty()}"
      val blocked = completed.copy(state = cause.state, nextAttemptAt = null, blocker = DeliveryBlocker(cause.state, message), lastProgressAt = now())
      store.saveRun(blocked)
      store.update { it.blocked(message) }
      // A retryable publication before COMMIT keeps the checkout; any other failure releases it.
      if (publication.state != DeliveryState.FAILED_RETRYABLE || blocked.currentStep >= DeliveryStep.COMMIT) repository.release(blocked)
      queueDecision(blocked)
      blocked
    }

  private fun completeRun(run: DeliveryRun): DeliveryRun {
    // Requires no pending publication and either DONE, or WAITING_FOR_CI or RUNTIME_EVIDENCE with
    // operational local acceptance.
    if (run.pendingTrelloPublication != null || run.state != DeliveryState.DONE && (run.state !in setOf(DeliveryState.WAITING_FOR_CI, DeliveryState.RUNTIME_EVIDENCE) || !operationalLocalAcceptance(run, run.acceptance))) throw IllegalArgumentException("Failed requirement.")
    store.saveRun(run)
    // The checkout is released for every accepted state, including WAITING_FOR_CI.
    repository.release(run)
    // Only DONE records terminal completion in the runtime state.
    if (run.state == DeliveryState.DONE) store.update { it.completed(run) }
    store.saveArtifact("Runs/${run.id}/final.json", deliveryJson.encodeToString(DeliveryRun.serializer(), run))
    return run
  }

  /**
   * With an operation policy the checkout coordinator replaces the process lease; a null claim
   * means another runner holds it.
   */
  suspend fun runUntilIdle(retryPristineAdmissions: Boolean = false, continuationRequestRefs: List<String> = emptyList()): List<DeliveryRun> =
    if (config.operationPolicy != null) runWhenCheckoutAvailable(retryPristineAdmissions, continuationRequestRefs)
    else store.claimRunner()?.use { runUntilIdleClaimed(retryPristineAdmissions, continuationRequests(continuationRequestRefs)) }
      ?: throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Another delivery runner owns the process lease")

  /**
   * Waits for a checkout of the configured repository before running.
   * Without configured contracts it runs directly.
   */
  suspend fun runWhenCheckoutAvailable(retryPristineAdmissions: Boolean, continuationRequestRefs: List<String>, maximumWaitMs: Long = 0): List<DeliveryRun> {
    if (config.contracts.isEmpty()) return runUntilIdle(retryPristineAdmissions, continuationRequestRefs)
    store.controls()
    // Authority is checked before any checkout request is registered.
    config.authority.requireAction("IMPLEMENT", config.authority.tenantId, config.authority.actorId)
    val coordinator = DeliveryCheckoutCoordinator(store, now)
    // The id depends only on authority and refs, so a repeat call with the same inputs reuses the
    // same request.
    val requestId = "delivery-checkout-" + deliveryHash(deliveryJson.encodeToString(DeliveryAuthority.serializer(), config.authority) + deliveryJson.encodeToString(continuationRequestRefs)).take(40)
    coordinator.register(requestId, config.repositoryName, "VERIFY_HANDOFF_RECOVER_AND_RUN_BOUNDED_DELIVERY")
    // `use` closes the lease when the block returns or throws.
    return coordinator.await(requestId, maximumWaitMs).use { lease ->
      executionRuns().forEach(workers::recover)
      releaseExpiredPublicationClaims()
      // Runs are re-read after worker recovery and claim release; the last matching run before CI
      // is chosen.
      val selectedRun = executionRuns().lastOrNull { (it.state == DeliveryState.IN_PROGRESS || it.state == DeliveryState.FAILED_RETRYABLE || frozenRetryablePublicationCheckpoint(it)) && it.currentStep < DeliveryStep.CI }
      if (config.operationPolicy != null) { store.requireOperationPolicy(config); selectedRun?.let(repository::assertStable); coordinator.verifyIsolatedAdmission(lease, repository::isolatedAdmissionCheck) }
      else {
        // Hand off the existing checkout when no run is active; otherwise keep the active run's checkout.
        if (selectedRun == null) repository.handoffExistingCheckout() else repository.assertStable(selectedRun)
        coordinator.verifyHandoff(lease, repository::handoffCheck)
      }
      // The lease is passed on so the claimed run works under this checkout.
      coordinator.resume(lease) { runUntilIdleClaimed(retryPristineAdmissions, continuationRequests(continuationRequestRefs), lease) }
    }
  }

}
