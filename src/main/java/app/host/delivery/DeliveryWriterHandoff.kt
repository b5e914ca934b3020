/*
 * Hands ownership of an unfinished serialized writer turn from its current owner to a live native
 * receiver, recording every step as signed artifacts in the delivery store. The sender calls
 * connect: acknowledgeConnection checks the operator-authorised request and a signed ready
 * invitation, swaps a signed challenge for an ACKNOWLEDGED receipt over a loopback socket, then
 * pauses the store. The receiver awaits the controller's drain, calls complete to move the claim
 * and worktree and rewrite the grant as COMMITTED, then resume to mark RESUMED. Later handoffs
 * chain to earlier receipts by hash, and snapshot fingerprints the checkout so drift after
 * acknowledgement is refused.
 */
package app.host.delivery

import app.host.persistence.ScopeClaimRepository
import app.host.security.SecureCredentialStore
import app.host.session.GitService
import app.host.session.ScopeClaimService
import app.host.session.ShellExecutionBoundary
import app.host.session.WorktreeService
import app.shared.contracts.http.ClaimModeDto
import app.shared.contracts.http.ScopeClaimStatusDto

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.Socket
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.time.Duration
import java.time.Instant

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * readProgress and saveProgress read and rewrite the plan's grant list. originalOwnerAlive judges
 * the first turn only when no previous receipt is authorised. requireOperator runs before
 * acknowledgement and before a reference baseline is first written. checkpoint runs after the
 * database commit, after the grant is saved and after resume, and does nothing by default.
 * runtimeHash defaults to hashing the running jar, so tests can replace both.
 */
class DeliveryWriterHandoff(
    private val config: DeliveryConfiguration,
    private val store: DeliveryStore,
    private val worktrees: WorktreeService,
    private val claims: ScopeClaimRepository,
    private val scopeClaims: ScopeClaimService,
    private val shell: ShellExecutionBoundary,
    private val credentials: SecureCredentialStore,
    private val keyProvider: String,
    private val readProgress: (DeliveryWriterPlan) -> DeliveryWriterProgress,
    private val saveProgress: (DeliveryWriterPlan, DeliveryWriterProgress) -> DeliveryWriterProgress,
    private val originalOwnerAlive: (DeliveryWriterTurn) -> Boolean,
    private val requireOperator: (String) -> Unit,
    private val checkpoint: (DeliveryWriterCheckpoint) -> Unit = {},
    private val runtimeHash: () -> String = ::currentRuntimeHash,
) {
    // Accepts the request only if every binding holds: operator and plan hash, a grant id of
    // exactly the plan id plus ":0", the handing-off session, pid and start time, a receiver that
    // is not one of the plan's turns, and an authority file whose hash matches and which names the
    // sending session and pid on lines of their own. depth is handed to previousReceipt so nested
    // receipt checks stay bounded.
    fun loadRequest(
        plan: DeliveryWriterPlan,
        ref: String,
        depth: Int = 0,
    ): DeliveryWriterHandoffRequest {
        val request = deliveryJson.decodeFromString<DeliveryWriterHandoffRequest>(store.readArtifact(ref))
        val authority = store.readArtifact(request.authorisationRef)
        val previous = previousReceipt(plan, request, depth)
        // With no authorised previous receipt, the sender must be the plan's first turn. Otherwise
        // it is the receiver of the prior resumed handoff, so each continuation starts where the
        // last one ended.
        val fromSession = previous?.receiver?.sessionId ?: plan.turns.first().sessionId
        val fromPid = previous?.receiver?.pid ?: plan.turns.first().pid
        val fromStart = previous?.receiver?.startedAt ?: plan.turns.first().startedAt
        // Example: for plan id "p" only grant id "p:0" passes. Authority lines are trimmed before
        // comparison, so "  SESSION=s1 " matches, but "export SESSION=s1" does not, unlike the
        // PREVIOUS_HANDOFF_SHA256 line that previousReceipt reads.
        val authorised = request.operatorId == plan.operatorId &&
            request.planHash == DeliverySerializedWriters.planHash(plan) &&
            request.grantId == "${plan.id}:0" &&
            request.fromSessionId == fromSession &&
            request.fromPid == fromPid &&
            request.fromStartedAt == fromStart &&
            request.receiverSessionId !in plan.turns.map { it.sessionId } &&
            deliveryHash(authority) == request.authorisationSha256 &&
            authority.lineSequence().any { it.trim() == "SESSION=${request.fromSessionId}" } &&
            authority.lineSequence().any { it.trim() == "CURRENT_MOBILE_PID=${request.fromPid}" }
        require(authorised) {
            "Native Mobile handoff requires the exact scoped operator authority and original owner"
        }
        return request
    }

    // Returns the one current receipt for the plan, or null when none is stored. A stored receipt
    // is passed through verifyReceipt first, so a bad signature or rebinding throws instead of
    // returning.
    fun receipt(plan: DeliveryWriterPlan): DeliveryWriterHandoffReceipt? {
        val ref = receiptRef(plan)
        if (!store.artifactExists(ref)) {
            return null
        }
        return deliveryJson.decodeFromString<DeliveryWriterHandoffReceipt>(store.readArtifact(ref))
            .also { verifyReceipt(plan, it) }
    }

    fun validateNativeGrant(
        plan: DeliveryWriterPlan,
        grant: DeliveryWriterGrant,
    ): DeliveryWriterHandoffReceipt {
        // A missing receipt throws IllegalStateException rather than returning null. The grant
        // must be exactly the transferred form of the receipt's original grant.
        val receipt = checkNotNull(receipt(plan)) {
            "Changed writer identity has no acknowledged native handoff"
        }
        validateTransferredGrant(grant, receipt)
        return receipt
    }

    // Two cases. If the receipt is COMMITTED and the grant still equals the original grant, for
    // example when a run stopped between the database commit and the progress save in complete,
    // the grant is accepted only when the old claim is released, the recipient claim is active for
    // the receiver with this grant id and worktree, and the worktree is registered to the
    // receiver. Any other grant must already be in transferred form.
    fun validateProgressGrant(plan: DeliveryWriterPlan, grant: DeliveryWriterGrant) {
        val current = checkNotNull(receipt(plan))
        if (current.phase == "COMMITTED" && grant == current.originalGrant) {
            require(
                claims.find(grant.claimId)?.status == ScopeClaimStatusDto.RELEASED &&
                    claims.find(current.recipientClaimId)?.let {
                        it.status == ScopeClaimStatusDto.ACTIVE &&
                            it.agentRunId == grant.id &&
                            it.sessionId == current.receiver.sessionId &&
                            it.worktreeId == plan.worktreeId
                    } == true &&
                    worktrees.find(plan.worktreeId)?.sessionId == current.receiver.sessionId,
            ) {
                "Interrupted signed progress requires the exact already-committed receiving root and registration"
            }
        } else {
            validateTransferredGrant(grant, current)
        }
    }

    // Liveness is judged against the receipt's receiver, not the grant's turn, and only after the
    // grant is confirmed as the transferred one.
    fun nativeOwnerAlive(
        plan: DeliveryWriterPlan,
        grant: DeliveryWriterGrant,
    ): Boolean {
        val receiver = validateNativeGrant(plan, grant).receiver
        return identityAlive(receiver)
    }

    // Passes only for a RESUMED receipt whose receiver is alive with its recorded start instant,
    // while the running jar hashes to the receiver's recorded runtime hash. It must also be called
    // from the receiver process or a near ancestor.
    fun requireNativeCaller(plan: DeliveryWriterPlan, grant: DeliveryWriterGrant) {
        val receiver = validateNativeGrant(plan, grant).receiver
        val receipt = validateNativeGrant(plan, grant)
        require(
            receipt.phase == "RESUMED" &&
                identityAlive(receiver) &&
                runtimeHash() == receiver.runtimeSha256,
        ) {
            "Exact resumed authenticated native receiver required"
        }
        // The caller must be the receiver itself or one of its nearest ancestors.
        var process: ProcessHandle? = ProcessHandle.current()
        // The walk takes 16 steps, checking the current process and up to 15 ancestors against
        // both pid and start instant. Example: a receiver that is the grandparent matches on the
        // third step. After the root, process becomes null and the remaining steps do nothing.
        var owned = false
        repeat(16) {
            process?.let { candidate ->
                if (candidate.pid() == receiver.pid &&
                    candidate.info().startInstant().orElse(null)?.toString() == receiver.startedAt
                ) {
                    owned = true
                }
            }
            process = process?.parent()?.orElse(null)
        }
        require(owned) { "The previous Mobile session cannot validate or release the transferred native turn" }
    }

    // Moves the blocking artifact, process and socket work of acknowledgeConnection onto the IO
    // dispatcher.
    suspend fun receive(
        plan: DeliveryWriterPlan,
        requestRef: String,
    ): DeliveryWriterHandoffReceipt =
        withContext(Dispatchers.IO) {
            acknowledgeConnection(plan, requestRef)
        }

    // Sender side of the exchange. It loads and authorises the request, checks the operator,
    // verifies the receiver's signed invitation and then performs the challenge exchange. The
    // acknowledgement is accepted only when it matches both this invitation and the receipt the
    // receiver has already stored.
    internal suspend fun acknowledgeConnection(
        plan: DeliveryWriterPlan,
        requestRef: String,
    ): DeliveryWriterHandoffReceipt {
        val request = loadRequest(plan, requestRef)
        requireOperator(request.operatorId)
        // Kept so the later receipt(plan) == previous check can prove that no other handoff was
        // recorded between authorisation and acceptance. Both may be null for a first handoff.
        val previous = previousReceipt(plan, request)
        val invitation = deliveryJson.decodeFromString<DeliveryWriterHandoffReady>(
            store.readArtifact(readyRef(plan, request)),
        )
        // The signature covers the invitation encoded with its signature set to null, so signing
        // and verifying must both use that encoding.
        verify(deliveryJson.encodeToString(invitation.copy(signature = null)), invitation.signature)
        // Example of the freshness rule: createdAt must lie 0 to 900 seconds in the past, so an
        // invitation from 16 minutes ago fails and one dated in the future gives negative seconds
        // and also fails. The original grant and the checkout snapshot are recomputed now, so any
        // drift since the invitation was written rejects it.
        require(
            invitation.requestRef == requestRef &&
                invitation.requestSha256 == deliveryHash(store.readArtifact(requestRef)) &&
                invitation.receiver.sessionId == request.receiverSessionId &&
                invitation.receiver.runtimeSha256 == request.receiverRuntimeSha256 &&
                identityAlive(invitation.receiver) &&
                invitation.port in 1..65535 &&
                Duration.between(Instant.parse(invitation.createdAt), Instant.now()).seconds in 0L..900L &&
                originalGrant(plan, request) == invitation.originalGrant &&
                snapshot(plan, invitation.originalGrant) == invitation.snapshot &&
                receipt(plan) == previous,
        ) {
            "Only the exact live receiving Orchestrator invitation may be accepted"
        }
        // The challenge binds the hash of the full signed invitation, the operator, the invitation
        // nonce and the current time. It is then signed over its own unsigned encoding.
        val unsigned = DeliveryWriterHandoffChallenge(
            deliveryHash(deliveryJson.encodeToString(invitation)),
            request.operatorId,
            invitation.nonce,
            deliveryNow(),
        )
        val challenge = unsigned.copy(signature = sign(deliveryJson.encodeToString(unsigned)))
        // Present the signed challenge to the receiver and read back its acknowledgement.
        val acknowledgedByRoot = withContext(Dispatchers.IO) {
            // Connects only to the loopback address. use closes the socket on return or failure,
            // and a receiver that closes without replying makes readFrame throw.
            Socket(InetAddress.getLoopbackAddress(), invitation.port).use { connection ->
                writeFrame(connection, deliveryJson.encodeToString(challenge))
                deliveryJson.decodeFromString<DeliveryWriterHandoffReceipt>(readFrame(connection))
            }
        }
        // Verification binds the reply to its signature and request. The requirements below tie it
        // to this invitation's grant, receiver, snapshot and nonce and to this exact challenge. It
        // must also equal the acknowledged receipt the receiver stored, so a socket reply alone is
        // not enough.
        verifyReceipt(plan, acknowledgedByRoot)
        require(
            acknowledgedByRoot.phase == "ACKNOWLEDGED" &&
                acknowledgedByRoot.originalGrant == invitation.originalGrant &&
                acknowledgedByRoot.receiver == invitation.receiver &&
                acknowledgedByRoot.snapshot == invitation.snapshot &&
                acknowledgedByRoot.connectionNonce == invitation.nonce &&
                acknowledgedByRoot.challengeSha256 == deliveryHash(deliveryJson.encodeToString(challenge)) &&
                acknowledgedReceipt(plan, request) == acknowledgedByRoot,
        ) {
            "A written invitation or operator notice is not a receiving acknowledgement"
        }
        return acknowledgedByRoot
    }

    // After acknowledgement this pauses the store and publishes a signed pause request naming the
    // original controller. It then polls once a second for up to 15 minutes until the receiver
    // records RESUMED for this request.
    suspend fun connect(
        plan: DeliveryWriterPlan,
        requestRef: String,
    ): DeliveryWriterHandoffReceipt {
        val acknowledged = acknowledgeConnection(plan, requestRef)
        val request = acknowledged.request
        val originalController = acknowledged.originalGrant.controllers.last()
        // Throws if the store is already paused, stopped or kill-switched, or if the receiver has
        // died, so this method never takes over another pause. The revision of the paused state is
        // recorded so the receiver can recognise this pause as its own.
        val paused = store.update { current ->
            if (current.paused || current.stopped || current.killSwitch ||
                !identityAlive(acknowledged.receiver)
            ) {
                throw IllegalArgumentException(
                    "An unrelated control gate prevents the acknowledged coordinator pause",
                )
            }
            current.copy(paused = true)
        }
        val pauseRequest = DeliveryWriterHandoffPause(
            receiptSha256 = deliveryHash(deliveryJson.encodeToString(acknowledged)),
            controller = originalController,
            pausedRevision = paused.revision,
        )
        store.saveArtifact(
            pauseRef(plan, request),
            deliveryJson.encodeToString(
                pauseRequest.copy(signature = sign(deliveryJson.encodeToString(pauseRequest))),
            ),
        )
        // 15 * 60_000_000_000 ns is 900 seconds. nanoTime gives a monotonic deadline that
        // wall-clock changes cannot shift.
        val deadline = System.nanoTime() + 15 * 60_000_000_000L
        while (System.nanoTime() < deadline) {
            // For a continuation, the receipt slot keeps the previous RESUMED receipt until the
            // new transfer commits. The requestRef check is what separates that receipt from this
            // handoff's.
            val current = checkNotNull(receipt(plan))
            if (current.requestRef == requestRef && current.phase == "RESUMED") {
                require(identityAlive(current.receiver)) {
                    "The acknowledged receiver ended before its verified resume"
                }
                return current
            }
            // If the receiver dies before resuming, this throws. The pause set above is not
            // cleared here.
            require(identityAlive(acknowledged.receiver)) {
                "Receiving runtime ended; original or transferred ownership remains preserved"
            }
            delay(1_000)
        }
        // Reached only after 900 seconds without a RESUMED receipt for this request.
        throw DeliveryGate(
            DeliveryState.STATE_CONFLICT,
            "The acknowledged native receiver has not completed its durable resume",
        )
    }

    // Receiver side. The caller must be the acknowledged receiver process itself, alive and
    // running the recorded jar. It polls for up to 120 seconds for the pause request, checks that
    // the request is bound to this receipt and controller, and clears the pause only after the
    // original controller has released its checkout normally and exited.
    suspend fun awaitNormalControllerDrain(
        plan: DeliveryWriterPlan,
        acknowledged: DeliveryWriterHandoffReceipt,
    ) {
        verifyReceipt(plan, acknowledged)
        require(
            acknowledged.phase == "ACKNOWLEDGED" &&
                acknowledged.receiver.pid == ProcessHandle.current().pid() &&
                identityAlive(acknowledged.receiver) &&
                runtimeHash() == acknowledged.receiver.runtimeSha256,
        ) {
            "Only the actual acknowledged receiver may await the controller's normal pause"
        }
        val controller = acknowledged.originalGrant.controllers.last()
        val ref = pauseRef(plan, acknowledged.request)
        val deadline = System.nanoTime() + 120_000_000_000L
        while (System.nanoTime() < deadline) {
            if (store.artifactExists(ref)) {
                val pauseRequest = deliveryJson.decodeFromString<DeliveryWriterHandoffPause>(
                    store.readArtifact(ref),
                )
                // Like the invitation, the pause request is signed over its encoding with the
                // signature set to null.
                verify(deliveryJson.encodeToString(pauseRequest.copy(signature = null)), pauseRequest.signature)
                require(
                    pauseRequest.receiptSha256 == deliveryHash(
                        deliveryJson.encodeToString(acknowledged),
                    ) &&
                        pauseRequest.controller == controller,
                ) {
                    "The normal pause was rebound"
                }
                // The queue is returned unchanged and only the waiter is read. single throws if
                // zero or several waiters share the controller's sequence.
                val waiter = store.coordinateCheckout { queue ->
                    val found = queue.waiters.single { it.sequence == controller.sequence }
                    queue to found
                }
                require(
                    waiter.ownerPid == controller.pid &&
                        waiter.ownerStartedAt == controller.startedAt &&
                        waiter.nonce == controller.nonce,
                ) {
                    "Original checkout controller identity changed"
                }
                // sessionId and runtimeSha256 are left empty because identityAlive reads only pid
                // and startedAt.
                if (waiter.phase == "RELEASED" &&
                    !identityAlive(
                        DeliveryNativeWriterIdentity(
                            sessionId = "",
                            pid = controller.pid,
                            startedAt = controller.startedAt,
                            runtimeSha256 = "",
                        ),
                    )
                ) {
                    require(waiter.releasedAt != null) {
                        "A normal checkout release receipt is required, not inactivity"
                    }
                    // && binds tighter than ||, so the revision must equal the paused revision, or
                    // be one more with the paused-runner error recorded. Example: paused at
                    // revision 7, so revision 8 with that error passes, while revision 9 or
                    // revision 8 with another error fails.
                    store.update { state ->
                        require(
                            state.paused &&
                                !state.stopped &&
                                !state.killSwitch &&
                                (
                                    state.revision == pauseRequest.pausedRevision ||
                                        state.revision == pauseRequest.pausedRevision + 1 &&
                                        state.lastError == "BLOCKED_HUMAN: Runner is paused"
                                ),
                        ) {
                            "Only this handoff's normal pause may be cleared"
                        }
                        state.copy(paused = false)
                    }
                    return
                }
                // OWNED, or RELEASED while the controller process is still alive, keeps the loop
                // polling. Any other phase throws at once.
                require(waiter.phase == "OWNED" || waiter.phase == "RELEASED") {
                    "An inferred or abnormal checkout release cannot complete the acknowledged handoff"
                }
            }
            delay(1_000)
        }
        throw DeliveryGate(
            DeliveryState.STATE_CONFLICT,
            "Original coordinator has not released its checkout normally after acknowledgement",
        )
    }

    // Commits the transfer under a held checkout lease, on behalf of the acknowledged receiver
    // acting as controller. If the active grant has already moved, this is a replay after an
    // interrupted run, and it only re-signs the controller list. Otherwise it re-measures the
    // checkout, transfers the claim and worktree registration, stores a COMMITTED receipt and
    // rewrites the grant.
    fun complete(
        plan: DeliveryWriterPlan,
        acknowledged: DeliveryWriterHandoffReceipt,
        lease: DeliveryCheckoutLease,
        controller: DeliveryWriterController,
    ): DeliveryWriterGrant {
        verifyReceipt(plan, acknowledged)
        lease.requireHeld(config.repositoryName)
        val existing = receipt(plan)
        // Uses the current receipt when it belongs to this request, otherwise the stored
        // acknowledged one. Resetting its phase, timestamps and signature to the acknowledged
        // values below proves it is the same handoff at whatever stage it reached.
        val committedReceipt = existing?.takeIf { it.requestRef == acknowledged.requestRef }
            ?: checkNotNull(acknowledgedReceipt(plan, acknowledged.request))
        require(
            acknowledged.phase == "ACKNOWLEDGED" &&
                acknowledged.receiver.pid == controller.pid &&
                acknowledged.receiver.startedAt == controller.startedAt &&
                identityAlive(acknowledged.receiver) &&
                runtimeHash() == acknowledged.receiver.runtimeSha256 &&
                committedReceipt.copy(
                    phase = acknowledged.phase,
                    committedAt = null,
                    resumedAt = null,
                    signature = acknowledged.signature,
                ) == acknowledged,
        ) {
            "Only the exact live acknowledged native receiver may transfer unfinished ownership"
        }
        val original = acknowledged.originalGrant
        // single throws unless exactly one grant is unreleased.
        val activeGrant = readProgress(plan).grants.single { it.releasedAt == null }
        // A turn that differs from the original means an earlier call already rewrote the grant,
        // so it must validate as transferred and the receipt must still be COMMITTED.
        if (activeGrant.turn != original.turn) {
            validateNativeGrant(plan, activeGrant)
            require(committedReceipt.phase == "COMMITTED") { "A resumed handoff cannot be replayed" }
            require(
                snapshot(plan, original) == acknowledged.snapshot &&
                    claims.find(activeGrant.claimId)?.let {
                        it.status == ScopeClaimStatusDto.ACTIVE &&
                            it.sessionId == activeGrant.turn.sessionId &&
                            it.agentRunId == activeGrant.id
                    } == true &&
                    worktrees.find(plan.worktreeId)?.sessionId == activeGrant.turn.sessionId,
            ) {
                "Interrupted native grant cannot resume changed source or foreign ownership"
            }
            // The controller is appended only when it is not already last, so repeated calls add
            // nothing. Example: [c1, c2] stays the same for c2 and becomes [c1, c2, c3] for c3.
            val signedGrant = activeGrant.copy(
                controllers = if (activeGrant.controllers.last() == controller) {
                    activeGrant.controllers
                } else {
                    activeGrant.controllers + controller
                },
            )
            val progress = readProgress(plan)
            saveProgress(
                plan,
                progress.copy(grants = progress.grants.map { if (it.id == original.id) signedGrant else it }),
            )
            return signedGrant
        }
        // First-time path. The grant must be untouched and must have no release artifact, so an
        // unfinished handoff cannot stand in for completion.
        require(
            activeGrant == original &&
                !store.artifactExists(DeliverySerializedWriters.releaseRef(plan, original.index)),
        ) {
            "Unfinished handoff cannot consume a product-completion release or advance Desktop"
        }
        // Recomputes the snapshot and throws on any difference from the acknowledged one. It runs
        // once before the transfer and again inside it.
        fun unchanged(): Map<String, String> =
            snapshot(plan, original).also {
                require(it == acknowledged.snapshot) {
                    "Checkout, index or unrelated bytes changed after acknowledgement; ownership not transferred"
                }
            }
        DeliveryCheckoutCoordinator(store).verifyHandoff(lease, ::unchanged)
        // The first lambda moves the worktree registration to the receiver. The second re-measures
        // the checkout and requires the worktree to name the receiver, so drift found at that
        // point throws from inside the transfer call.
        val receiving = scopeClaims.transferAcknowledgedSerializedWriter(
            original.claimId,
            original.id,
            original.turn.sessionId,
            plan.repositoryId,
            plan.worktreeId,
            acknowledged.recipientClaimId,
            acknowledged.receiver.sessionId,
            lease,
            {
                worktrees.transferSerializedDeliveryOwner(
                    plan.worktreeId,
                    plan.repositoryId,
                    original.turn.sessionId,
                    acknowledged.receiver.sessionId,
                    original.turn.branch,
                    lease,
                )
            },
            {
                unchanged()
                require(
                    worktrees.find(plan.worktreeId)?.sessionId == acknowledged.receiver.sessionId,
                ) {
                    "Receiving writer claim and preserved checkout registration must commit together"
                }
            },
        )
        require(receiving.status == ScopeClaimStatusDto.ACTIVE)
        checkpoint(DeliveryWriterCheckpoint.HANDOFF_DATABASE_COMMITTED)
        // A COMMITTED receipt is written to the shared receipt slot and replaces any previous
        // receipt held there.
        val committed = preserve(
            plan,
            acknowledged.copy(
                phase = "COMMITTED",
                committedAt = deliveryNow(),
                signature = null,
            ),
        )
        // Swaps the turn's session, pid and start time for the receiver's, sets the recipient
        // claim and appends the controller. This is exactly the shape validateTransferredGrant
        // accepts.
        val signedGrant = original.copy(
            turn = original.turn.copy(
                sessionId = committed.receiver.sessionId,
                pid = committed.receiver.pid,
                startedAt = committed.receiver.startedAt,
            ),
            claimId = committed.recipientClaimId,
            controllers = original.controllers + controller,
        )
        val progress = readProgress(plan)
        saveProgress(
            plan,
            progress.copy(
                status = "GRANTED",
                grants = progress.grants.map { if (it.id == original.id) signedGrant else it },
            ),
        )
        checkpoint(DeliveryWriterCheckpoint.HANDOFF_GRANT_PRESERVED)
        return signedGrant
    }

    // Only the committed receiver process can resume. Inside the coordinator's resume, the queue's
    // next safe action must equal the request's and the active grant must validate. The receipt is
    // then stored as RESUMED and a marker line is printed.
    suspend fun resume(plan: DeliveryWriterPlan, lease: DeliveryCheckoutLease) {
        val committed = checkNotNull(receipt(plan))
        require(committed.phase == "COMMITTED" && committed.receiver.pid == ProcessHandle.current().pid()) {
            "The acknowledged transfer must commit before its next safe action resumes"
        }
        DeliveryCheckoutCoordinator(store).resume(lease) {
            val status = DeliveryCheckoutCoordinator(store).status(lease.waiterId)
            require(status.nextSafeAction == committed.request.nextSafeAction)
            val active = readProgress(plan).grants.single { it.releasedAt == null }
            validateNativeGrant(plan, active)
            preserve(plan, committed.copy(phase = "RESUMED", resumedAt = deliveryNow(), signature = null))
            checkpoint(DeliveryWriterCheckpoint.HANDOFF_RESUMED)
            println("NATIVE_MOBILE_NEXT_SAFE_ACTION_RESUMED=${committed.request.nextSafeAction}")
        }
    }

    // Fingerprints the worktree into an ordered map that receipts store and later compare for
    // equality. Git runs in the owned root with pager, optional locks, fsmonitor and untracked
    // cache turned off. Each listed path gets a descriptor, and HEAD, branch, index hash, status
    // and opaque metadata are read a second time at the end to catch changes made during the
    // measurement.
    internal fun snapshot(
        plan: DeliveryWriterPlan,
        grant: DeliveryWriterGrant,
        nativeSourceOnly: Boolean = false,
    ): Map<String, String> {
        val root = store.ownershipBoundary.requireOwned(Path.of(grant.worktree))
        val selected = checkNotNull(worktrees.find(plan.worktreeId))
        // The registered worktree must belong to the plan's repository and sit at exactly this
        // root path string.
        require(selected.repositoryId == plan.repositoryId && selected.canonicalPath == root.toString())
        fun git(vararg args: String): String {
            val executed = shell.run(
                root.toFile(),
                listOf(
                    "git",
                    "--no-pager",
                    "--no-optional-locks",
                    "-c",
                    "core.fsmonitor=false",
                    "-c",
                    "core.untrackedCache=false",
                ) + args,
                180_000,
            )
            // A boundary failure throws IllegalStateException with its code. A non-zero exit
            // throws IllegalArgumentException with at most 200 characters of redacted stderr.
            val value = when (executed) {
                is ShellExecutionBoundary.Result.Ok -> executed.value
                is ShellExecutionBoundary.Result.Failure ->
                    error("Native handoff source read failed: ${executed.code}")
            }
            require(value.exitCode == 0) {
                "Native handoff source read failed: ${value.stderrRedacted.orEmpty().take(200)}"
            }
            return value.stdoutRedacted.orEmpty()
        }
        val head = git("rev-parse", "HEAD").trim()
        val branch = git("branch", "--show-current").trim()
        // Git reports the index path as absolute, so a linked worktree resolves to its own index,
        // which must still lie inside the owned boundary.
        val index = store.ownershipBoundary.requireOwned(
            Path.of(git("rev-parse", "--path-format=absolute", "--git-path", "index").trim()),
        )
        val indexSha = GitService.fileSha256(index.toFile())
        // The opaque knowledge directory is excluded by a top-anchored pathspec. Status is taken
        // twice, before and after, to detect edits.
        fun sourceStatus(): String = git(
            "status",
            "--porcelain=v1",
            "-z",
            "--untracked-files=all",
            "--",
            ".",
            ":(top,exclude)vault/Products/Nettstay/Observe/**",
        )
        val dirty = sourceStatus()
        // Output is NUL separated, and the trailing empty entry is filtered out.
        val tracked = git("ls-files", "--cached", "-z")
            .split('\u0000').filter { it.isNotEmpty() }.toSet()
        // Native mode applies only to MOBILE turns. Validation output roots are left out of the
        // untracked listing, but no tracked or scoped path may sit under them. Example: root
        // "build" rejects "build" and "build/x" but not "buildfoo". Each root must be missing or a
        // real directory, not a symlink.
        val outputRoots = if (nativeSourceOnly) {
            require(grant.turn.workstream == "MOBILE") {
                "Native source inventory cannot change another workstream's handoff"
            }
            DeliveryWriterValidation.NATIVE_OUTPUT_PATHS.also { approved ->
                require((tracked + grant.turn.scopePaths).none { reference ->
                    approved.any { outputRoot -> reference == outputRoot || reference.startsWith("$outputRoot/") }
                }) {
                    "Tracked or admitted source cannot be excluded as validation output"
                }
                approved.forEach { relative ->
                    val output = store.ownershipBoundary.sourcePath(root, relative)
                    require(
                        !Files.exists(output, LinkOption.NOFOLLOW_LINKS) ||
                            Files.isDirectory(output, LinkOption.NOFOLLOW_LINKS),
                    ) { "Validation output roots must be real owned directories" }
                }
            }
        } else {
            emptyList()
        }
        // Git lists cached and other (untracked) paths as separate sets, so in native mode the two
        // lists are joined and sorted. The other mode asks git for both at once and removes
        // repeats.
        val files = if (nativeSourceOnly) {
            (
                tracked + git(
                    "ls-files",
                    "--others",
                    "-z",
                    "--",
                    ".",
                    *outputRoots.map { ":(top,exclude,literal)$it" }.toTypedArray(),
                ).split('\u0000').filter { it.isNotEmpty() }
                ).sorted()
        } else {
            git("ls-files", "--cached", "--others", "-z")
                .split('\u0000').filter { it.isNotEmpty() }.distinct().sorted()
        }
        // The cap is 20,000 paths. A merge base equal to the starting commit means HEAD descends
        // from it. The origin fetch URL must be in the allowed set and the push URL must equal it.
        require(
            files.size <= 20_000 &&
                branch == grant.turn.branch &&
                git("merge-base", grant.startingCommit, "HEAD").trim() == grant.startingCommit &&
                git("remote", "get-url", "--all", "origin").trim() in COLTER_REMOTE_URLS &&
                git("remote", "get-url", "--push", "--all", "origin").trim() ==
                git("remote", "get-url", "--all", "origin").trim(),
        ) {
            "Exact preserved Colter feature checkout required"
        }
        val opaqueMetadata = linkedMapOf<String, String>()
        // Each entry is the relative path, a NUL and a descriptor. The entries are joined and
        // hashed into workingTreeSha256.
        val catalogue = files.map { relative ->
            val publicSecretProviderSource = relative in PUBLIC_SECRET_PROVIDER_SOURCE &&
                relative in tracked
            val opaqueTrackedKnowledge = relative.startsWith("$OPAQUE_KNOWLEDGE/") &&
                relative.endsWith(".md") && relative in tracked
            // Rejects absolute paths, backslashes, blocked segments, file names starting with
            // .env, and .pem or .p12 files, checked case-insensitively.
            require(
                !Path.of(relative).isAbsolute &&
                    relative.split('/').all {
                        segmentAllowed(it, opaqueTrackedKnowledge, publicSecretProviderSource)
                    } &&
                    '\\' !in relative &&
                    !relative.substringAfterLast('/').startsWith(".env") &&
                    !relative.lowercase().endsWith(".pem") &&
                    !relative.lowercase().endsWith(".p12"),
            ) { "Handoff preservation path escaped Colter ownership" }
            val file = root.resolve(relative).normalize()
            val parent = checkNotNull(file.parent)
            store.ownershipBoundary.requireOwned(parent)
            // Descriptor order: opaque tracked knowledge gets file metadata without reading its
            // content, a symlink gets a hash of its target, a listed path that is missing becomes
            // ABSENT, and anything else must be a regular file of at most 256,000,000 bytes,
            // giving its content hash plus its sorted permission names.
            relative + "\u0000" + if (opaqueTrackedKnowledge) {
                opaqueKnowledgeMetadata(file).also { metadata ->
                    opaqueMetadata[relative] = metadata
                }
            } else if (Files.isSymbolicLink(file)) {
                "LINK:${deliveryHash(Files.readSymbolicLink(file).toString())}"
            } else if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
                "ABSENT"
            } else {
                store.ownershipBoundary.requireOwned(file)
                require(
                    Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) &&
                        Files.size(file) <= 256_000_000,
                ) {
                    "Opaque or oversized checkout bytes cannot be declared preserved"
                }
                GitService.fileSha256(file.toFile()) + ":" +
                    Files.getPosixFilePermissions(file, LinkOption.NOFOLLOW_LINKS)
                        .sortedBy { it.name }
            }
        }
        // Second measurement. Any change to the index, HEAD, branch, status or opaque metadata
        // while the files were being hashed aborts the snapshot.
        require(
            indexSha == GitService.fileSha256(index.toFile()) &&
                head == git("rev-parse", "HEAD").trim() &&
                branch == git("branch", "--show-current").trim() &&
                dirty == sourceStatus() &&
                opaqueMetadata.all { (relative, metadata) ->
                    metadata == opaqueKnowledgeMetadata(root.resolve(relative))
                },
        ) {
            "Source changed during preservation measurement"
        }
        // workingBytesChanged and additionalWorktreeCreated are constant "false" entries. Native
        // mode adds the excluded output roots and their hash.
        return linkedMapOf(
            "repository" to config.repositoryName,
            "repositoryId" to plan.repositoryId,
            "worktreeId" to plan.worktreeId,
            "worktree" to root.toString(),
            "head" to head,
            "branch" to branch,
            "dirtyPathCatalogueHash" to deliveryHash(dirty),
            "dirtyPathCount" to GitService.dirtyPaths(dirty).size.toString(),
            "indexSha256" to indexSha,
            "workingTreeSha256" to deliveryHash(catalogue.joinToString("\u0000")),
            "workingTreeHashScope" to (
                if (nativeSourceOnly) {
                    "COLTER_SOURCE_AND_OPAQUE_TRACKED_KNOWLEDGE_METADATA_EXCLUDING_NATIVE_VALIDATION_OUTPUTS"
                } else {
                    "COLTER_CONTENT_AND_OPAQUE_TRACKED_KNOWLEDGE_METADATA"
                }
            ),
            "dirtyPathScope" to "COLTER_SOURCE_ONLY",
            "opaqueKnowledgeFileCount" to opaqueMetadata.size.toString(),
            "opaqueKnowledgeMetadataSha256" to deliveryHash(
                opaqueMetadata.entries.joinToString("\u0000") { (relative, metadata) ->
                    "$relative\u0000$metadata"
                },
            ),
            "opaqueKnowledgeIndexSha256" to deliveryHash(
                git("ls-files", "--stage", "-z", "--", OPAQUE_KNOWLEDGE),
            ),
            "opaqueKnowledgeContentRead" to "false",
            "workingFileCount" to files.size.toString(),
            "worktreeTopologySha256" to
                deliveryHash(git("worktree", "list", "--porcelain")),
            "gitLinkSha256" to GitService.fileSha256(root.resolve(".git").toFile()),
            "registeredBaseSha" to selected.baseSha.orEmpty(),
            "registeredHead" to selected.currentHead.orEmpty(),
            "workingBytesChanged" to "false",
            "additionalWorktreeCreated" to "false",
        ).let { preserved ->
            if (nativeSourceOnly) {
                preserved + mapOf(
                    "excludedUntrackedValidationOutputRoots" to outputRoots.joinToString("\n"),
                    "nativeValidationOutputRootsSha256" to deliveryHash(outputRoots.joinToString("\u0000")),
                )
            } else {
                preserved
            }
        }
    }

    // Guards the opaque knowledge directory, which must hold only tracked .md files. Once a
    // receipt exists, its snapshot's opaque count, metadata hash and index hash must still match.
    // Before that, the index entries must equal HEAD's tree and must match a signed baseline,
    // which is created on the first call only under the initial admission or the original writer's
    // own claim.
    internal fun verifyOpaqueReferences(plan: DeliveryWriterPlan) {
        val selected = checkNotNull(worktrees.find(plan.worktreeId))
        val root = store.ownershipBoundary.requireOwned(Path.of(selected.canonicalPath))
        fun git(vararg args: String): String {
            val executed = shell.run(
                root.toFile(),
                listOf("git", "--no-pager", "--no-optional-locks") + args,
                180_000,
            )
            val value = when (executed) {
                is ShellExecutionBoundary.Result.Ok -> executed.value
                is ShellExecutionBoundary.Result.Failure ->
                    error("Opaque reference metadata observation failed: ${executed.code}")
            }
            require(value.exitCode == 0) { "Opaque reference metadata observation failed" }
            return value.stdoutRedacted.orEmpty()
        }
        val tracked = git("ls-files", "--cached", "-z", "--", OPAQUE_KNOWLEDGE)
            .split('\u0000').filter { it.isNotEmpty() }.toSet()
        val all = git("ls-files", "--cached", "--others", "-z", "--", OPAQUE_KNOWLEDGE)
            .split('\u0000').filter { it.isNotEmpty() }.toSet()
        require(all == tracked && tracked.all { it.startsWith("$OPAQUE_KNOWLEDGE/") && it.endsWith(".md") }) {
            "Only the exact already-tracked opaque references may remain outside Colter source checks"
        }
        // With no opaque references, no baseline is created or checked.
        if (tracked.isEmpty()) {
            return
        }
        val metadata = tracked.sorted().joinToString("\u0000") { relative ->
            "$relative\u0000${opaqueKnowledgeMetadata(root.resolve(relative))}"
        }
        val indexEntries = git("ls-files", "--stage", "-z", "--", OPAQUE_KNOWLEDGE)
        val retained = receipt(plan)
        if (retained != null) {
            val recorded = retained.snapshot
            require(
                recorded["opaqueKnowledgeFileCount"] == tracked.size.toString() &&
                    recorded["opaqueKnowledgeMetadataSha256"] == deliveryHash(metadata) &&
                    recorded["opaqueKnowledgeIndexSha256"] == deliveryHash(indexEntries),
            ) {
                "Opaque reference names, metadata and index entries must remain exactly preserved without reading contents"
            }
            return
        }
        val grants = readProgress(plan).grants
        require(grants.isEmpty() || grants.first().turn == plan.turns.first()) {
            "Native ownership cannot fall back to an original-owner reference baseline"
        }
        // ls-files --stage gives "mode object stage<TAB>path" and ls-tree gives "mode type
        // object<TAB>path". Both are reduced to "mode object<TAB>path". Example: "100644 abc
        // 0<TAB>d/a.md" and "100644 blob abc<TAB>d/a.md" compare equal. A stage other than 0 (a
        // conflict) or a non-blob entry fails.
        val currentIndex = indexEntries.split('\u0000').filter { it.isNotEmpty() }.map { entry ->
            val fields = entry.split('\t', limit = 2)
            val identity = fields.first().split(' ')
            require(fields.size == 2 && identity.size == 3 && identity[2] == "0")
            "${identity[0]} ${identity[1]}\t${fields[1]}"
        }.toSet()
        val committedIndex = git("ls-tree", "-r", "-z", "HEAD", "--", OPAQUE_KNOWLEDGE)
            .split('\u0000').filter { it.isNotEmpty() }.map { entry ->
                val fields = entry.split('\t', limit = 2)
                val identity = fields.first().split(' ')
                require(fields.size == 2 && identity.size == 3 && identity[1] == "blob")
                "${identity[0]} ${identity[2]}\t${fields[1]}"
            }.toSet()
        require(currentIndex == committedIndex) {
            "Initial governed binding must retain the exact committed opaque index entries"
        }
        val referenceBaselineRef = DeliverySerializedWriters.directory(plan) +
            "/opaque-reference-baseline.json"
        val baseline = if (store.artifactExists(referenceBaselineRef)) {
            deliveryJson.decodeFromString<DeliveryOpaqueReferenceBaseline>(
                store.readArtifact(referenceBaselineRef),
            ).also {
                verify(deliveryJson.encodeToString(it.copy(signature = null)), it.signature)
            }
        } else {
            // Writing the baseline needs both the plan's operator and authority for the IMPLEMENT
            // action.
            requireOperator(plan.operatorId)
            config.authority.requireAction(
                "IMPLEMENT",
                config.authority.tenantId,
                config.authority.actorId,
            )
            val writers = claims.activeForRepository(plan.repositoryId)
                .filter { it.claimMode != ClaimModeDto.SHARED_READ }
            // Initial admission means no writer claims other than shared reads, no grants yet, and
            // a worktree still on the plan's previous session, starting branch and starting
            // commit, both as registered and as git reports it.
            val initialAdmission = writers.isEmpty() &&
                grants.isEmpty() &&
                selected.sessionId == plan.previousSessionId &&
                selected.branch == plan.startingBranch &&
                selected.currentHead == plan.startingCommit &&
                git("rev-parse", "HEAD").trim() == plan.startingCommit
            // The alternative is exactly one writer claim, and it must be the first turn's own
            // claim for grant ":0" on this worktree.
            val originalSelfClaim = writers.singleOrNull()?.takeIf {
                it.sessionId == plan.turns.first().sessionId &&
                    it.agentRunId == "${plan.id}:0" &&
                    it.worktreeId == plan.worktreeId
            }
            require(initialAdmission || originalSelfClaim != null) {
                "Only the exact initial selected admission or original writer may establish its reference baseline"
            }
            val unsignedBaseline = DeliveryOpaqueReferenceBaseline(
                DeliverySerializedWriters.planHash(plan),
                plan.worktreeId,
                root.toString(),
                tracked.size,
                deliveryHash(metadata),
                deliveryHash(indexEntries),
                deliveryNow(),
            )
            // The baseline is written once. Later calls read it back and check its signature.
            unsignedBaseline.copy(
                signature = sign(deliveryJson.encodeToString(unsignedBaseline)),
            ).also {
                store.saveArtifact(referenceBaselineRef, deliveryJson.encodeToString(it))
            }
        }
        require(
            baseline.planHash == DeliverySerializedWriters.planHash(plan) &&
                baseline.worktreeId == plan.worktreeId &&
                baseline.worktree == root.toString() &&
                baseline.referenceCount == tracked.size &&
                baseline.metadataSha256 == deliveryHash(metadata) &&
                baseline.indexEntriesSha256 == deliveryHash(indexEntries),
        ) {
            "Original-owner reference metadata and index entries changed after their signed first observation"
        }
    }

    // Describes a file without reading its content: file key, size, modified, created and
    // status-change times, and sorted permissions. It requires a regular file of at most
    // 256,000,000 bytes with a file key. Reading unix:ctime needs the unix attribute view.
    private fun opaqueKnowledgeMetadata(file: Path): String {
        val attributes = Files.readAttributes(file, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        require(attributes.isRegularFile && attributes.size() <= 256_000_000 && attributes.fileKey() != null) {
            "Opaque tracked knowledge requires stable regular-file metadata"
        }
        val permissions = Files.getPosixFilePermissions(file, LinkOption.NOFOLLOW_LINKS).sortedBy { it.name }
        return "OPAQUE_TRACKED_KNOWLEDGE:${attributes.fileKey()}:${attributes.size()}:" +
            "${attributes.lastModifiedTime()}:${attributes.creationTime()}:" +
            "${Files.getAttribute(file, "unix:ctime", LinkOption.NOFOLLOW_LINKS)}:" +
            permissions
    }

    // Returns the single unreleased grant. It must have index 0 and the request's grant id, and
    // its owner must be alive: the previous receipt's receiver if there is one, else the plan's
    // first turn. No index-0 release artifact may exist, and its claim must be active for the same
    // session, grant and worktree. With a previous receipt, the grant must also be in its
    // transferred form.
    internal fun originalGrant(
        plan: DeliveryWriterPlan,
        request: DeliveryWriterHandoffRequest,
    ): DeliveryWriterGrant {
        val grant = readProgress(plan).grants.single { it.releasedAt == null }
        val owningReceipt = previousReceipt(plan, request)
        if (owningReceipt != null) {
            validateTransferredGrant(grant, owningReceipt)
        }
        require(
            grant.id == request.grantId &&
                grant.index == 0 &&
                (
                    owningReceipt?.let { identityAlive(it.receiver) }
                        ?: (grant.turn == plan.turns.first() && originalOwnerAlive(grant.turn))
                        ) &&
                !store.artifactExists(DeliverySerializedWriters.releaseRef(plan, 0)) &&
                claims.find(grant.claimId)?.let {
                    it.status == ScopeClaimStatusDto.ACTIVE &&
                        it.sessionId == grant.turn.sessionId &&
                        it.agentRunId == grant.id &&
                        it.worktreeId == plan.worktreeId
                } == true,
        ) {
            "Original Mobile remains the sole authoritative unfinished writer until live acknowledgement"
        }
        return grant
    }

    // Checks the signature, then walks the previous-receipt chain at depth+1 and reloads the
    // request, which must equal the copy embedded in the receipt. Phase rules: COMMITTED and
    // RESUMED need committedAt, and RESUMED also needs resumedAt.
    private fun verifyReceipt(
        plan: DeliveryWriterPlan,
        receipt: DeliveryWriterHandoffReceipt,
        depth: Int = 0,
    ) {
        verify(deliveryJson.encodeToString(receipt.copy(signature = null)), receipt.signature)
        val owningReceipt = previousReceipt(plan, receipt.request, depth)
        if (owningReceipt != null) {
            validateTransferredGrant(receipt.originalGrant, owningReceipt)
        }
        require(
            loadRequest(plan, receipt.requestRef, depth) == receipt.request &&
                deliveryHash(store.readArtifact(receipt.requestRef)) == receipt.requestSha256 &&
                receipt.originalGrant.id == receipt.request.grantId && receipt.originalGrant.index == 0 &&
                (owningReceipt != null || receipt.originalGrant.turn == plan.turns.first()) &&
                receipt.originalGrant.releasedAt == null &&
                receipt.receiver.sessionId == receipt.request.receiverSessionId &&
                receipt.receiver.runtimeSha256 == receipt.request.receiverRuntimeSha256 &&
                receipt.recipientClaimId == "serialized-writer-" +
                deliveryHash("${receipt.originalGrant.claimId}${receipt.request.id}").take(24) &&
                receipt.phase in setOf("ACKNOWLEDGED", "COMMITTED", "RESUMED") &&
                (receipt.phase == "ACKNOWLEDGED" || receipt.committedAt != null) &&
                (receipt.phase != "RESUMED" || receipt.resumedAt != null),
        ) { "Native acknowledgement or original ownership identity was rebound" }
    }

    // Restores the turn identity, claim id, controllers, release fields and ending commit to their
    // original values and compares the result, so any change to branch, scope, baseline or other
    // fields fails. The turn may differ only in session, pid and start time, which must be the
    // receiver's.
    private fun validateTransferredGrant(
        grant: DeliveryWriterGrant,
        receipt: DeliveryWriterHandoffReceipt,
    ) {
        val original = receipt.originalGrant
        require(
            receipt.phase in setOf("COMMITTED", "RESUMED") &&
                grant.index == 0 &&
                grant.turn == original.turn.copy(
                    sessionId = receipt.receiver.sessionId,
                    pid = receipt.receiver.pid,
                    startedAt = receipt.receiver.startedAt,
                ) &&
                grant.claimId == receipt.recipientClaimId &&
                grant.copy(
                    turn = original.turn,
                    claimId = original.claimId,
                    controllers = original.controllers,
                    releaseRef = original.releaseRef,
                    releasedAt = original.releasedAt,
                    endingCommit = original.endingCommit,
                ) == original,
        ) {
            "Native owner transfer cannot change the original branch, cards, scope, baseline or completion obligation"
        }
    }

    // Signs the receipt's null-signature encoding. An ACKNOWLEDGED continuation goes to its
    // per-request file so the previous receipt stays in the shared slot. Every other receipt
    // overwrites the shared slot.
    private fun preserve(
        plan: DeliveryWriterPlan,
        receipt: DeliveryWriterHandoffReceipt,
    ): DeliveryWriterHandoffReceipt {
        val signed = receipt.copy(signature = sign(deliveryJson.encodeToString(receipt.copy(signature = null))))
        val ref = if (receipt.phase == "ACKNOWLEDGED" && previousReceipt(plan, receipt.request) != null) {
            acknowledgedRef(plan, receipt.request)
        } else {
            receiptRef(plan)
        }
        store.saveArtifact(ref, deliveryJson.encodeToString(signed))
        return signed
    }

    // Reads the PREVIOUS_HANDOFF_SHA256 line from the authority file, ignoring an "export "
    // prefix. No line means no previous receipt, and more than one line, or a nesting depth of 8
    // or more, is refused. The hash must be 64 lowercase hex characters and must equal the hash of
    // the stored receipt bytes, read from history if present, else from the current slot. The
    // receipt must then verify, be RESUMED and name the request's sender as its receiver.
    private fun previousReceipt(
        plan: DeliveryWriterPlan,
        request: DeliveryWriterHandoffRequest,
        depth: Int = 0,
    ): DeliveryWriterHandoffReceipt? {
        val hashes = store.readArtifact(request.authorisationRef).lineSequence()
            .map { it.trim().removePrefix("export ").trim() }
            .filter { it.startsWith("PREVIOUS_HANDOFF_SHA256=") }
            .toList()
        if (hashes.isEmpty()) {
            return null
        }
        require(depth < 8 && hashes.size == 1) {
            "Native ownership history must be a bounded immutable chain"
        }
        val hash = hashes.single().substringAfter('=')
        require(hash.matches(Regex("[0-9a-f]{64}")))
        val historyRef = historyRef(plan, hash)
        val raw = store.readArtifact(if (store.artifactExists(historyRef)) historyRef else receiptRef(plan))
        require(
            deliveryHash(raw) == hash,
        ) {
            "The authorised previous ownership receipt changed or was not preserved"
        }
        return deliveryJson.decodeFromString<DeliveryWriterHandoffReceipt>(raw).also {
            verifyReceipt(plan, it, depth + 1)
            require(
                it.phase == "RESUMED" &&
                    it.originalGrant.id == request.grantId &&
                    it.receiver.sessionId == request.fromSessionId &&
                    it.receiver.pid == request.fromPid &&
                    it.receiver.startedAt == request.fromStartedAt,
            ) {
                "A native continuation can receive only the exact previously acknowledged unfinished writer"
            }
        }
    }

    // A first handoff stores its acknowledgement in the shared slot, while a continuation uses its
    // per-request acknowledged.json.
    private fun acknowledgedReceipt(
        plan: DeliveryWriterPlan,
        request: DeliveryWriterHandoffRequest,
    ): DeliveryWriterHandoffReceipt? {
        val ref = if (previousReceipt(plan, request) == null) receiptRef(plan) else acknowledgedRef(plan, request)
        if (!store.artifactExists(ref)) {
            return null
        }
        return deliveryJson.decodeFromString<DeliveryWriterHandoffReceipt>(store.readArtifact(ref))
            .also { verifyReceipt(plan, it) }
    }

    // Signing and verification both go through the configured key provider and credential store.
    private fun sign(payload: String): String =
        DeliveryNativeAttestation.sign(payload, keyProvider, credentials)

    private fun verify(payload: String, signature: String?) {
        DeliveryNativeAttestation.requireVerified(payload, signature, keyProvider, credentials)
    }

    // Rejects blank, ".", ".." and ".git" segments, plus one blocked name and two blocked
    // substrings, compared in lower case. The secrets name is allowed only for the listed provider
    // sources, and one other name only within tracked opaque knowledge.
    private fun segmentAllowed(
        segment: String,
        opaqueTrackedKnowledge: Boolean,
        publicSecretProviderSource: Boolean,
    ): Boolean {
        if (
            segment.isBlank() ||
            segment == "." ||
            segment == ".." ||
            segment == ".git"
        ) {
            return false
        }
        val canonical = segment.lowercase()
        if (
            canonical == "credentials" ||
            (canonical == "nettstay" && !opaqueTrackedKnowledge) ||
            (canonical == "secrets" && !publicSecretProviderSource) ||
            "eroad" in canonical || "sovereign" in canonical
        ) {
            return false
        }
        return true
    }

    companion object {
        private const val OPAQUE_KNOWLEDGE = "vault/Products/Nettstay/Observe"
        /**
         * These paths are exempt only when they are also tracked.
         */
        private val PUBLIC_SECRET_PROVIDER_SOURCE = setOf(
            "services/host/src/main/kotlin/app/host/secrets/EnvOrFileSecretProvider.kt",
            "services/host/src/main/kotlin/app/host/secrets/InMemorySecretProvider.kt",
            "services/host/src/main/kotlin/app/host/secrets/SecretsProvider.kt",
            "services/host/src/test/kotlin/app/host/secrets/SecretsProviderTest.kt",
        )

        /**
         * One fixed receipt slot per plan, matching grant index 0.
         */
        fun receiptRef(plan: DeliveryWriterPlan): String =
            "${DeliverySerializedWriters.directory(plan)}/owner-handoff-0.json"

        /**
         * History copies are keyed by the receipt hash that an authority file pins.
         */
        internal fun historyRef(
            plan: DeliveryWriterPlan,
            hash: String,
        ): String =
            "${DeliverySerializedWriters.directory(plan)}/owner-history/$hash.json"

        private fun acknowledgedRef(
            plan: DeliveryWriterPlan,
            request: DeliveryWriterHandoffRequest,
        ): String =
            "${DeliverySerializedWriters.directory(plan)}/handoff-${request.id}/acknowledged.json"

        fun readyRef(plan: DeliveryWriterPlan, request: DeliveryWriterHandoffRequest): String =
            "${DeliverySerializedWriters.directory(plan)}/handoff-${request.id}/ready.json"

        private fun pauseRef(plan: DeliveryWriterPlan, request: DeliveryWriterHandoffRequest): String =
            "${DeliverySerializedWriters.directory(plan)}/handoff-${request.id}/pause.json"

        /**
         * A pid counts as the same identity only when the process exists, is alive and has a start
         * instant whose ISO string equals the recorded one, which guards against pid reuse. A
         * process with no reported start instant never matches.
         */
        internal fun identityAlive(identity: DeliveryNativeWriterIdentity): Boolean {
            val process = ProcessHandle.of(identity.pid).orElse(null) ?: return false
            if (!process.isAlive) {
                return false
            }
            return process.info().startInstant().orElse(null)?.toString() == identity.startedAt
        }

        /**
         * The class must be loaded from a regular .jar file under a pinned directory prefix,
         * otherwise this throws. The jar's SHA-256 is the runtime identity compared with
         * receiver.runtimeSha256.
         */
        internal fun currentRuntimeHash(): String {
            val source = Path.of(
                DeliveryWriterHandoff::class.java.protectionDomain.codeSource.location.toURI(),
            )
            require(
                Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS) &&
                    source.toString().endsWith(".jar") &&
                    source.startsWith(Path.of("/Volumes/Colter Drive/Colter")),
            ) { "A pinned Colter native receiver image is required" }
            return GitService.fileSha256(source.toFile())
        }

        /**
         * Reads a 4-byte big-endian length, then exactly that many UTF-8 bytes. A length outside
         * 1..2,000,000 is rejected before allocation, and a stream that ends early throws from
         * readFully.
         */
        internal fun readFrame(connection: Socket): String {
            val input = DataInputStream(connection.getInputStream())
            val length = input.readInt()
            require(length in 1..2_000_000) { "Native handoff frame exceeded its bound" }
            return ByteArray(length).also(input::readFully).toString(Charsets.UTF_8)
        }

        /**
         * Mirrors readFrame. An empty or oversized payload is rejected before any byte is written.
         */
        internal fun writeFrame(connection: Socket, value: String) {
            val bytes = value.toByteArray(Charsets.UTF_8)
            require(bytes.size in 1..2_000_000)
            DataOutputStream(connection.getOutputStream()).apply {
                writeInt(bytes.size)
                write(bytes)
                flush()
            }
        }
    }
}
