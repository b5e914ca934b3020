package app.host.session

import app.shared.contracts.http.ToolOutputDto
import java.io.File

class GitService(
    private val shell: ShellExecutionBoundary,
    private val deliveryPolicy: GitDeliveryPolicy? = null
) {
    interface GitDeliveryPolicy {
        fun binding(request: GitDeliveryRequest): GitDeliveryBinding?

        fun authorised(request: GitDeliveryRequest, binding: GitDeliveryBinding, action: String): Boolean

        fun record(request: GitDeliveryRequest, action: String, disposition: String, receipt: String?)

        fun credential(request: GitDeliveryRequest): GitDeliveryCredential? = null
    }

    private fun canonicalObjectType(worktree: File, sha: String): Result<String?> {
        // `--no-lazy-fetch` keeps the lookup local, so a missing object is never fetched from a
        // promisor remote.
        val lookup = shell.runGit(worktree, "--no-lazy-fetch", "rev-parse", "--verify", "--quiet", "$sha^{object}")
        return when (lookup) {
            is ShellExecutionBoundary.Result.Failure -> fail(lookup.code, lookup.message)
            is ShellExecutionBoundary.Result.Ok -> {
                val output = lookup.value
                // Exit code 1 with empty output is how `rev-parse --verify --quiet` reports a
                // missing object, so it maps to Ok(null) rather than a failure.
                if (output.exitCode == 1 &&
                    output.stdoutRedacted.isNullOrBlank() &&
                    output.stderrRedacted.isNullOrBlank()
                ) return Result.Ok(null)
                val identity = lift(lookup) { it.stdoutRedacted?.trim() ?: "" }
                when (identity) {
                    is Result.Failure -> identity
                    is Result.Ok -> {
                        // The resolved name must equal the input exactly; an abbreviated or
                        // symbolic `sha` resolving to a full hash is rejected.
                        if (identity.value != sha) fail("GIT_FAILED", "canonical object lookup returned another identity")
                        else lift(shell.runGit(worktree, "--no-lazy-fetch", "cat-file", "-t", sha)) {
                            it.stdoutRedacted?.trim() ?: ""
                        }
                    }
                }
            }
        }
    }

    /**
     * Captures Git-owned identities: HEAD, its symbolic ref, every ref with its
     * object, and the hash of the index file (or a marker when it is absent).
     * The index is hashed by Git rather than parsed here.
     */
    private fun canonicalReadIdentity(worktree: File): Result<List<String>> {
        val values = ArrayList<String>()
        listOf(
            listOf("rev-parse", "HEAD"),
            listOf("symbolic-ref", "HEAD"),
            listOf("for-each-ref", "--format=%(refname):%(objectname)")
        ).forEach { arguments ->
            when (
                val observed = lift(shell.runGit(worktree, *arguments.toTypedArray())) { it.stdoutRedacted?.trim() ?: "" }
            ) {
                is Result.Failure -> return observed
                is Result.Ok -> values += observed.value
            }
        }
        val indexPath = lift(
            shell.runGit(worktree, "rev-parse", "--path-format=absolute", "--git-path", "index")
        ) { it.stdoutRedacted?.trim() ?: "" }
        val index = when (indexPath) {
            is Result.Failure -> return indexPath
            is Result.Ok -> File(indexPath.value)
        }
        // The index path comes from Git output, so it must be absolute, not a symlink, and at most
        // 32,000,000 bytes before it is hashed.
        if (!index.isAbsolute ||
            java.nio.file.Files.isSymbolicLink(index.toPath()) ||
            (index.exists() && (!index.isFile || index.length() > 32_000_000L))
        ) return fail("STATE_CONFLICT", "canonical Git index is not a bounded regular metadata file")
        if (index.exists()) {
            when (
                val hash = lift(shell.runGit(worktree, "hash-object", "--no-filters", "--", index.path)) {
                    it.stdoutRedacted?.trim() ?: ""
                }
            ) {
                is Result.Failure -> return hash
                is Result.Ok -> values += hash.value
            }
        } else {
            // Marker keeps the identity list the same length whether or not an index exists.
            values += "INDEX_ABSENT"
        }
        return Result.Ok(values)
    }

    /** Creates the bound mission branch at an exact base commit after checking binding, authority and worktree state. */
    fun startDeliveryBranch(
        request: GitDeliveryRequest,
        baseSha: String,
        preservedDirtyPaths: Set<String> = emptySet()
    ): Result<String> {
        val policy = deliveryPolicy ?: return fail(
            "AUTHORITY_DENIED",
            "delivery Git policy is not configured"
        )
        val bound = policy.binding(request)
            ?: return fail("UNBOUND_WORKTREE", "mission repository/worktree is not registered")
        // Both requested and bound branch names must pass `safeBranch` before they are compared.
        if (!safeBranch(request.branch) || !safeBranch(bound.branch)) {
            policy.record(request, "IMPLEMENT", "DENIED", "PROTECTED_BRANCH")
            return fail("PROTECTED_BRANCH", "protected or invalid branch denied")
        }
        // Branch, repository and worktree ids must all match the registration.
        if (bound.branch != request.branch ||
            bound.repositoryId != request.repositoryId || bound.worktreeId != request.worktreeId
        ) {
            policy.record(request, "IMPLEMENT", "DENIED", "UNBOUND_WORKTREE")
            return fail("UNBOUND_WORKTREE", "request does not match the registered mission")
        }
        if (!policy.authorised(request, bound, "IMPLEMENT")) {
            policy.record(request, "IMPLEMENT", "DENIED", "AUTHORITY_DENIED")
            return fail("AUTHORITY_DENIED", "actor is not authorised to prepare this branch")
        }
        val top = lift(shell.runGit(bound.worktree, "rev-parse", "--show-toplevel")) {
            File(it.stdoutRedacted?.trim().orEmpty()).canonicalFile
        }
        if (top is Result.Failure) return top
        // Canonical paths are compared so symlinked or relative registrations match Git's own
        // toplevel.
        if ((top as Result.Ok).value != bound.worktree.canonicalFile) {
            return fail("UNBOUND_WORKTREE", "worktree registration does not match Git")
        }
        val expectedBase = baseSha
        // Only a full 40-character lowercase hex SHA-1 is accepted; abbreviations and ref names
        // are rejected.
        if (!Regex("[0-9a-f]{40}").matches(expectedBase)) {
            return fail("VALIDATION", "exact base SHA required")
        }
        val head = currentHead(bound.worktree)
        if (head is Result.Failure) return head
        // The caller must state the HEAD it observed; a missing value is a validation error, a
        // stale one a conflict.
        val required = request.expectedHead ?: return fail("VALIDATION", "exact current HEAD required")
        if ((head as Result.Ok).value != required) return fail("STATE_CONFLICT", "current HEAD changed")
        // A base other than the current HEAD is accepted only when the binding froze exactly that
        // base; a frozen base must always equal the requested one.
        if ((bound.sourceBaseSha != null && bound.sourceBaseSha != expectedBase) ||
            (head.value != expectedBase && bound.sourceBaseSha != expectedBase)
        ) {
            return fail("STATE_CONFLICT", "different preparation base lacks an exact frozen mission binding")
        }
        // The base must resolve locally to exactly the requested commit.
        val base = shell.runGit(bound.worktree, "rev-parse", "--verify", "$expectedBase^{commit}")
        if (base is ShellExecutionBoundary.Result.Failure) return fail(base.code, base.message)
        val baseOutput = (base as ShellExecutionBoundary.Result.Ok).value
        if (baseOutput.exitCode != 0 || baseOutput.stdoutRedacted.orEmpty().trim() != expectedBase) {
            return fail("STATE_CONFLICT", "frozen base commit is not available locally")
        }
        // Without a handoff, any dirty status line outside the preserved paths blocks preparation.
        when (val dirty = status(bound.worktree)) {
            is Result.Failure -> return dirty
            is Result.Ok -> if (bound.handoff == null && dirty.value.lineSequence().filter { it.isNotBlank() }.any {
                    // Status lines are "XY path"; a line shorter than four characters has no path
                    // and always counts as dirty, otherwise the path from the fourth character
                    // must be preserved.
                    it.length < 4 ||
                        it.substring(3) !in preservedDirtyPaths
                }
            ) {
                return fail("STATE_CONFLICT", "dirty owned source cannot be overwritten")
            }
        }
        // With a handoff, dirty paths are accepted only if the handoff files verify.
        if (bound.handoff != null) {
            when (val preserved = verifyHandoffFiles(bound)) {
                is Result.Failure -> return preserved
                is Result.Ok -> Unit
            }
        }
        val current = currentBranch(bound.worktree)
        if (current is Result.Failure) return current
        val currentBranch = (current as Result.Ok).value
        if (currentBranch == bound.branch) {
            // Already on the mission branch: succeed idempotently only when HEAD sits exactly on
            // the frozen base.
            return if (required != expectedBase) {
                fail("STATE_CONFLICT", "existing mission branch differs from its frozen base; overwrite denied")
            } else {
                Result.Ok(bound.branch)
            }
        }
        val existing = shell.runGit(bound.worktree, "show-ref", "--verify", "--quiet", "refs/heads/${bound.branch}")
        if (existing is ShellExecutionBoundary.Result.Failure) return fail(existing.code, existing.message)
        // Exit 0 from `show-ref --verify --quiet` means the branch ref exists; it is never
        // overwritten here.
        if ((existing as ShellExecutionBoundary.Result.Ok).value.exitCode == 0) {
            return fail("STATE_CONFLICT", "existing branch requires explicit recovery rather than overwrite")
        }
        // Binding, authority and worktree identity are re-checked right before the
        // switch; the audit records `STARTED` first and the outcome afterwards.
        policy.record(request, "IMPLEMENT", "STARTED", expectedBase)
        // Binding and authority are re-read after `STARTED` is recorded, so a revocation between
        // the first checks and the switch still denies.
        if (policy.binding(request) != bound || !policy.authorised(request, bound, "IMPLEMENT")) {
            policy.record(request, "IMPLEMENT", "DENIED", "PREPARATION_BINDING_CHANGED")
            return fail("AUTHORITY_DENIED", "frozen preparation authority or binding changed")
        }
        val recheckedHead = currentHead(bound.worktree)
        if (recheckedHead is Result.Failure) return recheckedHead
        val recheckedBranch = currentBranch(bound.worktree)
        if (recheckedBranch is Result.Failure) return recheckedBranch
        // HEAD and branch are re-read too; any movement since the first checks aborts rather than
        // switching over changed state.
        if ((recheckedHead as Result.Ok).value != required ||
            (recheckedBranch as Result.Ok).value != currentBranch
        ) {
            policy.record(request, "IMPLEMENT", "DENIED", "PREPARATION_IDENTITY_CHANGED")
            return fail("STATE_CONFLICT", "worktree identity changed before non-forcing preparation")
        }
        // Without a handoff the branch is created by a hook-free `git switch -c`;
        // with one, the shell moves the checkout from the bound original branch/HEAD.
        val switched = if (bound.handoff == null) {
            lift(
                shell.runGit(
                    bound.worktree,
                    "-c",
                    "core.hooksPath=/dev/null",
                    "switch",
                    "-c",
                    bound.branch,
                    expectedBase
                )
            ) { bound.branch }
        } else {
            val handoff = bound.handoff!!
            // The handoff must describe the checkout being left, both branch and HEAD, before the
            // shell moves it.
            if (handoff.originalBranch != currentBranch ||
                handoff.originalHead != required
            ) {
                return fail("STATE_CONFLICT", "Preserved handoff does not bind the current checkout")
            }
            lift(
                shell.handoffDeliveryBranch(
                    bound.worktree,
                    currentBranch,
                    required,
                    bound.branch,
                    expectedBase
                )
            ) { bound.branch }
        }
        // Every attempt that reaches the switch records SUCCEEDED or FAILED after STARTED; the
        // later handoff mismatch exits without an outcome record.
        policy.record(
            request,
            "IMPLEMENT",
            if (switched is Result.Ok) "SUCCEEDED" else "FAILED",
            null
        )
        return switched
    }

    /** Verifies the files of the handoff bound to the request. */
    fun verifyDeliveryHandoff(request: GitDeliveryRequest): Result<Unit> {
        return when (val bound = deliveryBinding(request, "READ")) {
            is Result.Failure -> bound
            is Result.Ok -> if (bound.value.handoff == null) {
                fail("AUTHORITY_DENIED", "No explicit worktree handoff is bound")
            } else {
                verifyHandoffFiles(bound.value)
            }
        }
    }

}
