package app.host.session

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.ApprovalExecutionState
import app.host.persistence.ApprovalRequestRepository
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.ApprovalRequestDto
import app.shared.contracts.http.ApprovalStateDto
import app.shared.contracts.http.DecideApprovalRequest
import kotlinx.datetime.Clock
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class ApprovalService(
    private val approvals: ApprovalRequestRepository,
    private val broadcaster: RealtimeBroadcaster,
) {
    sealed class Result<out T> {
        data class Ok<T>(val value: T) : Result<T>()
        data class Failure(val code: String, val message: String) : Result<Nothing>()
    }

    object Errors {
        const val NOT_FOUND = "NOT_FOUND"
        const val ILLEGAL_TRANSITION = "ILLEGAL_TRANSITION"
        const val VALIDATION = "VALIDATION"
        const val SELF_APPROVAL = "SELF_APPROVAL"
    }

    /**
     * Approver cannot be requester. A blank decidedBy is rejected as anonymous approval.
     * Named kinds have registered handlers that perform their domain state transition
     * together with the approval decision. Kinds without such a handler keep generic
     * decision-only semantics.
     */
    private val decisionHandlers = ConcurrentHashMap<String, (ApprovalRequestDto, ApprovalStateDto, String, String?, String?, String?) -> Result<ApprovalRequestDto>>()

    /**
     * Decision locks are a finite set of object locks indexed by approval-id hash.
     * This serializes decisions for every approval ID while using a fixed amount of
     * retained memory.
     */
    private val decisionLocks = Array(64) { Any() }

    fun listOpen(): List<ApprovalRequestDto> = approvals.listOpen()

    fun find(id: String): ApprovalRequestDto? = approvals.find(id)

    fun findLatestForTarget(kind: String, targetId: String): ApprovalRequestDto? =
        approvals.findLatestForTarget(kind, targetId)

    /**
     * Looks up the execution bound to an approval. Read-only; consumption itself
     * goes through [consumeApproved].
     */
    internal fun findBoundExecution(
        approvalId: String, kind: String, targetId: String, requestedBy: String,
    ): ApprovalExecutionState? = approvals.findBoundExecution(approvalId, kind, targetId, requestedBy)

    /**
     * Atomically consume a still-APPROVED grant, recording the decider as
     * consumer (self-consumption forbidden) and binding decision + execution
     * provenance.
     */
    internal fun consumeApproved(
        approvalId: String, kind: String, targetId: String, requestedBy: String,
        decidedBy: String, selectedOption: String, executionId: String,
    ): Result<ApprovalRequestDto> {
        // All bindings must be non-blank. approvalId is excluded, and a wrong ID simply fails the
        // repository match below.
        if (listOf(kind, targetId, requestedBy, decidedBy, selectedOption, executionId)
                .any { it.isBlank() }) {
            return fail(Errors.VALIDATION, "Exact approval, decision and execution bindings are required")
        }
        if (requestedBy == decidedBy) {
            return fail(Errors.SELF_APPROVAL, "Self-consumption authority is forbidden")
        }
        // The repository call is the single atomic step. Every mismatch case collapses into one
        // false result, so callers cannot tell which condition failed.
        if (!approvals.consumeApproved(
                approvalId, kind, targetId, requestedBy, decidedBy, selectedOption, executionId,
            )) {
            return fail(Errors.ILLEGAL_TRANSITION, "Approval is unapproved, expired, already consumed or differently bound")
        }
        return Result.Ok(checkNotNull(approvals.find(approvalId)))
    }

    /**
     * Registers a state-transition handler for an approval kind. When an approval
     * of that kind is decided, [handler] performs the domain change and commits the
     * decision. A second registration for the same kind is rejected.
     */
    fun registerDecisionHandler(kind: String,
                                handler: (ApprovalRequestDto, ApprovalStateDto, String, String?, String?, String?) -> Result<ApprovalRequestDto>) {
        require(kind.isNotBlank()) { "approval kind is required" }
        // Duplicate registration throws IllegalStateException, so the first handler for a kind
        // always stays in place.
        check(decisionHandlers.putIfAbsent(kind, handler) == null) {
            "approval decision handler already registered for $kind"
        }
    }

    /**
     * Registers a handler without allowing a second registration to replace an
     * existing one; a later registration for the same kind is silently ignored.
     */
    internal fun registerDecisionHandlerIfAbsent(kind: String,
                                        handler: (ApprovalRequestDto, ApprovalStateDto, String, String?, String?, String?) -> Result<ApprovalRequestDto>) {
        require(kind.isNotBlank()) { "approval kind is required" }
        // The return value of putIfAbsent is ignored, so a losing registration gives no signal to
        // its caller.
        decisionHandlers.putIfAbsent(kind, handler)
    }

    fun request(kind: String, targetId: String, requestedBy: String, summary: String, agentRunId: String? = null): Result<ApprovalRequestDto> {
        if (kind.isBlank() || targetId.isBlank() || requestedBy.isBlank()) return fail(Errors.VALIDATION, "kind, targetId and requester required")
        // Each call creates a new request, even when another one is already open for the same
        // target.
        val id = "approval-${UUID.randomUUID()}"
        approvals.insert(id, kind, targetId, agentRunId, requestedBy, summary)
        return Result.Ok(approvals.find(id)!!)
    }

    /**
     * Inserts a new request or reuses the active one for the target. Reuse is
     * accepted only when the active request has the same requester and agent run.
     */
    fun requestOrReuse(kind: String, targetId: String, requestedBy: String, summary: String, agentRunId: String? = null): Result<ApprovalRequestDto> {
        if (kind.isBlank() || targetId.isBlank() || requestedBy.isBlank()) return fail(Errors.VALIDATION, "kind, targetId and requester required")
        val id = "approval-${UUID.randomUUID()}"
        val approval = approvals.insertOrReuseActive(id, kind, targetId, agentRunId, requestedBy, summary)
        // A reused request bound to a different requester or agent run is refused, not returned. A
        // null agentRunId matches only another null.
        return if (approval.requestedBy == requestedBy && approval.agentRunId == agentRunId) Result.Ok(approval)
        else fail(Errors.ILLEGAL_TRANSITION, "an active request already binds this target to another requester")
    }

    fun decide(approvalId: String, req: DecideApprovalRequest, decidedBy: String): Result<ApprovalRequestDto> =
        synchronized(decisionLocks[approvalId.hashCode().mod(decisionLocks.size)]) {
            decideLocked(approvalId, req, decidedBy)
        }

    private fun decideLocked(approvalId: String, req: DecideApprovalRequest, decidedBy: String): Result<ApprovalRequestDto> {
        val current = approvals.find(approvalId) ?: return fail(Errors.NOT_FOUND, "approval not found")

        // These checks run before state and expiry checks, so anonymous or self decisions are
        // refused even on approvals that are already closed.
        if (decidedBy.isBlank()) return fail(Errors.VALIDATION, "decidedBy is required - anonymous approval is forbidden")
        if (current.requestedBy == decidedBy) {
            return fail(Errors.SELF_APPROVAL, "self-approval forbidden: approver must differ from requester '$decidedBy'")
        }

        // Input is trimmed and lowercased, so "  Approve " maps to APPROVED. Any other word fails
        // validation before any state is read or written.
        val newState = when (req.decision.lowercase().trim()) {
            "approve", "approved", "yes", "true" -> ApprovalStateDto.APPROVED
            "reject", "rejected", "no", "false" -> ApprovalStateDto.REJECTED
            else -> return fail(Errors.VALIDATION, "unknown decision: ${req.decision}")
        }

        // A blank key is treated as absent. A key longer than 200 characters is rejected and is
        // not truncated.
        val idempotencyKey = req.idempotencyKey?.takeIf { it.isNotBlank() }
        if (idempotencyKey != null && idempotencyKey.length > 200) return fail(Errors.VALIDATION, "idempotencyKey is too long")
        // A reason made only of whitespace becomes null. The 500-character limit is checked after
        // trimming.
        val reason = req.reason?.trim()?.takeIf { it.isNotEmpty() }
        if (reason != null && reason.length > 500) return fail(Errors.VALIDATION, "reason is too long")
        // The fingerprint is computed only when an idempotency key is present, and covers state,
        // decider and reason. A replay with the same key therefore counts as a repeat only if all
        // three match.
        val requestFingerprint = idempotencyKey?.let { decisionFingerprint(newState, decidedBy, reason) }

        // An already-decided approval is returned unchanged when the request replays a stored key
        // and fingerprint. Any other second decision is rejected, so the state never changes
        // twice.
        if (current.state != ApprovalStateDto.REQUESTED) {
            if (idempotencyKey != null && requestFingerprint != null &&
                approvals.isDecisionReplay(approvalId, idempotencyKey, requestFingerprint)) return Result.Ok(current)
            return fail(Errors.ILLEGAL_TRANSITION, "approval is ${current.state}; cannot decide again")
        }

        val expiresAt = current.expiresAt
        // An expiry equal to the current instant already counts as expired. A null expiresAt means
        // the approval never expires here.
        if (expiresAt != null && expiresAt <= Clock.System.now()) {
            // Persist expiry first; notify only after the expired state has been committed.
            if (expireWithoutBroadcast(current)) broadcastExpired(current)
            return fail(Errors.ILLEGAL_TRANSITION, "approval has expired")
        }

        val handler = decisionHandlers[current.kind]
        if (handler != null) {
            // When a handler is registered, it owns the commit and the generic commitDecision path
            // is skipped. The broadcast happens only on Ok and uses the returned DTO.
            return when (val result = handler(current, newState, decidedBy, reason, idempotencyKey, requestFingerprint)) {
                is Result.Ok -> { broadcastDecision(result.value, newState, decidedBy, reason); result }
                else -> result
            }
        }

        // A false result means the repository did not apply the decision, for example because the
        // approval left REQUESTED after the read above. This is reported as a lost race rather
        // than success.
        if (!commitDecision(approvalId, newState, decidedBy, reason, idempotencyKey, requestFingerprint)) {
            return fail(Errors.ILLEGAL_TRANSITION, "approval was already decided")
        }
        val decided = checkNotNull(approvals.find(approvalId))
        broadcastDecision(decided, newState, decidedBy, reason)
        return Result.Ok(decided)
    }

    /** Marks a requested approval as EXPIRED and broadcasts the expiry. */
    fun expire(approvalId: String): Result<ApprovalRequestDto> {
        val current = approvals.find(approvalId) ?: return fail(Errors.NOT_FOUND, "approval not found")
        if (current.state != ApprovalStateDto.REQUESTED) return fail(Errors.ILLEGAL_TRANSITION, "approval is ${current.state}; cannot expire")
        // The state was checked above but could change before the commit; a false result here
        // reports that race.
        if (!expireWithoutBroadcast(current)) return fail(Errors.ILLEGAL_TRANSITION, "approval was already decided")
        // The broadcast uses the pre-expiry DTO; the event needs only the ID and targetId, which
        // do not change.
        broadcastExpired(current)
        return Result.Ok(approvals.find(approvalId)!!)
    }

    /**
     * Commits a decision without notifying observers. Broadcasting is left to
     * the caller once the commit has succeeded.
     */
    internal fun commitDecision(approvalId: String, state: ApprovalStateDto, decidedBy: String, reason: String?, idempotencyKey: String? = null, requestFingerprint: String? = null): Boolean =
        approvals.decide(approvalId, state, decidedBy, reason, idempotencyKey, requestFingerprint)

    /**
     * Marks a REQUESTED approval as EXPIRED without notifying observers.
     */
    internal fun expireWithoutBroadcast(current: ApprovalRequestDto): Boolean =
        current.state == ApprovalStateDto.REQUESTED &&
            commitDecision(current.id, ApprovalStateDto.EXPIRED, "system", "expired")

    internal fun broadcastExpired(approval: ApprovalRequestDto) { broadcast(EventType.APPROVAL_EXPIRED, EventPayload.ApprovalExpired(approval.id, approval.targetId)) }

    private fun broadcastDecision(approval: ApprovalRequestDto, state: ApprovalStateDto, decidedBy: String, reason: String?) {
        broadcast(if (state == ApprovalStateDto.APPROVED) EventType.APPROVAL_GRANTED else EventType.APPROVAL_REJECTED,
            if (state == ApprovalStateDto.APPROVED) EventPayload.ApprovalGranted(approval.id, approval.targetId, decidedBy)
            else EventPayload.ApprovalRejected(approval.id, approval.targetId, decidedBy, reason))
    }
    private fun decisionFingerprint(state: ApprovalStateDto, decidedBy: String, reason: String?): String {
        // Each field is written as its length, a colon, then the text, so field boundaries cannot
        // shift: state APPROVED, decider "ab" and reason "c" give "8:APPROVED2:ab1:c", which
        // differs from decider "a" with reason "bc" ("8:APPROVED1:a2:bc"). A null reason and an
        // empty reason both encode as "0:".
        val canonical = listOf(state.name, decidedBy, reason.orEmpty()).joinToString("") { "${it.length}:$it" }
        return MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private fun broadcast(type: EventType, payload: EventPayload) {
        broadcaster.broadcast(EventEnvelope(type, Clock.System.now(), payload))
    }

    private fun <T> fail(code: String, message: String): Result<T> = Result.Failure(code, message)
}
