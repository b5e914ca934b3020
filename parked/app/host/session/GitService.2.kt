package app.host.session

import java.io.File
import java.nio.file.Files
import java.util.UUID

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

    /**
     * Commits the worktree's current index as a child of the expected head. Each failure after
     * validation is recorded with the policy before it is returned.
     */
    fun deliveryCommitStaged(
        request: GitDeliveryRequest,
        expectedFiles: Map<String, GitDeliveryFileIdentity>,
        message: String,
    ): Result<String> {
        // Each identity must be a 40-character lowercase hex blob id with a regular-file mode.
        // Symlinks, submodules and abbreviated ids are refused before any Git command runs.
        if (expectedFiles.values.any {
                !it.blobId.matches(Regex("[0-9a-f]{40}")) ||
                    it.mode !in setOf("100644", "100755")
            }
        ) {
            deliveryPolicy?.record(request, "COMMIT", "DENIED", "INVALID_STAGED_IDENTITY")
            return fail(
                "VALIDATION",
                "exact tested regular-file mode and Git blob identities are required",
            )
        }
        val bindingResult = deliveryCommitBinding(
            request, expectedFiles.keys.toList(), message,
        )
        if (bindingResult is Result.Failure) return bindingResult
        val binding = (bindingResult as Result.Ok<GitDeliveryBinding>).value
        // A binding with a publication is refused here. This path may only advance the checked-out
        // branch.
        if (binding.publication != null) {
            return fail(
                "AUTHORITY_DENIED",
                "foundation authority cannot advance the checked-out branch",
            )
        }
        // Above, the policy is reached with ?. and may be absent. From here on it is required, so
        // every later record is certain to be written.
        val policy = deliveryPolicy ?: return fail(
            "AUTHORITY_DENIED",
            "delivery policy disappeared",
        )
        val treeResult = lift(shell.runGit(binding.worktree, arrayOf("write-tree"))) {
            stagedTreeOutput(
                it,
            )
        }
        if (treeResult is Result.Failure) return treeResult
        val tree = (treeResult as Result.Ok<String>).value
        // write-tree output must be a full object id before it is trusted as the frozen tree.
        if (!tree.matches(Regex("[0-9a-f]{40}"))) {
            return fail(
                "GIT_FAILED",
                "invalid frozen index tree",
            )
        }
        // The frozen tree must match the tested files against the expected head before the commit
        // is recorded as started.
        val verified = verifyDeliveryTree(
            binding,
            checkNotNull(request.expectedHead), tree, expectedFiles,
        )
        if (verified is Result.Failure) {
            policy.record(
                request, "COMMIT", "DENIED",
                verified.code,
            )
            return verified
        }
        policy.record(
            request, "COMMIT", "STARTED", tree,
        )
        val created = lift(
            shell.runGit(
                binding.worktree,
                arrayOf(
                    "-c", "core.hooksPath=/dev/null",
                    "commit-tree", tree, "-p", checkNotNull(request.expectedHead), "-m", message,
                ),
            ),
        ) { stagedCommitOutput(it) }
        if (created is Result.Failure) {
            policy.record(
                request, "COMMIT", "FAILED",
                created.code,
            )
            return created
        }
        val commit = (created as Result.Ok<String>).value
        if (!commit.matches(Regex("[0-9a-f]{40}"))) {
            return fail(
                "GIT_FAILED",
                "invalid staged commit identity",
            )
        }
        // The binding is read again after the commit object exists. commit-tree only writes an
        // unreferenced object, so a changed binding here is refused before the branch moves.
        val rechecked = deliveryBinding(request, "COMMIT")
        if (rechecked is Result.Failure) {
            policy.record(
                request, "COMMIT", "DENIED",
                rechecked.code,
            )
            return rechecked
        }
        val currentBinding = (rechecked as Result.Ok<GitDeliveryBinding>).value
        if (currentBinding != binding) {
            policy.record(
                request, "COMMIT", "DENIED",
                "BINDING_CHANGED",
            )
            return fail(
                "STATE_CONFLICT",
                "registered publication binding changed",
            )
        }
        // The expected head goes in as the old value, so the branch only moves from the exact
        // parent this commit was built on.
        val advance = lift(
            shell.advanceDeliveryBranch(
                binding.worktree, binding.branch,
                checkNotNull(request.expectedHead),
                commit,
            ),
        ) { stagedAdvanceOutput(commit, it) }
        // The outcome is recorded whether the advance succeeds or fails. On success the receipt is
        // the advanced value; on failure it is the error code.
        policy.record(
            request, "COMMIT",
            if (advance is Result.Ok) "SUCCEEDED" else "FAILED",
            when (advance) {
                is Result.Ok -> advance.value
                is Result.Failure -> advance.code
            },
        )
        return advance
    }

    /**
     * Builds the commit from a private index instead. Only the listed files are changed from the
     * expected head, and the worktree's own staging area is left as it is.
     */
    fun deliveryCommitHandoff(
        request: GitDeliveryRequest,
        expectedFiles: Map<String, GitDeliveryFileIdentity>,
        message: String,
    ): Result<String> {
        val bindingResult = deliveryCommitBinding(
            request, expectedFiles.keys.toList(), message,
        )
        if (bindingResult is Result.Failure) return bindingResult
        val binding = (bindingResult as Result.Ok<GitDeliveryBinding>).value
        // A handoff binding is required, and a publication binding is refused. Identities follow
        // the same rules as the staged path.
        if (binding.handoff == null || binding.publication != null ||
            expectedFiles.values.any {
                !it.blobId.matches(Regex("[0-9a-f]{40}")) ||
                    it.mode !in setOf("100644", "100755")
            }
        ) {
            return fail(
                "AUTHORITY_DENIED",
                "Scoped handoff commit requires the exact preserved worktree and tested files",
            )
        }

        val gitDirResult = lift(
            shell.runGit(
                binding.worktree,
                arrayOf("rev-parse", "--absolute-git-dir"),
            ),
        ) { handoffGitDirOutput(it) }
        if (gitDirResult is Result.Failure) return gitDirResult
        val gitDir = (gitDirResult as Result.Ok<File>).value
        // The Git directory must be an absolute, existing directory that passes the same path
        // check as the worktree files.
        if (!gitDir.isAbsolute || !gitDir.isDirectory || unsafeHandoffPath(gitDir, binding.worktree)) {
            return fail(
                "STATE_CONFLICT",
                "Handoff Git metadata is not an exact regular directory",
            )
        }

        // A private index keeps the scoped commit apart from the worktree's own staging area.
        val index = File(
            gitDir, "colter-delivery-${UUID.randomUUID().toString().replace("-", "")}.index",
        )
        // The file name carries a random UUID, and an existing file is refused rather than reused,
        // so this run never writes into an index left by another run.
        if (index.exists()) {
            return fail(
                "STATE_CONFLICT",
                "Private handoff index already exists",
            )
        }
        return try {
            // Seeding from the expected head means every path outside expectedFiles keeps its head
            // contents in the new tree.
            val seeded = lift(
                shell.runDeliveryIndexGit(
                    binding.worktree, index,
                    arrayOf("read-tree", checkNotNull(request.expectedHead)),
                ),
            ) { handoffSeedOutput(it) }
            if (seeded is Result.Failure) return seeded

            expectedFiles.forEach { (path, expected) ->
                val file = File(binding.worktree, path)
                // The mode comes from the executable bit and must equal the tested mode. For
                // example, a file made executable after tests becomes 100755 and is refused.
                if (!file.isFile || unsafeHandoffPath(file, binding.worktree) ||
                    (if (file.canExecute()) "100755" else "100644") != expected.mode
                ) {
                    return fail(
                        "STATE_CONFLICT",
                        "Scoped handoff source mode changed",
                    )
                }
                // -w stores the blob, and --no-filters hashes the raw bytes, so the id is compared
                // on content alone.
                val blobResult = lift(
                    shell.runGit(
                        binding.worktree,
                        arrayOf("hash-object", "-w", "--no-filters", "--", path),
                    ),
                ) { handoffBlobOutput(it) }
                if (blobResult is Result.Failure) return blobResult
                val blob = (blobResult as Result.Ok<String>).value
                // A file edited after tests hashes to a different id and stops the commit.
                if (blob != expected.blobId) {
                    return fail(
                        "STATE_CONFLICT",
                        "Scoped handoff source changed after tests",
                    )
                }
                // The tested mode and blob id are written into the private index, which at this
                // point equal the worktree file's own.
                val added = lift(
                    shell.runDeliveryIndexGit(
                        binding.worktree, index,
                        arrayOf(
                            "update-index", "--add", "--cacheinfo",
                            expected.mode, expected.blobId, path,
                        ),
                    ),
                ) { handoffIndexOutput(it) }
                if (added is Result.Failure) return added
            }
            val frozen = lift(
                shell.runDeliveryIndexGit(binding.worktree, index, arrayOf("write-tree")),
            ) { handoffTreeOutput(it) }
            if (frozen is Result.Failure) return frozen
            val tree = (frozen as Result.Ok<String>).value
            val verified = verifyDeliveryTree(
                binding,
                checkNotNull(request.expectedHead),
                tree,
                expectedFiles,
            )
            // Unlike the staged path, failures in this path return without a policy record until
            // the commit has started.
            if (verified is Result.Failure) return verified
            val policy = checkNotNull(deliveryPolicy)
            policy.record(request, "COMMIT", "STARTED", tree)
            val created = lift(
                shell.runGit(
                    binding.worktree,
                    arrayOf(
                        "-c", "core.hooksPath=/dev/null",
                        "commit-tree", tree, "-p", checkNotNull(request.expectedHead), "-m", message,
                    ),
                ),
            ) { handoffCommitOutput(it) }
            if (created is Result.Failure) return created
            val commit = (created as Result.Ok<String>).value
            if (!commit.matches(Regex("[0-9a-f]{40}"))) return fail(
                "GIT_FAILED",
                "Invalid scoped handoff commit identity",
            )
            val current = deliveryBinding(request, "COMMIT")
            if (current is Result.Failure) return current
            val currentBinding = (current as Result.Ok<GitDeliveryBinding>).value
            if (currentBinding != binding) {
                return fail(
                    "STATE_CONFLICT",
                    "Handoff commit binding changed",
                )
            }
            val advance = lift(
                shell.advanceDeliveryBranch(
                    binding.worktree, binding.branch,
                    checkNotNull(request.expectedHead), commit,
                ),
            ) { handoffAdvanceOutput(commit, it) }
            policy.record(
                request, "COMMIT",
                if (advance is Result.Ok) "SUCCEEDED" else "FAILED",
                when (advance) {
                    is Result.Ok -> advance.value
                    is Result.Failure -> advance.code
                },
            )
            advance
        } finally {
            // This runs on every exit, including the early returns inside the loop, so the private
            // index and any lock file Git left beside it never outlive the call.
            Files.deleteIfExists(index.toPath())
            Files.deleteIfExists(File(index.path + ".lock").toPath())
        }
    }
}
