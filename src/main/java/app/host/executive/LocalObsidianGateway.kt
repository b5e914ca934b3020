package app.host.executive

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Local-directory-backed Obsidian gateway.
 *
 * Path allowlist enforcement: only paths under the executive's registered root,
 * the shared roots, or the executive's registered memory scopes are permitted.
 */
class LocalObsidianGateway(
    private val vaultRoot: File,
) : ObsidianGateway {
    private val approvedExecutiveRoots = mutableMapOf<String, String>() // executiveId -> root path
    private val memoryScopeReadPaths = mutableMapOf<String, MutableList<String>>() // executiveId -> read allowlist
    private val memoryScopeWritePaths = mutableMapOf<String, MutableList<String>>() // executiveId -> write allowlist

    init {
        // Create the vault root if it does not exist
        if (!vaultRoot.exists()) {
            vaultRoot.mkdirs()
        }
    }

    /**
     * Register an executive's approved root directory.
     * Must be under `/Executives/`.
     */
    override fun registerExecutiveRoot(
        executiveId: String,
        obsidianRootPath: String,
    ) {
        // Only a leading slash and surrounding whitespace are stripped, so "Executives/CEO" and
        // "/Executives/CEO" register the same root; a later call for the same executive replaces
        // the earlier root.
        val normalizedRoot = obsidianRootPath.trim().removePrefix("/")
        require(normalizedRoot.startsWith("Executives/")) {
            "Executive root must be under /Executives/: $obsidianRootPath"
        }
        approvedExecutiveRoots[executiveId] = normalizedRoot
    }

    /**
     * Register an executive's shared-memory scope (read/write path allowlists).
     */
    override fun registerMemoryScope(
        executiveId: String,
        readPaths: List<String>,
        writePaths: List<String>,
    ) {
        // Repeated calls append rather than replace, so an executive's allowlist only grows across
        // registrations.
        memoryScopeReadPaths.getOrPut(executiveId) { mutableListOf() }.addAll(
            readPaths.map { it.trim().removePrefix("/") },
        )
        memoryScopeWritePaths.getOrPut(executiveId) { mutableListOf() }.addAll(
            writePaths.map { it.trim().removePrefix("/") },
        )
    }

    override fun read(
        executiveId: String,
        path: String,
    ): String? {
        val normalizedPath = resolve(executiveId, path, forWrite = false)
        val file = File(normalizedPath)
        return if (file.exists()) file.readText() else null
    }

    override fun publish(
        executiveId: String,
        path: String,
        content: String,
    ): Boolean {
        val normalizedPath = resolve(executiveId, path, forWrite = true)
        val file = File(normalizedPath)

        // Ensure parent directory exists
        file.parentFile.mkdirs()

        val created = !file.exists()
        val target = file.toPath()
        // The scratch file sits in the target's directory so the rename stays on one file system
        // and readers never see a half-written file.
        val scratch = Files.createTempFile(target.parent, ".colter-obsidian-", ".tmp")
        try {
            Files.writeString(scratch, content)
            try {
                // Without atomic move support the rename falls back to a plain replace, which may
                // expose a partial target briefly.
                Files.move(scratch, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (e: AtomicMoveNotSupportedException) {
                Files.move(scratch, target, StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the scratch path no longer exists, so this only cleans up
            // when writing or moving failed.
            Files.deleteIfExists(scratch)
        }
        // Reports whether the file was absent before the write; a concurrent writer between the
        // check and the move can make this stale.
        return created
    }

    override fun list(
        executiveId: String,
        path: String,
    ): List<String> {
        val normalizedPath = resolve(executiveId, path, forWrite = false)
        val dir = File(normalizedPath)
        return if (dir.exists()) {
            // Returned paths are full paths under the vault root, not vault-relative, and a plain
            // file path yields just that file.
            dir.walkTopDown()
                .filter { it.isFile }
                .map { it.path }
                .toList()
        } else {
            emptyList()
        }
    }

    /**
     * Resolve and validate a path against executive approval and allowlist.
     * Rejects escape segments.
     */
    private fun resolve(
        executiveId: String,
        path: String,
        forWrite: Boolean,
    ): String {
        // Reject path escapes
        val normalized = path.trim().removePrefix("/")
        // Any ".." substring is refused, including harmless names such as "a..b", before the path
        // is joined to the vault root.
        if (normalized.contains("..")) {
            throw ObsidianPathRejectedException("Path $path contains an escape segment and is rejected")
        }

        // Resolve relative to vault root
        val resolved = File(vaultRoot, normalized)

        // Check the path against the executive's allowlist
        if (!isApproved(executiveId, resolved, forWrite)) {
            throw ObsidianPathRejectedException("Path $path is not approved for executive $executiveId")
        }

        return resolved.path
    }

    /**
     * Check if a file path is approved for this executive.
     * Compares normalized path to executive root and approved scopes (allowlist only).
     */
    private fun isApproved(
        executiveId: String,
        file: File,
        forWrite: Boolean,
    ): Boolean {
        val normalizedFile = file.toPath().normalize()
        val normalizedRoot = vaultRoot.toPath().normalize()

        // Must be under vault root
        if (!normalizedFile.startsWith(normalizedRoot)) return false

        // Compare relative paths
        val relativeToRoot =
            normalizedRoot.relativize(
                normalizedFile,
            ).joinToString("/")
        // The vault root itself is never approved, so an empty or "/" path is rejected.
        if (relativeToRoot.isEmpty()) return false

        // Check executive's own root
        val executiveRoot = approvedExecutiveRoots[executiveId]
        // The shared roots are open to every executive for both reads and writes, regardless of
        // its memory scopes.
        val approvedScopes =
            listOfNotNull(
                executiveRoot, // Executives/{id}
                "Architecture", // shared roots
                "Decisions",
                "Risks",
                "Products",
            )

        // Match against approved scopes
        val isExactMatch =
            approvedScopes.any { scope ->
                relativeToRoot == scope || relativeToRoot.startsWith("$scope/")
            }
        if (isExactMatch) return true

        // Write scopes apply to reads and writes
        val writeScopePaths = memoryScopeWritePaths[executiveId] ?: emptyList()
        // A write scope also grants reads, so a path listed only for writing is still readable.
        if (writeScopePaths.any { matches(it, relativeToRoot) }) return true

        // Read scopes apply to reads only
        if (!forWrite) {
            val readScopePaths = memoryScopeReadPaths[executiveId] ?: emptyList()
            if (readScopePaths.any { matches(it, relativeToRoot) }) return true
        }

        return false
    }

    /**
     * Support glob patterns: "CEO*" matches "CEO memos/..."; a trailing "/" on the pattern is ignored.
     */
    private fun matches(
        scopePattern: String,
        relativeToRoot: String,
    ): Boolean {
        val normalizedPattern = scopePattern.removeSuffix("/")
        return if (normalizedPattern.endsWith("*")) {
            val prefix = normalizedPattern.removeSuffix("*")
            // A glob compares raw prefixes with no segment boundary: "CEO*" matches "CEO memos/x"
            // and also "CEOX/y".
            relativeToRoot.startsWith(prefix)
        } else {
            // Requiring "/" after the pattern keeps "Risks" from matching "RisksArchive".
            relativeToRoot == normalizedPattern || relativeToRoot.startsWith("$normalizedPattern/")
        }
    }
}
