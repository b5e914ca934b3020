/*
 * Confines delivery file paths to one owned root directory and throws DeliveryGate with a blocked
 * state when a path falls outside it. requireOwned checks lexical containment, rejects symbolic
 * links between the path and the root, then compares real locations. sourcePath and
 * preservedCheckoutPath share repositoryPath, which screens the relative string before running
 * both repository and file through requireOwned.
 */
package app.host.delivery

import app.host.session.GitService
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

class ColterPathBoundary(
    private val root: Path = Path.of("/Volumes/Colter Drive/Colter"),
) {
    /**
     * Returns the normalized absolute path rather than the real path, so callers keep the lexical
     * form.
     */
    fun requireOwned(path: Path): Path {
        val absolute = path.toAbsolutePath().normalize()
        val ownedRoot = root.toAbsolutePath().normalize()
        // A missing or symlinked root is reported as external blocking, while later escapes count
        // as internal.
        if (!absolute.startsWith(ownedRoot)
            || !Files.isDirectory(ownedRoot, LinkOption.NOFOLLOW_LINKS)
        ) {
            throw DeliveryGate(
                state = DeliveryState.BLOCKED_EXTERNAL,
                message = "Colter Drive persistence boundary denied",
            )
        }
        // Visits each ancestor from the path up to the root and stops there, so links above the
        // root are not examined.
        var cursor: Path? = absolute
        while (cursor != null) {
            if (Files.isSymbolicLink(cursor)) {
                throw DeliveryGate(
                    state = DeliveryState.BLOCKED_INTERNAL,
                    message = "Symlinked ownership boundary denied",
                )
            }
            if (cursor == ownedRoot) break
            cursor = cursor.parent
        }
        val realRoot = ownedRoot.toRealPath()
        // Walk up to the nearest existing ancestor so its physical location can be checked.
        var existing = absolute
        // The root was shown to exist above, so this loop ends at the root at the latest.
        while (!Files.exists(existing, LinkOption.NOFOLLOW_LINKS)) {
            existing = existing.parent
        }
        // Compares resolved locations, so an ancestor whose real path lies outside the real root
        // is refused even after the lexical check passed.
        if (!existing.toRealPath().startsWith(realRoot)) {
            throw DeliveryGate(
                state = DeliveryState.BLOCKED_INTERNAL,
                message = "Physical path escaped Colter ownership",
            )
        }
        return absolute
    }

    fun sourcePath(
        repository: Path,
        relative: String,
    ): Path = repositoryPath(
        repository = repository,
        relative = relative,
        allowProtectedEngineWorkflow = false,
    )

    internal fun preservedCheckoutPath(
        repository: Path,
        relative: String,
    ): Path = repositoryPath(
        repository = repository,
        relative = relative,
        allowProtectedEngineWorkflow = true,
    )

    private fun repositoryPath(
        repository: Path,
        relative: String,
        allowProtectedEngineWorkflow: Boolean,
    ): Path {
        // For example, "src/../x" fails on "..", "a//b" fails on its empty segment, and
        // ".github/x" fails through the ".git" prefix unless protected workflow paths are allowed.
        if (
            relative.isBlank() ||
            relative.contains('\\') ||
            Path.of(relative).isAbsolute ||
            relative.split('/').any {
                // Empty, dot and git-internal segments are rejected unless they are a preserved workflow path.
                !(
                    it.isNotBlank() &&
                        it != "." &&
                        it != ".." &&
                        (
                            !it.startsWith(".git", ignoreCase = true) ||
                                (
                                    allowProtectedEngineWorkflow &&
                                        GitService.protectedWorkflowPath(relative)
                                )
                            )
                    )
            } ||
            relative.split('/').any {
                // Segments are lowercased, so these checks ignore case; some need a whole-segment
                // match, others match anywhere in the segment.
                val lower = it.lowercase()
                lower in setOf("secrets", "credentials", "nettstay") ||
                    "eroad" in lower ||
                    "sovereign" in lower
            } ||
            relative.lowercase().endsWith(".pem") ||
            relative.lowercase().endsWith(".p12") ||
            relative.substringAfterLast('/').startsWith(".env")
        ) {
            throw DeliveryGate(
                state = DeliveryState.BLOCKED_INTERNAL,
                message = "Source path is outside the bounded delivery scope",
            )
        }
        val repo = requireOwned(repository)
        val resolved = requireOwned(repo.resolve(relative))
        // Keeps the file inside the repository itself, which requireOwned alone does not ensure.
        if (!resolved.startsWith(repo)) {
            throw DeliveryGate(
                state = DeliveryState.BLOCKED_INTERNAL,
                message = "Source traversal denied",
            )
        }
        return resolved
    }
}
