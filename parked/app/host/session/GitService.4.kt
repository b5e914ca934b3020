package app.host.session

import java.io.File

/**
 * Routes repository operations through the shell execution boundary and checks
 * remote delivery against an exact publication binding.
 */
class GitService(
    private val shell: ShellExecutionBoundary,
    private val deliveryPolicy: GitDeliveryPolicy? = null,
) {

    /** Policy controls for remote delivery. */
    interface GitDeliveryPolicy {
        fun binding(request: GitDeliveryRequest): GitDeliveryBinding?
        fun authorised(request: GitDeliveryRequest, binding: GitDeliveryBinding, action: String): Boolean
        fun record(request: GitDeliveryRequest, action: String, disposition: String, receipt: String?)
        /** Supplies the credential lease for a request; none by default. */
        fun credential(request: GitDeliveryRequest): GitDeliveryCredential? = null
    }

    /** Reads the remote head of the publication branch once its local commit has been verified. */
    fun remoteDeliveryCandidateHead(
        request: GitDeliveryRequest,
        message: String,
    ): Result<String?> {
        // The binding is validated for READ, so the publication must already carry a 40-hex commit
        // id, and no remote call happens before local checks pass.
        val initial = publicationBinding(request, "READ")
        if (initial is Result.Failure) return initial
        val bound = (initial as Result.Ok).value
        val verified = verifyPublicationCommit(bound, message)
        if (verified is Result.Failure) return verified
        val credential = deliveryPolicy?.credential(request)
        return if (credential != null) {
            val result = remotePublicationHead(bound, credential)
            // The binding is fetched again after the network read. If it changed meanwhile, a
            // conflict is reported instead of a head observed under the old binding.
            val rechecked = publicationBinding(request, "READ")
            if (rechecked is Result.Failure) return rechecked
            // Comparing against the copied snapshot detects changes made through the supplier's
            // own collections.
            if ((rechecked as Result.Ok).value != bound) {
                fail("STATE_CONFLICT", "foundation observation binding changed")
            } else result
        } else fail("AUTHORITY_DENIED", "owned GitHub credential lease is required for foundation observation")
    }

    private fun publicationBinding(request: GitDeliveryRequest, action: String): Result<GitDeliveryBinding> {
        val initial = deliveryBinding(request, action)
        if (initial is Result.Failure) return initial
        val supplied = (initial as Result.Ok).value
        val publication = supplied.publication ?: run {
            deliveryPolicy?.record(request, action, "DENIED", "UNBOUND_FOUNDATION_PUBLICATION")
            return fail("AUTHORITY_DENIED", "a separate exact foundation publication binding is required")
        }
        // Scope paths and file map are copied so the returned binding does not share collections
        // with what the policy supplied.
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
        if (!valid) {
            deliveryPolicy?.record(request, action, "DENIED", "INVALID_PUBLICATION_BINDING")
            return fail("VALIDATION", "publication requires exact source, commit, file scope and a separate feature ref")
        }
        return Result.Ok(bound)
    }

    private fun verifyPublicationCommit(bound: GitDeliveryBinding, message: String): Result<Unit> {
        val publication = checkNotNull(bound.publication)
        val commit = checkNotNull(publication.commitSha)
        val local = publicationRef(bound.worktree, "refs/heads/${publication.branch}")
        if (local is Result.Failure) return local
        if ((local as Result.Ok).value != commit) return fail("STATE_CONFLICT", "local foundation ref changed")
        val identity = lift(shell.runGit(
            bound.worktree,
            arrayOf("--no-lazy-fetch", "log", "-1", "--format=%P%n%T%n%B", commit)
        )) { output -> output.stdout.trimEnd() }
        if (identity is Result.Failure) return identity
        // With format %P%n%T%n%B, a commit with exactly one parent, the base, gives
        // "<base>\n<tree>\n<message>". A merge commit lists two parents on the first line, so it
        // never matches.
        if ((identity as Result.Ok).value != "${bound.sourceBaseSha}\n${publication.tree}\n${message.trimEnd()}") {
            return fail("STATE_CONFLICT", "foundation commit does not bind the exact reviewed tree, base and operation")
        }
        return verifyDeliveryTree(bound, checkNotNull(bound.sourceBaseSha), publication.tree, publication.files)
    }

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
        // Empty output means the branch does not exist on the remote, reported as a null head
        // rather than a failure.
        if (line.isEmpty()) return Result.Ok(null)
        val parts = line.split('\t')
        // A valid line looks like "<40-hex>\trefs/heads/feat/x". Any extra line, missing tab or
        // different ref name is rejected.
        if (parts.size != 2 || !parts[0].matches(Regex("[0-9a-f]{40}")) || parts[1] != ref) {
            return fail("REMOTE_FAILED", "remote returned malformed or unrelated foundation ref evidence")
        }
        return Result.Ok(parts[0])
    }

    /**
     * Every remote failure is re-coded as REMOTE_FAILED, keeping the original code and message in
     * the text.
     */
    private fun <T> remotePublicationResult(result: Result<T>): Result<T> = when (result) {
        is Result.Failure -> fail("REMOTE_FAILED", "${result.code}: ${result.message}")
        is Result.Ok -> result
    }

    private fun publicationRef(worktree: File, ref: String): Result<String?> {
        val result = lift(shell.runGit(
            worktree,
            arrayOf("for-each-ref", "--format=%(refname):%(objectname)", "--", ref)
        )) { output -> output.stdout.lines().filter(String::isNotBlank) }
        if (result is Result.Failure) return result
        val entries = (result as Result.Ok).value
        if (entries.isEmpty()) return Result.Ok(null)
        // for-each-ref also lists refs below the given name, such as refs/heads/feat/x/y. A second
        // entry, or a name other than the exact ref, is therefore treated as a namespace conflict.
        if (entries.size == 1 && entries.single().matches(Regex("${Regex.escape(ref)}:[0-9a-f]{40}"))) {
            return Result.Ok(entries.single().substringAfter(':'))
        }
        return fail("STATE_CONFLICT", "publication ref conflicts with an existing namespace")
    }

    private fun verifyDeliveryTree(
        bound: GitDeliveryBinding, parent: String, tree: String,
        files: Map<String, GitDeliveryFileIdentity>,
    ): Result<Unit> {
        // The object types are checked first so diff-tree and ls-tree only ever run on a real
        // commit and tree.
        for ((objectId, expectedType) in listOf(parent to "commit", tree to "tree")) {
            val type = lift(shell.runGit(
                bound.worktree,
                arrayOf("--no-lazy-fetch", "cat-file", "-t", objectId)
            )) { output -> output.stdout.trim() }
            if (type is Result.Failure) return type
            if ((type as Result.Ok).value != expectedType) {
                return fail("VALIDATION", "candidate object is not an exact $expectedType")
            }
        }
        // --no-lazy-fetch keeps these checks on objects already present locally. The NUL
        // separators keep path names with newlines intact.
        val changed = lift(shell.runGit(
            bound.worktree,
            arrayOf("--no-lazy-fetch", "diff-tree", "--no-commit-id", "--name-only", "-r", "-z", parent, tree)
        )) { output -> output.stdout.split('\u0000').filter(String::isNotEmpty).toSet() }
        if (changed is Result.Failure) return changed
        // The changed paths must equal the bound files exactly. An extra change or an unchanged
        // bound path both fail.
        if ((changed as Result.Ok).value != files.keys) {
            return fail("STATE_CONFLICT", "candidate includes missing or unrelated changed paths")
        }
        for ((path, file) in files) {
            val entry = lift(shell.runGit(
                bound.worktree,
                arrayOf("--no-lazy-fetch", "ls-tree", "-z", tree, "--", path)
            )) { output -> output.stdout }
            if (entry is Result.Failure) return entry
            val value = (entry as Result.Ok).value
            // ls-tree -z prints "<mode> blob <id>\t<path>\0". The path is escaped so its
            // characters match literally rather than as a pattern.
            if (!value.matches(Regex(file.mode + " blob " + file.blobId + "\\t" + Regex.escape(path) + "\\u0000"))) {
                return fail("STATE_CONFLICT", "candidate mode or source differs from the exact tested bytes: $path")
            }
        }
        return Result.Ok(Unit)
    }
}
