package app.host.session

import app.host.conversation.RealtimeBroadcaster
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.ToolOutputDto
import java.io.File
import kotlinx.datetime.Clock

// This file holds one part of the class GitService: the helpers that turn shell results into
// typed results, broadcast events, and read git output into paths, refs and branch names.
// Members used here, declared in other parts:
//   sealed class Result<out T>
//   companion object Companion { internal fun dirtyPaths(stdout: String): Set<String> }
//   class GitDeliveryBinding { val branch: String }
class GitService(
    private val broadcaster: RealtimeBroadcaster,
) {

    // A missing or non-zero exit code counts as a git failure.
    private fun <T> lift(r: ShellExecutionBoundary.Result<ToolOutputDto>, extract: (ToolOutputDto) -> T): Result<T> = when (r) {
        is ShellExecutionBoundary.Result.Ok -> {
            val out = r.value
            // A null stderr yields a message ending in a bare colon and space rather than the text
            // "null".
            if (out.exitCode == 0) Result.Ok(extract(out)) else Result.Failure("GIT_FAILED", "git exit ${out.exitCode}: ${out.stderrRedacted ?: ""}")
        }

        is ShellExecutionBoundary.Result.Failure -> Result.Failure(r.code, r.message)
    }

    /**
     * A failure's code and message are discarded; use this only where the reason does not matter.
     */
    private fun <T> Result<T>.getOrNull(): T? = when (this) {
        is Result.Ok -> value
        is Result.Failure -> null
    }

    /**
     * Return type is inferred at the call site, letting a single failure feed any Result<T>
     * without naming T.
     */
    private fun <T> fail(code: String, message: String): Result<T> = Result.Failure(code, message)

    /**
     * Each event is stamped with the current wall-clock time when it is sent, not when the git
     * command ran.
     */
    private fun broadcast(type: EventType, payload: EventPayload) = broadcaster.broadcast(
        event = EventEnvelope(
            type = type,
            timestamp = Clock.System.now(),
            payload = payload,
        ),
    )

    /**
     * Null stdout is read as empty text rather than as a failure; callers cannot tell the two
     * apart.
     */
    private fun ToolOutputDto.statusText(): String = stdoutRedacted ?: ""

    /**
     * canonicalPath resolves relative segments and symlinks against the file system, so two
     * spellings of the same directory compare equal; blank output becomes the canonical form of
     * the current working directory.
     */
    private fun ToolOutputDto.commonDirectoryPath(): String = File((stdoutRedacted ?: "").trim()).canonicalPath

    private fun ToolOutputDto.diffText(): String = stdoutRedacted ?: ""

    private fun ToolOutputDto.logText(): String = stdoutRedacted ?: ""

    private fun ToolOutputDto.showText(): String = stdoutRedacted ?: ""

    private fun ToolOutputDto.stagePaths(paths: List<String>): List<String> = paths

    private fun ToolOutputDto.commitExitCode(): Int? = exitCode

    // Output is NUL-separated; blank entries are dropped.
    private fun ToolOutputDto.deliveryCommitLines(): List<String> = (stdoutRedacted ?: "").split('\u0000').filter { it.isNotBlank() }

    private fun ToolOutputDto.deliveryCommitExitCode(): Int? = exitCode

    private fun ToolOutputDto.stagedCommitLine(): String = (stdoutRedacted ?: "").trim()

    private fun ToolOutputDto.stagedCommitValue(): String = (stdoutRedacted ?: "").trim()

    private fun ToolOutputDto.stagedCommit(commit: String): String = commit

    private fun ToolOutputDto.handoffFile(): File = File((stdoutRedacted ?: "").trim())

    private fun ToolOutputDto.handoffUnit(): Unit = Unit

    private fun ToolOutputDto.handoffFirstLine(): String = (stdoutRedacted ?: "").trim()

    private fun ToolOutputDto.handoffUnitAlt(): Unit = Unit

    private fun ToolOutputDto.handoffSecondLine(): String = (stdoutRedacted ?: "").trim()

    private fun ToolOutputDto.handoffThirdLine(): String = (stdoutRedacted ?: "").trim()

    private fun ToolOutputDto.handoffCommit(commit: String): String = commit

    /**
     * Only trailing whitespace is removed here, so any leading indentation in the output survives.
     */
    private fun ToolOutputDto.publishTrimmedEnd(): String = (stdoutRedacted ?: "").trimEnd()

    private fun ToolOutputDto.publishTrimmed(): String = (stdoutRedacted ?: "").trim()

    private fun ToolOutputDto.publishExitCode(): Int? = exitCode

    private fun ToolOutputDto.pushRawOutput(): String = stdoutRedacted ?: ""

    /**
     * Trims only the end, so a trailing newline is dropped but leading characters are kept as
     * printed.
     */
    private fun ToolOutputDto.verifyPublicationCommitText(): String = (stdoutRedacted ?: "").trimEnd()

    private fun ToolOutputDto.remotePublicationHeadText(): String = (stdoutRedacted ?: "").trim()

    /**
     * Keeps only lines ending in a space followed by refs/heads/agentic-workspace-publications, so
     * an exact-name match is required and a ref that merely contains that name in a longer path is
     * dropped.
     */
    private fun ToolOutputDto.publicationRefLines(): List<String> = (stdoutRedacted ?: "").lineSequence().filter { it.endsWith(" refs/heads/agentic-workspace-publications") }.toList()

    private fun ToolOutputDto.verifyDeliveryTreeText(): String = (stdoutRedacted ?: "").trim()

    // Output is NUL-separated; blank entries are dropped.
    private fun ToolOutputDto.verifyDeliveryTreePaths(): Set<String> = (stdoutRedacted ?: "").split('\u0000').filter { it.isNotBlank() }.toSet()

    private fun ToolOutputDto.verifyDeliveryTreeRaw(): String = stdoutRedacted ?: ""

    private fun ToolOutputDto.pushOutputRaw(): String = stdoutRedacted ?: ""

    private fun ToolOutputDto.remoteFeatureHeadText(): String = (stdoutRedacted ?: "").trim()

    private fun ToolOutputDto.fetchCanonicalObjectRaw(): String = stdoutRedacted ?: ""

    private fun ToolOutputDto.canonicalRemoteMainText(): String = (stdoutRedacted ?: "").trim()

    private fun ToolOutputDto.canonicalObjectTypeLine(): String = (stdoutRedacted ?: "").trim()

    private fun ToolOutputDto.canonicalObjectTypeValue(): String = (stdoutRedacted ?: "").trim()

    private fun ToolOutputDto.canonicalReadIdentityRaw(): String = stdoutRedacted ?: ""

    private fun ToolOutputDto.canonicalReadIdentityLine(): String = (stdoutRedacted ?: "").trim()

    private fun ToolOutputDto.canonicalReadIdentityValue(): String = (stdoutRedacted ?: "").trim()

    /**
     * Canonicalized like deliveryBindingFile so that paths taken from separate git calls can be
     * compared directly.
     */
    private fun ToolOutputDto.startDeliveryBranchFile(): File = File((stdoutRedacted ?: "").trim()).canonicalFile

    private fun ToolOutputDto.startDeliveryBranchFor(bound: GitDeliveryBinding): String = bound.branch

    private fun ToolOutputDto.startDeliveryBranchAlt(bound: GitDeliveryBinding): String = bound.branch

    private fun ToolOutputDto.verifyHandoffFilesLine(): String = (stdoutRedacted ?: "").trim()

    /**
     * Unlike the binding and start-branch readers this path is not canonicalized, so it is kept
     * exactly as git printed it apart from trimming.
     */
    private fun ToolOutputDto.verifyHandoffFilesFile(): File = File((stdoutRedacted ?: "").trim())

    /**
     * Passes the untrimmed output, since leading spaces can carry meaning in status-style output
     * parsed by dirtyPaths.
     */
    private fun ToolOutputDto.verifyHandoffFilesDirty(): Set<String> = Companion.dirtyPaths((stdoutRedacted ?: ""))

    private fun ToolOutputDto.deliveryBindingFile(): File = File((stdoutRedacted ?: "").trim()).canonicalFile

    /**
     * Matches by prefix including the trailing space, so only origin's url and pushurl entries
     * survive; other remotes and keys such as remote.origin.fetch are excluded.
     */
    private fun ToolOutputDto.deliveryBindingUrls(): List<String> = (stdoutRedacted ?: "").lineSequence().filter { it.startsWith("remote.origin.url ") || it.startsWith("remote.origin.pushurl ") }.toList()

    private fun ToolOutputDto.currentBranchText(): String = (stdoutRedacted ?: "").trim()

    private fun ToolOutputDto.currentHeadText(): String = (stdoutRedacted ?: "").trim()
}
