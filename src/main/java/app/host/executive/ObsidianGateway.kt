package app.host.executive

/**
 * Narrow Obsidian vault interface used by the host for approved reads and writes.
 *
 * All Obsidian operations are brokered through this gateway with path allowlisting.
 */
interface ObsidianGateway {
    /**
     * Read a file from the approved shared-memory scope.
     *
     * @param path Path relative to vault root, must be within approved scope.
     * @return File contents as UTF-8 string, or null if not found.
     */
    fun read(
        executiveId: String,
        path: String,
    ): String?

    /**
     * Publish (create or update) a file within the approved shared-memory scope.
     *
     * @param path Path relative to vault root, must be within approved write scope.
     * @param content File contents as UTF-8 string.
     * @return True if newly created, false if updated.
     */
    fun publish(
        executiveId: String,
        path: String,
        content: String,
    ): Boolean

    /**
     * List files within the approved shared-memory scope.
     *
     * @param path Path relative to vault root.
     * @return List of file paths under the given path (e.g., all files in a subdirectory).
     */
    fun list(
        executiveId: String,
        path: String,
    ): List<String>

    /**
     * Register an executive's approved root directory.
     *
     * @param executiveId Stable executive identifier.
     * @param obsidianRootPath Path to executive's vault root (e.g., `/Executives/CEO`).
     */
    fun registerExecutiveRoot(
        executiveId: String,
        obsidianRootPath: String,
    )

    /**
     * Register an executive's shared-memory scope paths.
     *
     * @param executiveId Stable executive identifier.
     * @param readPaths Allowlisted paths/patterns for reads (globs supported).
     * @param writePaths Allowlisted paths/patterns for writes (globs supported).
     */
    fun registerMemoryScope(
        executiveId: String,
        readPaths: List<String>,
        writePaths: List<String>,
    )
}
