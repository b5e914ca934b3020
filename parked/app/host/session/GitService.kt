package app.host.session

import app.host.conversation.RealtimeBroadcaster
import app.shared.contracts.http.ToolOutputDto
import java.io.File

// This file holds the first part of the GitService class. It covers the constructors, the delivery policy
// interface, the result type and the read-only and staging git operations. The other parts of the class
// declare the members listed below, which this part calls:
//   private fun deliveryCommitBinding(request: GitDeliveryRequest, paths: List<String>, message: String): Result<GitDeliveryBinding>
//   fun currentHead(worktreeDir: File): Result<String>
//   class GitDeliveryRequest
//   class GitDeliveryBinding
//   class GitDeliveryCredential
//   private fun <T> lift(r: ShellExecutionBoundary.Result<ToolOutputDto>, extract: (ToolOutputDto) -> T): Result<T>
//   private fun <T> fail(code: String, message: String): Result<T>
//   private fun stageOf(paths: List<String>, it: ToolOutputDto): List<String>
//   private fun commitOf(it: ToolOutputDto): Int?
//   private fun stagedPathsOf(it: ToolOutputDto): List<String>
//   private fun deliveryCommitOf(it: ToolOutputDto): Int?
class GitService(
    private val shell: ShellExecutionBoundary,
    private val broadcaster: RealtimeBroadcaster,
    private val deliveryPolicy: GitDeliveryPolicy? = null
) {
    /**
     * Every operation returns Ok or a Failure whose code is one of the Errors constants.
     */
    sealed class Result<out T> {
        data class Ok<out T>(val value: T) : Result<T>()
        data class Failure(val code: String, val message: String) : Result<Nothing>()
    }

    object Errors {
        const val NOT_FOUND = "NOT_FOUND"
        const val GIT_FAILED = "GIT_FAILED"
        const val REQUIRES_APPROVAL = "REQUIRES_APPROVAL"
        const val VALIDATION = "VALIDATION"
        const val AUTHORITY_DENIED = "AUTHORITY_DENIED"
        const val UNBOUND_WORKTREE = "UNBOUND_WORKTREE"
        const val PROTECTED_BRANCH = "PROTECTED_BRANCH"
        const val REMOTE_DENIED = "REMOTE_DENIED"
        const val REMOTE_FAILED = "REMOTE_FAILED"
        const val STATE_CONFLICT = "STATE_CONFLICT"
    }

    interface GitDeliveryPolicy {
        fun binding(request: GitDeliveryRequest): GitDeliveryBinding?

        fun authorised(
            request: GitDeliveryRequest,
            binding: GitDeliveryBinding,
            action: String
        ): Boolean

        fun record(request: GitDeliveryRequest, action: String, disposition: String, receipt: String?)

        fun credential(request: GitDeliveryRequest): GitDeliveryCredential? = null
    }

    fun status(worktreeDir: File): Result<String> =
        lift(shell.runGit(worktreeDir, "--no-optional-locks", "status", "--porcelain")) { it.text("output") }

    internal fun instructionStatus(
        worktreeDir: File,
        commonGitDirectory: File,
        timeoutMs: Long
    ): ShellExecutionBoundary.Result<ToolOutputDto> =
        shell.runReadOnlyGitStatus(worktreeDir, commonGitDirectory, timeoutMs)

    internal fun commonDirectory(worktreeDir: File): Result<String> =
        lift(shell.runGit(worktreeDir, "rev-parse", "--path-format=absolute", "--git-common-dir")) {
            it.text("output")
        }

    fun diff(worktreeDir: File): Result<String> =
        lift(shell.runGit(worktreeDir, "diff")) { it.text("output") }

    fun log(worktreeDir: File, limit: Int = 50): Result<String> =
        lift(shell.runGit(worktreeDir, "log", "--pretty=format:%h|%an|%ad|%s", "-$limit")) { it.text("output") }

    fun show(worktreeDir: File, sha: String): Result<String> {
        // Only 7 to 40 lowercase hex characters are accepted, so branch names, uppercase hex and
        // option-like strings never reach "git show".
        if (!sha.matches(Regex("[0-9a-f]{7,40}")))
            return fail(Errors.VALIDATION, "invalid sha")
        return lift(shell.runGit(worktreeDir, "show", sha)) { it.text("output") }
    }

    fun stage(worktreeDir: File, paths: List<String>, approvalId: String): Result<List<String>> {
        if (paths.isEmpty()) return fail(Errors.VALIDATION, "no paths to stage")
        if (approvalId.isBlank()) return fail(Errors.REQUIRES_APPROVAL, "approval id required")
        // The "--" separator makes git treat every entry as a path, even one starting with "-".
        val args = mutableListOf("add", "--")
        args.addAll(paths)
        val result = shell.runGit(worktreeDir, *args.toTypedArray())
        return lift(result) { stageOf(paths, it) }
    }

    fun commit(worktreeDir: File, message: String, approvalId: String): Result<String> {
        if (message.isBlank()) return fail(Errors.VALIDATION, "commit message required")
        if (approvalId.isBlank()) return fail(Errors.REQUIRES_APPROVAL, "approval id required")
        // Messages containing "${" or a backtick are rejected outright, even though the message is
        // passed to git as a single argument.
        if (message.contains("\${") || message.contains("`"))
            return fail(Errors.VALIDATION, "commit message contains forbidden characters")
        val commit = lift(
            shell.runGit(worktreeDir, "commit", "-m", message)
        ) { commitOf(it) }
        // On success the commit output is ignored and the sha comes from a fresh HEAD lookup.
        if (commit is Result.Failure) return commit
        return currentHead(worktreeDir)
    }

    fun deliveryCommit(
        request: GitDeliveryRequest,
        paths: List<String>,
        message: String
    ): Result<String> {
        val binding = when (val current = deliveryCommitBinding(request, paths, message)) {
            is Result.Failure -> return current
            is Result.Ok -> current.value
        }
        // A binding that carries a publication is refused here, so this path never advances the
        // checked-out branch for such a binding.
        if (binding.publication != null) {
            return fail(
                Errors.AUTHORITY_DENIED,
                "foundation authority cannot advance the checked-out branch"
            )
        }
        // The policy is read again after the binding check. If it is null here, the commit is
        // refused before anything is recorded.
        val entry = deliveryPolicy ?: return fail(Errors.AUTHORITY_DENIED, "delivery policy disappeared")
        val staged = lift(shell.runGit(binding.worktree, "diff", "--cached", "--name-only", "-z")) {
            stagedPathsOf(it)
        }
        if (staged is Result.Failure) return staged
        // Any staged path outside the requested list stops the commit, so changes staged by
        // someone else are never folded into a delivery commit.
        if ((staged as Result.Ok).value.any { it !in paths })
            return fail(Errors.STATE_CONFLICT, "unrelated staged changes must be preserved")
        // STARTED is recorded only after validation and the staged check pass, so earlier failures
        // leave no audit entry.
        entry.record(request, "COMMIT", "STARTED", null)
        // The binding's mandate reference stands in as the approval id, so a blank mandateRef
        // fails staging with REQUIRES_APPROVAL.
        val added = stage(binding.worktree, paths, binding.mandateRef)
        if (added is Result.Failure) {
            entry.record(request, "COMMIT", "FAILED", added.code)
            return added
        }
        val result = lift(
            shell.runGit(
                binding.worktree,
                *arrayOf(
                    "-c",
                    "core.hooksPath=/dev/null",
                    "commit",
                    "--only",
                    "-m",
                    message,
                    "--",
                ) + paths
            )
        ) {
            deliveryCommitOf(it)
        }.let { if (it is Result.Failure) it else currentHead(binding.worktree) }
        // The receipt is the new head on success and the failure code otherwise, so every STARTED
        // entry gets a closing SUCCEEDED or FAILED entry.
        entry.record(
            request,
            "COMMIT",
            if (result is Result.Ok) "SUCCEEDED" else "FAILED",
            (result as? Result.Ok)?.value ?: (result as Result.Failure).code
        )
        return result
    }

}
