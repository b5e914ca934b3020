package app.host.session

class GitService(
    private val shell: ShellExecutionBoundary,
    private val deliveryPolicy: GitDeliveryPolicy? = null,
) {
    interface GitDeliveryPolicy {
        fun binding(request: GitDeliveryRequest): GitDeliveryBinding?

        fun authorised(
            request: GitDeliveryRequest,
            binding: GitDeliveryBinding,
            action: String,
        ): Boolean

        fun credential(request: GitDeliveryRequest): GitDeliveryCredential? = null

        fun record(request: GitDeliveryRequest, action: String, disposition: String, receipt: String?)
    }

    /**
     * Creates or reuses the local publication ref for the bound tree on top of the bound base.
     * Every step that can race is bracketed by binding and snapshot comparisons, and any change
     * aborts without reverting peer work.
     */
    fun publishDeliveryCandidate(request: GitDeliveryRequest, message: String): Result<String> {
        val bound = when (val result = publicationBinding(request, "COMMIT")) {
            is Result.Ok -> result.value
            is Result.Failure -> return result
        }
        val publication = checkNotNull(bound.publication)
        val base = checkNotNull(bound.sourceBaseSha)
        val checked = deliveryCommitBinding(request, publication.files.keys.toList(), message)
        if (checked is Result.Failure) return checked
        // The binding is re-read through the commit path with this file set and message. If it
        // differs from the publication binding, an authority or state change happened between the
        // two reads.
        if ((checked as Result.Ok).value != bound) {
            return fail("STATE_CONFLICT", "publication binding changed")
        }
        val before = when (val result = canonicalReadIdentity(bound.worktree)) {
            is Result.Ok -> result.value
            is Result.Failure -> return result
        }
        val policy = checkNotNull(deliveryPolicy)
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
            // `commit-tree` output is trusted as an identity only if it is a full 40-character
            // lowercase hex SHA-1. Anything else, such as a warning line, stops before a ref is
            // written.
            if (!Regex("[0-9a-f]{40}").matches(sha)) {
                return fail("GIT_FAILED", "invalid publication commit identity")
            }
            sha
        } else {
            val identity = lift(
                shell.runGit(bound.worktree, "--no-lazy-fetch", "log", "-1", "--format=%P%n%T%n%B", existing),
            ) { it.output.orEmpty().trim() }
            if (identity is Result.Failure) return identity
            // `%P%n%T%n%B` prints parent, tree and body on separate lines. An existing ref is
            // reused only if it has exactly one parent equal to `base`, the same tree and the same
            // trimmed message. Any other commit under that name is refused, not moved.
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
        val current = when (val result = canonicalReadIdentity(bound.worktree)) {
            is Result.Ok -> result.value
            is Result.Failure -> return result
        }
        if (current != before) {
            policy.record(request, "COMMIT", "DENIED", "PUBLICATION_CONTEXT_CHANGED")
            return fail("STATE_CONFLICT", "checkout, index or refs changed before publication; peer changes are preserved")
        }
        // Reaching here means the ref already existed and was verified above, or it must be
        // created now. The context check just before this is the last gate, so a peer change after
        // `before` is never overwritten.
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
            if (updated is Result.Failure) {
                // A failed update-ref may still have written the ref. The outcome is therefore
                // recorded as needing observation rather than as denied, and no cleanup is
                // attempted.
                policy.record(request, "COMMIT", "OUTCOME_REQUIRES_REF_OBSERVATION", updated.code)
                return updated
            }
        }
        val observed = when (val result = canonicalReadIdentity(bound.worktree)) {
            is Result.Ok -> result.value
            is Result.Failure -> return result
        }
        // Success means exactly one new ref line, "refName:commit", was added to the refs
        // snapshot, and the other two snapshot parts match `before` exactly. For example, two refs
        // before and the created one give a set of three.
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
        // The binding is re-checked after the ref exists. A failure or change from here on leaves
        // the created ref in place and records it for observation.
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
     * This is a read-only confirmation. The publication commit is verified under a READ binding,
     * and the same binding must still hold afterwards before its SHA is returned.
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
     * Pushes the verified publication commit to the bound remote branch using only a policy-issued
     * credential, and refuses ambient credentials. The push creates the branch but never
     * overwrites a different remote commit.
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
        val credential = policy.credential(request)
            ?: return fail("AUTHORITY_DENIED", "owned GitHub credential lease is required; ambient publication credentials are denied")
        policy.record(request, "PUSH_FEATURE_BRANCH", "STARTED", commit)
        // The binding and the local snapshot are checked again after the credential lease and the
        // STARTED record. This narrows the window in which authority or peer metadata could change
        // before network egress.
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
        // The remote head is read with the leased credential before anything is sent. A differing
        // remote commit is denied here, and the all-zero lease in the push command guards the same
        // case at the server.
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

        // A null remote head means the branch is absent and must be created. A head equal to
        // `commit` means a prior run already pushed it, so the push is skipped and only
        // confirmation follows.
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
        // These three observations are always taken, even when one fails. The record that follows
        // then carries the final disposition, and a push of uncertain outcome is marked as needing
        // remote observation.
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
        policy.record(request, "PUSH_FEATURE_BRANCH", if (result is Result.Ok) "SUCCEEDED" else "OUTCOME_REQUIRES_REMOTE_OBSERVATION", commit)
        return result
    }

    /**
     * Hooks, tag following, submodule recursion and the file protocol are disabled so the push
     * sends only the single publication ref. `--atomic` with `--porcelain` gives one parseable
     * all-or-nothing result.
     */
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
}
