/*
 * Registers git worktrees for registered repositories, checks claims before changing them, runs
 * git and broadcasts the resulting worktree events. The general methods (create,
 * refreshDirtyState, archive, remove) run git through runGit, which returns combined stdout and
 * stderr with the exit code ignored. The delivery methods take a DeliveryCheckoutLease and run git
 * through ShellExecutionBoundary via selectedGit or canonicalGit, which throw on any non-zero
 * exit. Delivery methods that change a checkout snapshot its git identity before and after the
 * change and require the two to match. Expected refusals come back as Result.Failure, while a
 * broken precondition in a delivery method throws from require or check.
 */
package app.host.session

import app.host.conversation.RealtimeBroadcaster
import app.host.delivery.ColterPathBoundary
import app.host.delivery.DeliveryCheckoutLease
import app.host.persistence.RepositoryRegistryRepository
import app.host.persistence.ScopeClaimRepository
import app.host.persistence.WorktreeRepository
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.ClaimModeDto
import app.shared.contracts.http.CreateWorktreeRequest
import app.shared.contracts.http.CreateWorktreeResponse
import app.shared.contracts.http.RepositoryDto
import app.shared.contracts.http.ScopeClaimStatusDto
import app.shared.contracts.http.WorktreeDto
import app.shared.contracts.http.WorktreeRetentionDto
import app.shared.contracts.http.WorktreeStatusDto
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.UUID
import kotlinx.datetime.Clock

/**
 * Git worktree creation/removal, dirty state, claim enforcement.
 */
class WorktreeService(
  private val worktrees: WorktreeRepository,
  private val repositories: RepositoryRegistryRepository,
  private val claims: ScopeClaimRepository,
  private val broadcaster: RealtimeBroadcaster,
) {
  /**
   * These three lookups read the repository directly, with no git call and no claim check.
   */
  fun list(): List<WorktreeDto> = worktrees.list()
  fun listForSession(sessionId: String): List<WorktreeDto> = worktrees.listForSession(sessionId)
  fun find(id: String): WorktreeDto? = worktrees.find(id)

  /**
   * Hands an already registered worktree to a new session on a delivery branch. It checks the
   * lease, the registration, the branch rules and the claims, then snapshots the identity of the
   * source and the selected checkout and checks the git topology. It may rename the branch, runs
   * afterBranchPrepared, and snapshots again to prove that only the branch ref changed. Only then
   * does it rebind the owner and broadcast WORKTREE_ACTIVE. A missing repository or worktree
   * returns Failure; every other violation throws.
   */
  internal fun bindSelectedDeliveryWorktree(
    repositoryId: String,
    worktreeId: String,
    expectedBranch: String,
    expectedHead: String,
    previousSessionId: String?,
    branch: String,
    sessionId: String,
    lease: DeliveryCheckoutLease,
    boundary: ColterPathBoundary = ColterPathBoundary(),
    preparedBranch: Boolean = false,
    ownedClaimId: String? = null,
    afterBranchPrepared: () -> Unit = {},
    verifyPreservedReferences: (() -> Unit)? = null,
    preservedDirtyIdentity: Pair<String, String>? = null,
  ): Result<CreateWorktreeResponse> {
    // The lease check comes before every lookup and git call in this method.
    lease.requireHeld("ColterHQ/colter")
    val repo = repositories.find(repositoryId)
      ?: return fail("REPOSITORY_NOT_REGISTERED", "canonical repository is not registered")
    val preserved = worktrees.find(worktreeId)
      ?: return fail("NOT_FOUND", "selected worktree is not registered")
    // The stored record must match exactly what the caller last saw: repository, previous owner,
    // branch and head. A null previousSessionId matches only a record with no session. A mismatch
    // throws instead of returning a Failure.
    require(
      preserved.repositoryId == repositoryId &&
        preserved.sessionId == previousSessionId &&
        preserved.branch == expectedBranch &&
        preserved.currentHead == expectedHead &&
        preserved.status !in setOf(WorktreeStatusDto.ARCHIVED, WorktreeStatusDto.REMOVED)
    ) { "Exact preserved selected registration required" }
    // The branch must already be in sanitised form, so "delivery/x y" (which would become
    // "delivery/x-y") is rejected. Neither branch may be main or master. expectedHead must be a
    // full 40-character lowercase SHA, so short or uppercase hashes fail.
    require(
      branch == sanitiseBranch(branch) &&
        branch.startsWith("delivery/") &&
        branch !in setOf("main", "master") &&
        expectedBranch !in setOf("main", "master") &&
        expectedHead.matches(Regex("[0-9a-f]{40}")) &&
        sessionId.isNotBlank()
    ) { "Selected handoff requires an exact feature branch, source commit and session" }
    val activeContenders = claims.activeForRepository(repositoryId)
      .filter {
        // Every active claim other than SHARED_READ counts as a contender. The one exception is
        // the caller's own serialized-writer claim, and that claim is exempt only when its id,
        // session, worktree and reason prefix all match. With ownedClaimId null, nothing is
        // exempt.
        it.claimMode != ClaimModeDto.SHARED_READ &&
          !(
            it.id == ownedClaimId &&
              it.sessionId == sessionId &&
              it.worktreeId == worktreeId &&
              it.reason?.startsWith("SERIALIZED_WRITER_TURN:") == true
            )
      }
    // Contention returns a Failure rather than throwing, so the caller can retry after the claim
    // is released.
    if (activeContenders.isNotEmpty()) {
      return fail("HAS_ACTIVE_CLAIMS", "an active repository claim prevents selected writer admission")
    }
    // Both paths must pass boundary.requireOwned. The canonical source and the selected worktree
    // must then be different directories, so one checkout cannot stand in for both.
    val expectedSource = boundary.requireOwned(Path.of(repo.canonicalPath)).toFile()
    val selectedPath = boundary.requireOwned(Path.of(preserved.canonicalPath)).toFile()
    require(expectedSource != selectedPath) {
      "Mixed canonical source cannot be absorbed into a serialized writer turn"
    }
    // All git calls below go through selectedGit, so any non-zero exit aborts the handoff with an
    // exception.
    val shell = ShellExecutionBoundary(broadcaster)
    // Builds a five-part fingerprint of a checkout: [0] HEAD SHA, [1] symbolic HEAD ref, [2]
    // porcelain status excluding the reference directory, [3] SHA-256 of the git index, and [4] a
    // hash of the tracked reference files' metadata. Later checks compare these parts by position,
    // so the order must stay fixed.
    fun identity(dir: File): List<String> {
      val references = "vault/Products/Nettstay/Observe"
      // With -z each path ends in NUL, and the filter drops the empty string after the last
      // separator.
      val tracked = selectedGit(shell, dir, "--no-optional-locks", "ls-files", "--cached", "-z", "--", references)
        .split('\u0000').filter(String::isNotEmpty).toSet()
      // The second listing adds --others with no exclude option, so untracked files under the
      // reference directory show up whether or not they are ignored.
      val nonIgnored = selectedGit(
        shell, dir, "--no-optional-locks", "ls-files", "--cached", "--others", "-z",
        "--", references
      ).split('\u0000').filter(String::isNotEmpty).toSet()
      // The two sets must be equal, so no untracked file of any kind may exist under the reference
      // directory. Every tracked entry must also be a .md file inside that directory.
      require(nonIgnored == tracked &&
        tracked.all { it.startsWith("$references/") && it.endsWith(".md") }
      ) { "Untracked or unrelated foreign paths cannot inherit opaque reference preservation" }
      // Tracked references in the selected checkout must pass the caller's preservation check.
      if (dir == selectedPath && tracked.isNotEmpty()) {
        checkNotNull(verifyPreservedReferences) {
          "Selected tracked references require their authenticated normal-handoff preservation check"
        }()
      }
      // Paths are sorted so the joined string does not depend on listing order. Each entry joins
      // the path, file key, size, times, unix ctime and sorted permissions, all read without
      // following links. Replacing a file in place changes its key or ctime and therefore the
      // hash.
      val content = tracked.sorted().joinToString("\u0000") { relative ->
        val file = dir.toPath().resolve(relative)
        val attrs = Files.readAttributes(
          file,
          java.nio.file.attribute.BasicFileAttributes::class.java,
          LinkOption.NOFOLLOW_LINKS
        )
        // A symlink, a directory, or a filesystem with no file key fails here instead of being
        // fingerprinted.
        require(attrs.isRegularFile && attrs.fileKey() != null)
        "$relative\u0000${attrs.fileKey()}:${attrs.size()}:${attrs.lastModifiedTime()}:" +
          "${attrs.creationTime()}:${Files.getAttribute(file, "unix:ctime", LinkOption.NOFOLLOW_LINKS)}:" +
          Files.getPosixFilePermissions(file, LinkOption.NOFOLLOW_LINKS).sortedBy { it.name }
      }
      // The index path is resolved by git and must be owned by the boundary. It must be a regular
      // file (not a symlink) of at most 32,000,000 bytes before it is hashed.
      val gitIndex = Path.of(
        selectedGit(shell, dir, "rev-parse", "--path-format=absolute", "--git-path", "index").trim()
      ).let { boundary.requireOwned(it) }
      require(Files.isRegularFile(gitIndex, LinkOption.NOFOLLOW_LINKS) &&
        Files.size(gitIndex) <= 32_000_000L)
      // The reference directory is excluded from status because its files are covered by the
      // metadata hash in element [4].
      return listOf(
        selectedGit(shell, dir, "rev-parse", "HEAD"),
        selectedGit(shell, dir, "symbolic-ref", "HEAD"),
        selectedGit(
          shell,
          dir,
          "--no-optional-locks",
          "status",
          "--porcelain=v1",
          "-z",
          "--untracked-files=all",
          "--",
          ".",
          ":(top,exclude)vault/Products/Nettstay/Observe/**"
        ),
        GitService.fileSha256(gitIndex.toFile()),
        sha256Hex(content)
      )
    }
    // Both snapshots are taken before any change. The source snapshot must be identical at the
    // end.
    val sourceBefore = identity(expectedSource)
    val selectedBefore = identity(selectedPath)
    // The selected checkout's top level must equal its path string exactly, and its git common dir
    // must equal the source's. Together these mean it is a linked worktree of the same repository.
    // The registered remote must also match the fixed GitHub pattern, which allows an optional
    // suffix and ".git".
    val expectedCommon = boundary.requireOwned(Path.of(selectedGit(
      shell, expectedSource, "rev-parse", "--path-format=absolute", "--git-common-dir"
    ).trim()))
    require(
      selectedGit(shell, selectedPath, "rev-parse", "--show-toplevel").trim() ==
        selectedPath.path &&
        boundary.requireOwned(Path.of(selectedGit(
          shell, selectedPath, "rev-parse", "--path-format=absolute", "--git-common-dir"
        ).trim())) == expectedCommon &&
        repo.remoteUrl?.matches(Regex("https://github\\.com/ExampleOrg/example-repo(\\.[a-z.]+)?(\\.git)?")) == true
    ) { "Exact clean or durably attributed selected Colter worktree and common Git identity required" }
    // Both the fetch and the push URLs of origin must equal remoteUrl in both checkouts. Because
    // --all prints every URL, a second URL makes the comparison fail.
    listOf(expectedSource, selectedPath).forEach { dir ->
      require(
        selectedGit(shell, dir, "remote", "get-url", "--all", "origin").trim() == repo.remoteUrl &&
          selectedGit(shell, dir, "remote", "get-url", "--push", "--all", "origin").trim() == repo.remoteUrl
      ) { "Exact clean or durably attributed selected Colter worktree and common Git identity required" }
    }
    // HEAD must equal expectedHead. The ref must name the new branch if preparedBranch is true,
    // otherwise the expected branch. The status must be clean with no dirty identity supplied, or
    // dirty exactly as recorded: the status hash must equal the first element and the index hash
    // the second. A clean checkout with a dirty identity supplied fails.
    require(selectedBefore[0].trim() == expectedHead &&
      selectedBefore[1].trim() == "refs/heads/${if (preparedBranch) branch else expectedBranch}" &&
      (
        (selectedBefore[2].isBlank() && preservedDirtyIdentity == null) ||
          (
            preservedDirtyIdentity != null &&
              sha256Hex(selectedBefore[2]) == preservedDirtyIdentity.first &&
              selectedBefore[3] == preservedDirtyIdentity.second
            )
        )
    ) { "Exact clean or durably attributed selected Colter worktree and common Git identity required" }
    // Every listed worktree path must be owned and distinct, and the selected path must appear. No
    // other worktree may contain it or sit inside it. Path.startsWith compares whole components,
    // so /a/b does not start with /a/bc.
    val topology = selectedGit(shell, expectedSource, "worktree", "list", "--porcelain")
    val listed = topology.lineSequence().filter { it.startsWith("worktree ") }
      .map { boundary.requireOwned(Path.of(it.removePrefix("worktree "))) }.toList()
    val selected = selectedPath.toPath()
    require(
      listed.toSet().size == listed.size &&
        listed.contains(selected) &&
        listed.none { it != selected && (it.startsWith(selected) || selected.startsWith(it)) }
    ) { "Selected checkout must be one nonoverlapping preserved physical worktree" }
    // When the branch is not yet prepared, its ref must not exist yet. handoffDeliveryBranch then
    // moves the checkout from expectedBranch to branch at the same head.
    if (!preparedBranch) {
      require(selectedGit(
        shell, expectedSource, "for-each-ref", "--format=%(refname)", "--", "refs/heads/$branch"
      ).isBlank()) { "Serialized writer branch already belongs to another execution" }
      val moved = shell.handoffDeliveryBranch(
        selectedPath, expectedBranch, expectedHead, branch, expectedHead
      )
      // A Failure result throws IllegalStateException. A completed command with a non-zero exit
      // fails the require below.
      val status = when (moved) {
        is ShellExecutionBoundary.Result.Ok -> moved.value.exitCode
        is ShellExecutionBoundary.Result.Failure ->
          throw IllegalStateException("Selected branch handoff failed: ${moved.code}")
      }
      require(status == 0) { "Selected branch handoff was refused" }
    }
    // The callback runs after the branch is in place and before the second snapshot, so anything
    // it does must leave the fingerprints unchanged apart from the branch ref.
    afterBranchPrepared()
    val selectedAfter = identity(selectedPath)
    // After the change, the source fingerprint must be unchanged. The selected checkout may differ
    // only in element [1], which must now name the new branch. The worktree list is compared as
    // raw strings in order, so a reordered list fails too.
    require(
      sourceBefore == identity(expectedSource) &&
        selectedAfter[0] == selectedBefore[0] &&
        selectedAfter[1].trim() == "refs/heads/$branch" &&
        selectedAfter[2] == selectedBefore[2] &&
        selectedAfter.drop(3) == selectedBefore.drop(3) &&
        selectedGit(shell, expectedSource, "worktree", "list", "--porcelain")
        .lineSequence().filter { it.startsWith("worktree ") }
        .map { it.removePrefix("worktree ") }.toList() ==
        listed.map(Path::toString)
    ) { "Selected binding must preserve source, index and every physical worktree" }
    // The owner rebinding is persisted only after every check has passed, and the event is
    // broadcast after it.
    worktrees.bindDeliveryOwner(
      id = worktreeId,
      previousSessionId = previousSessionId,
      previousBranch = expectedBranch,
      branch = branch,
      head = expectedHead,
      sessionId = sessionId,
    )
    broadcast(EventType.WORKTREE_ACTIVE, EventPayload.WorktreeStateChanged(worktreeId, "ACTIVE"))
    return Result.Ok(CreateWorktreeResponse(worktreeId = worktreeId, canonicalPath = selectedPath.path))
  }

  /**
   * Lets the current owner record a new base and head after its writer claim is released. It
   * requires a matching session and branch, and no active claim other than SHARED_READ on the
   * repository. No git command runs, so the SHAs are stored exactly as given. A missing record
   * throws.
   */
  internal fun recordReleasedDeliveryHead(
    worktreeId: String,
    sessionId: String,
    branch: String,
    baseSha: String,
    head: String,
    lease: DeliveryCheckoutLease,
  ) {
    lease.requireHeld("ColterHQ/colter")
    val selected = checkNotNull(worktrees.find(worktreeId)) { "Selected worktree disappeared before release" }
    require(
      selected.sessionId == sessionId &&
        selected.branch == branch &&
        claims.activeForRepository(selected.repositoryId).all {
          it.claimMode == ClaimModeDto.SHARED_READ
        }
    ) { "A released writer alone may refresh its selected checkout baseline" }
    worktrees.recordIdentity(
      id = worktreeId,
      branch = branch,
      baseSha = baseSha,
      currentHead = head
    )
  }

  /**
   * Moves an ACTIVE delivery checkout from previousSessionId to a different, non-blank session. It
   * requires the fixed remote pattern, a matching repository, owner and branch, and the delivery/
   * prefix. All violations throw.
   */
  internal fun transferSerializedDeliveryOwner(
    worktreeId: String,
    repositoryId: String,
    previousSessionId: String,
    sessionId: String,
    branch: String,
    lease: DeliveryCheckoutLease,
  ) {
    lease.requireHeld("ColterHQ/colter")
    val selected = checkNotNull(worktrees.find(worktreeId)) { "Selected delivery checkout is missing" }
    val repo = checkNotNull(repositories.find(repositoryId)) { "Colter repository registration is missing" }
    require(
      repo.remoteUrl?.matches(
        Regex("https://github\\.com/ExampleOrg/example-repo(\\.[a-z.]+)?(\\.git)?")
      ) == true &&
        selected.repositoryId == repositoryId &&
        selected.sessionId == previousSessionId &&
        selected.branch == branch &&
        branch.startsWith("delivery/") &&
        selected.status == WorktreeStatusDto.ACTIVE &&
        sessionId.isNotBlank() &&
        sessionId != previousSessionId
    ) { "Only the exact acknowledged serialized owner may replace this checkout owner" }
    worktrees.transferDeliveryOwner(selected, sessionId)
    val after = checkNotNull(worktrees.find(worktreeId))
    // The copy puts the old sessionId and updatedAt back into the re-read record. Data-class
    // equality therefore checks that every other field survived the transfer.
    require(after.copy(sessionId = selected.sessionId, updatedAt = selected.updatedAt) == selected) {
      "An unfinished owner transfer must preserve every checkout baseline and retention field"
    }
  }

  /**
   * Creates a new linked worktree on a delivery branch at baseSha, at a path under the fixed root
   * and outside the source. Calling it again with the same repository, session, branch and path
   * reuses the registration and directory, then re-verifies them.
   */
  internal fun createIsolatedDeliveryWorktree(
    repositoryId: String,
    branch: String,
    baseSha: String,
    target: Path,
    sessionId: String,
  ): Result<CreateWorktreeResponse> {
    val repo = repositories.find(repositoryId)
      ?: return fail("REPOSITORY_NOT_REGISTERED", "canonical repository is not registered")
    // Any active claim whose reason has the serialized-writer prefix blocks creation, whatever its
    // mode.
    val serialized = claims.activeForRepository(repositoryId).any { claim ->
      claim.reason?.startsWith("SERIALIZED_WRITER_TURN:") == true
    }
    if (serialized) {
      return fail(
        "HAS_ACTIVE_CLAIMS",
        "a serialized writer delegation must release before isolated creation",
      )
    }
    // The source is resolved through symlinks, while the target is only made absolute and
    // normalised. Both must lie under the root, and neither may contain the other.
    val source = File(repo.canonicalPath).canonicalFile
    val outsideRoot = Path.of("/Volumes/Colter Drive/Colter")
    val requested = target.toAbsolutePath().normalize()
    require(
      source.toPath().startsWith(outsideRoot) &&
        requested.startsWith(outsideRoot) &&
        !requested.startsWith(source.toPath()) &&
        !source.toPath().startsWith(requested),
    )
    // Walks from the target up through each ancestor still under the root, root included,
    // rejecting symlinks. Components that do not exist yet report false and pass.
    var parent: Path? = requested
    while (parent != null && parent.startsWith(outsideRoot)) {
      require(!Files.isSymbolicLink(parent)) {
        "An isolated worktree cannot use a symlinked boundary"
      }
      parent = parent.parent
    }
    // These are the same branch rules as the selected handoff, and the base must be a full
    // 40-character lowercase SHA.
    require(
      branch == sanitiseBranch(branch) &&
        branch !in setOf("main", "master") &&
        branch.startsWith("delivery/") &&
        baseSha.matches(Regex("[0-9a-f]{40}")) &&
        sessionId.isNotBlank(),
    ) { "An exact bounded delivery branch and source base are required" }
    val shell = ShellExecutionBoundary(broadcaster)
    // Builds a six-part fingerprint of the source: HEAD, symbolic ref, full status, index hash,
    // fetch URL and push URL. The index must be a regular file of at most 32,000,000 bytes.
    fun sourceIdentity(): List<String> {
      val index = Path.of(canonicalGit(shell, source, "rev-parse", "--path-format=absolute", "--git-path", "index").trim())
      require(Files.isRegularFile(index, LinkOption.NOFOLLOW_LINKS) && Files.size(index) <= 32_000_000L)
      return listOf(
        canonicalGit(shell, source, "rev-parse", "HEAD"),
        canonicalGit(shell, source, "symbolic-ref", "HEAD"),
        canonicalGit(shell, source, "--no-optional-locks", "status", "--porcelain=v1", "-z", "--untracked-files=all"),
        GitService.fileSha256(index.toFile()),
        canonicalGit(shell, source, "remote", "get-url", "--all", "origin"),
        canonicalGit(shell, source, "remote", "get-url", "--push", "--all", "origin"),
      )
    }
    val sourceBefore = sourceIdentity()
    // The last two parts, the fetch and push URLs, must equal the registered remote.
    // baseSha^{commit} must resolve to baseSha itself, so a missing object or a tag object fails.
    require(
      sourceBefore.takeLast(2).all { it.trim() == repo.remoteUrl } &&
        repo.remoteUrl?.matches(Regex("https://github\\.com/ExampleOrg/example-repo(\\.[a-z.]+)?(\\.git)?")) == true &&
        canonicalGit(shell, source, "rev-parse", "$baseSha^{commit}").trim() == baseSha,
    ) { "The exact authorised Colter remote and immutable base are required" }
    // The target may equal an existing worktree path, which is the retry case, but may not nest
    // with any of them.
    val existingPaths = canonicalGit(shell, source, "worktree", "list", "--porcelain")
      .lineSequence()
      .filter { it.startsWith("worktree ") }
      .map { Path.of(it.removePrefix("worktree ")).toAbsolutePath().normalize() }
      .toList()
    require(existingPaths.none { it != requested && (requested.startsWith(it) || it.startsWith(requested)) }) {
      "An isolated mission cannot overlap another worktree"
    }
    // Registrations are matched by repository and exact path string, skipping archived or removed
    // ones. More than one match throws.
    val existing = worktrees.list().filter {
      it.repositoryId == repositoryId && it.canonicalPath == requested.toString() &&
        it.status !in setOf(WorktreeStatusDto.ARCHIVED, WorktreeStatusDto.REMOVED)
    }
    require(existing.size <= 1) { "Ambiguous isolated worktree registration" }
    // A reused registration must have the same branch and session, and no active claim on it may
    // carry a different agentRunId. A new target must not exist on disk, must not be listed as a
    // worktree, and its branch ref must be absent.
    existing.singleOrNull()?.let {
      require(
        it.branch == branch &&
          it.sessionId == sessionId &&
          claims.listForWorktree(it.id).none { claim ->
            claim.status == ScopeClaimStatusDto.ACTIVE && claim.agentRunId != sessionId
          },
      ) { "Existing isolated worktree belongs to another execution" }
    } ?: require(
      !Files.exists(requested, LinkOption.NOFOLLOW_LINKS) &&
        requested !in existingPaths &&
        canonicalGit(shell, source, "for-each-ref", "--format=%(refname)", "--", "refs/heads/$branch").isBlank(),
    ) { "New isolated source must not reuse an existing directory or feature branch" }
    // The id is the existing one, or "delivery-worktree-" plus the first 24 hex characters (96
    // bits) of the SHA-256 of "repositoryId:sessionId:branch". The same triple therefore always
    // yields the same id.
    val id = existing.singleOrNull()?.id ?: "delivery-worktree-${
      sha256Hex("$repositoryId:$sessionId:$branch").take(24)
    }"
    // The registration is inserted before git creates the directory.
    if (existing.isEmpty()) {
      worktrees.insert(
        id = id,
        repositoryId = repositoryId,
        branch = branch,
        canonicalPath = requested.toString(),
        baseBranch = baseSha,
        sessionId = sessionId,
        agentRunId = sessionId,
        retention = WorktreeRetentionDto.MANUAL_ONLY,
      )
    }
    // The directory is created only when absent. Setting core.hooksPath to /dev/null stops
    // repository hooks from running during worktree add, and -b creates the branch at baseSha.
    if (!Files.exists(requested, LinkOption.NOFOLLOW_LINKS)) {
      Files.createDirectories(requested.parent)
      canonicalGit(shell, source, "-c", "core.hooksPath=/dev/null", "worktree", "add", "-b", branch, requested.toString(), baseSha)
    }
    val targetFile = requested.toFile()
    // The target must be its own top level on the requested branch at baseSha, clean, and share
    // the source's common dir. The source fingerprint must be unchanged.
    require(
      canonicalGit(shell, targetFile, "rev-parse", "--show-toplevel").trim() == requested.toString() &&
        canonicalGit(shell, targetFile, "branch", "--show-current").trim() == branch &&
        canonicalGit(shell, targetFile, "rev-parse", "HEAD").trim() == baseSha &&
        canonicalGit(shell, targetFile, "--no-optional-locks", "status", "--porcelain").isBlank() &&
        canonicalGit(shell, targetFile, "rev-parse", "--path-format=absolute", "--git-common-dir").trim() ==
        canonicalGit(shell, source, "rev-parse", "--path-format=absolute", "--git-common-dir").trim() &&
        sourceIdentity() == sourceBefore,
    ) { "Isolated creation must preserve the canonical checkout and produce the exact clean new mission source" }
    // Base and head both start at baseSha. Status becomes ACTIVE before the creation event is
    // broadcast.
    worktrees.recordIdentity(id, branch, baseSha, baseSha)
    worktrees.updateStatus(id, WorktreeStatusDto.ACTIVE)
    broadcast(EventType.WORKTREE_CREATED, EventPayload.WorktreeCreated(id, repositoryId, branch, requested.toString()))
    return Result.Ok(CreateWorktreeResponse(worktreeId = id, canonicalPath = requested.toString()))
  }

  /**
   * Registers the repository's own canonical checkout for delivery. It needs no lease and
   * broadcasts no event.
   */
  fun bindExistingDeliveryWorktree(
    repositoryId: String,
    expectedBranch: String,
    expectedHead: String,
    sessionId: String,
  ): Result<CreateWorktreeResponse> {
    val repo = repositories.find(repositoryId)
      ?: return fail("REPOSITORY_NOT_REGISTERED", "repository is not registered")
    val dir = File(repo.canonicalPath).canonicalFile
    val shell = ShellExecutionBoundary(broadcaster)
    // Returns trimmed stdout only when git exits 0, otherwise null. A failed command therefore
    // fails the identity comparison below.
    fun checked(vararg args: String): String? =
      when (val result = shell.runGit(dir, *args)) {
        is ShellExecutionBoundary.Result.Ok ->
          result.value.stdoutRedacted?.trim()?.takeIf { result.value.exitCode == 0 }
        is ShellExecutionBoundary.Result.Failure -> null
      }
    // The checkout must be its own top level, on expectedBranch at expectedHead. A detached HEAD
    // gives an empty current branch and fails.
    if (checked("rev-parse", "--show-toplevel") != dir.path ||
      checked("branch", "--show-current") != expectedBranch ||
      checked("rev-parse", "HEAD") != expectedHead
    ) return fail("VALIDATION", "existing worktree identity changed")
    if (expectedBranch in setOf("main", "master") || !expectedHead.matches(Regex("[0-9a-f]{40}"))) {
      return fail("VALIDATION", "delivery requires a feature branch and exact source SHA")
    }
    val listed = checked("worktree", "list", "--porcelain")
      ?: return fail("GIT_FAILED", "worktree enumeration failed")
    // Exactly one "worktree " line means the main checkout has no linked worktrees. Any other
    // count returns the HAS_ACTIVE_CLAIMS code.
    if (listed.lineSequence().count { it.startsWith("worktree ") } != 1) {
      return fail("HAS_ACTIVE_CLAIMS", "exactly one controlled worktree is required; existing others are preserved")
    }
    // An existing registration is found by canonical-file equality with the checkout. Any active
    // claim on it blocks rebinding.
    val preserved = worktrees.list().firstOrNull {
      it.repositoryId == repositoryId && File(it.canonicalPath).canonicalFile == dir &&
        it.status !in setOf(WorktreeStatusDto.ARCHIVED, WorktreeStatusDto.REMOVED)
    }
    if (preserved != null && claims.listForWorktree(preserved.id).any {
        it.status == app.shared.contracts.http.ScopeClaimStatusDto.ACTIVE
      }
    ) return fail("HAS_ACTIVE_CLAIMS", "active worktree claims require bounded recovery")
    // A new registration gets a random UUID id and a null agentRunId. An existing one keeps its
    // id, and both end ACTIVE with base and head set to expectedHead.
    val id = preserved?.id ?: "delivery-worktree-${java.util.UUID.randomUUID()}"
    if (preserved == null) {
      worktrees.insert(
        id = id,
        repositoryId = repositoryId,
        branch = expectedBranch,
        canonicalPath = dir.path,
        baseBranch = expectedHead,
        sessionId = sessionId,
        agentRunId = null,
        retention = WorktreeRetentionDto.MANUAL_ONLY,
      )
    }
    worktrees.updateStatus(id, WorktreeStatusDto.ACTIVE)
    worktrees.recordIdentity(
      id = id,
      branch = expectedBranch,
      baseSha = expectedHead,
      currentHead = expectedHead,
    )
    return Result.Ok(
      CreateWorktreeResponse(
        worktreeId = id,
        canonicalPath = dir.path,
      ),
    )
  }

  /**
   * General creation proceeds in order: the repository is registered, there is no serialized
   * claim, the path exists, the base is clean, the branch is sanitised and free, and the sibling
   * directory is free. It then runs worktree add, persists the record, and broadcasts two events.
   */
  fun create(req: CreateWorktreeRequest): Result<CreateWorktreeResponse> {
    val repo = repositories.find(req.repositoryId)
      ?: return fail("REPOSITORY_NOT_REGISTERED", "repository ${req.repositoryId} is not registered")

    val serialized = claims.activeForRepository(req.repositoryId).any { claim ->
      claim.reason?.startsWith("SERIALIZED_WRITER_TURN:") == true
    }
    if (serialized) {
      return fail(
        "HAS_ACTIVE_CLAIMS",
        "a serialized writer delegation must release before worktree creation",
      )
    }

    val repoDir = File(repo.canonicalPath)
    if (!repoDir.exists()) return fail("NOT_FOUND", "repository path missing on disk")

    // Check dirty base
    val statusOut = runGit(repoDir, "status", "--porcelain")
    // runGit merges stderr into stdout, so any output, including a git error message, returns
    // DIRTY_BASE.
    if (statusOut.isNotBlank()) return fail("DIRTY_BASE", "base worktree is dirty; resolve changes first")

    // Sanitise branch
    val safeBranch = sanitiseBranch(req.branch)
    // The request must already be in sanitised form. For example, "feat x" is rejected with a
    // suggestion of "feat-x".
    if (safeBranch != req.branch) return fail("VALIDATION", "branch name must be sanitised to '$safeBranch'")

    // Check branch collision
    val branchCheck = runGit(repoDir, "rev-parse", "--verify", "--quiet", safeBranch)
    // --verify --quiet prints a SHA only when the name resolves. A tag or commit named like the
    // branch therefore blocks creation too.
    if (branchCheck.isNotBlank()) return fail("BRANCH_EXISTS", "branch '$safeBranch' already exists")

    // Worktree path: ../<repo-name>-wt-<short-id>
    val wtId = "worktree-${UUID.randomUUID()}"
    // The directory is a sibling of the repository, named after the last 8 characters of the id.
    // For example, /src/app with an id ending "567890ab" gives /src/app-wt-567890ab.
    val targetDir = File(repoDir.parentFile, "${repoDir.name}-wt-${wtId.takeLast(8)}")

    // Base branch falls back to the current branch, then HEAD
    val baseBranch = req.baseBranch ?: currentBranch(repoDir) ?: "HEAD"

    // Execute git worktree add
    val gitOut = runGit(repoDir, "worktree", "add", "-b", safeBranch, targetDir.path, baseBranch)
    // Failure is detected only by "fatal" in the merged output, since runGit does not read the
    // exit code.
    if (gitOut.contains("fatal", ignoreCase = true)) {
      return fail("GIT_FAILED", "git worktree add failed: ${gitOut.trim()}")
    }

    // Determine base SHA
    val baseSha = runGit(repoDir, "rev-parse", baseBranch).trim().takeIf { it.isNotBlank() }
    val headSha = runGit(targetDir, "rev-parse", "HEAD").trim().takeIf { it.isNotBlank() }

    // The stored baseBranch is a name or "HEAD" here. The delivery methods store a SHA in this
    // field instead.
    worktrees.insert(
      id = wtId,
      repositoryId = req.repositoryId,
      branch = safeBranch,
      canonicalPath = targetDir.canonicalPath,
      baseBranch = baseBranch,
      sessionId = req.sessionId,
      agentRunId = req.agentRunId,
      retention = req.retention,
    )

    worktrees.updateStatus(wtId, WorktreeStatusDto.ACTIVE)

    // Both events are sent after the record is ACTIVE, with REQUESTED first.
    broadcast(EventType.WORKTREE_REQUESTED, EventPayload.WorktreeRequested(wtId, req.repositoryId, safeBranch))
    broadcast(EventType.WORKTREE_CREATED, EventPayload.WorktreeCreated(wtId, req.repositoryId, safeBranch, targetDir.canonicalPath))

    return Result.Ok(CreateWorktreeResponse(wtId, targetDir.canonicalPath))
  }

  /**
   * Returns NOT_FOUND for an unknown id. Whatever the new status, the event type is
   * WORKTREE_ACTIVE with the status name as payload, and the record is re-read.
   */
  fun updateStatus(id: String, status: WorktreeStatusDto): Result<WorktreeDto> {
    val wt = worktrees.find(id) ?: return fail("NOT_FOUND", "worktree not found")
    worktrees.updateStatus(id, status)
    broadcast(EventType.WORKTREE_ACTIVE, EventPayload.WorktreeStateChanged(id, status.name))
    return Result.Ok(worktrees.find(id)!!)
  }

  /** Refresh dirty state from git. */
  fun refreshDirtyState(id: String): Result<WorktreeDto> {
    // Counts come from porcelain lines: "??" lines are untracked and all others are modified. For
    // example, " M a.kt" and "?? b.txt" give 1 and 1 and dirty true. The result is broadcast and
    // returned but not persisted.
    val wt = worktrees.find(id) ?: return fail("NOT_FOUND", "worktree not found")
    val dir = File(wt.canonicalPath)
    if (!dir.exists()) return fail("NOT_FOUND", "worktree path missing on disk")

    val porcelain = runGit(dir, "status", "--porcelain")
    val untracked = porcelain.lineSequence().count { it.isNotBlank() && it.trim().startsWith("??") }
    val modified = porcelain.lineSequence().count { it.isNotBlank() && !it.trim().startsWith("??") }
    val isDirty = porcelain.isNotBlank()

    broadcast(EventType.WORKTREE_DIRTY,
      EventPayload.WorktreeDirtyStateChanged(id, isDirty, untracked, modified))

    return Result.Ok(wt.copy(dirty = isDirty, untrackedCount = untracked, modifiedCount = modified))
  }

  /** Archive a worktree unless it has active claims. */
  fun archive(id: String, by: String): Result<WorktreeDto> {
    // Any active claim on the worktree blocks archiving. The status passes through ARCHIVING to
    // ARCHIVED.
    val wt = worktrees.find(id) ?: return fail("NOT_FOUND", "worktree not found")
    // Guard: active claims block archive
    val claims = claims.listForWorktree(id).filter { it.status == app.shared.contracts.http.ScopeClaimStatusDto.ACTIVE }
    if (claims.isNotEmpty()) return fail("HAS_ACTIVE_CLAIMS", "worktree has active claims; release them first")

    worktrees.updateStatus(id, WorktreeStatusDto.ARCHIVING)
    // The directory is left on disk.
    worktrees.updateStatus(id, WorktreeStatusDto.ARCHIVED)
    broadcast(EventType.WORKTREE_ARCHIVED, EventPayload.WorktreeArchived(id))
    return Result.Ok(worktrees.find(id)!!)
  }

  /** Remove the worktree directory. */
  fun remove(id: String, by: String): Result<WorktreeDto> {
    // If the directory is already gone, git is skipped and the record is only marked removed.
    // Otherwise the checkout must be clean and git must remove it before the status changes.
    val wt = worktrees.find(id) ?: return fail("NOT_FOUND", "worktree not found")
    val dir = File(wt.canonicalPath)

    val claims = claims.listForWorktree(id).filter { it.status == app.shared.contracts.http.ScopeClaimStatusDto.ACTIVE }
    if (claims.isNotEmpty()) return fail("HAS_ACTIVE_CLAIMS", "worktree has active claims; release them first")

    if (dir.exists()) {
      // Dirty check
      val dirty = runGit(dir, "status", "--porcelain")
      if (dirty.isNotBlank()) return fail("DIRTY_BASE", "worktree is dirty; commit or clean first")

      val repoDir = repositories.find(wt.repositoryId)?.canonicalPath?.let { File(it) }
        ?: return fail("REPOSITORY_NOT_REGISTERED", "repository vanished")
      // --force is used only after the porcelain status was found empty; failure is detected from
      // "fatal" in the output or the directory still being present.
      val removeOut = runGit(repoDir, "worktree", "remove", "--force", dir.path)
      if (removeOut.contains("fatal", ignoreCase = true) || dir.exists()) {
        return fail("GIT_FAILED", "git worktree remove failed: ${removeOut.trim()}")
      }
    }

    worktrees.updateStatus(id, WorktreeStatusDto.REMOVING)
    worktrees.updateStatus(id, WorktreeStatusDto.REMOVED)
    broadcast(EventType.WORKTREE_REMOVAL_REQUESTED, EventPayload.WorktreeStateChanged(id, "REMOVED"))
    return Result.Ok(worktrees.find(id)!!)
  }

  // --- Helpers ---

  private fun currentBranch(repo: File): String? {
    return try {
      val s = runGit(repo, "rev-parse", "--abbrev-ref", "HEAD")
      if (s.isNotEmpty() && s != "HEAD") s else null
    } catch (_: Exception) { null }
  }

  /**
   * Trims the name, turns each disallowed character into '-', collapses repeated slashes, strips
   * leading and trailing '-' and '.', and falls back to "session/unnamed" when blank. For example,
   * " feat: new//ui. " becomes "feat--new/ui".
   */
  private fun sanitiseBranch(branch: String): String =
    branch.trim()
      .replace(Regex("[^A-Za-z0-9._/-]"), "-")
      .replace(Regex("/+"), "/")
      .trim('-', '.').ifBlank { "session/unnamed" }

  @Suppress("SubprocessWithoutInputClosed")
  private fun runGit(workDir: File, vararg args: String): String {
    val pb = ProcessBuilder(listOf("git") + args.toList())
    pb.directory(workDir)
    pb.redirectErrorStream(true)
    val p = pb.start()
    val out = p.inputStream.bufferedReader().use { it.readText() }.trim()
    p.waitFor()
    return out
  }

  /**
   * The timestamp is taken when the event is broadcast.
   */
  private fun broadcast(type: EventType, payload: EventPayload) {
    broadcaster.broadcast(EventEnvelope(type, Clock.System.now(), payload))
  }

  private fun <T> fail(code: String, message: String): Result<T> =
    Result.Failure(code, message)

  /**
   * A non-zero exit throws IllegalArgumentException and a Failure throws IllegalStateException.
   * Output is returned untrimmed (null becomes ""), so the identity checks compare exact bytes.
   */
  private fun selectedGit(shell: ShellExecutionBoundary, dir: File, vararg args: String): String {
    val result = shell.runGit(dir, *args)
    return when (result) {
      is ShellExecutionBoundary.Result.Ok -> {
        require(result.value.exitCode == 0) { "Selected writer Git verification failed" }
        result.value.stdoutRedacted.orEmpty()
      }
      is ShellExecutionBoundary.Result.Failure ->
        throw IllegalStateException("Selected writer Git verification failed: ${result.code}")
    }
  }

  /**
   * Behaves like selectedGit, except its message includes at most 300 characters of redacted
   * stderr.
   */
  private fun canonicalGit(shell: ShellExecutionBoundary, dir: File, vararg args: String): String =
    when (val result = shell.runGit(dir, *args)) {
      is ShellExecutionBoundary.Result.Ok -> {
        require(result.value.exitCode == 0) {
          "Canonical worktree Git operation failed: ${result.value.stderrRedacted.orEmpty().take(300)}"
        }
        result.value.stdoutRedacted.orEmpty()
      }
      is ShellExecutionBoundary.Result.Failure ->
        throw IllegalStateException("Canonical worktree Git operation failed: ${result.code}")
    }

  /**
   * Hashes the UTF-8 bytes and formats each byte as two lowercase hex digits, giving 64
   * characters.
   */
  private fun sha256Hex(text: String): String =
    java.security.MessageDigest.getInstance("SHA-256")
      .digest(text.toByteArray(Charsets.UTF_8))
      .joinToString("") { "%02x".format(it) }

  /**
   * Failure extends Result<Nothing>, so it can be returned wherever any Result<T> is expected.
   */
  sealed class Result<out T> {
    data class Ok<T>(val value: T) : Result<T>()
    data class Failure(val code: String, val message: String) : Result<Nothing>()
  }

  /**
   * fail is passed these same codes as string literals rather than through these constants.
   */
  object Errors {
    const val NOT_FOUND = "NOT_FOUND"
    const val REPOSITORY_NOT_REGISTERED = "REPOSITORY_NOT_REGISTERED"
    const val BRANCH_EXISTS = "BRANCH_EXISTS"
    const val DIRTY_BASE = "DIRTY_BASE"
    const val GIT_FAILED = "GIT_FAILED"
    const val VALIDATION = "VALIDATION"
    const val HAS_ACTIVE_CLAIMS = "HAS_ACTIVE_CLAIMS"
  }
}
