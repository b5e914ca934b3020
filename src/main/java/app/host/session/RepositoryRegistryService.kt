package app.host.session

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.RepositoryRegistryRepository
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.RegisterRepositoryRequest
import app.shared.contracts.http.RegisterRepositoryResponse
import app.shared.contracts.http.RepoGitStatusDto
import app.shared.contracts.http.RepositoryDto
import app.shared.contracts.http.UpdateRepositoryRequest

import java.io.File

import kotlinx.datetime.Clock

/**
 * Repository registry domain service.
 *
 * Owns registration, listing, and validation of local repositories.
 * Runs read-only git commands for branch/status discovery.
 * Performs filesystem boundary normalization for validated paths.
 * Redacts credential-bearing remote URLs before persistence.
 * Broadcasts repository registered / updated / removed events.
 * Rejects requested paths that resolve elsewhere than they appear.
 */
class RepositoryRegistryService(
    private val repository: RepositoryRegistryRepository,
    private val broadcaster: RealtimeBroadcaster,
) {

    sealed class Result<out T> {
        data class Ok<T>(val value: T) : Result<T>()
        data class Failure(val code: String, val message: String) : Result<Nothing>()
    }

    object Errors {
        const val NOT_FOUND = "NOT_FOUND"
        const val PATH_TRAVERSAL = "PATH_TRAVERSAL"
        const val SYMLINK_ESCAPE = "SYMLINK_ESCAPE"
        const val NOT_A_DIRECTORY = "NOT_A_DIRECTORY"
        const val ALREADY_REGISTERED = "ALREADY_REGISTERED"
        const val VALIDATION = "VALIDATION"
    }

    fun list(): List<RepositoryDto> = repository.list()

    fun find(id: String): RepositoryDto? = repository.find(id)

    /** Registers a repository, validating the path against the host filesystem. */
    fun register(req: RegisterRepositoryRequest): Result<RegisterRepositoryResponse> {
        val requested = File(req.canonicalPath)
        // Missing paths report the VALIDATION code, not NOT_A_DIRECTORY.
        if (!requested.exists()) return fail("VALIDATION", "path does not exist: ${req.canonicalPath}")
        if (!requested.isDirectory) return fail(Errors.NOT_A_DIRECTORY, "path is not a directory")

        val canonical = requested.canonicalFile
        // Compares the symlink-resolved path with the purely lexical absolute path. Any symlink or
        // ".." in the requested path makes them differ, so such a path is refused even when it
        // points inside the same tree.
        if (canonical.path != File(req.canonicalPath).absoluteFile.normalize().path) {
            return fail(Errors.PATH_TRAVERSAL, "path traversal is not permitted")
        }

        // Duplicate check compares the canonical form, so two spellings that resolve to the same
        // directory count as one registration.
        val existing = repository.list().firstOrNull { it.canonicalPath == canonical.path }
        if (existing != null) return fail(Errors.ALREADY_REGISTERED, "repository already registered as ${existing.id}")

        val redactedRemote = req.remoteUrl?.let { redactRemote(it) }
        val id = repository.register(
            canonicalPath = canonical.path,
            idempotencyKey = canonical.path,
            displayName = req.displayName ?: canonical.name,
            remoteUrl = redactedRemote,
        )

        val branch = currentBranch(canonical)
        val status = gitStatus(canonical)
        if (status != null) repository.recordGitStatus(id, status)

        broadcast(
            EventType.REPOSITORY_REGISTERED,
            EventPayload.RepositoryRegistered(id, canonical.path),
        )
        return Result.Ok(RegisterRepositoryResponse(id))
    }

    fun update(id: String, req: UpdateRepositoryRequest): Result<RepositoryDto> {
        val existing = repository.find(id) ?: return fail(Errors.NOT_FOUND, "repository not found")
        // A null field in the request keeps the stored value. The supplied remote is redacted like
        // it is on registration.
        val updated = existing.copy(
            displayName = req.displayName ?: existing.displayName,
            remoteUrl = req.remoteUrl?.let { redactRemote(it) } ?: existing.remoteUrl,
        )
        repository.update(id, updated.displayName, updated.remoteUrl)
        broadcast(EventType.REPOSITORY_UPDATED, EventPayload.RepositoryUpdated(id))
        return Result.Ok(updated)
    }

    fun remove(id: String): Result<Unit> {
        val existing = repository.find(id) ?: return fail(Errors.NOT_FOUND, "repository not found")
        repository.remove(id)
        // The removal event carries the RepositoryDisabled payload type.
        broadcast(EventType.REPOSITORY_REMOVED, EventPayload.RepositoryDisabled(id))
        return Result.Ok(Unit)
    }

    fun refreshGitStatus(id: String): Result<RepositoryDto> {
        val existing = repository.find(id) ?: return fail(Errors.NOT_FOUND, "repository not found")
        val status = gitStatus(File(existing.canonicalPath))
        if (status != null) repository.recordGitStatus(id, status)
        // A null status replaces the returned status but leaves the recorded one untouched.
        return Result.Ok(existing.copy(gitStatus = status))
    }

    /**
     * Any failure to start or read git yields null instead of failing the registration.
     */
    private fun currentBranch(repo: File): String? = try {
        runGit(repo, "rev-parse", "--abbrev-ref", "HEAD").ifEmpty { null }
    } catch (e: Exception) {
        null
    }

    /** Collects branch, head and working-tree counts; null when git cannot be run. */
    private fun gitStatus(repo: File): RepoGitStatusDto? = try {
        val branch = currentBranch(repo)
        // Before the first commit git exits nonzero here, so the head is null.
        val head = try { runGit(repo, "rev-parse", "HEAD").ifBlank { null } } catch (e: Exception) { null }
        val statusOut = runGit(repo, "status", "--porcelain")
        var untracked = 0
        var modified = 0
        statusOut.lineSequence().filter { it.isNotBlank() }.forEach { line ->
            val code = line.trim()
            // In porcelain output, "??" marks untracked entries. Every other non-blank line,
            // including staged and deleted entries, counts as modified.
            if (code.startsWith("??")) untracked++ else modified++
        }
        RepoGitStatusDto(
            currentBranch = branch,
            headSha = head,
            clean = statusOut.isBlank(),
            untrackedFiles = untracked,
            modifiedFiles = modified,
        )
    } catch (e: Exception) {
        null
    }

    /** Runs git with [args] in [workDir] and returns its trimmed combined output. */
    private fun runGit(workDir: File, vararg args: String): String {
        val process = ProcessBuilder(listOf("git") + args)
            .directory(workDir)
            .redirectErrorStream(true)
            .start()
        // Output is read to end of stream before waitFor, so git cannot block on a full pipe.
        // stderr is merged in; a nonzero exit is raised as an exception instead of returned.
        val output = process.inputStream.bufferedReader().use { it.readText().trim() }
        val exitCode = process.waitFor()
        if (exitCode != 0) throw IllegalStateException("git ${args.firstOrNull()} exited with $exitCode")
        return output
    }

    /** Removes credentials from a remote URL before it is stored. */
    private fun redactRemote(url: String): String {
        val schemeEnd = url.indexOf("://")
        // Without "://" the URL is returned unchanged, so scp-style remotes such as
        // "user@host:repo" keep their user part.
        if (schemeEnd < 0) return url
        val afterScheme = url.substring(schemeEnd + 3)
        val atIndex = afterScheme.lastIndexOf('@')
        return if (atIndex >= 0) url.substring(0, schemeEnd + 3) + afterScheme.substring(atIndex + 1) else url
    }

    private fun broadcast(type: EventType, payload: EventPayload) {
        broadcaster.broadcast(
            EventEnvelope(
                type = type,
                timestamp = Clock.System.now(),
                payload = payload,
            ),
        )
    }

    private fun <T> fail(code: String, message: String): Result<T> =
        Result.Failure(code = code, message = message)
}
