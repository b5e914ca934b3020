package app.host.session

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.security.MessageDigest

class GitService(private val shell: ShellExecutionBoundary) {
    private fun verifyHandoffFiles(bound: GitDeliveryBinding): Result<Unit> {
        val handoff = bound.handoff ?: return fail("AUTHORITY_DENIED", "No preserved handoff")
        // The catalogue is checked for shape and limits before any filesystem or git access: at
        // most 4096 files, each at most 256 MiB and 1 GiB in total, and no protected path may
        // overlap the scope.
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
                arrayOf("rev-parse", "--verify", "refs/heads/${handoff.originalBranch}"),
            ),
        ) { it.stdout.trim() }
        if (pinned is Result.Failure) return pinned
        // The branch tip must still be the exact commit captured at handoff.
        if ((pinned as Result.Ok).value != handoff.originalHead) {
            return fail("STATE_CONFLICT", "Preserved incoming feature ref changed")
        }
        val indexPath = lift(
            shell.runGit(
                bound.worktree,
                arrayOf("rev-parse", "--path-format=absolute", "--git-path", "index"),
            ),
        ) { File(it.stdout.trim()) }
        if (indexPath is Result.Failure) return indexPath
        val index = (indexPath as Result.Ok).value
        // The index is hashed whole, so its size is capped at 32,000,000 bytes before reading.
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
            // A path recorded as missing must still not exist, and a dangling symlink counts as
            // existing because links are not followed.
            if (identity.mode == "MISSING") {
                if (Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                    return fail("STATE_CONFLICT", "Protected missing path changed")
                }
            } else {
                // Only the executable bit is compared, so the mode is reduced to the two
                // regular-file modes the catalogue allows.
                val mode = if (file.canExecute()) "100755" else "100644"
                if (!file.isFile || file.length() != identity.sizeBytes || mode != identity.mode ||
                    fileSha256(file) != identity.sha256
                ) {
                    return fail("STATE_CONFLICT", "Unrelated working bytes changed during handoff")
                }
            }
        }
        val dirty = lift(
            shell.runGit(
                bound.worktree,
                arrayOf("--no-optional-locks", "status", "--porcelain=v1", "-z", "--untracked-files=all"),
            ),
        ) { dirtyPaths(it.stdout) }
        if (dirty is Result.Failure) return dirty
        val paths = (dirty as Result.Ok).value
        // Every dirty path must be either inside the bound scope or one of the protected files
        // recorded at handoff; any other change counts as unowned.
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
        // Walks upward from the target and stops once it leaves the worktree, so symlinks above
        // the root are not checked.
        while (current != null && current.startsWith(root)) {
            if (Files.isSymbolicLink(current)) return true
            current = current.parent
        }
        return false
    }

    companion object {
        internal fun protectedWorkflowPath(path: String): Boolean =
            path.matches(Regex("""\.github/workflows/[A-Za-z0-9_.-]+\.ya?ml"""))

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
            // Trailing NUL terminators produce empty pieces, which are dropped.
            val entries = status.split('\u0000').filter { it.isNotEmpty() }
            val paths = mutableSetOf<String>()
            var index = 0
            while (index < entries.size) {
                val entry = entries[index++]
                // Each record is two status letters, a space, then the path, so the path starts at
                // offset 3; anything shorter or differently shaped is rejected rather than guessed
                // at.
                require(entry.length >= 4 && entry[2] == ' ') { "Malformed exact working-tree status" }
                paths += entry.substring(3)
                // In -z porcelain output a rename or copy record is followed by a separate
                // NUL-terminated entry holding the other path, so both are collected and the
                // cursor skips past it.
                if (entry.take(2).any { it == 'R' || it == 'C' }) {
                    require(index < entries.size) { "Renamed working-tree status is incomplete" }
                    paths += entries[index++]
                }
            }
            return paths
        }
    }
}
