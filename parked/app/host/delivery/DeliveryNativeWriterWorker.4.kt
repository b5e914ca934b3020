package app.host.delivery

import app.host.session.GitService
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import kotlinx.serialization.encodeToString

class DeliveryNativeWriterWorker(
  internal val store: DeliveryStore,
  internal val activeGrant: (DeliveryWriterPlan) -> DeliveryWriterGrant,
  private val handoffs: DeliveryWriterHandoff,
) {
  private fun priorInvocations(
    plan: DeliveryWriterPlan,
    request: DeliveryNativeWorkerRequest,
  ): List<DeliveryNativeModelInvocation> {
    val base = store.ownershipBoundary.sourcePath(
      store.root,
      DeliverySerializedWriters.directory(plan) + "/workers",
    )
    // A missing workers directory means no invocation yet, so prior usage is empty rather than an
    // error.
    if (!Files.exists(base, LinkOption.NOFOLLOW_LINKS)) {
      return emptyList()
    }
    // An existing base must be a real directory; a symbolic link fails here instead of being
    // followed into another tree.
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

  fun requireInvocationAllowance(
    plan: DeliveryWriterPlan,
    request: DeliveryNativeWorkerRequest,
    input: Long,
    output: Long,
  ) {
    requireOnlineModels(request)
    // Prior invocations are summed with this call's input and output against the approved budget,
    // so the limit holds across the whole plan.
    requireCumulativeAllowance(
      priorInvocations(plan, request),
      approvedBudget(request),
      input,
      output,
    )
  }

  private fun requireContributionBaseline(
    plan: DeliveryWriterPlan,
    request: DeliveryNativeWorkerRequest,
    snapshot: Map<String, String>,
  ) {
    val value = contribution(plan, request) ?: return
    val path = java.nio.file.Path.of(activeGrant(plan).worktree)
    val source = boundedSources(request, path, store.ownershipBoundary)
    // Publication-only recovery returns early and accepts only the recorded commit and index with
    // a clean checkout; it never rebinds the contribution to a new baseline.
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
    require(value.startingCommit == snapshot["head"]) {
      "Contributed source must bind the actual admitted starting commit"
    }
    appliedRecovery(plan, request)?.let { recovery ->
      val review = checkNotNull(initialReview(plan, request))
      val outputs = generatedOutputs(plan, request)
      // With no catalogue, the snapshot must carry no source dirty count, so output fields cannot
      // be claimed for outputs that were not captured.
      require(outputs?.snapshotFields()?.all { (key, value) -> snapshot[key] == value } ?: (snapshot["sourceDirtyPathCount"] == null)) {
        "Generated output metadata must match the actual complete acknowledged output catalogue"
      }
      // Source dirty paths come from the catalogue when present, otherwise straight from a fresh
      // status of the granted worktree.
      val sourceDirtyPaths = outputs?.sourceDirtyPaths
        ?: GitService.dirtyPaths(sourceStatus(activeGrant(plan)))
      requireAppliedRecoveryState(request, value, review, recovery, snapshot, source, sourceDirtyPaths)
      materialize(request, WorkerRole.EVIDENCE_REVIEWER, review.proposal, source)
      return
    }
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
   * Porcelain v1 with -z keeps paths unquoted and NUL-separated for dirtyPaths; untracked files
   * are listed one by one so each counts as dirty.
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

  private fun generatedOutputs(
    plan: DeliveryWriterPlan,
    request: DeliveryNativeWorkerRequest,
  ): DeliveryNativeOutputCatalogue? {
    val grant = activeGrant(plan)
    val status = sourceStatus(grant)
    val authority = store.readArtifact(request.authorisationRef)
    // The .cxx directory itself or anything beneath it counts as native output.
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

  private fun workerSnapshot(
    plan: DeliveryWriterPlan,
    request: DeliveryNativeWorkerRequest,
  ): Map<String, String> {
    val outputs = generatedOutputs(plan, request)
    val original = handoffs.snapshot(plan, activeGrant(plan), true)
    return if (outputs == null) original else {
      // The base snapshot's dirty count must equal tracked dirty plus untracked paths in the
      // catalogue, so no dirty path escapes the output metadata.
      require(original["dirtyPathCount"] == (outputs.sourceDirtyPaths.size + outputs.untrackedPaths.size).toString())
      original + outputs.snapshotFields()
    }
  }

  fun prepareGeneratedOutputs(
    plan: DeliveryWriterPlan,
    request: DeliveryNativeWorkerRequest,
    admission: DeliveryNativeWorkerAdmission,
    executionGuard: () -> Unit,
  ) {
    val grant = activeGrant(plan)
    // Only turns whose checks run the mobile assembleDebug task prepare native outputs; others
    // leave the worktree untouched.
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
      // The preparation callback re-checks the full worker snapshot against the admitted one, so
      // any change to checkout, index or dirty paths during preparation aborts before the
      // catalogue is re-read.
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
      // The baseline is checked against the post-preparation snapshot, because that state is the
      // one the recorded progress binds to.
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

}
