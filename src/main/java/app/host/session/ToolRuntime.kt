/*
 * Keeps an in-memory registry of built-in tool definitions and drives each tool execution through
 * states stored in the execution repository. execute checks the request and records it, then
 * either parks it at AWAITING_APPROVAL or hands it to runNow. runNow stops at RUNNING, so a caller
 * must later report the end through complete, markFailed or markTimedOut, or stop it with cancel.
 * Output text is masked by the tool's redaction policy and then fenced by PromptInjectionGuard
 * before it is stored or sent. Most state changes are followed by a broadcast event, and errors in
 * the shown paths come back as Result.Failure with a code from Errors rather than as exceptions.
 */
package app.host.session

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.ToolExecutionRepository
import app.host.security.PromptInjectionGuard
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.ExecuteToolRequest
import app.shared.contracts.http.ExecuteToolResponse
import app.shared.contracts.http.PermissionDecisionDto
import app.shared.contracts.http.RedactionPolicyDto
import app.shared.contracts.http.ToolCategoryDto
import app.shared.contracts.http.ToolDefinitionDto
import app.shared.contracts.http.ToolExecutionDto
import app.shared.contracts.http.ToolExecutionStateDto
import app.shared.contracts.http.ToolOutputDto

import java.security.MessageDigest
import java.util.UUID

import kotlinx.datetime.Clock

/**
 * Tool registry + lifecycle owner.
 *
 * Guarantees:
 * - Every tool call is validated against the registry.
 * - Tools that require approval are routed through the approval boundary before RUNNING.
 * - Output passes through redaction policy + prompt-injection fencing before
 *   persistence and before broadcast.
 * - Shell-expansion patterns (backticks, `$(…)`, `${…}`, etc.) are disallowed
 *   in tool inputs.
 */
class ToolRuntime(
    private val executions: ToolExecutionRepository,
    private val broadcaster: RealtimeBroadcaster,
) {

    /** Registered tool definitions, by id. */
    private val tools = mutableMapOf<String, ToolDefinitionDto>()

    /**
     * Initializers run in declaration order, so the tools map above already exists when
     * registerBuiltins fills it; moving this block above that field would leave the map
     * uninitialized here.
     */
    init {
        registerBuiltins()
    }

    private fun registerBuiltins() {
        // Local builder: each call stores one definition under its id, so a repeated id silently
        // replaces the earlier entry.
        fun t(
            id: String,
            name: String,
            cat: ToolCategoryDto,
            desc: String,
            destructive: Boolean,
            requiresApproval: Boolean,
            redaction: RedactionPolicyDto,
        ) {
            val dto = ToolDefinitionDto(
                id = id,
                name = name,
                category = cat,
                description = desc,
                destructive = destructive,
                requiresApproval = requiresApproval,
                redactionPolicy = redaction,
            )
            // Plain map assignment; the registry keeps the last definition written for an id.
            tools[id] = dto
        }
        // Git (read-only and destructive).
        t("tool.git.status", "git-status", ToolCategoryDto.GIT, "Show working tree status (read-only).",
            false, false, RedactionPolicyDto.REDACT_SECRETS)
        // Read-only git tools need no approval, so execute runs them at once.
        t("tool.git.diff", "git-diff", ToolCategoryDto.GIT, "Show unstaged changes (read-only).",
            false, false, RedactionPolicyDto.REDACT_SECRETS)
        t("tool.git.log", "git-log", ToolCategoryDto.GIT, "Show commit history (read-only).",
            false, false, RedactionPolicyDto.REDACT_SECRETS)
        t("tool.git.show", "git-show", ToolCategoryDto.GIT, "Show a specific commit (read-only).",
            false, false, RedactionPolicyDto.REDACT_SECRETS)
        // Destructive tools here also set requiresApproval, so execute parks them unless the
        // caller passes approved = true.
        t("tool.git.stage", "git-stage", ToolCategoryDto.GIT, "Stage file changes. Destructive (working tree mutation).",
            true, true, RedactionPolicyDto.REDACT_SECRETS)
        t("tool.git.commit", "git-commit", ToolCategoryDto.GIT, "Create a commit on the current branch. Destructive.",
            true, true, RedactionPolicyDto.REDACT_SECRETS)
        // Repository / filesystem.
        t("tool.repo.list", "repo-list", ToolCategoryDto.REPOSITORY_AND_FILESYSTEM, "List files in a directory (read-only).",
            false, false, RedactionPolicyDto.REDACT_SECRETS)
        // REPOSITORY_AND_FILESYSTEM tools are not forced to have inputs by validateInputs, unlike
        // EXECUTION and GIT.
        t("tool.repo.read", "repo-read", ToolCategoryDto.REPOSITORY_AND_FILESYSTEM, "Read a text file (read-only).",
            false, false, RedactionPolicyDto.REDACT_SECRETS)
        // With STORE_HASH_ONLY, complete stores only a short SHA-256 marker of this tool's stdout
        // and stderr, never the text itself.
        t("tool.repo.write", "repo-write", ToolCategoryDto.REPOSITORY_AND_FILESYSTEM, "Apply a validated source proposal inside a frozen registered delivery scope.",
            true, true, RedactionPolicyDto.STORE_HASH_ONLY)
        // Execution.
        t("tool.exec.shell", "shell-exec", ToolCategoryDto.EXECUTION, "Run a shell command in a controlled boundary. Destructive.",
            true, true, RedactionPolicyDto.REDACT_SECRETS)
        // Docs.
        t("tool.docs.read", "docs-read", ToolCategoryDto.DOCUMENTATION, "Read documentation (read-only).",
            false, false, RedactionPolicyDto.NONE)

        // Runs once per construction, after every built-in is in the map, and passes a snapshot
        // list to the repository.
        executions.seedDefinitions(tools.values.toList())
    }

    /**
     * mutableMapOf keeps insertion order, so tools are listed in registration order; the returned
     * list is a copy of the values.
     */
    fun listTools(): List<ToolDefinitionDto> = tools.values.toList()

    /**
     * Returns null for an unknown id; callers must handle that case.
     */
    fun findTool(id: String): ToolDefinitionDto? = tools[id]

    /** Returns the tool executions for a specific session. */
    fun listForSession(sessionId: String): List<ToolExecutionDto> =
        executions.listForSession(sessionId)

    // ------------------------------------------------------------------ //
    // Execute a tool request.
    // ------------------------------------------------------------------ //

    fun execute(req: ExecuteToolRequest, approved: Boolean = false): Result<ExecuteToolResponse> {
        // An unknown id fails before anything is stored or broadcast.
        val tool = tools[req.toolId] ?: return fail(Errors.TOOL_NOT_REGISTERED, "tool ${req.toolId} is not registered")
        // A disabled tool is refused here, before any record is written.
        if (!tool.enabled) return fail(Errors.DENIED, "tool ${req.toolId} is disabled")

        // Validation: execution and git tools need at least one input; no input may contain shell expansion.
        val validationError = validateInputs(tool, req)
        // Up-front validation failures also return before insert, so a rejected request leaves no
        // execution record and sends no event.
        if (validationError != null) return fail(Errors.VALIDATION, validationError)

        // Each call gets a fresh random id, so retrying the same request creates a separate
        // execution.
        val execId = "exec-${UUID.randomUUID()}"
        // The approved flag wins over requiresApproval: tool.git.commit with approved = false
        // gives REQUIRES_APPROVAL, while with approved = true it gives ALLOWED and runs now.
        val permission = when {
            approved -> PermissionDecisionDto.ALLOWED
            tool.requiresApproval -> PermissionDecisionDto.REQUIRES_APPROVAL
            else -> PermissionDecisionDto.ALLOWED
        }
        // The record is written before any updateState call below, since those updates address it
        // by execId.
        executions.insert(
            id = execId,
            toolId = req.toolId,
            toolName = tool.name,
            agentRunId = req.agentRunId,
            sessionId = req.sessionId,
            worktreeId = req.worktreeId,
            inputs = req.inputs,
            permission = permission,
        )
        broadcast(EventType.TOOL_EXECUTION_REQUESTED, EventPayload.ToolExecutionRequested(execId, req.toolId, req.agentRunId))

        if (permission == PermissionDecisionDto.REQUIRES_APPROVAL) {
            // The execution stays here until resumeAfterApproval or cancel moves it on.
            executions.updateState(execId, ToolExecutionStateDto.AWAITING_APPROVAL)
            // The awaiting event reuses the ToolExecutionDenied payload with reason "requires
            // approval"; only the event type tells it apart from a real denial.
            broadcast(EventType.TOOL_EXECUTION_AWAITING_APPROVAL, EventPayload.ToolExecutionDenied(execId, req.toolId, "requires approval"))
            // Awaiting approval is a success result, not a failure; the caller gets the id to
            // resume later.
            return Result.Ok(ExecuteToolResponse(execId, ToolExecutionStateDto.AWAITING_APPROVAL))
        }

        return runNow(execId, tool, req)
    }

    /** Called after an approval decision. Resumes an awaiting execution. */
    fun resumeAfterApproval(execId: String): Result<ExecuteToolResponse> {
        // Resuming needs the stored record, because only it holds the original inputs.
        val exec = findExecutionById(execId) ?: return fail(Errors.NOT_FOUND, "execution not found")
        if (exec.state != ToolExecutionStateDto.AWAITING_APPROVAL) {
            // Guards against running twice: a second resume finds the state already past
            // AWAITING_APPROVAL.
            return fail(Errors.ILLEGAL_TRANSITION, "execution is not awaiting approval")
        }
        val tool = tools[exec.toolId] ?: return fail(Errors.TOOL_NOT_REGISTERED, "tool vanished")
        // The request is rebuilt from the stored record, so runNow validates the inputs again
        // against the current definition.
        return runNow(execId, tool, toRequest(exec))
    }

    /** Cancel an execution that is not already completed or cancelled. */
    fun cancel(execId: String): Result<ToolExecutionDto> {
        val exec = findExecutionById(execId) ?: return fail(Errors.NOT_FOUND, "execution not found")
        // Any other state may be cancelled, including FAILED and TIMED_OUT; for example, a FAILED
        // execution becomes CANCELLED.
        if (exec.state == ToolExecutionStateDto.COMPLETED || exec.state == ToolExecutionStateDto.CANCELLED) {
            return fail(Errors.ILLEGAL_TRANSITION, "cannot cancel from ${exec.state}")
        }
        executions.updateState(execId, ToolExecutionStateDto.CANCELLED)
        broadcast(EventType.TOOL_EXECUTION_CANCELLED, EventPayload.ToolExecutionDenied(execId, exec.toolId, "cancelled"))
        // Re-reads the record so the result shows the new state; the !! assumes the row still
        // exists right after the update.
        return Result.Ok(findExecutionById(execId)!!)
    }

    // ------------------------------------------------------------------ //
    // Execution pipeline: validate -> queue -> run -> complete.
    // ------------------------------------------------------------------ //

    private fun runNow(execId: String, tool: ToolDefinitionDto, req: ExecuteToolRequest): Result<ExecuteToolResponse> {
        // VALIDATING is recorded without a broadcast.
        executions.updateState(execId, ToolExecutionStateDto.VALIDATING)

        // Re-validate at run time.
        val validationError = validateInputs(tool, req)
        // Unlike the first check in execute, a failure here happens after insert, so the record is
        // marked FAILED and a failure event is sent.
        if (validationError != null) {
            executions.updateState(execId, ToolExecutionStateDto.FAILED)
            broadcast(EventType.TOOL_EXECUTION_FAILED, EventPayload.ToolExecutionFailed(execId, tool.id, Errors.VALIDATION, validationError))
            return fail(Errors.VALIDATION, validationError)
        }

        // QUEUED and RUNNING are written back to back with no work between them, and only RUNNING
        // is broadcast.
        executions.updateState(execId, ToolExecutionStateDto.QUEUED)
        // Transition to RUNNING and record the start. Completion is driven by [complete].
        executions.updateState(execId, ToolExecutionStateDto.RUNNING)
        broadcast(EventType.TOOL_EXECUTION_RUNNING, EventPayload.ToolExecutionStarted(execId, tool.id))
        // No tool is actually run here; the response only reports RUNNING.
        return Result.Ok(ExecuteToolResponse(execId, ToolExecutionStateDto.RUNNING))
    }

    /**
     * Finish a running execution: completed on exit code 0, failed otherwise.
     * Performs redaction and prompt-injection fencing on output before storing it.
     */
    fun complete(
        execId: String,
        exitCode: Int,
        stdout: String,
        stderr: String,
        artifacts: List<String> = emptyList(),
    ): Result<ToolExecutionDto> {
        val exec = findExecutionById(execId) ?: return fail(Errors.NOT_FOUND, "execution not found")
        // Completing twice fails here, because the first call already moved the state to COMPLETED
        // or FAILED.
        if (exec.state != ToolExecutionStateDto.RUNNING) {
            return fail(Errors.ILLEGAL_TRANSITION, "only running executions can complete")
        }

        val tool = tools[exec.toolId]
        // If the tool is no longer registered, output still gets secret redaction rather than
        // none.
        val redaction = tool?.redactionPolicy ?: RedactionPolicyDto.REDACT_SECRETS
        // Redaction runs before fencing, so the guard sees already-masked text; under
        // STORE_HASH_ONLY it fences only the hash marker.
        val redactedStdout = redact(stdout, redaction)
        val redactedStderr = redact(stderr, redaction)
        val sanitizedStdout = PromptInjectionGuard.sanitize(redactedStdout, PromptInjectionGuard.Source.TOOL_OUTPUT)
        val sanitizedStderr = PromptInjectionGuard.sanitize(redactedStderr, PromptInjectionGuard.Source.TOOL_OUTPUT)

        // Only the fenced text is stored in the *Redacted fields; the raw stdout and stderr are
        // not kept.
        val redacted = ToolOutputDto(
            exitCode = exitCode,
            stdoutRedacted = sanitizedStdout.fencedText,
            stderrRedacted = sanitizedStderr.fencedText,
            filesProduced = artifacts,
        )
        // Output is saved before the state changes, so a record seen as COMPLETED or FAILED
        // already has its output.
        persistOutput(execId, redacted)
        // Only exit code 0 counts as success; every other value, negative ones included, gives
        // FAILED.
        val state = if (exitCode == 0) ToolExecutionStateDto.COMPLETED else ToolExecutionStateDto.FAILED
        executions.updateState(execId, state)
        if (state == ToolExecutionStateDto.COMPLETED) {
            broadcast(EventType.TOOL_EXECUTION_COMPLETED, EventPayload.ToolExecutionCompleted(execId, exec.toolId, null))
        } else {
            // Carries the literal code "EXIT_CODE" and the number, for example "exit=2" for exit
            // code 2.
            broadcast(EventType.TOOL_EXECUTION_FAILED, EventPayload.ToolExecutionFailed(execId, exec.toolId, "EXIT_CODE", "exit=$exitCode"))
        }
        return Result.Ok(findExecutionById(execId)!!)
    }

    fun markTimedOut(execId: String): Result<ToolExecutionDto> {
        val exec = findExecutionById(execId) ?: return fail(Errors.NOT_FOUND, "execution not found")
        // Unlike complete and markFailed, RUNNING is not required here; any execution that has
        // not already completed, failed or been cancelled is set to TIMED_OUT.
        if (exec.state == ToolExecutionStateDto.COMPLETED ||
            exec.state == ToolExecutionStateDto.FAILED ||
            exec.state == ToolExecutionStateDto.CANCELLED
        ) {
            return fail(Errors.ILLEGAL_TRANSITION, "cannot time out from ${exec.state}")
        }
        // No output is stored on timeout; only the state and the event change.
        executions.updateState(execId, ToolExecutionStateDto.TIMED_OUT)
        broadcast(EventType.TOOL_EXECUTION_TIMED_OUT, EventPayload.ToolExecutionFailed(execId, exec.toolId, "TIMEOUT", "execution exceeded time limit"))
        return Result.Ok(findExecutionById(execId)!!)
    }

    fun markFailed(execId: String, code: String, message: String): Result<ToolExecutionDto> {
        val exec = findExecutionById(execId) ?: return fail(Errors.NOT_FOUND, "execution not found")
        if (exec.state != ToolExecutionStateDto.RUNNING) {
            return fail(Errors.ILLEGAL_TRANSITION, "only running executions can fail")
        }
        // The message always gets REDACT_SECRETS, whatever the tool's own policy, and is then
        // fenced before it is stored or broadcast.
        val safeMessage = PromptInjectionGuard.sanitize(
            redact(message, RedactionPolicyDto.REDACT_SECRETS),
            PromptInjectionGuard.Source.TOOL_OUTPUT,
        ).fencedText
        // Only stderr is filled in; the other output fields take the ToolOutputDto defaults.
        persistOutput(execId, ToolOutputDto(stderrRedacted = safeMessage))
        executions.updateState(execId, ToolExecutionStateDto.FAILED)
        // The event carries the caller's code and the fenced message, not the raw text.
        broadcast(EventType.TOOL_EXECUTION_FAILED, EventPayload.ToolExecutionFailed(execId, exec.toolId, code, safeMessage))
        return Result.Ok(findExecutionById(execId)!!)
    }

    // ------------------------------------------------------------------ //
    // Helpers.
    // ------------------------------------------------------------------ //

    private fun findExecutionById(id: String): ToolExecutionDto? = executions.findById(id)

    /**
     * Copies the stored fields back into a request so a resumed run uses the same path as a fresh
     * one.
     */
    private fun toRequest(exec: ToolExecutionDto): ExecuteToolRequest =
        ExecuteToolRequest(
            toolId = exec.toolId,
            agentRunId = exec.agentRunId,
            sessionId = exec.sessionId,
            worktreeId = exec.worktreeId,
            inputs = exec.inputs,
        )

    private fun validateInputs(tool: ToolDefinitionDto, req: ExecuteToolRequest): String? {
        // Only EXECUTION and GIT tools must have inputs; repo and docs tools may be called with
        // none.
        if (tool.category == ToolCategoryDto.EXECUTION || tool.category == ToolCategoryDto.GIT) {
            if (req.inputs.isEmpty()) return "tool ${tool.name} requires at least one input"
        }
        // Stops at the first bad input in list order and reports only that one.
        for (input in req.inputs) {
            if (containsShellExpansion(input.valueJson)) {
                return "input ${input.name} contains a forbidden shell-expansion pattern"
            }
        }
        return null
    }

    /**
     * Checks the raw valueJson text, so a pattern inside a quoted JSON string still counts; for
     * example "${HOME}" matches the first test and "`ls`" the backtick regex, while "``" passes
     * that regex because it needs at least one character between the backticks.
     */
    private fun containsShellExpansion(s: String): Boolean {
        if (s.contains("\${")) return true
        if (Regex("`[^`]+`").containsMatchIn(s)) return true
        if (Regex("\\$\\([^)]+\\)").containsMatchIn(s)) return true
        // Also catches an unclosed form such as "$(rm", which the regex above needs a closing
        // parenthesis to match.
        if (s.contains("\$(")) return true
        if (s.contains("eval(")) return true
        return false
    }

    /**
     * The when covers every policy; NONE, used by tool.docs.read, returns the text unchanged.
     */
    private fun redact(text: String, policy: RedactionPolicyDto): String = when (policy) {
        RedactionPolicyDto.NONE -> text
        RedactionPolicyDto.REDACT_SECRETS -> redactSecrets(text)
        RedactionPolicyDto.STORE_HASH_ONLY -> "[sha256:${hashOf(text)}]"
        RedactionPolicyDto.PROHIBITED -> "[redacted: policy prohibited]"
    }

    private fun redactSecrets(text: String): String {
        // Redact common secret-shaped substrings: PASSWORD=..., TOKEN=..., long token-like strings.
        var out = text
        // Keeps the matched key name as written and replaces the separator and value up to the
        // next whitespace; for example "API-KEY: abc123" becomes "API-KEY=***REDACTED***".
        out = out.replace(Regex("(?i)(password|secret|token|api[_-]?key)\\s*[=:]\\s*\\S+")) { m ->
            "${m.groupValues[1]}=***REDACTED***"
        }
        // Runs after the key=value pass and masks any run of 40 or more letters, digits,
        // underscores or hyphens; a 40-character hex commit hash from git-log is masked too.
        out = out.replace(Regex("\\b[A-Za-z0-9_-]{40,}\\b")) { "***REDACTED-LONG-TOKEN***" }
        return out
    }

    private fun hashOf(text: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Hashes the UTF-8 bytes, writes them as two hex digits per byte and keeps the first 16
        // characters (64 bits), so equal outputs give equal markers.
        return md.digest(text.toByteArray()).joinToString("") { "%02x".format(it) }.take(16)
    }

    private fun persistOutput(execId: String, output: ToolOutputDto) {
        executions.persistOutput(execId, output)
    }

    private fun broadcast(type: EventType, payload: EventPayload) {
        // The timestamp is taken when the event is sent, not when the state was written.
        broadcaster.broadcast(EventEnvelope(type = type, timestamp = Clock.System.now(), payload = payload))
    }

    /**
     * Failure extends Result<Nothing>, and with out T it fits any Result<T>, so one helper serves
     * every return type.
     */
    private fun <T> fail(code: String, message: String): Result<T> =
        Result.Failure(code, message)

    /**
     * Each failure's code is one of these strings or, from markFailed's event, the caller's own
     * code.
     */
    object Errors {
        const val NOT_FOUND = "NOT_FOUND"
        const val TOOL_NOT_REGISTERED = "TOOL_NOT_REGISTERED"
        const val DENIED = "DENIED"
        const val REQUIRES_APPROVAL = "REQUIRES_APPROVAL"
        const val VALIDATION = "VALIDATION"
        const val ILLEGAL_TRANSITION = "ILLEGAL_TRANSITION"
        const val TIMED_OUT = "TIMED_OUT"
        const val EXECUTION_FAILED = "EXECUTION_FAILED"
    }

    /**
     * Callers tell the outcomes apart with a when over Ok and Failure; the sealed class makes that
     * when exhaustive.
     */
    sealed class Result<out T> {
        data class Ok<T>(val value: T) : Result<T>()
        data class Failure(val code: String, val message: String) : Result<Nothing>()
    }
}
