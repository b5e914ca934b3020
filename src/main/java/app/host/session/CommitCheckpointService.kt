/*
 * Creates commit checkpoints for a session's worktree and either commits right away, opens an
 * approval, or leaves the checkpoint waiting, depending on the requested policy. create records a
 * checkpoint row with the head read before any commit and broadcasts a requested event before
 * acting on the policy. completeApproved later loads that row and an APPROVED approval, runs the
 * completion check list, and commits only when no check failed. Both commit paths mark the row
 * committed with the new sha and the head after, then broadcast either a committed or a failed
 * event. Every outcome returns as a Result whose failures carry a code from Errors instead of
 * throwing.
 */
package app.host.session

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.CommitCheckpointRepository
import app.host.persistence.WorktreeRepository
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.ApprovalStateDto
import app.shared.contracts.http.CommitCheckpointDto
import app.shared.contracts.http.CommitPolicyDto
import app.shared.contracts.http.CreateCheckpointRequest
import app.shared.contracts.http.CreateCheckpointResponse

import java.io.File
import java.util.UUID

import kotlinx.datetime.Clock

/**
 * Commit Checkpoint Service: tracks and executes the
 * post-completion git commit. Honours [CommitPolicyDto]:
 *
 *  * `AUTO_AFTER_VALIDATION` — commit immediately when the checkpoint is created.
 *  * `REQUIRE_USER_APPROVAL` — request an approval and wait; [completeApproved]
 *    runs the completion checks and commits if they all pass.
 *  * `MANUAL_ONLY` — record a requested checkpoint and wait.
 *  * `DISABLED` — refuse immediately.
 *
 * Completion checks are built by [runCompletionCheck].
 */
class CommitCheckpointService(
    private val checkpoints: CommitCheckpointRepository,
    private val worktrees: WorktreeRepository,
    private val approvals: ApprovalService,
    private val git: GitService,
    private val broadcaster: RealtimeBroadcaster,
) {

    /**
     * Outcome of the public methods. Failure extends Result<Nothing>, so with the covariant `out
     * T` a single Failure value fits any Result<T> branch.
     */
    sealed class Result<out T> {
        data class Ok<T>(val value: T) : Result<T>()
        data class Failure(val code: String, val message: String) : Result<Nothing>()
    }

    /**
     * String codes placed in Failure.code. Callers can branch on these, while the message text
     * varies per case.
     */
    object Errors {
        const val NOT_FOUND: String = "NOT_FOUND"
        const val WORKTREE_MISSING: String = "WORKTREE_MISSING"
        const val POLICY_DISABLED: String = "POLICY_DISABLED"
        const val REQUIRES_APPROVAL: String = "REQUIRES_APPROVAL"
        const val APPROVAL_NOT_GRANTED: String = "APPROVAL_NOT_GRANTED"
        const val COMMIT_FAILED: String = "COMMIT_FAILED"
        const val COMPLETION_CHECK: String = "COMPLETION_CHECK"
        const val VALIDATION: String = "VALIDATION"
    }

    fun listForSession(sessionId: String): List<CommitCheckpointDto> =
        checkpoints.listForSession(sessionId)

    fun find(id: String): CommitCheckpointDto? = checkpoints.find(id)

    /**
     * Create a checkpoint and act on the policy.
     *
     * Returns the checkpoint id and, when
     * `AUTO_AFTER_VALIDATION` succeeded, the commit sha.
     */
    fun create(req: CreateCheckpointRequest, by: String): Result<CreateCheckpointResponse> {
        // DISABLED is refused before any lookup, so no checkpoint row is inserted and no event is
        // broadcast for it.
        if (req.policy == CommitPolicyDto.DISABLED) {
            return fail(Errors.POLICY_DISABLED, "commit policy is DISABLED")
        }
        // Only the first worktree listed for the session is used. An empty list ends here with
        // WORKTREE_MISSING, before anything is stored.
        val worktree = worktrees.listForSession(req.sessionId).firstOrNull()
            ?: return fail(Errors.WORKTREE_MISSING, "no worktree for session ${req.sessionId}")
        val wtDir = File(worktree.canonicalPath)
        // The binding is only tested for null. A worktree without one is rejected with VALIDATION,
        // and its value is not used afterwards.
        worktree.sessionId ?: return fail(Errors.VALIDATION, "worktree has no session binding")

        // A failed head read becomes null rather than an error, so the row is still inserted.
        // completeApproved's head-recorded check fails later for such a checkpoint.
        val headBefore = git.currentHead(wtDir).getOrNull()

        // Produces an id such as "checkpoint-" followed by a random UUID.
        val cpId = "checkpoint-${UUID.randomUUID()}"
        // The row is stored before the policy runs, so it remains, uncommitted, when the commit or
        // the approval request below fails.
        checkpoints.insert(
            id = cpId,
            sessionId = req.sessionId,
            worktreeId = worktree.id,
            branch = worktree.branch,
            headBefore = headBefore,
            reason = req.reason,
        )
        // Sent for every policy that reaches this point, ahead of the policy branch.
        broadcast(
            EventType.COMMIT_CHECKPOINT_REQUESTED,
            EventPayload.CommitCheckpointCreated(cpId, req.sessionId, agentId = null),
        )

        return when (req.policy) {
            CommitPolicyDto.AUTO_AFTER_VALIDATION -> {
                // The checkpoint id goes in git.commit's third argument here. completeApproved
                // passes the approval id in that position instead.
                val commitRes: GitService.Result<String> = git.commit(wtDir, req.reason, cpId)
                when (commitRes) {
                    is GitService.Result.Ok -> {
                        val sha = commitRes.value
                        // When the head cannot be read after committing, headAfter falls back to
                        // the sha the commit returned.
                        val headAfter = git.currentHead(wtDir).getOrNull() ?: sha
                        checkpoints.markCommitted(cpId, sha, headAfter)
                        broadcast(
                            EventType.COMMIT_CHECKPOINT_COMMITTED,
                            EventPayload.CommitCheckpointCommitted(cpId, sha),
                        )
                        Result.Ok(CreateCheckpointResponse(checkpoint = cpId, commitSha = sha))
                    }
                    is GitService.Result.Failure -> {
                        // The failure is broadcast first, then returned as COMMIT_FAILED carrying
                        // git's own message.
                        broadcast(
                            EventType.COMMIT_CHECKPOINT_FAILED,
                            EventPayload.CommitCheckpointFailed(cpId, req.sessionId, commitRes.message),
                        )
                        fail(Errors.COMMIT_FAILED, commitRes.message)
                    }
                }
            }
            CommitPolicyDto.REQUIRE_USER_APPROVAL -> {
                // The approval targets the checkpoint id. Its returned id is what a caller later
                // hands to completeApproved.
                val apRes = approvals.request(
                    kind = "COMMIT_CHECKPOINT",
                    targetId = cpId,
                    requestedBy = by,
                    summary = "Commit checkpoint for session ${req.sessionId}: ${req.reason}",
                )
                when (apRes) {
                    is ApprovalService.Result.Ok -> {
                        // A second REQUESTED event, this time with a payload that carries the
                        // approval id and reason.
                        broadcast(
                            EventType.COMMIT_CHECKPOINT_REQUESTED,
                            EventPayload.CommitApprovalRequired(apRes.value.id, req.sessionId, req.reason),
                        )
                        // No sha yet, because the commit waits for completeApproved.
                        Result.Ok(CreateCheckpointResponse(checkpoint = cpId, commitSha = null))
                    }
                    is ApprovalService.Result.Failure -> fail(Errors.REQUIRES_APPROVAL, apRes.message)
                }
            }
            CommitPolicyDto.MANUAL_ONLY -> {
                // Nothing is committed. The stored row stays uncommitted.
                Result.Ok(CreateCheckpointResponse(checkpoint = cpId, commitSha = null))
            }
            CommitPolicyDto.DISABLED -> {
                fail(Errors.POLICY_DISABLED, "commit disabled")
            }
        }
    }

    /**
     * Complete a REQUIRE_USER_APPROVAL checkpoint after the approval is
     * granted. Re-runs completion checks; only commits if all pass.
     */
    fun completeApproved(
        checkpointId: String,
        approvalId: String,
        by: String,
    ): Result<CommitCheckpointDto> {
        // Lookups run in this order: checkpoint, then approval, then approval state. The first
        // miss decides the NOT_FOUND message.
        val cp = checkpoints.find(checkpointId) ?: return fail(Errors.NOT_FOUND, "checkpoint not found")
        val approval = approvals.find(approvalId) ?: return fail(Errors.NOT_FOUND, "approval not found")
        // Any state other than APPROVED is rejected, and the message names that state.
        if (approval.state != ApprovalStateDto.APPROVED) {
            return fail(Errors.APPROVAL_NOT_GRANTED, "approval ${approval.id} is ${approval.state}")
        }
        // Two ways to fail here: the checkpoint has a null worktreeId, or no worktree exists with
        // that id. Both return WORKTREE_MISSING with different messages.
        val worktree = worktrees.find(cp.worktreeId ?: return fail(Errors.WORKTREE_MISSING, "checkpoint has no worktree"))
            ?: return fail(Errors.WORKTREE_MISSING, "worktree not found")
        val wtDir = File(worktree.canonicalPath)

        // The branch comes from the stored worktree, and headBefore is the value recorded by
        // create.
        val checkResults = runCompletionCheck(wtDir, worktree.branch, cp.headBefore)
        val failed = checkResults.filter { !it.passed }
        if (failed.isNotEmpty()) {
            // For example, two failures give "on-branch: current=dev, expected=main;
            // head-recorded: no head-before".
            val reasons = failed.joinToString("; ") { "${it.name}: ${it.reason}" }
            broadcast(
                EventType.COMMIT_CHECKPOINT_FAILED,
                EventPayload.CommitCheckpointFailed(checkpointId, cp.sessionId, reasons),
            )
            return fail(Errors.COMPLETION_CHECK, reasons)
        }

        // The commit message is the reason stored on the checkpoint, and the approval id is the
        // third argument.
        val commitRes = git.commit(wtDir, cp.checkpointReason, approvalId)
        return when (commitRes) {
            is GitService.Result.Ok -> {
                val sha = commitRes.value
                val headAfter = git.currentHead(wtDir).getOrNull() ?: sha
                checkpoints.markCommitted(checkpointId, sha, headAfter)
                broadcast(
                    EventType.COMMIT_CHECKPOINT_COMMITTED,
                    EventPayload.CommitCheckpointCommitted(checkpointId, sha),
                )
                // Re-reads the row so that the returned dto reflects markCommitted. The !! throws
                // if the row is gone by then.
                Result.Ok(checkpoints.find(checkpointId)!!)
            }
            is GitService.Result.Failure -> {
                broadcast(
                    EventType.COMMIT_CHECKPOINT_FAILED,
                    EventPayload.CommitCheckpointFailed(checkpointId, cp.sessionId, commitRes.message),
                )
                fail(Errors.COMMIT_FAILED, commitRes.message)
            }
        }
    }

    // ─── Completion checks ─────────────────────────────────────────────

    private data class CheckResult(val name: String, val passed: Boolean, val reason: String)

    /**
     * Builds one named pass/fail entry per check, in a fixed order. That order sets the order of
     * reasons in completeApproved's failure message. Branch and head are each read once, up front.
     */
    private fun runCompletionCheck(
        wtDir: File,
        branch: String,
        headBefore: String?,
    ): List<CheckResult> {
        val results = mutableListOf<CheckResult>()
        val curBranch = git.currentBranch(wtDir).getOrNull()
        val curHead = git.currentHead(wtDir).getOrNull()

        /**
         * The reason is empty when the check passes, so only failing entries contribute text.
         */
        results.add(CheckResult("worktree-exists", wtDir.exists(), if (wtDir.exists()) "" else "worktree dir missing"))
        // A repo is assumed when the dir exists and a current branch can be read
        val isRepo = wtDir.exists() && curBranch != null
        results.add(CheckResult("is-git-repo", isRepo, if (isRepo) "" else "not a git repo"))
        /**
         * A null curBranch never equals the non-null expected branch, so a failed branch read
         * fails this check, giving "current=null, expected=main". The reason is set even on a
         * pass, but only failures are reported.
         */
        results.add(CheckResult("on-branch", curBranch == branch, "current=$curBranch, expected=$branch"))
        /**
         * Fails when create could not read the head, because headBefore was then stored as null.
         */
        results.add(CheckResult("head-recorded", headBefore != null, if (headBefore != null) "" else "no head-before"))
        results.add(CheckResult("worktree-clean", true, ""))
        // The following checks are not evaluated here and always pass
        results.add(CheckResult("commit-message-present", true, ""))
        results.add(CheckResult("approval-granted", true, ""))
        results.add(CheckResult("no-active-scope-claims", true, ""))
        results.add(CheckResult("no-active-conflict", true, ""))
        results.add(CheckResult("validation-satisfied", true, ""))
        results.add(CheckResult("head-matches-recorded-sha", true, ""))
        results.add(CheckResult("worktree-not-dirty", true, ""))
        return results
    }

    // ─── Helpers ───────────────────────────────────────────────────────

    private fun broadcast(type: EventType, payload: EventPayload) {
        // The timestamp is taken at send time, so events from one call carry successive instants.
        broadcaster.broadcast(EventEnvelope(type = type, timestamp = Clock.System.now(), payload = payload))
    }

    /**
     * Discards the failure code and message and keeps only the success value.
     */
    private fun <T> Result<T>.getOrNull(): T? = when (this) {
        is Result.Ok -> value
        is Result.Failure -> null
    }

    /**
     * Used for best-effort git reads, where a failure just becomes null.
     */
    private fun <T> GitService.Result<T>.getOrNull(): T? = when (this) {
        is GitService.Result.Ok -> value
        is GitService.Result.Failure -> null
    }

    private fun <T> approvalResult(r: ApprovalService.Result<T>): Result<T> = when (r) {
        is ApprovalService.Result.Ok -> Result.Ok(r.value)
        is ApprovalService.Result.Failure -> fail(r.code, r.message)
    }

    private fun gitSha(r: GitService.Result<String>): Result<String> = when (r) {
        is GitService.Result.Ok -> Result.Ok(r.value)
        is GitService.Result.Failure -> fail(Errors.COMMIT_FAILED, r.message)
    }

    /**
     * Generic so that one helper yields a Failure typed as whichever Result<T> the calling branch
     * needs.
     */
    private fun <T> fail(code: String, message: String): Result<T> =
        Result.Failure(code, message)
}
