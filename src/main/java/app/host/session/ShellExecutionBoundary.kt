/*
 * Runs external commands as argument lists through ProcessBuilder, never through a shell, and
 * reports each run as a Result holding either a ToolOutputDto or an error code from Errors. Each
 * run-style helper ends in runInternal. It validates the command, timeout, workdir and
 * shell-expansion patterns, builds the child environment from a small host allowlist plus caller
 * entries, then polls the process against one deadline while two daemon threads capture stdout and
 * stderr under a shared byte cap. Every early exit after spawn goes through terminate, which kills
 * the process tree and throws TerminationUnconfirmed when the exit cannot be observed. The Git
 * helpers add fixed flags, environment overrides, macOS sandbox profiles and update-ref
 * transactions, and several of their preconditions throw IllegalArgumentException instead of
 * returning a Failure.
 */
package app.host.session

import app.host.conversation.RealtimeBroadcaster
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.ToolOutputDto
import kotlinx.datetime.Clock
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The HOST command-execution boundary. Validates every
 * command before spawn: bounded timeout, non-empty argv, and exact
 * child environments. Executes commands with workdir isolation, bounded
 * output, owned-process cleanup, and output redaction.
 */
class ShellExecutionBoundary(private val broadcaster: RealtimeBroadcaster) {

    /**
     * The cap applies to each stream separately, so a run can retain up to 2 MiB of stdout and 2
     * MiB of stderr.
     */
    companion object {
        /** Upper bound on captured stdout/stderr (bytes). */
        private const val MAX_OUTPUT_BYTES = 2 * 1024 * 1024
    }

    // ── validation ──────────────────────────────────────────────────

    sealed class Result<out T> {
        /**
         * Returned only when the process exited on its own within the deadline and under the
         * output cap, whatever its exit code.
         */
        data class Ok<out T>(val value: T) : Result<T>()
        /**
         * The code is always one of the Errors constants, and the message never includes captured
         * output.
         */
        data class Failure(val code: String, val message: String) : Result<Nothing>()
    }

    /** Closed error-code vocabulary. */
    object Errors {
        /**
         * Used for an empty command, oversized stdin input, an out-of-range timeout, or a HEAD
         * that no longer names the expected branch.
         */
        const val VALIDATION = "VALIDATION"
        const val SHELL_EXPANSION = "SHELL_EXPANSION"
        const val WORKDIR_MISSING = "WORKDIR_MISSING"
        /**
         * Produced either by the polling loop hitting the deadline or by a reader future not
         * finishing before the same deadline.
         */
        const val TIMED_OUT = "TIMED_OUT"
        const val EXECUTION_FAILED = "EXECUTION_FAILED"
        /**
         * Reported even when the process exits normally, as long as either reader saw bytes past
         * the cap.
         */
        const val OUTPUT_LIMIT = "OUTPUT_LIMIT"
    }

    // ── fixed subprocess environment ──────────────────────────────────
    private val envAllowlist = setOf("PATH", "HOME", "LANG", "LC_ALL", "TERM")

    // ── shell-expansion guard ─────────────────────────────────
    // Any argument containing $(, ${...@P}, ${!...}, eval(, or backtick
    // substitution is rejected before any process is created.
    private val forbiddenShellPatterns = listOf(
        Regex("""\$\{[^}]+@P\}"""),       // bash @P (prompt expansion)
        Regex("""\$\{![^}]+\}"""),        // indirection ${!var}
        Regex("""\beval\s*\("""),         // eval(
        Regex("""`[^`]+`"""),             // backtick substitution
        Regex("""\$\([^)]+\)"""),         // $(...)
        Regex("""\$\("""),                // bare $( ... )
    )

    // ── argv-only run (Java ProcessBuilder, no shell) ───────────────

    fun run(
        workDir: File,
        command: List<String>,
        timeoutMs: Long = 30_000
    ): Result<ToolOutputDto> =
        runInternal(workDir, command, timeoutMs, emptyMap())

    /**
     * Runs git status for a worktree inside a macOS sandbox that denies everything except reads of
     * the repository, system libraries and the Git toolchain, and execution of that single git
     * binary.
     */
    internal fun runReadOnlyGitStatus(
        workDir: File,
        commonGitDirectory: File,
        timeoutMs: Long
    ): Result<ToolOutputDto> {
        // This check returns a Failure, while the absolute-path check below throws, so callers see
        // two different outcomes for an unusable setup.
        if (!System.getProperty("os.name").startsWith("Mac")) {
            return fail(Errors.EXECUTION_FAILED, "Read-only instruction process isolation currently requires macOS")
        }
        // The first of the two fixed paths that is executable wins, and a git found on PATH is
        // never used here.
        val git = listOf("/Applications/Xcode.app/Contents/Developer/usr/bin/git", "/Library/Developer/CommandLineTools/usr/bin/git")
            .firstOrNull { File(it).canExecute() }
            ?: return fail(Errors.EXECUTION_FAILED, "A trusted system Git executable is required")
        // The sandbox rules name paths literally, so a relative path would not match the subpath
        // or literal rules.
        require(workDir.isAbsolute && commonGitDirectory.isAbsolute) { "Verified absolute Git paths are required" }
        // The last entry is the git binary's grandparent, so for a git under usr/bin the whole
        // toolchain directory (libexec, share) is readable.
        val readRoots = listOf(
            workDir.absolutePath, commonGitDirectory.absolutePath, "/System/Library", "/usr/lib",
            "/usr/share", "/Library/Apple/System/Library", "/private/var/db/dyld",
            File(git).parentFile.parentFile.absolutePath
        )
        // These are allowed as exact files only, not as directory trees, so "/" grants a read of
        // the root entry but not of its contents.
        val readFiles = listOf("/", "/dev/null", "/dev/random", "/dev/urandom", "/private/etc/localtime")
        // Every ancestor of each path gets metadata access so path lookups can walk down to it;
        // for "/usr/lib" this adds "/usr" and "/", with duplicates removed.
        val metadataPaths = (readRoots + readFiles).flatMap { path ->
            generateSequence(File(path).parentFile) { it.parentFile }.map { it.absolutePath }
        }.distinct()
        // The profile text is passed inline with -p; every path goes through quote so a path
        // containing quotes or backslashes stays a single string literal.
        val policy = buildString {
            append("(version 1)(deny default)\n")
            // This form is left open on purpose and is closed at the end of the next line, which
            // appends the literal file rules to the same allow.
            append("(allow file-read* ${readRoots.joinToString(" ") { "(subpath ${quote(it)})" }}\n")
            append("  ${readFiles.joinToString(" ") { "(literal ${quote(it)})" }})\n")
            append("(allow file-read-metadata ${metadataPaths.joinToString(" ") { "(literal ${quote(it)})" }})\n")
            // The only writable target is /dev/null, which the hooksPath and config overrides
            // point at.
            append("(allow file-write* (literal \"/dev/null\"))(allow sysctl-read)\n")
            append("(allow process-exec (literal ${quote(git)}))\n")
        }
        // The flags turn off the pager, optional index locks, the fsmonitor and hooks, so status
        // neither writes to the repository nor starts any helper the sandbox would block.
        val commandArguments = listOf(
            "/usr/bin/sandbox-exec", "-p", policy, git, "--no-pager", "--no-optional-locks",
            "-c", "core.fsmonitor=false", "-c", "core.hooksPath=/dev/null",
            "status", "--porcelain=v1", "--untracked-files=normal", "--ignore-submodules=all"
        )
        // These overlay the allowlisted host variables, so system and global Git config are
        // ignored and no prompt or lazy fetch can block the run until timeout.
        val gitEnvironment = mapOf(
            "GIT_CONFIG_NOSYSTEM" to "1",
            "GIT_CONFIG_SYSTEM" to "/dev/null",
            "GIT_CONFIG_GLOBAL" to "/dev/null",
            "GIT_TERMINAL_PROMPT" to "0",
            "GIT_NO_LAZY_FETCH" to "1"
        )
        // The sandbox-exec argv also passes the shell-expansion guard in runInternal, so a profile
        // string matching a forbidden pattern would be rejected.
        return runInternal(workDir, commandArguments, timeoutMs, gitEnvironment)
    }

    /**
     * Runs a Git command with the credential injected only through GIT_CONFIG_* environment pairs,
     * so it never appears in argv or a config file, and with its redaction values scrubbed from
     * the output.
     */
    internal fun runAuthenticatedGit(
        workDir: File,
        command: List<String>,
        credential: GitService.GitDeliveryCredential,
        timeoutMs: Long = 60_000
    ): Result<ToolOutputDto> {
        // A violation throws IllegalArgumentException instead of returning a Failure.
        require(command.firstOrNull() == "git") { "A Git credential lease cannot execute another tool" }
        // GIT_CONFIG_COUNT must equal the number of KEY/VALUE pairs (indices 0 to 6). The empty
        // values for credential.helper and http.extraHeader clear any earlier entries, so only the
        // URL-scoped headers below send the credential.
        return runInternal(workDir, command, timeoutMs, mapOf(
            "GIT_CONFIG_NOSYSTEM" to "1",
            "GIT_CONFIG_GLOBAL" to "/dev/null",
            "GIT_CONFIG_SYSTEM" to "/dev/null",
            "GIT_TERMINAL_PROMPT" to "0",
            "GIT_CONFIG_COUNT" to "7",
            "GIT_CONFIG_KEY_0" to "credential.helper",
            "GIT_CONFIG_VALUE_0" to "",
            "GIT_CONFIG_KEY_1" to "http.extraHeader",
            "GIT_CONFIG_VALUE_1" to "",
            "GIT_CONFIG_KEY_2" to "http.https://github.com/example-org/example-repo.git.extraHeader",
            "GIT_CONFIG_VALUE_2" to credential.authorizationHeader(),
            "GIT_CONFIG_KEY_3" to "http.followRedirects",
            "GIT_CONFIG_VALUE_3" to "false",
            "GIT_CONFIG_KEY_4" to "http.https://github.com/example-org/example-repo.extraHeader",
            "GIT_CONFIG_VALUE_4" to credential.authorizationHeader(),
            "GIT_CONFIG_KEY_5" to "http.sslVerify",
            "GIT_CONFIG_VALUE_5" to "true",
            "GIT_CONFIG_KEY_6" to "protocol.ext.allow",
            "GIT_CONFIG_VALUE_6" to "never"
        ), credential.redactionValues())
    }

    /**
     * Points HOME, TMPDIR and the JVM temp directory at the given directory; these replace the
     * host HOME copied from the allowlist, because caller entries are applied after it.
     */
    internal fun runControlledDeliveryTest(
        workDir: File,
        command: List<String>,
        temporaryDirectory: File,
        timeoutMs: Long
    ): Result<ToolOutputDto> = runInternal(workDir, command, timeoutMs, mapOf(
        "HOME" to temporaryDirectory.path,
        "TMPDIR" to temporaryDirectory.path,
        "JAVA_TOOL_OPTIONS" to "-Djava.io.tmpdir=\"${temporaryDirectory.path}\""
    ))

    /**
     * Runs a sandbox-exec command that uses a profile file with a caller-built environment. Each
     * key must come from the fixed set, and any breach throws instead of returning a Failure.
     */
    internal fun runControlledWriterCheck(
        workDir: File,
        command: List<String>,
        environment: Map<String, String>,
        timeoutMs: Long
    ): Result<ToolOutputDto> {
        // Only the first two arguments are checked; the profile path and the sandboxed command
        // that follow are taken as given.
        require(command.take(2) == listOf("/usr/bin/sandbox-exec", "-f"))
        require(environment.keys.all { it in setOf(
            "PATH", "HOME", "TMPDIR", "JAVA_HOME", "JAVA_TOOL_OPTIONS", "GRADLE_USER_HOME",
            "KONAN_DATA_DIR", "ANDROID_HOME", "ANDROID_SDK_ROOT", "DEVELOPER_DIR",
            "GIT_CONFIG_GLOBAL", "GIT_CONFIG_SYSTEM", "GIT_CONFIG_NOSYSTEM", "GIT_TERMINAL_PROMPT",
            "NPM_CONFIG_CACHE", "NPM_CONFIG_USERCONFIG", "NPM_CONFIG_GLOBALCONFIG",
            "NPM_CONFIG_UPDATE_NOTIFIER", "OPENSSL_CONF"
        ) })
        // A missing key passes, so the child never gets OPENSSL_CONF from the host, because the
        // allowlist does not include it.
        require(environment["OPENSSL_CONF"] == null || environment["OPENSSL_CONF"] == "/dev/null") {
            "Controlled writer checks cannot load external OpenSSL configuration"
        }
        // The five allowlisted host variables still come first, so LANG, LC_ALL and TERM reach the
        // child even though they are absent from the key set above.
        return runInternal(workDir, command, timeoutMs, environment)
    }

    /** Run a test body while a same-parent sleep canary is owned and live. */
    internal fun <T> withDeliveryProcessCanary(workDir: File, action: (Long) -> T): T {
        // The canary runs /bin/sleep inside workDir, so a missing directory would make start fail
        // instead of the action running.
        require(System.getProperty("os.name").startsWith("Mac") && workDir.isDirectory)
        // With an emptied environment, the 30-second sleep is the longest the canary can outlive
        // its owner if terminate fails.
        val canary = ProcessBuilder("/bin/sleep", "30").directory(workDir).also { it.environment().clear() }.start()
        try {
            // The action gets only the PID, so ownership and cleanup stay here whether it returns
            // or throws.
            return action(canary.pid())
        } finally {
            // This can throw TerminationUnconfirmed, which then replaces any exception from the
            // action.
            terminate(canary)
            // Wait with a cleared interrupt flag, then restore it.
            val interrupted = Thread.interrupted()
            // Clearing the flag first stops waitFor from throwing InterruptedException at once
            // when the caller was already interrupted.
            try {
                // A failed wait throws IllegalStateException.
                check(canary.waitFor(5L, TimeUnit.SECONDS)) { "Owned process canary did not terminate" }
            } finally {
                if (interrupted) Thread.currentThread().interrupt()
            }
        }
    }

    /**
     * Shared engine for every run helper. It checks its input in a fixed order, spawns, captures
     * output under one deadline, and returns output with secrets redacted.
     */
    private fun runInternal(
        workDir: File,
        command: List<String>,
        timeoutMs: Long,
        trustedEnvironment: Map<String, String>,
        exactSecrets: List<String> = emptyList(),
        trustedInput: String? = null
    ): Result<ToolOutputDto> {
        // The order matters for error codes: an empty command reports VALIDATION even when the
        // workdir is also missing.
        if (command.isEmpty()) return fail(Errors.VALIDATION, "command must not be empty")
        if (trustedInput != null) {
            // The bound is in UTF-8 bytes, not characters, so 1,000 two-byte characters (2,000
            // bytes) pass but 1,025 (2,050 bytes) fail.
            if (trustedInput.toByteArray(Charsets.UTF_8).size > 2048) {
                return fail(Errors.VALIDATION, "trusted Git reference input exceeded its bound")
            }
        }
        // Valid range is 1 ms to 3,600,000 ms (one hour); zero, negatives and anything longer fail
        // before spawn.
        if (timeoutMs !in 1L..3_600_000L) {
            return fail(Errors.VALIDATION, "timeout is outside the bounded range")
        }

        // Workdir existence
        if (!workDir.exists()) {
            // Only existence is checked here; a file in place of a directory fails later at start
            // as EXECUTION_FAILED.
            return fail(Errors.WORKDIR_MISSING, "workdir ${workDir.path} does not exist")
        }

        // Shell-expansion guard
        for (arg in command) {
            // Every argument is checked against every pattern, including argv[0], so one hit
            // anywhere rejects the whole command before a process exists.
            for (pattern in forbiddenShellPatterns) {
                if (pattern.containsMatchIn(arg)) {
                    return fail(Errors.SHELL_EXPANSION, "argument contains a forbidden shell-expansion pattern")
                }
            }
        }

        // Build ProcessBuilder — pure Java, no shell
        val pb = ProcessBuilder(command)
        pb.directory(workDir)
        pb.redirectErrorStream(false)
        // The child never inherits the host environment as a whole: only allowlisted keys that are
        // set are copied, then caller entries override them.
        val currentEnv = System.getenv()
        pb.environment().clear()
        for (key in envAllowlist) {
            val v = currentEnv[key] ?: continue
            pb.environment()[key] = v
        }
        pb.environment().putAll(trustedEnvironment)

        val proc = try {
            pb.start()
        } catch (e: IOException) {
            // The IOException is dropped, so the Failure does not reveal paths or OS error text.
            return fail(Errors.EXECUTION_FAILED, "failed to start process")
        }

        // Shared by both readers, so going over the cap on either stream stops the whole run.
        val exceeded = AtomicBoolean(false)
        // Daemon threads keep a blocked reader from holding the JVM open after shutdownNow.
        val readers = Executors.newFixedThreadPool(2) { task ->
            Thread(task, "colter-command-output").apply { isDaemon = true }
        }
        // One absolute deadline covers waiting for exit and collecting both streams, so a 1,000 ms
        // timeout bounds the whole run, not each phase.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        // Readers start before stdin is written, so a child that fills its output pipe while
        // reading input cannot deadlock the write.
        val stdout = readers.submit<String> { capture(proc.inputStream, exceeded) }
        val stderr = readers.submit<String> { capture(proc.errorStream, exceeded) }
        val stdoutText: String
        val stderrText: String

        try {
            if (trustedInput != null) {
                try {
                    // use closes stdin after writing, which signals end of input to commands such
                    // as update-ref --stdin.
                    proc.outputStream.use { it.write(trustedInput.toByteArray(Charsets.UTF_8)) }
                } catch (failure: IOException) {
                    // This path leaves through the finally block, which cancels both readers.
                    terminate(proc); return fail(Errors.EXECUTION_FAILED, "trusted Git reference transaction input failed")
                }
            }
            while (proc.isAlive) {
                if (exceeded.get()) {
                    terminate(proc)
                    return fail(Errors.OUTPUT_LIMIT, "command output exceeded the bounded capture limit")
                }
                val remaining = deadline - System.nanoTime()
                if (remaining <= 0L) {
                    terminate(proc)
                    return fail(Errors.TIMED_OUT, "command timed out after ${timeoutMs}ms")
                }
                // Each wait is at most 100 ms so the output cap is checked often; with 250 ms left
                // it waits 100 ms, with 0.5 ms left toMillis gives 0, which becomes 1.
                proc.waitFor(
                    minOf(TimeUnit.NANOSECONDS.toMillis(remaining).coerceAtLeast(1L), 100L),
                    TimeUnit.MILLISECONDS
                )
            }
            // Once the deadline has passed, the wait becomes 1 ns, so a reader still draining
            // output raises TimeoutException and the run reports TIMED_OUT.
            stdoutText = stdout.get((deadline - System.nanoTime()).coerceAtLeast(1L), TimeUnit.NANOSECONDS)
            stderrText = stderr.get((deadline - System.nanoTime()).coerceAtLeast(1L), TimeUnit.NANOSECONDS)
            // Checked again after exit, because a reader may hit the cap after the process has
            // already finished.
            if (exceeded.get()) {
                return fail(Errors.OUTPUT_LIMIT, "command output exceeded the bounded capture limit")
            }
        } catch (e: TimeoutException) {
            // The process may already have exited here, but terminate still destroys any
            // descendants that were recorded.
            terminate(proc)
            return fail(Errors.TIMED_OUT, "command output exceeded the execution deadline")
        } catch (e: ExecutionException) {
            terminate(proc)
            return fail(Errors.EXECUTION_FAILED, "command output capture failed")
        } catch (failure: InterruptedException) {
            // The interrupt is restored and rethrown, not turned into a Result, so callers can
            // still see the cancellation.
            terminate(proc)
            Thread.currentThread().interrupt()
            throw failure
        } finally {
            // Runs on every path, including success, so no reader thread or pool outlives the
            // call.
            stdout.cancel(true)
            stderr.cancel(true)
            readers.shutdownNow()
        }

        // Safe to read here because the polling loop only ends once the process is no longer
        // alive.
        val exitCode = proc.exitValue()

        // Redact the complete plaintext secret first, then apply pattern fallbacks.
        val sanitizedOut = redactSecrets(exactSecrets.fold(stdoutText) { text, secret -> text.replace(secret, "***REDACTED***") })
        val sanitizedErr = redactSecrets(exactSecrets.fold(stderrText) { text, secret -> text.replace(secret, "***REDACTED***") })

        return Result.Ok(ToolOutputDto(
            exitCode = exitCode,
            stdoutRedacted = sanitizedOut,
            stderrRedacted = sanitizedErr,
            filesProduced = emptyList(),
        ))
    }

    /**
     * Reads the stream to end of input, always draining it so the child never blocks on a full
     * pipe, but keeps at most MAX_OUTPUT_BYTES.
     */
    private fun capture(stream: InputStream, exceeded: AtomicBoolean): String =
        stream.use { input ->
            val retained = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // Never negative, because writes are clipped to the remaining space.
                val space = MAX_OUTPUT_BYTES - retained.size()
                // With 100 bytes of space left and an 8,192-byte read, 100 bytes are kept and the
                // next line sets the flag.
                if (space > 0) retained.write(buffer, 0, minOf(read, space))
                if (read > space) exceeded.set(true)
            }
            // Bytes are cut at the cap without regard to UTF-8 boundaries, so a clipped multi-byte
            // character decodes as a replacement character.
            retained.toString(Charsets.UTF_8)
        }

    /**
     * Force-kills a process tree and blocks until its exit is confirmed, or throws
     * TerminationUnconfirmed.
     */
    private fun terminate(process: Process) {
        // Descendants are listed before the parent is killed, because once it dies they are
        // reparented and no longer appear among its descendants.
        val descendants = process.descendants().use { stream -> stream.toList() }
        // The interrupt flag is cleared so the waits below can block, then restored in finally
        // whatever the outcome.
        val interrupted = Thread.interrupted()
        try {
            for (descendant in descendants) descendant.destroyForcibly()
            process.destroyForcibly()
            // Each wait allows up to 5 seconds, so with several living descendants the total wait
            // can exceed 5 seconds.
            if (!process.waitFor(5L, TimeUnit.SECONDS)) throw TerminationUnconfirmed()
            for (descendant in descendants) {
                if (descendant.isAlive) descendant.onExit().get(5L, TimeUnit.SECONDS)
            }
        } catch (failure: InterruptedException) {
            // The flag is restored at once as well as in finally, because this branch replaces the
            // interruption with an IOException.
            Thread.currentThread().interrupt()
            throw TerminationUnconfirmed(failure)
        } catch (failure: TimeoutException) {
            throw TerminationUnconfirmed(failure)
        } catch (failure: ExecutionException) {
            throw TerminationUnconfirmed(failure)
        } finally {
            if (interrupted) Thread.currentThread().interrupt()
        }
    }

    /** Owned-process cleanup could not be independently confirmed. */
    class TerminationUnconfirmed(cause: Throwable? = null) :
        IOException("Owned command termination was not confirmed", cause)

    // ── convenience wrappers ─────────────────────────────────────────

    fun runGit(workDir: File, vararg args: String): Result<ToolOutputDto> =
        run(workDir, listOf("git", "--no-pager") + args)

    /**
     * Moves a feature branch from expected to commit, only while HEAD still points at that branch
     * and the ref still holds expected.
     */
    internal fun advanceDeliveryBranch(
        workDir: File,
        branch: String,
        expected: String,
        commit: String
    ): Result<ToolOutputDto> {
        /**
         * The regex needs an alphanumeric first character and 1 to 180 more, so "a" fails,
         * "feature/x-1" passes, and "main" or "master" are always refused.
         */
        require(branch !in setOf("main", "master") && Regex("[A-Za-z0-9][A-Za-z0-9._/-]{1,180}").matches(branch))
        /**
         * Only full 40-character lowercase hex object names pass, so abbreviations or uppercase
         * hex throw.
         */
        require(Regex("[0-9a-f]{40}").matches(expected) && Regex("[0-9a-f]{40}").matches(commit))
        val reference = "refs/heads/$branch"
        /**
         * A detached HEAD makes symbolic-ref exit non-zero, which reports the same VALIDATION
         * failure as a HEAD naming another branch.
         */
        return when (val head = runGit(workDir, "symbolic-ref", "--quiet", "HEAD")) {
            is Result.Failure -> head
            is Result.Ok -> if (
                head.value.exitCode != 0 ||
                head.value.stdoutRedacted?.trim() != reference
            ) fail(Errors.VALIDATION, "symbolic HEAD no longer names the bound feature branch")
            else runInternal(workDir, listOf("git", "--no-pager", "-c",
                "core.hooksPath=/dev/null", "update-ref", "--no-deref", "--stdin"),
                timeoutMs = 30_000, trustedEnvironment = emptyMap(), trustedInput =
                    "start\nupdate $reference $commit $expected\nprepare\ncommit\n")
        }
    }

    /**
     * In one transaction, creates a new branch at base and repoints HEAD to it, checked against
     * priorHead.
     */
    internal fun handoffDeliveryBranch(
        workDir: File,
        priorBranch: String,
        priorHead: String,
        branch: String,
        base: String
    ): Result<ToolOutputDto> {
        // Both names must pass the same branch rule as advanceDeliveryBranch and must differ from
        // each other.
        require(listOf(priorBranch, branch).all {
            it !in setOf("main", "master") && Regex("[A-Za-z0-9][A-Za-z0-9._/-]{1,180}").matches(it)
        } && priorBranch != branch)
        // Both values are checked as 40-character lowercase hex before being inserted into the
        // transaction text.
        require(listOf(priorHead, base).all { Regex("[0-9a-f]{40}").matches(it) })
        // create fails if the branch already exists, and prepare/commit applies both updates
        // together or neither.
        val input =
            "start\n" +
            "create refs/heads/$branch $base\n" +
            "symref-update HEAD refs/heads/$branch oid $priorHead\n" +
            "prepare\ncommit\n"
        // Run without the allowlisted host Git settings cleared, so user and system Git config
        // still apply here, unlike in runReadOnlyGitStatus.
        return runInternal(
            workDir,
            listOf("git", "--no-pager", "-c", "core.hooksPath=/dev/null", "update-ref", "--no-deref", "--stdin"),
            timeoutMs = 30_000,
            trustedEnvironment = emptyMap(),
            trustedInput = input
        )
    }

    /**
     * Runs Git against a separate index file, so staging for delivery never touches the worktree's
     * own index.
     */
    internal fun runDeliveryIndexGit(
        workDir: File,
        index: File,
        vararg args: String
    ): Result<ToolOutputDto> {
        // The path must be absolute, must not be a symbolic link, and its name must match the
        // fixed delivery-index pattern; any breach throws.
        require(index.isAbsolute && !Files.isSymbolicLink(index.toPath()) &&
            Regex("colter-delivery-[A-Za-z0-9]+\\.index").matches(index.name))
        // GIT_INDEX_FILE sends index reads and writes to that file, and disabling optional locks
        // stops read commands from rewriting it.
        return runInternal(
            workDir,
            listOf("git", "--no-pager", "-c", "core.hooksPath=/dev/null") + args,
            timeoutMs = 30_000,
            trustedEnvironment = mapOf(
                "GIT_INDEX_FILE" to index.path,
                "GIT_OPTIONAL_LOCKS" to "0"
            )
        )
    }

    // ── secret redaction ──────────────────────────────────────

    private fun redactSecrets(text: String): String = text
        // Key-based: token/key/password/secret/bearer = value
        .replace(Regex("""(?i)(password|secret|token|api[_-]?key|bearer)\s*[=:]\s*\S+"""), "$1=***REDACTED***")
        .replace(Regex("""(?i)(authorization:\s*(?:bearer|basic))\s+\S+"""), "$1 ***REDACTED***")
        // Known credential prefixes
        .replace(Regex("""(?:gh[pousr]_[A-Za-z0-9]+|github_pat_[A-Za-z0-9_]+|sk-[A-Za-z0-9_-]{16,})"""), "***REDACTED***")
        // URL-embedded credentials: http(s)://user:pass@host
        .replace(Regex("""(https?://)[^\s/@]+(?::[^\s/@]*)?@"""), "$1***REDACTED***@")

    // ── helpers ──────────────────────────────────────────────────────

    private fun broadcast(type: EventType, payload: EventPayload) {
        broadcaster.broadcast(EventEnvelope(type, Clock.System.now(), payload))
    }

    /**
     * The type parameter lets one Failure value be returned from functions with any Result type.
     */
    private fun <T> fail(code: String, message: String): Result<T> =
        Result.Failure(code, message)

    /**
     * JSON string encoding yields a double-quoted literal with quotes and backslashes escaped, the
     * form the sandbox profile rules above need.
     */
    private fun quote(value: String): String =
        Json.encodeToString(String.serializer(), value)
}
