/*
 * Manages claims that agents hold on canonical filesystem paths: creating, releasing, transferring
 * and expiring them, saving each change through the repository and announcing it as a realtime
 * event. `acquire` and `transfer` first resolve a repository id, then do their checks and writes
 * inside `claims.coordinateRepository` for that id. Claims whose reason starts with
 * "SERIALIZED_WRITER_TURN:" are serialized writer turns. `acquire` refuses to create them, and
 * `release`, `transfer` and `expire` refuse to change them. Only the internal lease-checked
 * methods release or hand them over. The public methods return `Result.Failure` with an `Errors`
 * code, while the internal ones throw instead.
 */
package app.host.session

import app.host.conversation.RealtimeBroadcaster
import app.host.delivery.DeliveryCheckoutLease
import app.host.persistence.ScopeClaimRepository
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.ClaimModeDto
import app.shared.contracts.http.CreateScopeClaimRequest
import app.shared.contracts.http.CreateScopeClaimResponse
import app.shared.contracts.http.ScopeClaimDto
import app.shared.contracts.http.ScopeClaimStatusDto
import java.io.File
import java.util.UUID
import kotlinx.datetime.Clock

class ScopeClaimService(
    private val claims: ScopeClaimRepository,
    private val broadcaster: RealtimeBroadcaster,
) {
    /**
     * `Failure` extends `Result<Nothing>`, so through the `out` variance one failure value fits
     * any `Result<T>`; `fail` relies on this.
     */
    sealed class Result<out T> {
        data class Ok<T>(val value: T) : Result<T>()
        data class Failure(val code: String, val message: String) : Result<Nothing>()
    }

    object Errors {
        const val NOT_FOUND = "NOT_FOUND"
        const val CONFLICT = "CONFLICT"
        const val ILLEGAL_TRANSITION = "ILLEGAL_TRANSITION"
        const val NOT_OWNER = "NOT_OWNER"
        const val VALIDATION = "VALIDATION"
    }

    fun listForWorktree(worktreeId: String): List<ScopeClaimDto> = claims.listForWorktree(worktreeId)

    fun find(id: String): ScopeClaimDto? = claims.find(id)

    /**
     * Resolves the repository before taking the coordination block. For example, worktree "w1"
     * registered to "r1" with no repositoryId gives "r1". An unregistered worktree fails with
     * NOT_FOUND. With both ids null, a null repository id goes to `coordinateRepository`.
     */
    fun acquire(req: CreateScopeClaimRequest): Result<CreateScopeClaimResponse> {
        val worktreeRepository = req.worktreeId
            ?.let(claims::repositoryForWorktree)
        if (req.worktreeId != null && worktreeRepository == null) return fail(Errors.NOT_FOUND, "worktree is not registered")
        if (req.repositoryId != null && worktreeRepository != null && req.repositoryId != worktreeRepository) {
            return fail(Errors.VALIDATION, "worktree and repository identity do not match")
        }
        val repositoryId = req.repositoryId ?: worktreeRepository
        return claims.coordinateRepository(repositoryId) {
            acquireCoordinated(req.copy(repositoryId = repositoryId))
        }
    }

    /**
     * Checks run in this order: blank path, the serialized-writer reason, unbound writers,
     * serialized writer ownership, then overlap with active claims.
     */
    private fun acquireCoordinated(req: CreateScopeClaimRequest): Result<CreateScopeClaimResponse> {
        if (req.canonicalPath.isBlank()) return fail(Errors.VALIDATION, "canonical path required")
        if (req.reason?.startsWith("SERIALIZED_WRITER_TURN:") == true) {
            return fail(Errors.VALIDATION, "serialized writer roots require native coordinator admission")
        }

        // The resolved canonical path is used for every comparison and is also the path stored on
        // the new claim.
        val canonical = File(req.canonicalPath).canonicalPath
        // A write request with no repository is refused while any serialized writer is active in
        // any repository. Shared reads pass.
        if (req.repositoryId == null && req.claimMode != ClaimModeDto.SHARED_READ && claims.activeSerializedWriters().isNotEmpty()) {
            return fail(Errors.CONFLICT, "unbound source writing cannot bypass a serialized repository writer")
        }
        val writers = req.repositoryId?.let(claims::activeForRepository).orEmpty()
            .filter { it.reason?.startsWith("SERIALIZED_WRITER_TURN:") == true }
        // More than one serialized writer for one repository is refused rather than picking one of
        // them.
        if (writers.size > 1) {
            return fail(Errors.CONFLICT, "Ambiguous serialized repository ownership")
        }
        val writer = writers.singleOrNull()
        if (writer != null && req.claimMode != ClaimModeDto.SHARED_READ) {
            val ownerMatches = writer.agentRunId == req.agentRunId &&
                writer.sessionId == req.sessionId &&
                writer.worktreeId == req.worktreeId
            // The "/" suffix limits coverage to the writer path and its descendants. With a writer
            // on "/src/app", "/src/app/Main.kt" is covered, but "/src/application" is not.
            val coveredByWriter = writer.resolvedPaths.any { canonical == it || canonical.startsWith("$it/") }
            if (!ownerMatches || !coveredByWriter) {
                return fail(Errors.CONFLICT, "Repository writer ${writer.id} excludes this owner or source path")
            }
        }

        // Active claims overlapping the canonicalized path are checked for conflicts.
        val active = claims.findActiveForPath(canonical)
        // The first incompatible active claim decides the outcome. A conflicted claim is still
        // inserted and returned as `Result.Ok` with status CONFLICTED and the blocking claim id,
        // not as a failure.
        for (existing in active) {
            // A shared read that overlaps a serialized writer turn is allowed through.
            val serializedOverlap = existing.reason?.startsWith("SERIALIZED_WRITER_TURN:") == true &&
                req.claimMode == ClaimModeDto.SHARED_READ
            // This matches when the overlapping claim is the writer turn that the same owner was
            // already verified against above, so an owner does not conflict with its own turn.
            val sameVerifiedWriterTurn = writer != null &&
                existing.id == writer.id &&
                writer.agentRunId == req.agentRunId &&
                writer.sessionId == req.sessionId &&
                writer.worktreeId == req.worktreeId
            if (serializedOverlap || existing.id == writer?.id && sameVerifiedWriterTurn || isCompatible(existing.claimMode, req.claimMode)) continue
            val claimId = "claim-${UUID.randomUUID()}"
            claims.insert(
                claimId, req.agentRunId, req.sessionId, req.repositoryId,
                req.worktreeId, req.claimType, req.claimMode, canonical, req.reason,
            )
            // The claim is inserted first and its status is set afterwards, both here and on the
            // success path below.
            claims.updateStatus(claimId, ScopeClaimStatusDto.CONFLICTED)
            broadcast(
                EventType.SCOPE_CLAIM_CONFLICT,
                EventPayload.ScopeClaimConflictDetected(claimId, existing.id, canonical),
            )
            return Result.Ok(CreateScopeClaimResponse(claimId, ScopeClaimStatusDto.CONFLICTED, existing.id))
        }

        val claimId = "claim-${UUID.randomUUID()}"
        claims.insert(
            claimId, req.agentRunId, req.sessionId, req.repositoryId,
            req.worktreeId, req.claimType, req.claimMode, canonical, req.reason,
        )
        claims.updateStatus(claimId, ScopeClaimStatusDto.ACTIVE)
        // On success two events go out in order: REQUESTED, then ACTIVE, both for the same claim
        // id.
        broadcast(
            EventType.SCOPE_CLAIM_REQUESTED,
            EventPayload.ScopeClaimRequested(claimId, req.agentRunId, canonical, req.claimMode.name),
        )
        broadcast(
            EventType.SCOPE_CLAIM_ACTIVE,
            EventPayload.ScopeClaimGranted(claimId, req.agentRunId, canonical, req.claimMode.name),
        )
        return Result.Ok(CreateScopeClaimResponse(claimId, ScopeClaimStatusDto.ACTIVE))
    }

    /**
     * Release does not run under repository coordination. A serialized writer turn is rejected
     * before any status check, even if it is no longer active. The status check runs before the
     * owner check, so a non-owner asking to release a RELEASED claim gets ILLEGAL_TRANSITION.
     */
    fun release(id: String, byAgentRunId: String): Result<ScopeClaimDto> {
        val claim = claims.find(id) ?: return fail(Errors.NOT_FOUND, "claim not found")
        if (claim.reason?.startsWith("SERIALIZED_WRITER_TURN:") == true) {
            return fail(Errors.NOT_OWNER, "Serialized writer release requires its verified native handoff")
        }
        if (claim.status != ScopeClaimStatusDto.ACTIVE && claim.status != ScopeClaimStatusDto.CONFLICTED) {
            return fail(Errors.ILLEGAL_TRANSITION, "only active/conflicted claims can be released")
        }
        if (claim.agentRunId != byAgentRunId) return fail(Errors.NOT_OWNER, "only the owning agent may release")
        claims.updateStatus(id, ScopeClaimStatusDto.RELEASED)
        broadcast(EventType.SCOPE_CLAIM_RELEASED, EventPayload.ScopeClaimReleased(id, byAgentRunId))
        // The claim is read again so the caller gets the stored state after the update.
        return Result.Ok(claims.find(id)!!)
    }

    fun transfer(id: String, toAgentRunId: String, byAgentRunId: String): Result<ScopeClaimDto> {
        val initial = claims.find(id) ?: return fail(Errors.NOT_FOUND, "claim not found")
        // This first read only picks the coordination scope. The claim is read and checked again
        // inside the block.
        val repositoryId = initial.repositoryId ?: initial.worktreeId?.let(claims::repositoryForWorktree)
        return claims.coordinateRepository(repositoryId) {
            transferCoordinated(id, toAgentRunId, byAgentRunId)
        }
    }

    private fun transferCoordinated(id: String, toAgentRunId: String, byAgentRunId: String): Result<ScopeClaimDto> {
        val claim = claims.find(id) ?: return fail(Errors.NOT_FOUND, "claim not found")
        if (claim.reason?.startsWith("SERIALIZED_WRITER_TURN:") == true) {
            return fail(Errors.ILLEGAL_TRANSITION, "Serialized writer turns require normal release before another owner")
        }
        if (claim.status != ScopeClaimStatusDto.ACTIVE) return fail(Errors.ILLEGAL_TRANSITION, "only active claims can be transferred")
        if (claim.agentRunId != byAgentRunId) return fail(Errors.NOT_OWNER, "only the owning agent may transfer")
        val repositoryId = claim.repositoryId ?: claim.worktreeId?.let(claims::repositoryForWorktree)
        // When the claim has no resolvable repository, any active serialized writer anywhere
        // blocks the transfer of a non-read claim.
        if (claim.claimMode != ClaimModeDto.SHARED_READ && claims.activeSerializedWriters().any { repositoryId == null || it.repositoryId == repositoryId }) {
            return fail(Errors.CONFLICT, "writer child claims must release normally, not transfer to another owner")
        }
        // The original claim passes through TRANSFERRING and ends as RELEASED. The new owner then
        // gets a fresh claim with the same session, repository, worktree, type, mode and path.
        claims.updateStatus(id, ScopeClaimStatusDto.TRANSFERRING)
        claims.updateStatus(id, ScopeClaimStatusDto.RELEASED)
        val newClaimId = "claim-${UUID.randomUUID()}"
        claims.insert(
            newClaimId, toAgentRunId, claim.sessionId, claim.repositoryId,
            claim.worktreeId, claim.claimType, claim.claimMode, claim.canonicalPath,
            "transferred from ${claim.id}",
        )
        claims.updateStatus(newClaimId, ScopeClaimStatusDto.ACTIVE)
        // The transfer is announced with the REVOKED event type and a transferred payload carrying
        // both agents.
        broadcast(
            EventType.SCOPE_CLAIM_REVOKED,
            EventPayload.ScopeClaimTransferred(id, byAgentRunId, toAgentRunId, claim.canonicalPath),
        )
        return Result.Ok(claims.find(newClaimId)!!)
    }

    /**
     * Expire has no owner check and no repository coordination. Any caller can expire any active
     * claim that is not a writer turn.
     */
    fun expire(id: String): Result<ScopeClaimDto> {
        val claim = claims.find(id) ?: return fail(Errors.NOT_FOUND, "claim not found")
        if (claim.reason?.startsWith("SERIALIZED_WRITER_TURN:") == true) {
            return fail(Errors.ILLEGAL_TRANSITION, "Serialized writer ownership cannot expire through inactivity")
        }
        if (claim.status != ScopeClaimStatusDto.ACTIVE) return fail(Errors.ILLEGAL_TRANSITION, "only active claims can be expired")
        claims.updateStatus(id, ScopeClaimStatusDto.EXPIRED)
        // The payload reuses the released shape and names the claim's current owner.
        broadcast(EventType.SCOPE_CLAIM_EXPIRED, EventPayload.ScopeClaimReleased(id, claim.agentRunId))
        return Result.Ok(claims.find(id)!!)
    }

    /** Releases the active serialized writer claim held by [owner] while the checkout lease is held. */
    internal fun releaseSerializedWriter(
        id: String,
        owner: String,
        lease: DeliveryCheckoutLease,
    ): ScopeClaimDto {
        // The lease must be held before anything is read. Failures here are thrown, not returned
        // as a `Result`.
        lease.requireHeld("ColterHQ/colter")
        val claim = checkNotNull(claims.find(id)) { "Serialized writer claim is missing" }
        // The caller must name the current owner, and the claim must be an ACTIVE serialized
        // writer turn. Otherwise `require` throws `IllegalArgumentException`.
        require(claim.agentRunId == owner &&
            claim.reason?.startsWith("SERIALIZED_WRITER_TURN:") == true &&
            claim.status == ScopeClaimStatusDto.ACTIVE) {
            "Exact active serialized writer required"
        }
        claims.updateStatus(id, ScopeClaimStatusDto.RELEASED)
        broadcast(EventType.SCOPE_CLAIM_RELEASED, EventPayload.ScopeClaimReleased(id, owner))
        return checkNotNull(claims.find(id))
    }

    /** Hands the serialized writer claim over to the recipient while the checkout lease is held. */
    internal fun transferAcknowledgedSerializedWriter(
        id: String,
        owner: String,
        sessionId: String,
        repositoryId: String,
        worktreeId: String,
        recipientClaimId: String,
        recipientSessionId: String,
        lease: DeliveryCheckoutLease,
        bind: () -> Unit,
        verifyPreservation: () -> Unit,
    ): ScopeClaimDto {
        // The lease is checked first, then the whole handoff, including the `bind` and
        // `verifyPreservation` callbacks, runs inside `claims.transferSerializedWriter`. Events
        // are broadcast only after that call returns, so if it throws, no events are sent.
        lease.requireHeld("ColterHQ/colter")
        val released = claims.transferSerializedWriter(
            id, owner, sessionId, repositoryId, worktreeId, recipientClaimId,
            recipientSessionId, bind, verifyPreservation,
        )
        broadcast(EventType.SCOPE_CLAIM_RELEASED, EventPayload.ScopeClaimReleased(id, owner))
        // The ACTIVE event takes its id, owner, path and mode from the claim the repository
        // returned.
        broadcast(
            EventType.SCOPE_CLAIM_ACTIVE,
            EventPayload.ScopeClaimGranted(released.id, released.agentRunId, released.canonicalPath, released.claimMode.name),
        )
        return released
    }

    /**
     * Only two pairs count as compatible: an existing SHARED_READ with a requested SHARED_READ or
     * SHARED_READ_WRITE. An existing SHARED_READ_WRITE against a requested SHARED_READ falls to
     * the else branch and conflicts.
     */
    private fun isCompatible(existing: ClaimModeDto, requested: ClaimModeDto): Boolean = when {
        existing == ClaimModeDto.SHARED_READ && requested == ClaimModeDto.SHARED_READ -> true
        existing == ClaimModeDto.SHARED_READ && requested == ClaimModeDto.SHARED_READ_WRITE -> true
        else -> false
    }

    private fun broadcast(type: EventType, payload: EventPayload) {
        // Each envelope is stamped with the current time when it is broadcast, not when the claim
        // was stored.
        broadcaster.broadcast(EventEnvelope(type, Clock.System.now(), payload))
    }

    private fun <T> fail(code: String, message: String): Result<T> = Result.Failure(code, message)
}
