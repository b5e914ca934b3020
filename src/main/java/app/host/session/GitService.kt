/*
 * Runs git through a shell boundary and turns each outcome into a typed Ok or Failure. The plain
 * reads (status, diff, log, show) and the staging and commit helpers need only the shell. The
 * governed delivery methods first resolve a binding through the optional policy and check branch,
 * worktree, HEAD and remote against it. Methods that move refs or touch the remote record a
 * STARTED disposition and then an outcome. Several of them re-read the binding and a snapshot of
 * HEAD, refs and index around each mutating step, so a concurrent change ends in STATE_CONFLICT
 * instead of being overwritten.
 */
package app.host.session

import app.host.conversation.RealtimeBroadcaster
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.ToolOutputDto
import kotlinx.datetime.Clock
import kotlinx.serialization.Serializable
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID

/**
 * Without a deliveryPolicy, the binding lookup that the governed delivery methods depend on cannot
 * succeed, so they return a Failure. status, diff, log, show, stage and commit use only the shell.
 */
class GitService(
    private val shell: ShellExecutionBoundary,
    private val broadcaster: RealtimeBroadcaster,
    private val deliveryPolicy: GitDeliveryPolicy? = null
) {
    /**
     * Every operation returns either Ok with the extracted value or Failure with a code string and
     * a message. A shell-level failure keeps its own code through lift. Callers return the first
     * Failure they meet unchanged, which is why most methods are a chain of early returns.
     */
    sealed class Result<out T> {
        data class Ok<out T>(val value: T) : Result<T>()
        data class Failure(val code: String, val message: String) : Result<Nothing>()
    }

    /**
     * Most governed methods pass these codes as literal strings rather than through the constants,
     * so a literal and its constant must stay spelled the same for callers that compare against
     * Errors.
     */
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

    /** Host authority for attributing and constraining privileged delivery git actions. */
    interface GitDeliveryPolicy {
        /** Repository binding for the request, or null when there is none. */
        fun binding(request: GitDeliveryRequest): GitDeliveryBinding?

        /** Decides whether the request may perform the given action under this binding. */
        fun authorised(request: GitDeliveryRequest, binding: GitDeliveryBinding, action: String): Boolean

        /** Records the action's disposition and optional receipt. */
        fun record(request: GitDeliveryRequest, action: String, disposition: String, receipt: String?)

        /** Returns a credential lease for the request, or null when none is available. */
        fun credential(request: GitDeliveryRequest): GitDeliveryCredential? = null
    }

    /**
     * --no-optional-locks stops the read from taking optional locks, such as refreshing the index.
     * The porcelain lines have the form "XY path", which startDeliveryBranch relies on by dropping
     * the first three characters.
     */
    fun status(worktreeDir: File): Result<String> =
        lift(shell.runGit(worktreeDir, "--no-optional-locks", "status", "--porcelain")) { it.statusText() }

    /**
     * Returns the raw shell result instead of going through lift, so a non-zero exit reaches the
     * caller as Ok output rather than being turned into GIT_FAILED.
     */
    internal fun instructionStatus(
        worktreeDir: File,
        commonGitDirectory: File,
        timeoutMs: Long
    ): ShellExecutionBoundary.Result<ToolOutputDto> =
        shell.runReadOnlyGitStatus(worktreeDir, commonGitDirectory, timeoutMs)

    /**
     * --git-common-dir names the directory shared by all linked worktrees of a repository.
     * commonDirectoryPath canonicalises it, so two worktrees of one repository yield the same
     * string even when reached through symlinks.
     */
    internal fun commonDirectory(worktreeDir: File): Result<String> =
        lift(shell.runGit(worktreeDir, "rev-parse", "--path-format=absolute", "--git-common-dir")) {
            it.commonDirectoryPath()
        }

    /**
     * Without --cached, this shows only unstaged worktree changes against the index.
     */
    fun diff(worktreeDir: File): Result<String> =
        lift(shell.runGit(worktreeDir, "diff")) { it.diffText() }

    /**
     * Each line is "abbreviated hash|author|date|subject", so a subject containing '|' cannot be
     * split back reliably. The limit is turned into a count flag, e.g. 50 becomes "-50".
     */
    fun log(worktreeDir: File, limit: Int = 50): Result<String> =
        lift(shell.runGit(worktreeDir, "log", "--pretty=format:%h|%an|%ad|%s", "-$limit")) { it.logText() }

    fun show(worktreeDir: File, sha: String): Result<String> {
        // Only 7 to 40 lowercase hex characters pass, so ref names, ranges and option-like strings
        // never reach git show. For example "HEAD", "ABC1234" and "--stat" all fail VALIDATION.
        if (!sha.matches(Regex("[0-9a-f]{7,40}")))
            return fail(Errors.VALIDATION, "invalid sha")
        return lift(shell.runGit(worktreeDir, "show", sha)) { it.showText() }
    }

    /**
     * approvalId is only checked for being non-blank; it is not looked up anywhere here. On
     * success the requested paths are returned as given, not parsed from git output.
     */
    fun stage(worktreeDir: File, paths: List<String>, approvalId: String): Result<List<String>> {
        if (paths.isEmpty()) return fail(Errors.VALIDATION, "no paths to stage")
        if (approvalId.isBlank()) return fail(Errors.REQUIRES_APPROVAL, "approval id required")
        // The "--" separator makes git treat every following entry as a path, even one that begins
        // with '-'.
        val args = mutableListOf("add", "--")
        args.addAll(paths)
        val result = shell.runGit(worktreeDir, *args.toTypedArray())
        return lift(result) { it.stagePaths(paths) }
    }

    /**
     * Returns the HEAD read after the commit. If the commit succeeds but that read fails, the
     * caller sees the read's Failure even though a commit was made.
     */
    fun commit(worktreeDir: File, message: String, approvalId: String): Result<String> {
        if (message.isBlank()) return fail(Errors.VALIDATION, "commit message required")
        if (approvalId.isBlank()) return fail(Errors.REQUIRES_APPROVAL, "approval id required")
        // "\${" is the literal two characters "${". Messages containing it or a backtick are
        // refused before git runs. The message is passed as a single -m argument.
        if (message.contains("\${") || message.contains("`"))
            return fail(Errors.VALIDATION, "commit message contains forbidden characters")
        val commit = lift(
            shell.runGit(worktreeDir, "commit", "-m", message)
        ) { it.commitExitCode() }
        if (commit is Result.Failure) return commit
        return currentHead(worktreeDir)
    }

    /**
     * Stages the given in-scope paths and commits only those paths on the bound checked-out
     * branch. It returns the new HEAD. The policy sees STARTED once the staged-set check has
     * passed, then SUCCEEDED with the head or FAILED with a code.
     */
    fun deliveryCommit(
        request: GitDeliveryRequest,
        paths: List<String>,
        message: String
    ): Result<String> {
        val binding = when (val current = deliveryCommitBinding(request, paths, message)) {
            is Result.Failure -> return current
            is Result.Ok -> current.value
        }
        // A binding that carries a publication authorises only the separate feature ref handled by
        // publishDeliveryCandidate and pushDeliveryCandidate, so it may not commit on the
        // checked-out branch.
        if (binding.publication != null) {
            return fail(
                Errors.AUTHORITY_DENIED,
                "foundation authority cannot advance the checked-out branch"
            )
        }
        val entry = deliveryPolicy ?: return fail(Errors.AUTHORITY_DENIED, "delivery policy disappeared")
        // With -z the staged names are NUL-separated, so paths containing newlines stay intact.
        // deliveryCommitLines drops the blank pieces left around the separators.
        val staged = lift(shell.runGit(binding.worktree, "diff", "--cached", "--name-only", "-z")) {
            it.deliveryCommitLines()
        }
        if (staged is Result.Failure) return staged
        // Any staged path outside the request blocks the commit before anything is recorded as
        // started. Example: paths [a.kt] with staged [a.kt, b.kt] fails with STATE_CONFLICT.
        if ((staged as Result.Ok).value.any { it !in paths })
            return fail(Errors.STATE_CONFLICT, "unrelated staged changes must be preserved")
        entry.record(request, "COMMIT", "STARTED", null)
        // The binding's mandateRef is passed as the approval id, which satisfies stage's non-blank
        // check.
        val added = stage(binding.worktree, paths, binding.mandateRef)
        if (added is Result.Failure) {
            entry.record(request, "COMMIT", "FAILED", added.code)
            return added
        }
        // core.hooksPath=/dev/null keeps repository hooks from running. --only with the explicit
        // paths commits just those paths, taking their content from the worktree.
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
            it.deliveryCommitExitCode()
        }.let { if (it is Result.Failure) it else currentHead(binding.worktree) }
        // The receipt is the new HEAD on success, or the failure code otherwise. A failure to read
        // HEAD after a successful commit is therefore recorded as FAILED.
        entry.record(
            request,
            "COMMIT",
            if (result is Result.Ok) "SUCCEEDED" else "FAILED",
            (result as? Result.Ok)?.value ?: (result as Result.Failure).code
        )
        return result
    }

    /**
     * Commits the current index exactly as staged. It does this only when the index tree differs
     * from expectedHead in exactly the expected paths, with the expected blob ids and modes. It
     * builds the commit with commit-tree and hands it to the shell's branch advance with
     * expectedHead as the old value. A binding change between tree verification and the advance
     * stops the commit with BINDING_CHANGED.
     */
    fun deliveryCommitStaged(
        request: GitDeliveryRequest,
        expectedFiles: Map<String, GitDeliveryFileIdentity>,
        message: String,
    ): Result<String> {
        // Only 40-hex blob ids and the regular-file modes 100644 and 100755 pass. A symlink entry
        // (120000) or a submodule entry fails here, before any binding lookup.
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
        // deliveryCommitBinding rejects a null expectedHead, so the checkNotNull calls on it
        // further down cannot throw once this step succeeds.
        val bindingResult = deliveryCommitBinding(
            request, expectedFiles.keys.toList(), message,
        )
        if (bindingResult is Result.Failure) return bindingResult
        val binding = (bindingResult as Result.Ok<GitDeliveryBinding>).value
        if (binding.publication != null) {
            return fail(
                "AUTHORITY_DENIED",
                "foundation authority cannot advance the checked-out branch",
            )
        }
        val policy = deliveryPolicy ?: return fail(
            "AUTHORITY_DENIED",
            "delivery policy disappeared",
        )
        // write-tree stores the current index as a tree object and prints its id. It fails, for
        // example, when the index has unmerged entries, and that failure is returned without a
        // record.
        val treeResult = lift(shell.runGit(binding.worktree, *arrayOf("write-tree"))) {
            it.stagedCommitLine()
        }
        if (treeResult is Result.Failure) return treeResult
        val tree = (treeResult as Result.Ok<String>).value
        if (!tree.matches(Regex("[0-9a-f]{40}"))) {
            return fail(
                "GIT_FAILED",
                "invalid frozen index tree",
            )
        }
        // Compares the frozen tree with expectedHead. The policy records DENIED with the failure's
        // code instead of STARTED when the staged content does not match.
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
        // commit-tree creates the commit object without moving any ref, so nothing on the branch
        // changes until advanceDeliveryBranch runs.
        val created = lift(
            shell.runGit(
                binding.worktree,
                *arrayOf(
                    "-c", "core.hooksPath=/dev/null",
                    "commit-tree", tree, "-p", checkNotNull(request.expectedHead), "-m", message,
                ),
            ),
        ) { it.stagedCommitValue() }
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
        // The binding is looked up again and compared by data-class equality. Any changed field,
        // such as scope, remote or handoff, stops the commit before the branch moves.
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
        // The shell is given the expected old head and the new commit. On success the returned
        // value is the new commit id, not the shell output.
        val advance = lift(
            shell.advanceDeliveryBranch(
                binding.worktree, binding.branch,
                checkNotNull(request.expectedHead),
                commit,
            ),
        ) { it.stagedCommit(commit) }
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
     * Builds a commit from the current worktree bytes of the expected files without using the
     * worktree's own index. It seeds a private index from expectedHead, hashes each file and
     * checks it against the tested blob. It then adds the files, writes and verifies the tree, and
     * commits it with commit-tree. Finally it advances the bound branch through the shell.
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
        // Unlike deliveryCommitStaged, the file identities are checked only after the binding
        // lookup. Any failure here is reported as AUTHORITY_DENIED and is not recorded.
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

        // --absolute-git-dir prints this worktree's own git directory. Because unsafeHandoffPath
        // treats any path outside the worktree as unsafe, only a git directory inside the
        // worktree, such as its .git directory, is accepted.
        val gitDirResult = lift(
            shell.runGit(
                binding.worktree,
                *arrayOf("rev-parse", "--absolute-git-dir"),
            ),
        ) { it.handoffFile() }
        if (gitDirResult is Result.Failure) return gitDirResult
        val gitDir = (gitDirResult as Result.Ok<File>).value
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
        // The name holds the 32 hex characters of a random UUID with its dashes removed. An
        // existing file with that name is refused rather than reused.
        if (index.exists()) {
            return fail(
                "STATE_CONFLICT",
                "Private handoff index already exists",
            )
        }
        // Every return inside this block, including those from the inline forEach lambda, passes
        // through finally. That step deletes the private index and its lock file.
        return try {
            // Seeding the private index with expectedHead's tree makes every path not listed in
            // expectedFiles keep its parent content in the new tree.
            val seeded = lift(
                shell.runDeliveryIndexGit(
                    binding.worktree, index,
                    *arrayOf("read-tree", checkNotNull(request.expectedHead)),
                ),
            ) { it.handoffUnit() }
            if (seeded is Result.Failure) return seeded

            // The mode is derived from the executable bit: an executable file must match 100755
            // and any other file 100644. A directory, a missing file or a symlinked component
            // fails before hashing.
            expectedFiles.forEach { (path, expected) ->
                val file = File(binding.worktree, path)
                if (!file.isFile || unsafeHandoffPath(file, binding.worktree) ||
                    (if (file.canExecute()) "100755" else "100644") != expected.mode
                ) {
                    return fail(
                        "STATE_CONFLICT",
                        "Scoped handoff source mode changed",
                    )
                }
                // -w stores the blob. --no-filters hashes the raw bytes without clean or
                // line-ending filters, so the id is comparable with the tested blob id.
                val blobResult = lift(
                    shell.runGit(
                        binding.worktree,
                        *arrayOf("hash-object", "-w", "--no-filters", "--", path),
                    ),
                ) { it.handoffFirstLine() }
                if (blobResult is Result.Failure) return blobResult
                val blob = (blobResult as Result.Ok<String>).value
                if (blob != expected.blobId) {
                    return fail(
                        "STATE_CONFLICT",
                        "Scoped handoff source changed after tests",
                    )
                }
                // --cacheinfo writes the expected mode and blob id at the path into the private
                // index. The blob was just proven equal, so the recorded entry is exactly the
                // tested one.
                val added = lift(
                    shell.runDeliveryIndexGit(
                        binding.worktree, index,
                        *arrayOf(
                            "update-index", "--add", "--cacheinfo",
                            expected.mode, expected.blobId, path,
                        ),
                    ),
                ) { it.handoffUnitAlt() }
                if (added is Result.Failure) return added
            }
            // The tree is written from the private index, and verifyDeliveryTree then checks that
            // it differs from expectedHead only in these files.
            val frozen = lift(
                shell.runDeliveryIndexGit(binding.worktree, index, *arrayOf("write-tree")),
            ) { it.handoffSecondLine() }
            if (frozen is Result.Failure) return frozen
            val tree = (frozen as Result.Ok<String>).value
            val verified = verifyDeliveryTree(
                binding,
                checkNotNull(request.expectedHead),
                tree,
                expectedFiles,
            )
            if (verified is Result.Failure) return verified
            // deliveryCommitBinding already failed through deliveryBinding when no policy is
            // configured, so this checkNotNull holds here.
            val policy = checkNotNull(deliveryPolicy)
            policy.record(request, "COMMIT", "STARTED", tree)
            val created = lift(
                shell.runGit(
                    binding.worktree,
                    *arrayOf(
                        "-c", "core.hooksPath=/dev/null",
                        "commit-tree", tree, "-p", checkNotNull(request.expectedHead), "-m", message,
                    ),
                ),
            ) { it.handoffThirdLine() }
            if (created is Result.Failure) return created
            val commit = (created as Result.Ok<String>).value
            if (!commit.matches(Regex("[0-9a-f]{40}"))) return fail(
                "GIT_FAILED",
                "Invalid scoped handoff commit identity",
            )
            // A binding change found after the commit object exists returns STATE_CONFLICT without
            // a record. The unreferenced commit object is left in the object store.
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
            ) { it.handoffCommit(commit) }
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
            Files.deleteIfExists(index.toPath())
            Files.deleteIfExists(File(index.path + ".lock").toPath())
        }
    }

    /**
     * Creates the local feature ref named by the publication, pointing at a commit of the reviewed
     * tree on the source base. If that ref already exists, the existing commit is accepted only
     * when it has exactly that parent, tree and message. The ref is created only when HEAD, its
     * symbolic ref, all refs and the index hash are unchanged since the start. After creation the
     * only allowed difference is the new ref.
     */
    fun publishDeliveryCandidate(request: GitDeliveryRequest, message: String): Result<String> {
        val bound = when (val result = publicationBinding(request, "COMMIT")) {
            is Result.Ok -> result.value
            is Result.Failure -> return result
        }
        // publicationBinding has already checked that publication and sourceBaseSha are present,
        // so neither checkNotNull can throw here.
        val publication = checkNotNull(bound.publication)
        val base = checkNotNull(bound.sourceBaseSha)
        // The message and paths pass the same checks as a branch commit. The resulting binding
        // must equal the publication binding, which also confirms that no scope path is a symlink
        // or outside the worktree.
        val checked = deliveryCommitBinding(request, publication.files.keys.toList(), message)
        if (checked is Result.Failure) return checked
        if ((checked as Result.Ok).value != bound) {
            return fail("STATE_CONFLICT", "publication binding changed")
        }
        // The snapshot holds four strings: HEAD id, symbolic HEAD ref, all "ref:id" lines, and the
        // index hash (or INDEX_ABSENT). Later snapshots are compared with it.
        val before = when (val result = canonicalReadIdentity(bound.worktree)) {
            is Result.Ok -> result.value
            is Result.Failure -> return result
        }
        val policy = checkNotNull(deliveryPolicy)
        // The STARTED receipt is the tree id, because no commit id exists yet at this point.
        policy.record(request, "COMMIT", "STARTED", publication.tree)
        val preflight = verifyDeliveryTree(bound, base, publication.tree, publication.files)
        if (preflight is Result.Failure) {
            policy.record(request, "COMMIT", "DENIED", preflight.code)
            return preflight
        }
        val refName = "refs/heads/${publication.branch}"
        val existing = when (val result = publicationRef(bound.worktree, refName)) {
            is Result.Ok -> result.value
            is Result.Failure -> return result
        }
        val commit = if (existing == null) {
            val created = lift(
                shell.runGit(
                    bound.worktree,
                    "-c",
                    "core.hooksPath=/dev/null",
                    "commit-tree",
                    publication.tree,
                    "-p",
                    base,
                    "-m",
                    message,
                ),
            ) { it.output.orEmpty().trim() }
            if (created is Result.Failure) return created
            val sha = (created as Result.Ok).value
            if (!Regex("[0-9a-f]{40}").matches(sha)) {
                return fail("GIT_FAILED", "invalid publication commit identity")
            }
            sha
        } else {
            // The format prints parents, tree and full message on separate lines. Example: for
            // base B, tree T and message "Add x\n", the trimmed output must equal "B\nT\nAdd x". A
            // merge commit prints two parents on the first line and fails.
            val identity = lift(
                shell.runGit(bound.worktree, "--no-lazy-fetch", "log", "-1", "--format=%P%n%T%n%B", existing),
            ) { it.output.orEmpty().trim() }
            if (identity is Result.Failure) return identity
            // A mismatch means the ref already exists with different content. The method refuses
            // to reuse it or move it.
            if ((identity as Result.Ok).value != "$base\n${publication.tree}\n${message.trimEnd()}") {
                policy.record(request, "COMMIT", "DENIED", "PUBLICATION_REF_CONFLICT")
                return fail("STATE_CONFLICT", "existing publication ref is not this exact tested commit")
            }
            existing
        }
        val currentBinding = when (val result = deliveryBinding(request, "COMMIT")) {
            is Result.Ok -> result.value
            is Result.Failure -> return result
        }
        if (currentBinding != bound) {
            return fail("STATE_CONFLICT", "publication authority or binding changed")
        }
        // A peer change to HEAD, refs or index between the first snapshot and now stops
        // publication before any ref is written.
        val current = when (val result = canonicalReadIdentity(bound.worktree)) {
            is Result.Ok -> result.value
            is Result.Failure -> return result
        }
        if (current != before) {
            policy.record(request, "COMMIT", "DENIED", "PUBLICATION_CONTEXT_CHANGED")
            return fail("STATE_CONFLICT", "checkout, index or refs changed before publication; peer changes are preserved")
        }
        if (existing == null) {
            // The all-zero old value makes update-ref only create the ref, never move an existing one.
            val updated = lift(
                shell.runGit(
                    bound.worktree,
                    "-c",
                    "core.hooksPath=/dev/null",
                    "update-ref",
                    "--no-deref",
                    refName,
                    commit,
                    "0".repeat(40),
                ),
            ) { it.exitCode }
            // The outcome is recorded as needing ref observation rather than FAILED, because the
            // state of the ref is not re-read after a failing update-ref.
            if (updated is Result.Failure) {
                policy.record(request, "COMMIT", "OUTCOME_REQUIRES_REF_OBSERVATION", updated.code)
                return updated
            }
        }
        val observed = when (val result = canonicalReadIdentity(bound.worktree)) {
            is Result.Ok -> result.value
            is Result.Failure -> return result
        }
        // Example: with before refs {refs/heads/m:A} and new commit C on feat/x, the observed refs
        // must be exactly {refs/heads/m:A, refs/heads/feat/x:C}. When the ref already existed,
        // adding it again leaves the set unchanged, so nothing may differ.
        val expectedRefs = before[2].lineSequence().filter { it.isNotBlank() }.toSet() + "$refName:$commit"
        val createdExpectedRef =
            observed.take(2) == before.take(2) &&
                observed.last() == before.last() &&
                observed[2].lineSequence().filter { it.isNotBlank() }.toSet() == expectedRefs
        if (!createdExpectedRef) {
            policy.record(request, "COMMIT", "OUTCOME_REQUIRES_REF_OBSERVATION", commit)
            return fail(
                "STATE_CONFLICT",
                "publication ref may exist but checkout or peer metadata changed; no changes were reverted",
            )
        }
        // A failing or changed final binding is recorded with the commit id, because the ref may
        // already exist at this point.
        val finalBinding = when (val result = deliveryBinding(request, "COMMIT")) {
            is Result.Ok -> result.value
            is Result.Failure -> {
                policy.record(request, "COMMIT", "OUTCOME_REQUIRES_REF_OBSERVATION", commit)
                return result
            }
        }
        if (finalBinding != bound) {
            policy.record(request, "COMMIT", "OUTCOME_REQUIRES_REF_OBSERVATION", commit)
            return fail("STATE_CONFLICT", "publication ref exists but canonical binding changed")
        }
        policy.record(request, "COMMIT", "SUCCEEDED", commit)
        return Result.Ok(commit)
    }

    /**
     * Returns the publication's commit id only after it has been proven against the local ref and
     * the reviewed tree. It also requires the binding to be unchanged across that proof. Nothing
     * is recorded with the policy.
     */
    fun deliveryCandidateCommit(request: GitDeliveryRequest, message: String): Result<String> {
        val bound = when (val result = publicationBinding(request, "READ")) {
            is Result.Ok -> result.value
            is Result.Failure -> return result
        }
        val verified = verifyPublicationCommit(bound, message)
        if (verified is Result.Failure) return verified
        val current = when (val result = publicationBinding(request, "READ")) {
            is Result.Ok -> result.value
            is Result.Failure -> return result
        }
        if (current != bound) return fail("STATE_CONFLICT", "foundation commit observation binding changed")
        return Result.Ok(checkNotNull(bound.publication?.commitSha))
    }

    /**
     * Pushes the verified publication commit to the same feature ref on the registered remote,
     * creating it only when absent. If the remote already holds this exact commit, the push is
     * skipped and the existing ref is then confirmed. If the remote holds any other commit, the
     * push is denied.
     */
    fun pushDeliveryCandidate(request: GitDeliveryRequest, message: String): Result<String> {
        val bound = when (val result = publicationBinding(request, "PUSH_FEATURE_BRANCH")) {
            is Result.Ok -> result.value
            is Result.Failure -> return result
        }
        val publication = checkNotNull(bound.publication)
        val commit = checkNotNull(publication.commitSha)
        val provenance = verifyPublicationCommit(bound, message)
        if (provenance is Result.Failure) return provenance
        val beforePush = when (val result = canonicalReadIdentity(bound.worktree)) {
            is Result.Ok -> result.value
            is Result.Failure -> return result
        }
        val policy = checkNotNull(deliveryPolicy)
        // A credential lease from the policy is required. Without one the method returns before
        // anything is recorded or sent.
        val credential = policy.credential(request)
            ?: return fail("AUTHORITY_DENIED", "owned GitHub credential lease is required; ambient publication credentials are denied")
        policy.record(request, "PUSH_FEATURE_BRANCH", "STARTED", commit)
        // The binding and the snapshot are checked again here, after STARTED is recorded but
        // before any remote contact. Failures at this point are not recorded.
        val pushBinding = when (val result = publicationBinding(request, "PUSH_FEATURE_BRANCH")) {
            is Result.Ok -> result.value
            is Result.Failure -> return result
        }
        if (pushBinding != bound) return fail("STATE_CONFLICT", "foundation push authority changed before egress")
        val nearEgress = when (val result = canonicalReadIdentity(bound.worktree)) {
            is Result.Ok -> result.value
            is Result.Failure -> return result
        }
        if (nearEgress != beforePush) {
            return fail("STATE_CONFLICT", "foundation peer metadata changed before egress; peer changes are preserved")
        }
        // Three cases: null means push, the same commit means nothing to push, any other id means
        // DENIED with REMOTE_PUBLICATION_COLLISION.
        val collision = remotePublicationHead(bound, credential)
        when (collision) {
            is Result.Failure -> return collision
            is Result.Ok -> if (collision.value != null && collision.value != commit) {
                policy.record(request, "PUSH_FEATURE_BRANCH", "DENIED", "REMOTE_PUBLICATION_COLLISION")
                return fail("STATE_CONFLICT", "existing remote publication ref is not this exact commit; overwrite denied")
            }
        }
        val currentBinding = when (val result = publicationBinding(request, "PUSH_FEATURE_BRANCH")) {
            is Result.Ok -> result.value
            is Result.Failure -> return result
        }
        if (currentBinding != bound) {
            return fail("STATE_CONFLICT", "foundation push binding changed")
        }
        val current = when (val result = canonicalReadIdentity(bound.worktree)) {
            is Result.Ok -> result.value
            is Result.Failure -> return result
        }
        if (current != beforePush) {
            return fail("STATE_CONFLICT", "foundation checkout or refs changed before push; peer changes are preserved")
        }

        // collision is known to be Ok here, because a Failure returned above.
        if ((collision as Result.Ok).value == null) {
            val pushed = remotePublicationResult(
                lift(
                    shell.runAuthenticatedGit(
                        bound.worktree,
                        publicationPushCommand(bound),
                        credential,
                        60_000L,
                    ),
                ) { it.output.orEmpty().trim() },
            )
            if (pushed is Result.Failure) {
                policy.record(request, "PUSH_FEATURE_BRANCH", "OUTCOME_REQUIRES_REMOTE_OBSERVATION", commit)
                return pushed
            }
        }
        // All three observations are taken before deciding, and the when picks the first problem
        // in this order: remote read, remote mismatch, snapshot read, snapshot change, binding
        // read, binding change.
        val afterPush = remotePublicationHead(bound, credential)
        val afterDelivery = canonicalReadIdentity(bound.worktree)
        val finalBinding = publicationBinding(request, "PUSH_FEATURE_BRANCH")
        val result: Result<String> = when {
            afterPush is Result.Failure -> afterPush
            (afterPush as Result.Ok).value != commit -> fail("STATE_CONFLICT", "remote foundation commit is not confirmed")
            afterDelivery is Result.Failure -> afterDelivery
            (afterDelivery as Result.Ok).value != beforePush ->
                fail("STATE_CONFLICT", "foundation may be pushed but peer metadata changed; no changes were reverted")
            finalBinding is Result.Failure -> finalBinding
            (finalBinding as Result.Ok).value != bound ->
                fail("STATE_CONFLICT", "foundation may be pushed but authority changed")
            else -> Result.Ok(commit)
        }
        // Any failure after the push point is recorded as needing remote observation, because the
        // push may already have landed.
        policy.record(request, "PUSH_FEATURE_BRANCH", if (result is Result.Ok) "SUCCEEDED" else "OUTCOME_REQUIRES_REMOTE_OBSERVATION", commit)
        return result
    }

    internal fun publicationPushCommand(bound: GitDeliveryBinding): List<String> {
        val publication = checkNotNull(bound.publication)
        val remoteRef = "refs/heads/${publication.branch}"
        return listOf(
            "git",
            "--no-pager",
            "-c",
            "core.hooksPath=/dev/null",
            "-c",
            "push.followTags=false",
            "-c",
            "push.recurseSubmodules=no",
            "-c",
            "protocol.file.allow=never",
            "push",
            "--porcelain",
            "--atomic",
            "--no-follow-tags",
            "--recurse-submodules=no",
            // The all-zero lease only lets the push create the remote ref, never overwrite it.
            "--force-with-lease=$remoteRef:${"0".repeat(40)}",
            "--",
            bound.remoteUrl,
            "${checkNotNull(publication.commitSha)}:$remoteRef",
        )
    }

    /** Reads the remote head of the publication branch once its local commit has been verified. */
    fun remoteDeliveryCandidateHead(
        request: GitDeliveryRequest,
        message: String,
    ): Result<String?> {
        // Unlike pushDeliveryCandidate, this needs only READ authority, and the credential is
        // requested only after the local proof passes.
        val initial = publicationBinding(request, "READ")
        if (initial is Result.Failure) return initial
        val bound = (initial as Result.Ok).value
        val verified = verifyPublicationCommit(bound, message)
        if (verified is Result.Failure) return verified
        // The remote result is returned only when the binding is unchanged after the read. That
        // result may be Ok(null) when the remote ref is absent, or a REMOTE_FAILED failure.
        val credential = deliveryPolicy?.credential(request)
        return if (credential != null) {
            val result = remotePublicationHead(bound, credential)
            val rechecked = publicationBinding(request, "READ")
            if (rechecked is Result.Failure) return rechecked
            if ((rechecked as Result.Ok).value != bound) {
                fail("STATE_CONFLICT", "foundation observation binding changed")
            } else result
        } else fail("AUTHORITY_DENIED", "owned GitHub credential lease is required for foundation observation")
    }

    /**
     * Resolves the binding for the action and requires it to carry a structurally exact
     * publication. Examples of what the check demands: 40-hex base and tree, a safe "feat/" branch
     * other than the checked-out one, and between 1 and 128 files. The file keys must equal the
     * scope paths, each file needs a valid blob id and regular mode, and the commit id must follow
     * the rule below.
     */
    private fun publicationBinding(request: GitDeliveryRequest, action: String): Result<GitDeliveryBinding> {
        val initial = deliveryBinding(request, action)
        if (initial is Result.Failure) return initial
        val supplied = (initial as Result.Ok).value
        val publication = supplied.publication ?: run {
            deliveryPolicy?.record(request, action, "DENIED", "UNBOUND_FOUNDATION_PUBLICATION")
            return fail("AUTHORITY_DENIED", "a separate exact foundation publication binding is required")
        }
        // Data-class equality is unaffected by these copies, so later comparisons of bound against
        // fresh bindings still compare by content.
        val bound = supplied.copy(
            scopePaths = supplied.scopePaths.toList(),
            publication = publication.copy(files = publication.files.toMap())
        )
        // A commit action must not carry a commit yet; any other action needs the exact commit.
        val valid = request.expectedHead != null && bound.sourceBaseSha != null &&
            bound.sourceBaseSha.matches(Regex("[0-9a-f]{40}")) &&
            publication.tree.matches(Regex("[0-9a-f]{40}")) && safeBranch(publication.branch) &&
            publication.branch.startsWith("feat/") && publication.branch != bound.branch &&
            publication.files.size in 1..128 && publication.files.keys == bound.scopePaths.toSet() &&
            publication.files.keys.all(::safeRelative) && publication.files.values.all { file ->
                file.blobId.matches(Regex("[0-9a-f]{40}")) && file.mode in setOf("100644", "100755")
            } && if (action == "COMMIT") publication.commitSha == null else publication.commitSha?.matches(Regex("[0-9a-f]{40}")) == true
        // Every structural failure shares one record, INVALID_PUBLICATION_BINDING, and one
        // VALIDATION message. The failing condition is not reported separately.
        if (!valid) {
            deliveryPolicy?.record(request, action, "DENIED", "INVALID_PUBLICATION_BINDING")
            return fail("VALIDATION", "publication requires exact source, commit, file scope and a separate feature ref")
        }
        return Result.Ok(bound)
    }

    /**
     * Proves three things in turn: the local feature ref points at the bound commit, that commit
     * has exactly the source base as parent with the reviewed tree and the given message, and the
     * tree differs from the base in exactly the bound files.
     */
    private fun verifyPublicationCommit(bound: GitDeliveryBinding, message: String): Result<Unit> {
        val publication = checkNotNull(bound.publication)
        val commit = checkNotNull(publication.commitSha)
        val local = publicationRef(bound.worktree, "refs/heads/${publication.branch}")
        if (local is Result.Failure) return local
        if ((local as Result.Ok).value != commit) return fail("STATE_CONFLICT", "local foundation ref changed")
        val identity = lift(shell.runGit(
            bound.worktree,
            *arrayOf("--no-lazy-fetch", "log", "-1", "--format=%P%n%T%n%B", commit)
        )) { output -> output.stdout.trimEnd() }
        if (identity is Result.Failure) return identity
        if ((identity as Result.Ok).value != "${bound.sourceBaseSha}\n${publication.tree}\n${message.trimEnd()}") {
            return fail("STATE_CONFLICT", "foundation commit does not bind the exact reviewed tree, base and operation")
        }
        return verifyDeliveryTree(bound, checkNotNull(bound.sourceBaseSha), publication.tree, publication.files)
    }

    /**
     * Asks the remote for this single ref. An empty reply means the ref is absent and gives
     * Ok(null). A reply is accepted only as exactly "40-hex id, tab, ref name".
     */
    private fun remotePublicationHead(
        bound: GitDeliveryBinding,
        credential: GitDeliveryCredential,
    ): Result<String?> {
        val publication = checkNotNull(bound.publication)
        val ref = "refs/heads/${publication.branch}"
        val result = remotePublicationResult(lift(shell.runAuthenticatedGit(
            bound.worktree,
            listOf(
                "git", "--no-pager", "ls-remote", "--heads", "--refs", "--", bound.remoteUrl, ref
            ),
            credential,
        )) { output -> output.stdout.trim() })
        if (result is Result.Failure) return result
        val line = (result as Result.Ok).value
        if (line.isEmpty()) return Result.Ok(null)
        val parts = line.split('\t')
        // Several lines, an abbreviated id or another ref name all end here as REMOTE_FAILED.
        if (parts.size != 2 || !parts[0].matches(Regex("[0-9a-f]{40}")) || parts[1] != ref) {
            return fail("REMOTE_FAILED", "remote returned malformed or unrelated foundation ref evidence")
        }
        return Result.Ok(parts[0])
    }

    /**
     * Re-codes any failure as REMOTE_FAILED and keeps the original in the message. Example:
     * GIT_FAILED with "git exit 128: x" becomes REMOTE_FAILED with "GIT_FAILED: git exit 128: x".
     */
    private fun <T> remotePublicationResult(result: Result<T>): Result<T> = when (result) {
        is Result.Failure -> fail("REMOTE_FAILED", "${result.code}: ${result.message}")
        is Result.Ok -> result
    }

    /**
     * for-each-ref with a pattern lists matching refs as "name:id" lines. No line means the ref is
     * absent (Ok(null)). Exactly one line naming this ref with a 40-hex id yields that id, and
     * anything else is a namespace conflict.
     */
    private fun publicationRef(worktree: File, ref: String): Result<String?> {
        val result = lift(shell.runGit(
            worktree,
            *arrayOf("for-each-ref", "--format=%(refname):%(objectname)", "--", ref)
        )) { output -> output.stdout.lines().filter(String::isNotBlank) }
        if (result is Result.Failure) return result
        val entries = (result as Result.Ok).value
        if (entries.isEmpty()) return Result.Ok(null)
        if (entries.size == 1 && entries.single().matches(Regex("${Regex.escape(ref)}:[0-9a-f]{40}"))) {
            return Result.Ok(entries.single().substringAfter(':'))
        }
        return fail("STATE_CONFLICT", "publication ref conflicts with an existing namespace")
    }

    /**
     * Checks that parent is a commit and tree is a tree. It then checks that the recursive diff
     * between them names exactly the keys of files, and that each path's tree entry has the
     * expected mode and blob id.
     */
    private fun verifyDeliveryTree(
        bound: GitDeliveryBinding, parent: String, tree: String,
        files: Map<String, GitDeliveryFileIdentity>,
    ): Result<Unit> {
        for ((objectId, expectedType) in listOf(parent to "commit", tree to "tree")) {
            val type = lift(shell.runGit(
                bound.worktree,
                *arrayOf("--no-lazy-fetch", "cat-file", "-t", objectId)
            )) { output -> output.stdout.trim() }
            if (type is Result.Failure) return type
            if ((type as Result.Ok).value != expectedType) {
                return fail("VALIDATION", "candidate object is not an exact $expectedType")
            }
        }
        // -z keeps paths with newlines intact, and -r lists files inside subdirectories rather
        // than the directories themselves.
        val changed = lift(shell.runGit(
            bound.worktree,
            *arrayOf("--no-lazy-fetch", "diff-tree", "--no-commit-id", "--name-only", "-r", "-z", parent, tree)
        )) { output -> output.stdout.split('\u0000').filter(String::isNotEmpty).toSet() }
        if (changed is Result.Failure) return changed
        if ((changed as Result.Ok).value != files.keys) {
            return fail("STATE_CONFLICT", "candidate includes missing or unrelated changed paths")
        }
        for ((path, file) in files) {
            val entry = lift(shell.runGit(
                bound.worktree,
                *arrayOf("--no-lazy-fetch", "ls-tree", "-z", tree, "--", path)
            )) { output -> output.stdout }
            if (entry is Result.Failure) return entry
            val value = (entry as Result.Ok).value
            if (!value.matches(Regex(file.mode + " blob " + file.blobId + "\\t" + Regex.escape(path) + "\\u0000"))) {
                return fail("STATE_CONFLICT", "candidate mode or source differs from the exact tested bytes: $path")
            }
        }
        return Result.Ok(Unit)
    }

    /** Validates the commit message and paths against the frozen delivery binding. */
    private fun deliveryCommitBinding(
        request: GitDeliveryRequest,
        paths: List<String>,
        message: String,
    ): Result<GitDeliveryBinding> {
        // This check runs before the binding lookup, so an invalid message is recorded as DENIED
        // even for a request that has no binding.
        if (message.isBlank() || message.contains("\${") || message.contains('`')) {
            deliveryPolicy?.record(request, "COMMIT", "DENIED", "INVALID_MESSAGE")
            return fail("VALIDATION", "invalid governed commit message")
        }
        val bindingResult = deliveryBinding(request, "COMMIT")
        if (bindingResult is Result.Failure) return bindingResult
        val binding = (bindingResult as Result.Ok<GitDeliveryBinding>).value
        // Paths must be non-empty and distinct, safe relative paths inside the scope, free of
        // symlinked components, and their canonical form must equal their normalised absolute
        // form. A worktree reached through a symlinked ancestor therefore rejects every path.
        if (request.expectedHead == null ||
            paths.isEmpty() ||
            paths.distinct().size != paths.size ||
            paths.any {
                !safeRelative(it) ||
                    !inScope(it, binding.scopePaths) ||
                    containsSymlink(binding.worktree, it) ||
                    File(binding.worktree, it).canonicalFile != File(binding.worktree, it).absoluteFile.normalize() ||
                    !File(binding.worktree, it).canonicalFile.toPath().startsWith(binding.worktree.canonicalFile.toPath())
            }
        ) {
            deliveryPolicy?.record(request, "COMMIT", "DENIED", "INVALID_PATH")
            return fail("VALIDATION", "commit paths are outside the frozen mission")
        }
        return bindingResult
    }

    /** Requires a frozen commit id and the configured origin name; force pushes and arbitrary remotes are denied. */
    fun push(request: GitDeliveryRequest, remote: String = "origin", force: Boolean = false): Result<String> {
        // Force and non-origin remotes are refused and recorded before any binding lookup.
        if (force) {
            deliveryPolicy?.record(request, "PUSH_FEATURE_BRANCH", "DENIED", "FORCE_PUSH")
            return fail("AUTHORITY_DENIED", "force push is prohibited")
        }
        if (remote != "origin") {
            deliveryPolicy?.record(request, "PUSH_FEATURE_BRANCH", "DENIED", "ARBITRARY_REMOTE")
            return fail("REMOTE_DENIED", "only the authorised configured remote is allowed")
        }
        request.expectedHead ?: return fail("VALIDATION", "push requires the exact frozen commit")
        val bindingResult = deliveryBinding(request, "PUSH_FEATURE_BRANCH")
        if (bindingResult is Result.Failure) return bindingResult
        val binding = (bindingResult as Result.Ok<GitDeliveryBinding>).value
        // Only a binding without a publication may push the checked-out branch. Publication pushes
        // go through pushDeliveryCandidate.
        if (binding.publication != null) return fail("AUTHORITY_DENIED", "foundation authority cannot push the checked-out branch")
        val policy = deliveryPolicy ?: return fail("AUTHORITY_DENIED", "delivery policy disappeared")
        val credential = policy.credential(request)
            ?: return fail("AUTHORITY_DENIED", "owned GitHub credential lease is required; ambient credentials are denied")
        // The registered remote URL must match this HTTPS pattern, optionally with a suffix and
        // ".git". This check is separate from the one deliveryBinding applies for push actions.
        val canonicalOrigin = Regex("https://github\\.com/acme-org/acme(\\.[a-z.]+)?(\\.git)?")
        if (!canonicalOrigin.matches(binding.remoteUrl)) {
            return fail("REMOTE_DENIED", "this credential lease requires the registered HTTPS Acme remote")
        }
        policy.record(request, "PUSH_FEATURE_BRANCH", "STARTED", null)
        // Pushes the local bound branch to the same name on origin without force. The 60-second
        // timeout is passed to the shell.
        val result = lift(
            shell.runAuthenticatedGit(
                binding.worktree,
                listOf(
                    "git",
                    "--no-pager",
                    "-c",
                    "core.hooksPath=/dev/null",
                    "push",
                    "--porcelain",
                    "--",
                    remote,
                    "refs/heads/${binding.branch}:refs/heads/${binding.branch}",
                ),
                credential,
                60_000L,
            ),
        ) { it.stdout.trim() }
        // On success the receipt is the local HEAD read afterwards, or null if that read fails. On
        // failure it is the code, and the outcome is marked as needing remote observation.
        policy.record(
            request,
            "PUSH_FEATURE_BRANCH",
            if (result is Result.Ok) "SUCCEEDED" else "OUTCOME_REQUIRES_REMOTE_OBSERVATION",
            when (result) {
                is Result.Ok -> currentHead(binding.worktree).getOrNull()
                is Result.Failure -> result.code
            },
        )
        return result
    }

    /** Reads the current branch tip through the authenticated remote without moving the local branch. */
    fun remoteFeatureHead(request: GitDeliveryRequest): Result<String?> {
        // Needs READ authority and a credential lease. The reply must be exactly one "id, tab,
        // refs/heads/branch" line, and an empty reply means the branch is absent on origin.
        val bindingResult = deliveryBinding(request, "READ")
        if (bindingResult is Result.Failure) return bindingResult
        val binding = (bindingResult as Result.Ok<GitDeliveryBinding>).value
        val credential = deliveryPolicy?.credential(request)
            ?: return fail("AUTHORITY_DENIED", "owned GitHub credential lease is unavailable")
        val output = lift(
            shell.runAuthenticatedGit(
                binding.worktree,
                listOf("git", "--no-pager", "ls-remote", "--heads", "origin", "refs/heads/${binding.branch}"),
                credential,
            ),
        ) { it.stdout.trim() }
        if (output is Result.Failure) return output
        val line = (output as Result.Ok<String>).value
        if (line.isEmpty()) return Result.Ok(null)
        val fields = line.split('\t')
        return if (fields.size == 2 && fields[0].matches(Regex("[0-9a-f]{40}")) && fields[1] == "refs/heads/${binding.branch}") {
            Result.Ok(fields[0])
        } else fail("GIT_FAILED", "remote returned malformed or mismatched branch evidence")
    }

    /**
     * Verifies the requested main against the frozen binding, fetches that commit when
     * needed, and checks that HEAD, index, refs and the binding did not change meanwhile.
     */
    fun fetchCanonicalMain(
        request: GitDeliveryRequest,
        mainSha: String,
        refreshRemote: Boolean = false,
    ): Result<String> {
        // Both the requested main and expectedHead must be full 40-hex ids, so a null expectedHead
        // is refused here too.
        if (!mainSha.matches(Regex("[0-9a-f]{40}")) || request.expectedHead?.matches(Regex("[0-9a-f]{40}")) != true) {
            deliveryPolicy?.record(request, "READ", "DENIED", "INVALID_CANONICAL_READ")
            return fail("VALIDATION", "canonical fetch requires exact main and worktree commit identities")
        }
        val bindingResult = deliveryBinding(request, "READ")
        if (bindingResult is Result.Failure) return bindingResult
        val binding = (bindingResult as Result.Ok<GitDeliveryBinding>).value
        // deliveryBinding has already failed when no policy is configured, so this error branch is
        // not reached after a successful binding.
        val policy = deliveryPolicy ?: error("Required value was null.")
        // The frozen binding's sourceBaseSha decides which main commit may be read. Any other id
        // is recorded as CANONICAL_BASE_MISMATCH.
        if (binding.sourceBaseSha != mainSha) {
            policy.record(request, "READ", "DENIED", "CANONICAL_BASE_MISMATCH")
            return fail("STATE_CONFLICT", "requested main differs from the frozen canonical read binding")
        }
        val before = canonicalReadIdentity(binding.worktree)
        if (before is Result.Failure) return before
        policy.record(request, "READ", "STARTED", mainSha)
        val fetched = fetchCanonicalObject(binding, request, mainSha, refreshRemote)
        val after = canonicalReadIdentity(binding.worktree)
        val rechecked = deliveryBinding(request, "READ")
        // A fetch result is returned only when the snapshot and the binding are unchanged
        // afterwards. A failed fetch shows up only once those checks pass.
        val result = when {
            after is Result.Failure -> after
            (after as Result.Ok<List<String>>).value != (before as Result.Ok<List<String>>).value ->
                fail("STATE_CONFLICT", "canonical read observed changed HEAD, branch, index or refs; peer changes are preserved")
            rechecked is Result.Failure -> rechecked
            (rechecked as Result.Ok<GitDeliveryBinding>).value != binding ->
                fail("STATE_CONFLICT", "canonical read authority or repository binding changed")
            else -> fetched
        }
        policy.record(
            request,
            "READ",
            if (result is Result.Ok) "SUCCEEDED" else "FAILED",
            when (result) {
                is Result.Ok -> result.value
                is Result.Failure -> result.code
            },
        )
        return result
    }

    /** Reuses only exact verified local evidence; otherwise one leased fetch proves and imports the remote tip. */
    private fun fetchCanonicalObject(
        binding: GitDeliveryBinding,
        request: GitDeliveryRequest,
        mainSha: String,
        refreshRemote: Boolean,
    ): Result<String> {
        // A local commit is reused without any network call unless refreshRemote is set. An
        // existing object of another type is refused outright.
        val existing = canonicalObjectType(binding.worktree, mainSha)
        if (existing is Result.Failure) return existing
        val existingType = (existing as Result.Ok<String?>).value
        if (existingType != null && existingType != "commit") return fail("VALIDATION", "canonical main identity is not a commit")
        if (existingType == "commit" && !refreshRemote) return Result.Ok(mainSha)
        val credential = deliveryPolicy?.credential(request)
            ?: return fail("AUTHORITY_DENIED", "owned GitHub credential lease is required; ambient fetch credentials are denied")
        // The remote main must equal mainSha before the fetch and again after it. A move in
        // between returns STATE_CONFLICT even though the object may already be stored.
        val remote = canonicalRemoteMain(binding, credential)
        if (remote is Result.Failure) return remote
        if ((remote as Result.Ok<String>).value != mainSha) return fail("STATE_CONFLICT", "canonical main moved before object fetch")
        val fetched = lift(
            shell.runAuthenticatedGit(
                binding.worktree,
                listOf(
                    "git", "--no-pager", "-c", "core.hooksPath=/dev/null", "-c", "gc.auto=0",
                    "-c", "maintenance.auto=false", "-c", "fetch.writeCommitGraph=false",
                    "-c", "fetch.fsckObjects=true", "-c", "protocol.file.allow=never",
                    "fetch", "--no-write-fetch-head", "--no-tags", "--no-recurse-submodules",
                    "--no-auto-maintenance", "--refmap=", "--", binding.remoteUrl, mainSha,
                ),
                credential,
                60_000L,
            ),
        ) { it.stdout.trim() }
        if (fetched is Result.Failure) return fetched
        val imported = canonicalObjectType(binding.worktree, mainSha)
        if (imported is Result.Failure) return imported
        if ((imported as Result.Ok<String?>).value != "commit") return fail("GIT_FAILED", "fetched canonical object is not the exact required commit")
        val current = canonicalRemoteMain(binding, credential)
        if (current is Result.Failure) return current
        if ((current as Result.Ok<String>).value != mainSha) return fail("STATE_CONFLICT", "canonical main moved during object fetch")
        return Result.Ok(mainSha)
    }

    /** Reads only the main branch advertisement from the registered fetch remote. */
    private fun canonicalRemoteMain(binding: GitDeliveryBinding, credential: GitDeliveryCredential): Result<String> {
        // --exit-code makes ls-remote exit non-zero when no main ref is advertised, so an absent
        // main becomes GIT_FAILED through lift instead of an empty reply.
        val result = lift(
            shell.runAuthenticatedGit(
                binding.worktree,
                listOf("git", "--no-pager", "ls-remote", "--exit-code", "--heads", "--refs", "--", binding.remoteUrl, "refs/heads/main"),
                credential,
            ),
        ) { it.stdout.trim() }
        if (result is Result.Failure) return result
        val remote = (result as Result.Ok<String>).value
        return remote.split('\t')
            .takeIf { it.size == 2 && it[0].matches(Regex("[0-9a-f]{40}")) && it[1] == "refs/heads/main" }
            ?.let { Result.Ok(it[0]) }
            ?: fail("GIT_FAILED", "canonical remote returned malformed or unrelated main evidence")
    }

    /**
     * Returns null when the object is absent locally, its type string when present, and a Failure
     * otherwise. --no-lazy-fetch keeps a partial clone from fetching the object just to answer.
     */
    private fun canonicalObjectType(worktree: File, sha: String): Result<String?> {
        val lookup = shell.runGit(worktree, "--no-lazy-fetch", "rev-parse", "--verify", "--quiet", "$sha^{object}")
        return when (lookup) {
            is ShellExecutionBoundary.Result.Failure -> fail(lookup.code, lookup.message)
            is ShellExecutionBoundary.Result.Ok -> {
                val output = lookup.value
                // With --verify --quiet, a missing object exits 1 with no output. Only that exact
                // silent combination counts as absent; any other non-zero exit becomes GIT_FAILED
                // through lift.
                if (output.exitCode == 1 &&
                    output.stdoutRedacted.isNullOrBlank() &&
                    output.stderrRedacted.isNullOrBlank()
                ) return Result.Ok(null)
                val identity = lift(lookup) { it.stdoutRedacted?.trim() ?: "" }
                when (identity) {
                    is Result.Failure -> identity
                    is Result.Ok -> {
                        // rev-parse must echo back the same full id before the type is asked, so
                        // an abbreviated or ambiguous input never reaches cat-file.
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
        // The order of values matters to callers: index 0 is the HEAD id, 1 the symbolic ref, 2
        // the ref lines, and the last entry the index identity. symbolic-ref fails on a detached
        // HEAD, so a detached checkout fails the whole snapshot.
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
        // The index must be an absolute path, not a symlink, and when present a regular file of at
        // most 32,000,000 bytes before it is hashed.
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
        // Goes through the policy directly rather than deliveryBinding, because deliveryBinding
        // requires the checkout to already be on the bound branch, which is not yet the case here.
        val policy = deliveryPolicy ?: return fail(
            "AUTHORITY_DENIED",
            "delivery Git policy is not configured"
        )
        val bound = policy.binding(request)
            ?: return fail("UNBOUND_WORKTREE", "mission repository/worktree is not registered")
        // Both the requested and the bound branch must pass safeBranch, so main, master and
        // malformed names are recorded as PROTECTED_BRANCH.
        if (!safeBranch(request.branch) || !safeBranch(bound.branch)) {
            policy.record(request, "IMPLEMENT", "DENIED", "PROTECTED_BRANCH")
            return fail("PROTECTED_BRANCH", "protected or invalid branch denied")
        }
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
        // Git's top-level directory must be the registered worktree after canonicalisation, so a
        // path inside another repository or a subdirectory is refused.
        val top = lift(shell.runGit(bound.worktree, "rev-parse", "--show-toplevel")) {
            File(it.stdoutRedacted?.trim().orEmpty()).canonicalFile
        }
        if (top is Result.Failure) return top
        if ((top as Result.Ok).value != bound.worktree.canonicalFile) {
            return fail("UNBOUND_WORKTREE", "worktree registration does not match Git")
        }
        val expectedBase = baseSha
        if (!Regex("[0-9a-f]{40}").matches(expectedBase)) {
            return fail("VALIDATION", "exact base SHA required")
        }
        val head = currentHead(bound.worktree)
        if (head is Result.Failure) return head
        val required = request.expectedHead ?: return fail("VALIDATION", "exact current HEAD required")
        if ((head as Result.Ok).value != required) return fail("STATE_CONFLICT", "current HEAD changed")
        // Examples: with no frozen base, HEAD must already equal baseSha. With a frozen base equal
        // to baseSha, HEAD may differ. A frozen base different from baseSha always fails.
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
                    it.length < 4 ||
                        it.substring(3) !in preservedDirtyPaths
                }
            ) {
                return fail("STATE_CONFLICT", "dirty owned source cannot be overwritten")
            }
        }
        if (bound.handoff != null) {
            when (val preserved = verifyHandoffFiles(bound)) {
                is Result.Failure -> return preserved
                is Result.Ok -> Unit
            }
        }
        val current = currentBranch(bound.worktree)
        if (current is Result.Failure) return current
        val currentBranch = (current as Result.Ok).value
        // Re-preparing an already checked-out mission branch succeeds without changes, but only
        // when its HEAD is the requested base.
        if (currentBranch == bound.branch) {
            return if (required != expectedBase) {
                fail("STATE_CONFLICT", "existing mission branch differs from its frozen base; overwrite denied")
            } else {
                Result.Ok(bound.branch)
            }
        }
        // show-ref --verify --quiet exits 0 only when the branch exists. An existing but not
        // checked-out mission branch is never reused or reset.
        val existing = shell.runGit(bound.worktree, "show-ref", "--verify", "--quiet", "refs/heads/${bound.branch}")
        if (existing is ShellExecutionBoundary.Result.Failure) return fail(existing.code, existing.message)
        if ((existing as ShellExecutionBoundary.Result.Ok).value.exitCode == 0) {
            return fail("STATE_CONFLICT", "existing branch requires explicit recovery rather than overwrite")
        }
        // Binding, authority and worktree identity are re-checked right before the
        // switch; the audit records `STARTED` first and the outcome afterwards.
        policy.record(request, "IMPLEMENT", "STARTED", expectedBase)
        // The lookup is repeated after STARTED, so a binding or authority change after the first
        // checks is recorded as PREPARATION_BINDING_CHANGED.
        if (policy.binding(request) != bound || !policy.authorised(request, bound, "IMPLEMENT")) {
            policy.record(request, "IMPLEMENT", "DENIED", "PREPARATION_BINDING_CHANGED")
            return fail("AUTHORITY_DENIED", "frozen preparation authority or binding changed")
        }
        val recheckedHead = currentHead(bound.worktree)
        if (recheckedHead is Result.Failure) return recheckedHead
        val recheckedBranch = currentBranch(bound.worktree)
        if (recheckedBranch is Result.Failure) return recheckedBranch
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
            // The handoff must name the branch and head the checkout is on now. Otherwise the call
            // returns without recording an outcome.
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
        // The outcome carries no receipt; the base was already recorded with STARTED.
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
        // READ authority is enough. A binding without a handoff is refused, and with one the
        // preserved files, index and dirty paths are checked.
        return when (val bound = deliveryBinding(request, "READ")) {
            is Result.Failure -> bound
            is Result.Ok -> if (bound.value.handoff == null) {
                fail("AUTHORITY_DENIED", "No explicit worktree handoff is bound")
            } else {
                verifyHandoffFiles(bound.value)
            }
        }
    }

    /**
     * Checks that the preserved catalogue is well formed and that the worktree still matches it.
     * That means the original branch still points at originalHead, the index SHA-256 is unchanged,
     * and each protected file keeps its mode, size and digest. Every dirty path must be inside the
     * scope or protected.
     */
    private fun verifyHandoffFiles(bound: GitDeliveryBinding): Result<Unit> {
        val handoff = bound.handoff ?: return fail("AUTHORITY_DENIED", "No preserved handoff")
        // Limits: at most 4,096 protected files, 1,073,741,824 bytes in total and 268,435,456
        // bytes each. Protected paths may not lie inside the mission scope. MISSING entries must
        // have no digest and size 0, and every other entry needs a 64-hex digest.
        val fixed = safeBranch(handoff.originalBranch) && handoff.originalHead.matches(Regex("[0-9a-f]{40}")) &&
            handoff.indexSha256.matches(Regex("[0-9a-f]{64}")) && handoff.authorisationHash.matches(Regex("[0-9a-f]{64}")) &&
            handoff.protectedFiles.size <= 4_096 && handoff.protectedFiles.keys.all {
                (safeRelative(it) || protectedWorkflowPath(it)) && !inScope(it, bound.scopePaths)
            } &&
            handoff.protectedFiles.values.sumOf { it.sizeBytes } <= 1_073_741_824L &&
            handoff.protectedFiles.values.all {
                it.sizeBytes in 0..268_435_456L && it.mode in setOf("MISSING", "100644", "100755") &&
                    (it.mode != "MISSING" || (it.sha256 == null && it.sizeBytes == 0L)) &&
                    (it.mode == "MISSING" || it.sha256?.matches(Regex("[0-9a-f]{64}")) == true)
            }
        if (!fixed) return fail("VALIDATION", "Invalid exact preserved handoff catalogue")
        val pinned = lift(
            shell.runGit(
                bound.worktree,
                *arrayOf("rev-parse", "--verify", "refs/heads/${handoff.originalBranch}"),
            ),
        ) { it.stdout.trim() }
        if (pinned is Result.Failure) return pinned
        if ((pinned as Result.Ok).value != handoff.originalHead) {
            return fail("STATE_CONFLICT", "Preserved incoming feature ref changed")
        }
        val indexPath = lift(
            shell.runGit(
                bound.worktree,
                *arrayOf("rev-parse", "--path-format=absolute", "--git-path", "index"),
            ),
        ) { File(it.stdout.trim()) }
        if (indexPath is Result.Failure) return indexPath
        val index = (indexPath as Result.Ok).value
        if (!index.isAbsolute || !index.isFile || unsafeHandoffPath(index, bound.worktree) ||
            index.length() > 32_000_000L || fileSha256(index) != handoff.indexSha256
        ) {
            return fail("STATE_CONFLICT", "Shared incoming index changed during handoff")
        }
        handoff.protectedFiles.forEach { (path, identity) ->
            val file = File(bound.worktree, path)
            if (unsafeHandoffPath(file, bound.worktree)) {
                return fail("STATE_CONFLICT", "Protected handoff path became a symlink")
            }
            if (identity.mode == "MISSING") {
                // NOFOLLOW_LINKS means a dangling symlink at a path expected to be missing still
                // counts as present.
                if (Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                    return fail("STATE_CONFLICT", "Protected missing path changed")
                }
            } else {
                val mode = if (file.canExecute()) "100755" else "100644"
                if (!file.isFile || file.length() != identity.sizeBytes || mode != identity.mode ||
                    fileSha256(file) != identity.sha256
                ) {
                    return fail("STATE_CONFLICT", "Unrelated working bytes changed during handoff")
                }
            }
        }
        // -z and --untracked-files=all list every untracked file by name, and renames contribute
        // both paths through dirtyPaths.
        val dirty = lift(
            shell.runGit(
                bound.worktree,
                *arrayOf("--no-optional-locks", "status", "--porcelain=v1", "-z", "--untracked-files=all"),
            ),
        ) { dirtyPaths(it.stdout) }
        if (dirty is Result.Failure) return dirty
        val paths = (dirty as Result.Ok).value
        if (paths.any { !inScope(it, bound.scopePaths) && it !in handoff.protectedFiles }) {
            return fail("STATE_CONFLICT", "New unowned path appeared after the exact handoff")
        }
        return Result.Ok(Unit)
    }

    // True when the path leaves the worktree or any component up to the worktree root is a symlink.
    private fun unsafeHandoffPath(file: File, worktree: File): Boolean {
        val root = worktree.toPath().toAbsolutePath().normalize()
        val path = checkNotNull(file.toPath().toAbsolutePath().normalize())
        if (!path.startsWith(root)) return true
        var current: Path? = path
        // The walk includes the root itself, since root.startsWith(root) is true, and stops at the
        // root's parent.
        while (current != null && current.startsWith(root)) {
            if (Files.isSymbolicLink(current)) return true
            current = current.parent
        }
        return false
    }

    companion object {
        /**
         * Matches a single file directly under .github/workflows with a .yml or .yaml suffix.
         * Example: ".github/workflows/ci.yml" matches, while ".github/workflows/a/ci.yml" does
         * not.
         */
        internal fun protectedWorkflowPath(path: String): Boolean =
            path.matches(Regex("""\.github/workflows/[A-Za-z0-9_.-]+\.ya?ml"""))

        /**
         * Streams the file in DEFAULT_BUFFER_SIZE chunks and returns 64 lowercase hex characters,
         * the form that the handoff catalogue digests are checked against.
         */
        internal fun fileSha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    digest.update(buffer, 0, count)
                }
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }

        /** Structural NUL status path extraction covering rename/copy secondary records. */
        internal fun dirtyPaths(status: String): Set<String> {
            val entries = status.split('\u0000').filter { it.isNotEmpty() }
            val paths = mutableSetOf<String>()
            var index = 0
            while (index < entries.size) {
                val entry = entries[index++]
                require(entry.length >= 4 && entry[2] == ' ') { "Malformed exact working-tree status" }
                paths += entry.substring(3)
                if (entry.take(2).any { it == 'R' || it == 'C' }) {
                    require(index < entries.size) { "Renamed working-tree status is incomplete" }
                    paths += entries[index++]
                }
            }
            return paths
        }
    }

    /**
     * Identifies a tested file by its 40-hex git blob id and a mode of 100644 or 100755, as the
     * delivery commit methods require.
     */
    data class GitDeliveryFileIdentity(
        val blobId: String,
        val mode: String,
    )

    /**
     * Checks, in order: a safe request branch, a configured policy, a registered binding matching
     * branch, repository and worktree, and policy authority for the action. It then checks that
     * Git's top level is the worktree, the checkout is on the bound branch, and HEAD equals
     * expectedHead when one is given. It re-verifies any handoff. For push and read actions it
     * also requires the registered remote URL pattern and origin fetch and push URLs equal to
     * exactly that one URL.
     */
    private fun deliveryBinding(
        request: GitDeliveryRequest,
        action: String,
    ): Result<GitDeliveryBinding> {
        if (!safeBranch(request.branch)) {
            deliveryPolicy?.record(request, action, "DENIED", "PROTECTED_BRANCH")
            return fail("PROTECTED_BRANCH", "direct main/master or invalid branch denied")
        }
        val policy = deliveryPolicy ?: return fail("AUTHORITY_DENIED", "delivery Git policy is not configured")
        val binding = policy.binding(request) ?: run {
            policy.record(request, action, "DENIED", "UNBOUND_WORKTREE")
            return fail("UNBOUND_WORKTREE", "unknown repository, mission or worktree")
        }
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
        if ((top as Result.Ok).value != binding.worktree.canonicalFile) {
            return fail("UNBOUND_WORKTREE", "worktree registration does not match Git")
        }
        val branch = currentBranch(binding.worktree)
        if (branch is Result.Failure) return branch
        if ((branch as Result.Ok).value != binding.branch) return fail("STATE_CONFLICT", "current branch changed")
        val head = currentHead(binding.worktree)
        if (head is Result.Failure) return head
        if (request.expectedHead != null && (head as Result.Ok).value != request.expectedHead) {
            return fail("STATE_CONFLICT", "mission commit changed")
        }
        if (binding.handoff != null) {
            val preserved = verifyHandoffFiles(binding)
            if (preserved is Result.Failure) return preserved
        }
        /**
         * Only push and read actions check the remote. COMMIT and IMPLEMENT work on local refs
         * only.
         */
        if (action in setOf("PUSH_FEATURE_BRANCH", "READ")) {
            if (!Regex("https://github\\.com/ExampleOrg/example(\\.[a-z.]+)?(\\.git)?").matches(binding.remoteUrl)) {
                policy.record(request, action, "DENIED", "REMOTE_DENIED")
                return fail("REMOTE_DENIED", "registered remote is not the exact authorised Example repository")
            }
            for (arguments in listOf(listOf("remote", "get-url", "--all", "origin"), listOf("remote", "get-url", "--push", "--all", "origin"))) {
                val urls = lift(shell.runGit(binding.worktree, *arguments.toTypedArray())) { output ->
                    output.stdout.lineSequence().map(String::trim).filter(String::isNotEmpty).toList()
                }
                if (urls is Result.Failure) return urls
                // Each of get-url and get-url --push must list exactly one URL equal to remoteUrl,
                // so an extra push URL on origin is refused too.
                if ((urls as Result.Ok).value != listOf(binding.remoteUrl)) {
                    policy.record(request, action, "DENIED", "REMOTE_DENIED")
                    return fail("REMOTE_DENIED", "fetch or push remote does not match the registered Example repository")
                }
            }
        }
        return Result.Ok(binding)
    }

    /**
     * Length is 2 to 181 characters. Examples: "feat/x" passes, while "main", "a", "refs/heads/x",
     * "feat/.tmp", "x.lock" and "a//b" fail.
     */
    private fun safeBranch(value: String): Boolean = value !in setOf("main", "master") &&
        Regex("[A-Za-z0-9][A-Za-z0-9._/-]{1,180}").matches(value) &&
        !value.contains("..") && !value.contains("//") && !value.endsWith(".lock") &&
        !value.startsWith("refs/") && value.split('/').none { it.startsWith('.') || it.isBlank() }

    /**
     * Every segment must be non-blank and may not be "." or "..", nor start with ".git". Example:
     * "src/a.kt" passes; "/etc/x", "a//b", "../x", ".gitignore" and ".github/workflows/ci.yml"
     * fail.
     */
    private fun safeRelative(path: String): Boolean = path.isNotBlank() && !File(path).isAbsolute && !path.contains('\\') &&
        path.none(Char::isISOControl) && path.split('/').none { it.isBlank() || it == "." || it == ".." || it.startsWith(".git") }

    /**
     * Walks from the joined path up to and including the worktree root and reports true at the
     * first symlink found. A path that does not exist is simply not a symlink.
     */
    private fun containsSymlink(worktree: File, relative: String): Boolean {
        var cursor: Path = worktree.toPath().toAbsolutePath().normalize().resolve(relative)
        val root = worktree.toPath().toAbsolutePath().normalize()
        while (cursor.startsWith(root)) {
            if (Files.isSymbolicLink(cursor)) return true
            cursor = cursor.parent ?: break
        }
        return false
    }

    /**
     * Example: scope "src" accepts "src" and "src/a.kt" but not "srcx/a.kt".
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

    // A protected file's mode together with the optional digest and size of its content.
    @Serializable
    data class GitDeliveryProtectedFile(
        val mode: String,
        val sha256: String? = null,
        val sizeBytes: Long = 0
    )

    // Handoff record: the original branch and head, the index digest, the authorisation hash
    // and the protected files.
    @Serializable
    data class GitDeliveryHandoff(
        val originalBranch: String,
        val originalHead: String,
        val indexSha256: String,
        val authorisationHash: String,
        val protectedFiles: Map<String, GitDeliveryProtectedFile>
    )

    /** A prepared remote tree for a branch, with its files and optional commit. */
    data class GitDeliveryPublication(
        val branch: String,
        val tree: String,
        val files: Map<String, GitDeliveryFileIdentity>,
        val commitSha: String? = null,
    )

    /** Identifies the repository, worktree, mission and actor of a delivery. */
    data class GitDeliveryRequest(
        val repositoryId: String,
        val worktreeId: String,
        val missionId: String,
        val tenantId: String,
        val actorId: String,
        val branch: String,
        val expectedHead: String? = null,
    )

    /** One worktree bound to its remote, scope and mandate. */
    data class GitDeliveryBinding(
        val repositoryId: String,
        val worktreeId: String,
        val worktree: File,
        val branch: String,
        val remoteUrl: String,
        val scopePaths: List<String>,
        val mandateRef: String,
        val sourceBaseSha: String? = null,
        val publication: GitDeliveryPublication? = null,
        val handoff: GitDeliveryHandoff? = null,
    )

    /** A git access token; its rendered forms are reported for redaction and toString never shows it. */
    class GitDeliveryCredential(private val token: String) {
        init {
            // Blank tokens and tokens with whitespace or control characters are refused at
            // construction, so a token can never break the header line built from it.
            require(token.isNotBlank() && token.none { it.isWhitespace() || it.isISOControl() })
        }

        /**
         * Produces an HTTP Basic header from the fixed user name and the token, Base64-encoded as
         * UTF-8.
         */
        internal fun authorizationHeader(): String {
            val credential = Base64.getEncoder().encodeToString("x-access-token:$token".toByteArray(Charsets.UTF_8))
            return "Authorization: Basic $credential"
        }

        /**
         * Returns both the raw token and its encoded header value, so either form can be masked in
         * captured output.
         */
        internal fun redactionValues(): List<String> = listOf(token, authorizationHeader().substringAfter("Basic "))
        override fun toString(): String = "GitDeliveryCredential(REDACTED)"
    }

    // A missing or non-zero exit code counts as a git failure.
    private fun <T> lift(r: ShellExecutionBoundary.Result<ToolOutputDto>, extract: (ToolOutputDto) -> T): Result<T> = when (r) {
        is ShellExecutionBoundary.Result.Ok -> {
            val out = r.value
            // Example: exit code 128 with stderr "fatal: x" becomes Failure("GIT_FAILED", "git
            // exit 128: fatal: x").
            if (out.exitCode == 0) Result.Ok(extract(out)) else Result.Failure("GIT_FAILED", "git exit ${out.exitCode}: ${out.stderrRedacted ?: ""}")
        }

        is ShellExecutionBoundary.Result.Failure -> Result.Failure(r.code, r.message)
    }

    /**
     * Used only to turn a failed HEAD read into a null receipt when a push outcome is recorded.
     */
    private fun <T> Result<T>.getOrNull(): T? = when (this) {
        is Result.Ok -> value
        is Result.Failure -> null
    }

    private fun <T> fail(code: String, message: String): Result<T> = Result.Failure(code, message)

    private fun broadcast(type: EventType, payload: EventPayload) = broadcaster.broadcast(
        event = EventEnvelope(
            type = type,
            timestamp = Clock.System.now(),
            payload = payload,
        ),
    )

    /**
     * Null stdout is read as empty text rather than as a failure; callers cannot tell the two
     * apart.
     */
    // Redacted stdout as text, null read as empty.
    private val ToolOutputDto.stdout: String get() = stdoutRedacted ?: ""

    /**
     * Unlike stdout, this keeps null, and callers that use it apply orEmpty themselves.
     */
    private val ToolOutputDto.output: String? get() = stdoutRedacted

    private fun ToolOutputDto.statusText(): String = stdoutRedacted ?: ""

    /**
     * An empty output canonicalises to the process's current directory rather than failing.
     */
    private fun ToolOutputDto.commonDirectoryPath(): String = File((stdoutRedacted ?: "").trim()).canonicalPath

    private fun ToolOutputDto.diffText(): String = stdoutRedacted ?: ""

    private fun ToolOutputDto.logText(): String = stdoutRedacted ?: ""

    private fun ToolOutputDto.showText(): String = stdoutRedacted ?: ""

    /**
     * Returns the requested paths unchanged, because git add prints nothing on success.
     */
    private fun ToolOutputDto.stagePaths(paths: List<String>): List<String> = paths

    /**
     * The exit code is already known to be 0 whenever lift calls this.
     */
    private fun ToolOutputDto.commitExitCode(): Int? = exitCode

    // Output is NUL-separated; blank entries are dropped.
    private fun ToolOutputDto.deliveryCommitLines(): List<String> = (stdoutRedacted ?: "").split('\u0000').filter { it.isNotBlank() }

    private fun ToolOutputDto.deliveryCommitExitCode(): Int? = exitCode

    private fun ToolOutputDto.stagedCommitLine(): String = (stdoutRedacted ?: "").trim()

    private fun ToolOutputDto.stagedCommitValue(): String = (stdoutRedacted ?: "").trim()

    /**
     * Ignores the shell output and returns the commit id that the caller passed to the branch
     * advance.
     */
    private fun ToolOutputDto.stagedCommit(commit: String): String = commit

    private fun ToolOutputDto.handoffFile(): File = File((stdoutRedacted ?: "").trim())

    private fun ToolOutputDto.handoffUnit(): Unit = Unit

    private fun ToolOutputDto.handoffFirstLine(): String = (stdoutRedacted ?: "").trim()

    private fun ToolOutputDto.handoffUnitAlt(): Unit = Unit

    private fun ToolOutputDto.handoffSecondLine(): String = (stdoutRedacted ?: "").trim()

    private fun ToolOutputDto.handoffThirdLine(): String = (stdoutRedacted ?: "").trim()

    private fun ToolOutputDto.handoffCommit(commit: String): String = commit
}
