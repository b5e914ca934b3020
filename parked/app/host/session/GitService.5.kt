package app.host.session

import java.io.File

/** Git layer with guarded delivery commits, push and canonical fetch. */
class GitService(
    private val shell: ShellExecutionBoundary,
    private val deliveryPolicy: GitDeliveryPolicy? = null,
) {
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

    /** Validates the commit message and paths against the frozen delivery binding. */
    private fun deliveryCommitBinding(
        request: GitDeliveryRequest,
        paths: List<String>,
        message: String,
    ): Result<GitDeliveryBinding> {
        // Blank messages and those containing a template opener or backtick are denied before any
        // binding lookup, and the denial is recorded.
        if (message.isBlank() || message.contains("\${") || message.contains('`')) {
            deliveryPolicy?.record(request, "COMMIT", "DENIED", "INVALID_MESSAGE")
            return fail("VALIDATION", "invalid governed commit message")
        }
        val bindingResult = deliveryBinding(request, "COMMIT")
        if (bindingResult is Result.Failure) return bindingResult
        val binding = (bindingResult as Result.Ok<GitDeliveryBinding>).value
        if (request.expectedHead == null ||
            paths.isEmpty() ||
            paths.distinct().size != paths.size ||
            paths.any {
                // Each path must be relative, in scope, free of symlinks, resolve to itself
                // canonically and stay under the worktree; one bad path denies the whole commit,
                // as do empty or duplicate lists.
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
        // A binding with a publication target belongs to foundation authority, which must not push
        // the checked-out branch.
        if (binding.publication != null) return fail("AUTHORITY_DENIED", "foundation authority cannot push the checked-out branch")
        val policy = deliveryPolicy ?: return fail("AUTHORITY_DENIED", "delivery policy disappeared")
        val credential = policy.credential(request)
            ?: return fail("AUTHORITY_DENIED", "owned GitHub credential lease is required; ambient credentials are denied")
        // Only the HTTPS form of the registered repository is accepted, with an optional lowercase
        // dotted suffix and optional .git, because the lease is scoped to it.
        val canonicalOrigin = Regex("https://github\\.com/acme-org/acme(\\.[a-z.]+)?(\\.git)?")
        if (!canonicalOrigin.matches(binding.remoteUrl)) {
            return fail("REMOTE_DENIED", "this credential lease requires the registered HTTPS Acme remote")
        }
        // STARTED is recorded before the push so an interrupted push still leaves a trace.
        policy.record(request, "PUSH_FEATURE_BRANCH", "STARTED", null)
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
        // A failed push may still have reached the remote, so failures are recorded as needing
        // remote observation instead of as plain failures; success records the local HEAD as the
        // receipt.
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
        // No output means the branch does not exist on the remote, returned as Ok(null) rather
        // than an error.
        if (line.isEmpty()) return Result.Ok(null)
        val fields = line.split('\t')
        // A single line of exactly "<40-hex id><tab>refs/heads/branch" is accepted; several lines,
        // other refs or short ids are malformed evidence.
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
        // Both ids must be full 40-digit lowercase hex; a null expectedHead fails the comparison
        // with true, so short ids, refs and missing heads are denied.
        if (!mainSha.matches(Regex("[0-9a-f]{40}")) || request.expectedHead?.matches(Regex("[0-9a-f]{40}")) != true) {
            deliveryPolicy?.record(request, "READ", "DENIED", "INVALID_CANONICAL_READ")
            return fail("VALIDATION", "canonical fetch requires exact main and worktree commit identities")
        }
        val bindingResult = deliveryBinding(request, "READ")
        if (bindingResult is Result.Failure) return bindingResult
        val binding = (bindingResult as Result.Ok<GitDeliveryBinding>).value
        // deliveryBinding succeeded, so a policy exists here; the null branch is not expected to
        // be reached.
        val policy = deliveryPolicy ?: error("Required value was null.")
        if (binding.sourceBaseSha != mainSha) {
            policy.record(request, "READ", "DENIED", "CANONICAL_BASE_MISMATCH")
            return fail("STATE_CONFLICT", "requested main differs from the frozen canonical read binding")
        }
        // HEAD, branch, index and refs are captured before the fetch and compared afterwards; any
        // difference fails the read rather than overwriting changes made meanwhile.
        val before = canonicalReadIdentity(binding.worktree)
        if (before is Result.Failure) return before
        policy.record(request, "READ", "STARTED", mainSha)
        val fetched = fetchCanonicalObject(binding, request, mainSha, refreshRemote)
        val after = canonicalReadIdentity(binding.worktree)
        // The binding is resolved a second time after the fetch so a revoked or rebound authority
        // during the read turns a successful fetch into a conflict.
        val rechecked = deliveryBinding(request, "READ")
        // Order matters: a failed identity read wins, then a changed identity, then a binding
        // failure or change, and only then the fetch outcome itself.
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
        val existing = canonicalObjectType(binding.worktree, mainSha)
        if (existing is Result.Failure) return existing
        val existingType = (existing as Result.Ok<String?>).value
        if (existingType != null && existingType != "commit") return fail("VALIDATION", "canonical main identity is not a commit")
        // A commit already present locally is trusted without touching the network unless
        // refreshRemote asks to re-prove the remote tip; anything else needs a leased fetch.
        if (existingType == "commit" && !refreshRemote) return Result.Ok(mainSha)
        val credential = deliveryPolicy?.credential(request)
            ?: return fail("AUTHORITY_DENIED", "owned GitHub credential lease is required; ambient fetch credentials are denied")
        val remote = canonicalRemoteMain(binding, credential)
        if (remote is Result.Failure) return remote
        // The remote tip is checked before fetching so a fetch by raw id only ever imports the
        // commit main currently advertises; a moved main fails instead of fetching a stale object.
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
        // The fetch exit code alone does not prove the requested id landed as a commit, so the
        // object type is read back from the worktree.
        if ((imported as Result.Ok<String?>).value != "commit") return fail("GIT_FAILED", "fetched canonical object is not the exact required commit")
        // The tip is read again after the fetch, so main must hold the same commit on both sides
        // of the import; a move during the fetch is a conflict even though the object arrived.
        val current = canonicalRemoteMain(binding, credential)
        if (current is Result.Failure) return current
        if ((current as Result.Ok<String>).value != mainSha) return fail("STATE_CONFLICT", "canonical main moved during object fetch")
        return Result.Ok(mainSha)
    }

    /** Reads only the main branch advertisement from the registered fetch remote. */
    private fun canonicalRemoteMain(binding: GitDeliveryBinding, credential: GitDeliveryCredential): Result<String> {
        val result = lift(
            shell.runAuthenticatedGit(
                binding.worktree,
                listOf("git", "--no-pager", "ls-remote", "--exit-code", "--heads", "--refs", "--", binding.remoteUrl, "refs/heads/main"),
                credential,
            ),
        ) { it.stdout.trim() }
        if (result is Result.Failure) return result
        val remote = (result as Result.Ok<String>).value
        // With --exit-code a missing main already fails the command, so any output here must be
        // one tab-separated line naming refs/heads/main.
        return remote.split('\t')
            .takeIf { it.size == 2 && it[0].matches(Regex("[0-9a-f]{40}")) && it[1] == "refs/heads/main" }
            ?.let { Result.Ok(it[0]) }
            ?: fail("GIT_FAILED", "canonical remote returned malformed or unrelated main evidence")
    }

}
