package app.host.session

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

class GitService(
    private val shell: ShellExecutionBoundary,
    private val deliveryPolicy: GitDeliveryPolicy? = null,
) {

    interface GitDeliveryPolicy {
        fun binding(request: GitDeliveryRequest): GitDeliveryBinding?
        fun authorised(request: GitDeliveryRequest, binding: GitDeliveryBinding, action: String): Boolean
        fun record(request: GitDeliveryRequest, action: String, disposition: String, receipt: String?)
        fun credential(request: GitDeliveryRequest): GitDeliveryCredential? = null
    }
    data class GitDeliveryFileIdentity(
        val blobId: String,
        val mode: String,
    )

    private fun deliveryBinding(
        request: GitDeliveryRequest,
        action: String,
    ): Result<GitDeliveryBinding> {
        /**
         * The branch check runs before the policy lookup so a protected branch is recorded even
         * when a policy exists, and refused even when none is configured.
         */
        if (!safeBranch(request.branch)) {
            deliveryPolicy?.record(request, action, "DENIED", "PROTECTED_BRANCH")
            return fail("PROTECTED_BRANCH", "direct main/master or invalid branch denied")
        }
        /**
         * Without a policy nothing can be authorised, so every delivery fails closed here,
         * unrecorded.
         */
        val policy = deliveryPolicy ?: return fail("AUTHORITY_DENIED", "delivery Git policy is not configured")
        val binding = policy.binding(request) ?: run {
            policy.record(request, action, "DENIED", "UNBOUND_WORKTREE")
            return fail("UNBOUND_WORKTREE", "unknown repository, mission or worktree")
        }
        /**
         * The policy's binding must agree on branch, repository and worktree; a binding found by
         * other fields is still refused.
         */
        if (binding.branch != request.branch ||
            binding.repositoryId != request.repositoryId ||
            binding.worktreeId != request.worktreeId) {
            policy.record(request, action, "DENIED", "UNBOUND_WORKTREE")
            return fail("UNBOUND_WORKTREE", "request is not bound to the registered mission")
        }
        if (!policy.authorised(request, binding, action)) {
            policy.record(request, action, "DENIED", "AUTHORITY_DENIED")
            return fail("AUTHORITY_DENIED", "actor/tenant authority denied")
        }
        val top = lift(shell.runGit(binding.worktree, "rev-parse", "--show-toplevel")) {
            File(it.stdout.trim()).canonicalFile
        }
        if (top is Result.Failure) return top
        /**
         * Compares canonical paths so a registered worktree reached through a symlink or relative
         * path still matches Git's top level, while a nested subdirectory does not.
         */
        if ((top as Result.Ok).value != binding.worktree.canonicalFile) {
            return fail("UNBOUND_WORKTREE", "worktree registration does not match Git")
        }
        val branch = currentBranch(binding.worktree)
        if (branch is Result.Failure) return branch
        if ((branch as Result.Ok).value != binding.branch) return fail("STATE_CONFLICT", "current branch changed")
        val head = currentHead(binding.worktree)
        if (head is Result.Failure) return head
        /**
         * A null expectedHead skips the commit check; only the branch and worktree checks then
         * apply.
         */
        if (request.expectedHead != null && (head as Result.Ok).value != request.expectedHead) {
            return fail("STATE_CONFLICT", "mission commit changed")
        }
        if (binding.handoff != null) {
            val preserved = verifyHandoffFiles(binding)
            if (preserved is Result.Failure) return preserved
        }
        /**
         * Remote checks apply only to pushes and reads; other actions skip them.
         */
        if (action in setOf("PUSH_FEATURE_BRANCH", "READ")) {
            if (!Regex("https://github\\.com/ExampleOrg/example(\\.[a-z.]+)?(\\.git)?").matches(binding.remoteUrl)) {
                policy.record(request, action, "DENIED", "REMOTE_DENIED")
                return fail("REMOTE_DENIED", "registered remote is not the exact authorised Example repository")
            }
            // Both fetch and push URL lists must be exactly the registered URL; an extra or
            // differing push URL on origin is denied even when the fetch URL matches.
            for (arguments in listOf(listOf("remote", "get-url", "--all", "origin"), listOf("remote", "get-url", "--push", "--all", "origin"))) {
                val urls = lift(shell.runGit(binding.worktree, *arguments.toTypedArray())) { output ->
                    output.stdout.lineSequence().map(String::trim).filter(String::isNotEmpty).toList()
                }
                if (urls is Result.Failure) return urls
                if ((urls as Result.Ok).value != listOf(binding.remoteUrl)) {
                    policy.record(request, action, "DENIED", "REMOTE_DENIED")
                    return fail("REMOTE_DENIED", "fetch or push remote does not match the registered Example repository")
                }
            }
        }
        return Result.Ok(binding)
    }

    /**
     * Rejects main and master outright; otherwise the name must start alphanumeric, be 2 to 181
     * characters, and have no "..", "//", leading "refs/", ".lock" suffix, or path segment
     * starting with a dot.
     */
    private fun safeBranch(value: String): Boolean = value !in setOf("main", "master") &&
        Regex("[A-Za-z0-9][A-Za-z0-9._/-]{1,180}").matches(value) &&
        !value.contains("..") && !value.contains("//") && !value.endsWith(".lock") &&
        !value.startsWith("refs/") && value.split('/').none { it.startsWith('.') || it.isBlank() }

    /**
     * Rejects any segment starting with ".git", which also covers names like ".gitignore" and
     * ".github", not only the Git directory.
     */
    private fun safeRelative(path: String): Boolean = path.isNotBlank() && !File(path).isAbsolute && !path.contains('\\') &&
        path.none(Char::isISOControl) && path.split('/').none { it.isBlank() || it == "." || it == ".." || it.startsWith(".git") }

    private fun containsSymlink(worktree: File, relative: String): Boolean {
        // Walks from the target up to the worktree root, so a symlinked parent directory is caught
        // as well as a symlinked file; the root itself is also checked.
        var cursor: Path = worktree.toPath().toAbsolutePath().normalize().resolve(relative)
        val root = worktree.toPath().toAbsolutePath().normalize()
        while (cursor.startsWith(root)) {
            if (Files.isSymbolicLink(cursor)) return true
            cursor = cursor.parent ?: break
        }
        return false
    }

    /**
     * Matches whole path segments: scope "src" admits "src/a" but not "srcx".
     */
    private fun inScope(path: String, scopes: List<String>): Boolean = scopes.any { path == it || path.startsWith("$it/") }

    /**
     * Gets the current branch name.
     */
    fun currentBranch(worktreeDir: File): Result<String> =
        lift(shell.runGit(worktreeDir, "rev-parse", "--abbrev-ref", "HEAD")) { it.stdout.trim() }

    /**
     * Gets the current HEAD commit.
     */
    fun currentHead(worktreeDir: File): Result<String> =
        lift(shell.runGit(worktreeDir, "rev-parse", "HEAD")) { it.stdout.trim() }
}
