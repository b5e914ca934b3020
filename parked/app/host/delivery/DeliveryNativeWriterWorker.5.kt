package app.host.delivery

import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Implements the native Mobile worker’s bounded process and source mutation boundary while
 * keeping the parent process as the public authority.
 */
internal class DeliveryNativeWriterWorker(
  private val store: DeliveryStore,
  private val activeGrant: (DeliveryWriterPlan) -> DeliveryWriterGrant,
  private val handoffs: DeliveryWriterHandoff,
  requireOperator: (String) -> Unit,
  private val runtimeHash: () -> String
) {
  private val requireOperator = requireOperator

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
    // The ready artifact marks the invitation as used, so a second receive for the same request
    // fails instead of overwriting the record the parent will verify.
    require(!store.artifactExists(readyRef)) { "A worker invitation is single-use; preserve its history" }
    val grant = activeGrant(plan)
    val snapshot = workerSnapshot(plan, request)
    if (request.recoveryRequestRef == null) {
      // A fresh admission needs zero dirty paths; only a recovery request may start with
      // uncommitted changes already present.
      require(snapshot["dirtyPathCount"] == "0") {
        "Worker admission cannot absorb existing uncommitted source or index changes"
      }
    }
    requireContributionBaseline(plan, request, snapshot)
    // The pid, start instant and runtime hash together identify this exact process, so a reused
    // pid with a different start time does not match in the identity liveness check.
    val process = ProcessHandle.current()
    val identity = DeliveryNativeWriterIdentity(
      request.workerSessionId,
      process.pid(),
      checkNotNull(process.info().startInstant().orElse(null)).toString(),
      runtimeHash()
    )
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
    // In review mode the accounting records what was already charged and allows no new model
    // invocations, reservations or refunds. Overage is charged output minus the original output
    // ceiling, floored at zero; for example 1200 against 1000 gives 200.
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
    // The parent reads this line to find the worker pid and the directory where it must write
    // admission.json.
    println("NATIVE_MOBILE_WORKER_READY=${identity.pid}:$directory")
    // Wait up to 15 minutes for the parent to write the signed admission.
    val started = System.nanoTime()
    while (true) {
      // The limit is 15 × 60 × 10^9 nanoseconds, matching the 0..900 second freshness window that
      // admit applies to the ready record's creation time.
      if (System.nanoTime() - started >= 15 * 60_000_000_000L) throw DeliveryGate(
        DeliveryState.WAITING_FOR_RESOURCE,
        "The exact native Mobile worker did not receive its signed admission"
      )
      store.controls()
      // Polling rechecks the grant on every pass, so if the parent's writer grant is replaced
      // during the wait, the worker stops instead of acting under a stale grant.
      require(activeGrant(plan) == grant) { "The parent writer changed while its worker awaited admission" }
      if (store.artifactExists("$directory/admission.json")) break
      delay(500)
    }
    val admission = status(plan, requestRef)
    // Comparing the snapshot again after admission means a checkout or index change made while
    // waiting fails here, even though the parent checked the same snapshot when it admitted.
    require(admission.ready == ready && workerSnapshot(plan, request) == snapshot) {
      "Worker acknowledgement must preserve the admitted checkout and raw index"
    }
    requireCaller(plan, grant, admission)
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

  fun admit(plan: DeliveryWriterPlan, requestRef: String): DeliveryNativeWorkerAdmission {
    val request = loadRequest(plan, requestRef)
    requireOperator(request.operatorId)
    requireReadyAllowance(plan, request)
    val directory = directory(plan, request)
    // Admission is written once; an existing file means the request was already admitted and is
    // never rewritten.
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
    // Every field in the ready record is checked against current state: the request hash, the
    // session and runtime, a live process, the grant owner and hash, an age of at most 900
    // seconds, and an unchanged source snapshot.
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

  fun status(
    plan: DeliveryWriterPlan,
    requestRef: String,
    requireActive: Boolean = true
  ): DeliveryNativeWorkerAdmission {
    // Passing requireActive as false lets a finished request's admission still be verified.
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
    // Both signatures can be valid yet describe another request, so the admission is tied to this
    // request's operator, file hash, session and runtime, and to the embedded ready record's own
    // hash.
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

}
