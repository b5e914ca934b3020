package app.host.mentalthinking

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Validates and resolves file references for the Mental Thinking context provider.
 *
 * Path operations go through this service to prevent directory traversal.
 * File references are always relative to a validated root directory.
 */
class PathSecurityService {

    sealed class ValidatedRoot {
        data class Ok(val root: Path) : ValidatedRoot()
        data class Failure(val code: String, val message: String) : ValidatedRoot()
    }

    sealed class PathSecurityResult {
        data class Ok(val path: Path) : PathSecurityResult()
        data class Failure(val code: String, val message: String) : PathSecurityResult()
    }

    /**
     * Validate and normalize [rootDir]. Returns the absolute, normalized path
     * or a failure. The root must exist as a directory.
     */
    fun validateRoot(rootDir: String): ValidatedRoot {
        if (rootDir.isBlank()) {
            return ValidatedRoot.Failure("VALIDATION", "rootDir is required")
        }
        // Paths.get throws InvalidPathException on characters the platform cannot represent; that
        // is turned into a VALIDATION failure instead of propagating.
        val runCatching = runCatching { Paths.get(rootDir) }
        val raw = runCatching.getOrElse { e ->
            return ValidatedRoot.Failure("VALIDATION", "invalid path: ${e.message}")
        }
        // Normalizing first removes "." and ".." segments so the stored root compares cleanly
        // against resolved paths later.
        val normalized = raw.normalize()
        // Relative roots are resolved against the working directory
        val absolute: Path = if (normalized.isAbsolute) normalized
        else Paths.get(System.getProperty("user.dir")).resolve(normalized).normalize()
        // A missing path or a regular file both fail here; symbolic links are followed by
        // Files.isDirectory.
        if (!Files.isDirectory(absolute)) {
            return ValidatedRoot.Failure("PATH_NOT_FOUND", "root is not an existing directory: $absolute")
        }
        return ValidatedRoot.Ok(absolute)
    }

    /**
     * Resolve [fileRef] relative to [root]. The result must be inside
     * [root]; any escape attempt (e.g. `../../../etc/passwd`) is rejected.
     *
     * Rules:
     * - [fileRef] must be a relative path.
     * - The normalized resolved path must start with [root].
     */
    fun resolveInside(root: Path, fileRef: String?): PathSecurityResult {
        if (fileRef.isNullOrBlank()) {
            return PathSecurityResult.Failure("VALIDATION", "fileRef is required")
        }
        val runCatching = runCatching { Paths.get(fileRef) }
        val relative = runCatching.getOrElse { e ->
            return PathSecurityResult.Failure("VALIDATION", "invalid fileRef: ${e.message}")
        }
        // An absolute fileRef would replace root entirely in resolve, so it is rejected before
        // resolving.
        if (relative.isAbsolute) {
            return PathSecurityResult.Failure("PATH_ESCAPE", "absolute paths are not permitted")
        }
        // Normalizing after resolve collapses ".." segments, so "a/../../x" becomes a path outside
        // root and is then caught by the prefix check below.
        val resolved = root.resolve(relative).normalize()
        // Path.startsWith compares whole name elements, not characters, so a sibling such as
        // "/data/rootX" does not pass as inside "/data/root". The check relies on root already
        // being absolute and normalized, as validateRoot returns it.
        if (!resolved.startsWith(root)) {
            return PathSecurityResult.Failure("PATH_ESCAPE", "fileRef escapes the configured root")
        }
        return PathSecurityResult.Ok(resolved)
    }
}
