/*
 * Detects and tracks conflicts between two scope claims on a path, and moves each conflict record
 * through its states. detect loads both claims and reports no conflict when either claim is not
 * ACTIVE or when their modes are compatible. Otherwise it stores a conflict record and broadcasts
 * an event. The other mutators look up the conflict by id, check its state where they need to,
 * write the change to the repository, then read the stored record back and return it. Lookup and
 * transition failures come back as Result.Failure carrying one of the Errors codes.
 */
package app.host.session

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.ConflictResolutionRepository
import app.host.persistence.ScopeClaimRepository
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.ClaimModeDto
import app.shared.contracts.http.ClaimTypeDto
import app.shared.contracts.http.ConflictResolutionDto
import app.shared.contracts.http.ConflictResolutionStateDto
import app.shared.contracts.http.ScopeClaimStatusDto

import kotlinx.datetime.Clock

class ConflictResolutionService(
    private val conflicts: ConflictResolutionRepository,
    private val scopeClaims: ScopeClaimRepository,
    private val broadcaster: RealtimeBroadcaster,
) {
    /**
     * Codes are plain strings, so callers compare Failure.code against these values.
     */
    private object Errors {
        const val NOT_FOUND = "NOT_FOUND"
        const val ILLEGAL_TRANSITION = "ILLEGAL_TRANSITION"
        const val NO_CONFLICT = "NO_CONFLICT"
        const val NO_ACTIVE_CLAIMS = "NO_ACTIVE_CLAIMS"
    }

    /**
     * Failure extends Result<Nothing>, so with the covariant out T it fits wherever any Result<T>
     * is expected.
     */
    sealed class Result<out T> {
        data class Ok<T>(val value: T): Result<T>()
        data class Failure(val code: String, val message: String): Result<Nothing>()
    }

    fun detect(
        sessionId: String?,
        worktreeId: String?,
        claimIdA: String,
        claimIdB: String,
        path: String,
    ): Result<ConflictResolutionDto?> {
        val claimA = scopeClaims.find(claimIdA)
        val claimB = scopeClaims.find(claimIdB)
        // A missing claim is a failure, but an existing claim that is not ACTIVE yields Ok(null),
        // meaning no conflict.
        if (claimA == null || claimB == null) return fail(Errors.NO_ACTIVE_CLAIMS, "one or both claims not found")
        if (claimA.status != ScopeClaimStatusDto.ACTIVE || claimB.status != ScopeClaimStatusDto.ACTIVE) return Result.Ok(null)

        val compatible = isCompatible(claimA.claimType, claimA.claimMode, claimB.claimType, claimB.claimMode)
        if (compatible) return Result.Ok(null)

        // The same ordered pair always gives the same id, and swapping A and B gives a different
        // one; take(12) keeps eight hex digits, a hyphen and three more hex digits.
        val conflictId = "conf-" + java.util.UUID.nameUUIDFromBytes("$claimIdA/$claimIdB".toByteArray()).toString().take(12)
        conflicts.insert(conflictId, sessionId, worktreeId, claimIdA, claimIdB, path)
        broadcast(EventType.CONFLICT_DETECTED, EventPayload.ConflictDetected(conflictId, claimIdA, claimIdB, path))
        return Result.Ok(conflicts.find(conflictId))
    }

    fun proposeResolution(id: String, proposal: String): Result<ConflictResolutionDto> {
        val existing = conflicts.find(id) ?: return fail(Errors.NOT_FOUND, "conflict not found")
        // Proposing is allowed only from REQUESTED or PROPOSED, so an open proposal can be
        // replaced again and again.
        if (existing.state != ConflictResolutionStateDto.REQUESTED && existing.state != ConflictResolutionStateDto.PROPOSED) {
            return fail(Errors.ILLEGAL_TRANSITION, "cannot propose from ${existing.state}")
        }
        conflicts.setProposedResolution(id, proposal)
        broadcast(EventType.CONFLICT_DETECTED, EventPayload.ConflictDetected(id, existing.claimIdA, existing.claimIdB, existing.path))
        return Result.Ok(conflicts.find(id)!!)
    }

    fun resolve(id: String, keepClaimId: String, by: String): Result<ConflictResolutionDto> {
        val existing = conflicts.find(id) ?: return fail(Errors.NOT_FOUND, "conflict not found")
        // Only RESOLVED and CANCELLED block resolution; any other state goes ahead.
        if (existing.state == ConflictResolutionStateDto.RESOLVED || existing.state == ConflictResolutionStateDto.CANCELLED) {
            return fail(Errors.ILLEGAL_TRANSITION, "conflict already ${existing.state}")
        }
        // With claimIdA "c1" and claimIdB "c2", keeping "c1" releases "c2", while keeping "c2" or
        // any unrelated id releases "c1".
        val dropClaimId = if (keepClaimId == existing.claimIdA) existing.claimIdB else existing.claimIdA
        scopeClaims.updateStatus(dropClaimId, ScopeClaimStatusDto.RELEASED)
        conflicts.updateState(id, ConflictResolutionStateDto.RESOLVED)
        // For the example above, the event carries "keep-c1" and "released c2".
        broadcast(EventType.CONFLICT_RESOLVED, EventPayload.ConflictResolved(id, existing.sessionId, "keep-$keepClaimId", "released $dropClaimId"))
        return Result.Ok(conflicts.find(id)!!)
    }

    fun supersede(id: String): Result<ConflictResolutionDto> {
        val existing = conflicts.find(id) ?: return fail(Errors.NOT_FOUND, "conflict not found")
        // The state is set without any check on the current state.
        conflicts.updateState(id, ConflictResolutionStateDto.SUPERSEDED)
        return Result.Ok(conflicts.find(id)!!)
    }

    fun cancel(id: String): Result<ConflictResolutionDto> {
        val existing = conflicts.find(id) ?: return fail(Errors.NOT_FOUND, "conflict not found")
        // Like supersede, this sets the state no matter what the current state is.
        conflicts.updateState(id, ConflictResolutionStateDto.CANCELLED)
        return Result.Ok(conflicts.find(id)!!)
    }

    fun listForWorktree(worktreeId: String): List<ConflictResolutionDto> = conflicts.listForWorktree(worktreeId)
    fun find(id: String): ConflictResolutionDto? = conflicts.find(id)

    private fun isCompatible(typeA: ClaimTypeDto, modeA: ClaimModeDto, typeB: ClaimTypeDto, modeB: ClaimModeDto): Boolean {
        // Only two shared-read claims can coexist
        if (modeA == ClaimModeDto.SHARED_READ && modeB == ClaimModeDto.SHARED_READ) return true
        return false
    }

    /**
     * Each event is wrapped in an envelope stamped with the current system time.
     */
    private fun broadcast(type: EventType, payload: EventPayload) =
        broadcaster.broadcast(app.shared.contracts.events.EventEnvelope(type, Clock.System.now(), payload))

    private fun <T> fail(code: String, message: String): Result<T> = Result.Failure(code, message)
}
