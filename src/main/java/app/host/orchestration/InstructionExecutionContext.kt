/*
 * Re-checks that the owner, session, agent, model, skill bundle and worktree still match the
 * persisted snapshot, then runs git status in the worktree and records the outcome as a tool
 * execution. The single extension function on InstructionExecutionService works in a fixed order:
 * it broadcasts the stage change, runs the revalidation helpers, probes the worktree identity,
 * opens the tool record, runs the command, and then completes, fails or cancels that record. The
 * shared processSettled flag tells the cancellation handler whether a blocking call has returned.
 */
package app.host.orchestration

import app.host.persistence.InstructionExecutionSnapshot
import app.host.provider.ModelRegistry
import app.host.security.PersonalWorkspaceReadAuthority
import app.host.session.ShellExecutionBoundary
import app.host.skill.SkillService
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.AgentProfileDto
import app.shared.contracts.http.AgentRunDto
import app.shared.contracts.http.ExecuteToolRequest
import app.shared.contracts.http.InstructionResponse
import app.shared.contracts.http.ToolExecutionStateDto
import app.shared.contracts.http.ToolInputDto
import app.shared.contracts.http.ToolOutputDto
import app.shared.contracts.http.WorktreeDto
import app.shared.contracts.http.WorktreeStatusDto

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.builtins.nullable

/**
 * Returns text naming the stored evidence id with its JSON output. Any check that fails throws
 * before a tool record exists.
 */
internal suspend fun InstructionExecutionService.executeInContext(
    stored: AgentRunDto,
    id: String,
    loaded: InstructionResponse,
    persisted: InstructionExecutionSnapshot,
    owner: PersonalWorkspaceReadAuthority,
    agent: AgentProfileDto,
    bundle: SkillService.InstructionSkills,
    worktree: WorktreeDto,
    processSettled: AtomicBoolean,
    identity: Pair<String, String>,
): String {
    // Listeners see EXECUTING even when a later check then throws.
    broadcast(EventType.INSTRUCTION_STAGE_CHANGED, EventPayload.InstructionStageChanged(id, loaded.stage.name, "EXECUTING"))
    val currentOwner = authority()
    verifyOwner(persisted, currentOwner)
    requireSession(owner)
    val current = ownedInstruction(id, currentOwner)
    val currentAgent = eligibleAgent(agent.id, current, currentOwner)
    // The revision comparison catches agent edits made since the snapshot was persisted.
    require(currentAgent.revision == persisted.agentRevision) { "Agent, model or pinned skill configuration changed before execution" }
    // The cast assumes resolution yields Resolved; any other variant throws here.
    val binding = resolveModel(current, currentAgent) as ModelRegistry.ResolvedModel.Resolved
    // Both values are rebuilt from the current agent. The binding must equal the persisted one,
    // and the skill bundle must equal the one passed in.
    require(
        modelBinding(binding) == persisted.modelBinding &&
            skills.instructionSkills(
                agent.id,
                current.fullReference,
                currentAgent.permissions.allowedTools,
                currentAgent.permissions.repositoryPermissions,
            ) == bundle
    ) {
        "Agent, model or pinned skill configuration changed before execution"
    }
    val metadata = authorize(currentOwner)
    // The worktree must still be registered and ACTIVE or DIRTY, and its path, repository and
    // branch must match the snapshot.
    val currentWorktree = worktrees.find(worktree.id) ?: error("worktree disappeared")
    require(currentWorktree.status in setOf(WorktreeStatusDto.ACTIVE, WorktreeStatusDto.DIRTY))
    require(
        currentWorktree.canonicalPath == persisted.worktree.canonicalPath &&
            currentWorktree.repositoryId == persisted.worktree.repositoryId &&
            currentWorktree.branch == persisted.worktree.branch
    ) { "registered worktree identity changed before execution" }
    // The flag is false before the blocking call and turns true on return or interrupt, so a
    // cancellation landing mid-call can tell whether the process stopped.
    processSettled.set(false)
    // runInterruptible lets coroutine cancellation interrupt the blocking thread.
    val currentIdentity = runInterruptible(Dispatchers.IO) {
        try {
            identity(currentWorktree).also { processSettled.set(true) }
        } catch (cause: InterruptedException) {
            processSettled.set(true)
            throw cause
        }
    }
    require(currentIdentity == identity) { "worktree identity changed before execution" }
    // The running execution supplies the session id used to open and later look up the tool
    // record.
    val runningExecution = checkNotNull(executions.find(id))
    // The record opens before the command runs; every outcome path updates it through
    // started.executionId.
    val started = toolValue(tools.execute(ExecuteToolRequest("tool.git.status", stored.id, runningExecution.sessionId, worktree.id, listOf(ToolInputDto("command", "[\"git\",\"status\",\"--porcelain=v1\"]")))))
    return try {
        processSettled.set(false)
        when (val result = runInterruptible(Dispatchers.IO) {
            try {
                // The timeout is converted from seconds to milliseconds, so 30 becomes 30000.
                git.instructionStatus(File(worktree.canonicalPath), File(persisted.commonGitDirectory), metadata.timeoutSeconds * 1000).also { processSettled.set(true) }
            } catch (cause: InterruptedException) {
                processSettled.set(true)
                throw cause
            }
        }) {
            is ShellExecutionBoundary.Result.Failure -> {
                // TIMED_OUT gets its own state, and other codes keep their code and message. The
                // error thrown next reaches the generic handler, which skips the record because it
                // is no longer RUNNING.
                if (result.code == "TIMED_OUT") toolValue(tools.markTimedOut(started.executionId)) else toolValue(tools.markFailed(started.executionId, result.code, result.message))
                error("${result.code}: ${result.message}")
            }
            is ShellExecutionBoundary.Result.Ok -> {
                // Output and exit code are stored before the exit code is checked, so a non-zero
                // status still leaves evidence.
                val evidence = toolValue(tools.complete(started.executionId, checkNotNull(result.value.exitCode), result.value.stdoutRedacted.orEmpty(), result.value.stderrRedacted.orEmpty()))
                require(result.value.exitCode == 0) { "git-status failed; see recorded tool output" }
                // The session and the coroutine are checked again after the command, so a lost
                // session or a cancellation throws instead of returning.
                requireSession(owner)
                currentCoroutineContext().ensureActive()
                "Persisted git-status evidence ${evidence.id}:\n${json.encodeToString(ToolOutputDto.serializer().nullable, evidence.output)}"
            }
        }
    } catch (cause: CancellationException) {
        // A still-running execution counts as cancelled only once the command is known to have stopped.
        val status = tools.listForSession(runningExecution.sessionId).any { it.id == started.executionId && it.state == ToolExecutionStateDto.RUNNING }
        // Only a record still RUNNING is changed; one that is already finished stays as it is.
        if (status) {
            if (processSettled.get()) toolValue(tools.cancel(started.executionId))
            else toolValue(tools.markFailed(started.executionId, "TERMINATION_UNCONFIRMED", "Command termination was not confirmed"))
        }
        throw cause
    } catch (cause: Exception) {
        val status = tools.listForSession(runningExecution.sessionId).any { it.id == started.executionId && it.state == ToolExecutionStateDto.RUNNING }
        // The message falls back to "inspection failed" when the exception carries none.
        if (status) toolValue(tools.markFailed(started.executionId, "EXECUTION_FAILED", cause.message ?: "inspection failed"))
        throw cause
    }
}
