/*
 * Admits and runs a read-only inspection of a registered git worktree for an instruction owned by
 * the current Personal Workspace user. `execute` checks the instruction's owner, the Agent, the
 * worktree's git identity, tool authorization and the model, then freezes them in an
 * `InstructionExecutionSnapshot` and hands an `InstructionRunContext` to `AgentResponseRuntime`. A
 * repeated `execute` for the same instruction returns the stored admission only when the request
 * and the rebuilt snapshot both match; any difference raises `IDEMPOTENCY_CONFLICT`. `get` and
 * `stop` repeat the ownership checks before reading or cancelling. Most rejections are thrown as
 * `InstructionExecutionDenied`, which carries a code and an HTTP status.
 */
package app.host.orchestration

import app.host.agent.AgentResponseRuntime
import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.AgentDefinitionRepository
import app.host.persistence.AgentRunRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.InstructionExecutionRepository
import app.host.persistence.InstructionExecutionSnapshot
import app.host.persistence.InstructionRepository
import app.host.persistence.RepositoryRegistryRepository
import app.host.persistence.WorktreeRepository
import app.host.provider.ModelRegistry
import app.host.provider.RequiredCapabilities
import app.host.security.PersonalWorkspaceReadAuthority
import app.host.security.ToolAuthzDecision
import app.host.security.ToolSecurityMetadata
import app.host.security.ToolSecurityRegistry
import app.host.session.GitService
import app.host.session.ToolRuntime
import app.host.skill.SkillService
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.AgentPersonaDto
import app.shared.contracts.http.AgentProfileDto
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.AgentScope
import app.shared.contracts.http.ExecuteInstructionRequest
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.InstructionExecutionResponse
import app.shared.contracts.http.InstructionResponse
import app.shared.contracts.http.MessageKind
import app.shared.contracts.http.WorktreeDto
import app.shared.contracts.http.WorktreeStatusDto
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

/**
 * `authority` is suspended and called again on every public entry, so each request checks the
 * account context as it stands at that moment. `userId` is also read on each use rather than
 * cached.
 */
class InstructionExecutionService(
    internal val executions: InstructionExecutionRepository,
    private val instructions: InstructionRepository,
    private val conversations: ConversationRepository,
    private val agents: AgentDefinitionRepository,
    private val runs: AgentRunRepository,
    internal val worktrees: WorktreeRepository,
    private val repositories: RepositoryRegistryRepository,
    private val runtime: AgentResponseRuntime,
    private val registry: ModelRegistry,
    internal val skills: SkillService,
    internal val tools: ToolRuntime,
    private val security: ToolSecurityRegistry,
    internal val git: GitService,
    private val broadcaster: RealtimeBroadcaster,
    internal val authority: suspend () -> app.host.security.PersonalWorkspaceReadAuthority,
    private val sessionCurrent: (Long) -> Boolean,
    private val personalConversation: (String, app.host.security.PersonalWorkspaceReadAuthority) -> Boolean,
    private val userId: () -> String,
) {
    /**
     * `encodeDefaults` writes default-valued persona fields into the prompt too, so the prompt
     * text does not depend on whether a field was set explicitly.
     */
    internal val json = Json { encodeDefaults = true }
    /**
     * The instruction's ownership is checked before the execution lookup, so a foreign instruction
     * fails with 403 or 404. Null is returned only for an owned instruction that has never been
     * executed.
     */
    suspend fun get(id: String): InstructionExecutionResponse? { val owner = authority(); ownedInstruction(id, owner); return executions.find(id)?.also { verifyOwner(it.snapshot, owner) }?.let(::response) }
    suspend fun execute(id: String, request: ExecuteInstructionRequest): InstructionExecutionResponse {
        // The idempotency key must be non-blank and at most 200 characters, so 1 to 200 is
        // accepted and 201 fails. A failure here throws IllegalArgumentException, not a denial.
        require(request.schemaVersion == 1 && request.idempotencyKey.isNotBlank() && request.idempotencyKey.length <= 200 && request.agentId.isNotBlank() && request.worktreeId.isNotBlank()) { "a version-one request, bounded idempotency key, Agent and worktree are required" }
        val owner = authority()
        val instruction = ownedInstruction(id, owner)
        // The replay comparison is against the whole stored request, so reusing a key with a
        // different agent, worktree or expected version yields a 409.
        val existing = executions.find(id); existing?.also { verifyOwner(it.snapshot, owner); if (it.snapshot.request != request) deny("IDEMPOTENCY_CONFLICT", 409, "execution request changed") }
        val agent = eligibleAgent(request.agentId, instruction, owner)
        val worktree = worktrees.find(request.worktreeId) ?: deny("NOT_FOUND", 404, "worktree not found")
        val policy = authorize(owner)
        // `check` evaluates its message lambda only on failure, and `deny` throws from inside it.
        // The caller therefore receives `InstructionExecutionDenied` 409 instead of
        // IllegalStateException. The same pattern is used at 87, 95, 105, 108 and 117.
        check(System.getProperty("os.name").startsWith("Mac")) { deny("EXECUTION_UNSUPPORTED", 409, "Read-only instruction process isolation currently requires macOS") }
        require(agent.permissions.allowedTools.contains("tool.git.status") && agent.permissions.repositoryPermissions.contains("read")) { "Agent permissions must explicitly allow tool.git.status and repository read access" }
        require(worktree.status == WorktreeStatusDto.ACTIVE || worktree.status == WorktreeStatusDto.DIRTY) { "worktree is not available for inspection" }
        // The file and git probes in `identity` block, so they run on the IO dispatcher and are
        // interrupted if the coroutine is cancelled.
        val (commonDirectory, head) = runInterruptible(Dispatchers.IO) { identity(worktree) }
        val model = resolveModel(instruction, agent)
        val modelValue = checkNotNull(registry.model(model.modelRowId)); val provider = checkNotNull(registry.provider(modelValue.providerId))
        val selectedSkills = skills.instructionSkills(agent.id, instruction.fullReference, agent.permissions.allowedTools, agent.permissions.repositoryPermissions)
        val originating = checkNotNull(conversations.messageById(instruction.originatingMessageId))
        // The prompt joins fixed read-only guidance, the persona JSON, the instruction reference,
        // the originating human message and the selected-skill prompt, one per line.
        val prompt = buildString {
            appendLine("Perform a read-only workspace inspection and respond to the instruction."); appendLine("Only git-status has been executed. Do not claim files were edited, tests ran, or commits were made."); appendLine("Agent configuration:"); appendLine(json.encodeToString(AgentPersonaDto.serializer(), agent.persona)); appendLine("Instruction:"); appendLine(instruction.fullReference); appendLine("Originating human message:"); appendLine(originating.body); appendLine(selectedSkills.prompt)
        }
        // The limit is checked on the fully assembled text. A 60,001-character prompt is rejected
        // even if the skill section alone caused the overflow.
        require(prompt.length <= 60_000) { "instruction context exceeds the bounded prompt limit" }
        // On replay the stored worktree's path, repository and branch must still equal the current
        // registration.
        if (existing != null) check(existing.snapshot.worktree.canonicalPath == worktree.canonicalPath && existing.snapshot.worktree.repositoryId == worktree.repositoryId && existing.snapshot.worktree.branch == worktree.branch) { deny("IDEMPOTENCY_CONFLICT", 409, "registered worktree identity changed") }
        // For a replay the stored worktree record is reused, keeping its original `currentHead`.
        // For a new execution `currentHead` is set to the head just observed. Because `head`
        // itself is always taken fresh, a new commit makes the replay snapshot differ.
        val snapshot = InstructionExecutionSnapshot(
            accountId = owner.accountId, tenantId = owner.tenantId, workspaceId = owner.workspaceId,
            instructionId = id, conversationId = instruction.conversationId, triggerMessageId = instruction.originatingMessageId,
            request = request, agentRevision = agent.revision, worktree = existing?.snapshot?.worktree ?: worktree.copy(currentHead = head),
            commonGitDirectory = commonDirectory, head = head, modelBinding = modelBinding(model), prompt = prompt,
            selectedSkillVersions = selectedSkills.selected, maxStartsPerMinute = policy.rateLimitPerMinute,
        )
        // Any change in agent revision, head, git directory, model or provider revision, prompt,
        // skill versions or rate limit fails this equality. An identical snapshot returns the
        // stored admission without starting anything.
        existing?.also { check(existing.snapshot == snapshot) { deny("IDEMPOTENCY_CONFLICT", 409, "execution inputs or configuration changed") }; return response(it) }
        // The version is checked only after the replay branch, so a replay succeeds even if the
        // instruction has since been edited.
        require(request.expectedInstructionVersion == instruction.version) { "instruction version changed" }
        // The flag is shared by the execution lambda and the finish callback. A stop is recorded
        // as stopped only if the flag still reads true when the run finishes.
        val processSettled = AtomicBoolean(true)
        // Every model stream call first runs `requireSession`, so a changed or expired session
        // aborts generation with 401. When a run finishes without COMPLETED status, the finish
        // callback overwrites its response message with the saved partial body (empty if none) and
        // records the execution as finished. It then broadcasts the instruction's move from
        // EXECUTING to its current stage, followed by the run's status.
        val runContext = InstructionRunContext(
            executions, snapshot,
            AgentResponseRuntime.ModelResolver.ResolvedModel(model.modelId, model.displayName, model.executionLocation == app.shared.contracts.http.ExecutionLocation.LOCAL) { messages, onDelta -> requireSession(owner); registry.stream(provider, modelValue, messages, onDelta) },
            { stored -> executeInContext(stored, id, instruction, snapshot, owner, agent, selectedSkills, worktree, processSettled, commonDirectory to head) },
            { runId, stopped -> val current = checkNotNull(runs.byId(runId)); if (current.status != AgentRunStatusDto.COMPLETED) current.responseMessageId?.let { conversations.updateMessageBody(it, runs.partial(runId)?.partialBody.orEmpty()) }; executions.finish(id, stopped && processSettled.get()); broadcast(EventType.INSTRUCTION_STAGE_CHANGED, EventPayload.InstructionStageChanged(id, "EXECUTING", checkNotNull(instructions.byId(id)).stage.name)); val run = checkNotNull(runs.byId(runId)); broadcast(EventType.AGENT_RUN_STATE_CHANGED, EventPayload.AgentRunStateChanged(runId, run.conversationId, run.status.name, run.progress)) },
        )
        // The start is keyed by conversation, originating message, Agent and idempotency key, so a
        // concurrent duplicate can come back as AlreadyStarted.
        val started = runtime.start(instruction.conversationId, instruction.originatingMessageId, agent.id, request.idempotencyKey, runContext)
        // Both Started and AlreadyStarted are accepted. AccessDenied passes on the runtime's own
        // code and status, and any other result becomes 409 with the result's text.
        require(started is AgentResponseRuntime.StartResult.Started || started is AgentResponseRuntime.StartResult.AlreadyStarted) { if (started is AgentResponseRuntime.StartResult.AccessDenied) deny(started.code, started.status, started.reason) else deny("STATE_CONFLICT", 409, "instruction could not start: $started") }
        // The admission is re-read so the response reflects what the runtime persisted.
        // `checkNotNull` throws if nothing was stored.
        return response(checkNotNull(executions.find(id)))
    }
    /**
     * The stop targets the stored run ID with the reason key `instruction-stop:<runId>`.
     * Cancelled, Stopping and AlreadyTerminal count as success, so stopping a finished run does
     * not fail.
     */
    suspend fun stop(id: String) { val owner = authority(); val instruction = ownedInstruction(id, owner); val execution = executions.find(id) ?: deny("NOT_FOUND", 404, "execution not found"); verifyOwner(execution.snapshot, owner); val result = runtime.stop(instruction.conversationId, execution.runId, "instruction-stop:${execution.runId}"); check(result == AgentResponseRuntime.StopResult.Cancelled || result == AgentResponseRuntime.StopResult.Stopping || result is AgentResponseRuntime.StopResult.AlreadyTerminal) { deny("STATE_CONFLICT", 409, "execution cannot be stopped") } }

    /**
     * A missing instruction gives 404. Otherwise every condition must hold: the current user
     * requested it, it belongs to this workspace, the user is a member, it is a personal
     * conversation, and its originating message is a human message by this user in the same
     * conversation. Any failure gives 403.
     */
    internal fun ownedInstruction(id: String, owner: app.host.security.PersonalWorkspaceReadAuthority) = (instructions.byId(id) ?: deny("NOT_FOUND", 404, "instruction not found")).takeIf { it.requestedByUserId == userId() && conversations.conversationWorkspaceId(it.conversationId) == owner.workspaceId && conversations.isMember(it.conversationId, userId()) && personalConversation(it.conversationId, owner) && conversations.messageById(it.originatingMessageId)?.let { message -> message.conversationId == it.conversationId && message.authorId == userId() && message.kind == MessageKind.HUMAN } == true } ?: deny("FORBIDDEN", 403, "instruction is not owned by the current Personal Workspace")
    /**
     * A missing Agent gives 404. A failed eligibility condition throws IllegalArgumentException
     * instead of a denial. The Agent's own ID must be a member of the conversation, and a
     * concurrency limit of 0 is rejected.
     */
    internal fun eligibleAgent(id: String, instruction: InstructionResponse, owner: app.host.security.PersonalWorkspaceReadAuthority) = (agents.profile(id) ?: deny("NOT_FOUND", 404, "Agent not found")).takeIf { it.enabled && it.workspaceId == owner.workspaceId && it.scope == AgentScope.PERSONAL && instruction.assignedAgentIds.contains(id) && conversations.isMember(instruction.conversationId, id) && it.limits.concurrencyLimit > 0 } ?: throw IllegalArgumentException("an enabled, assigned Personal Agent with a positive concurrency limit is required")
    /**
     * Only Allowed proceeds, and its metadata supplies `maxStartsPerMinute` for the snapshot. An
     * approval requirement is treated as a 403 denial.
     */
    internal fun authorize(owner: app.host.security.PersonalWorkspaceReadAuthority): ToolSecurityMetadata = when (val decision = security.authorize("tool.git.status", owner, Clock.System.now())) { is ToolAuthzDecision.Allowed -> decision.meta; is ToolAuthzDecision.Denied -> deny("TOOL_DENIED", 403, decision.reason); is ToolAuthzDecision.RequiresApproval -> deny("TOOL_DENIED", 403, "inspection must not require approval") }
    /**
     * A None result becomes 409 `MODEL_UNAVAILABLE` carrying the registry's reason.
     */
    internal suspend fun resolveModel(instruction: InstructionResponse, agent: AgentProfileDto): ModelRegistry.ResolvedModel.Resolved = when (val model = registry.resolveModelForRun(agent.id, instruction.conversationId, instruction.id, RequiredCapabilities(false, true, false))) { is ModelRegistry.ResolvedModel.Resolved -> model; is ModelRegistry.ResolvedModel.None -> deny("MODEL_UNAVAILABLE", 409, model.reason) }
    // SHA-256 fingerprint of the resolved model and provider revisions.
    internal fun modelBinding(model: ModelRegistry.ResolvedModel.Resolved): String { val value = registry.model(model.modelRowId) ?: throw IllegalStateException("resolved model disappeared"); val provider = registry.provider(value.providerId) ?: throw IllegalStateException("resolved provider disappeared"); return MessageDigest.getInstance("SHA-256").digest("${value.id}:${value.revision}:${provider.id}:${provider.revision}".toByteArray()).joinToString("") { "%02x".format(it) } }
    /**
     * The stored path must still be a directory whose canonical path equals the registered one, so
     * a path resolving elsewhere fails. Its common git directory must equal the registered
     * repository's, and its current branch must equal the recorded branch. The method returns the
     * pair (common directory, current head).
     */
    internal fun identity(worktree: WorktreeDto): Pair<String, String> { val repository = repositories.find(worktree.repositoryId) ?: throw IllegalStateException("registered repository disappeared"); val directory = File(worktree.canonicalPath); require(directory.isDirectory && directory.canonicalPath == worktree.canonicalPath) { "worktree path was replaced" }; val common = git.commonDirectory(directory).gitValue(); require(common == git.commonDirectory(File(repository.canonicalPath)).gitValue() && git.currentBranch(directory).gitValue() == worktree.branch) { "worktree does not match the registered repository and branch" }; return common to git.currentHead(directory).gitValue() }
    /**
     * All three identifiers must match, so a snapshot from another tenant with the same workspace
     * ID is still refused.
     */
    internal fun verifyOwner(snapshot: InstructionExecutionSnapshot, owner: app.host.security.PersonalWorkspaceReadAuthority) { check(snapshot.accountId == owner.accountId && snapshot.tenantId == owner.tenantId && snapshot.workspaceId == owner.workspaceId) { deny("FORBIDDEN", 403, "execution belongs to a different account or Personal Workspace") } }
    /**
     * The comparison uses `>=`, so a session is already treated as expired at the exact
     * `expiresAt` instant.
     */
    internal fun requireSession(owner: app.host.security.PersonalWorkspaceReadAuthority) { if (!sessionCurrent(owner.sessionGeneration) || Clock.System.now() >= owner.expiresAt) deny("ACCOUNT_CONTEXT_CHANGED", 401, "account session changed during execution") }
    /**
     * The response is built from the stored admission plus live run state, the session's tool
     * invocations and any partial body. An empty string stands in when no partial exists.
     */
    private fun response(admission: InstructionExecutionRepository.Admission) = InstructionExecutionResponse(instructionId = admission.snapshot.instructionId, sessionId = admission.sessionId, workspaceId = admission.snapshot.workspaceId, worktree = admission.snapshot.worktree, selectedSkillVersions = admission.snapshot.selectedSkillVersions, run = checkNotNull(runs.byId(admission.runId)), toolInvocations = tools.listForSession(admission.sessionId), partialResponse = runs.partial(admission.runId)?.partialBody.orEmpty())
    /**
     * A git failure becomes IllegalStateException with the text "code: message".
     */
    private fun <T> GitService.Result<T>.gitValue() = when (this) { is GitService.Result.Ok -> value; is GitService.Result.Failure -> error("$code: $message") }
    /**
     * This unwraps tool results the same way as `gitValue`, turning a Failure into
     * IllegalStateException.
     */
    internal fun <T> toolValue(result: ToolRuntime.Result<T>): T = when (result) { is ToolRuntime.Result.Ok -> result.value; is ToolRuntime.Result.Failure -> error("${result.code}: ${result.message}") }
    /**
     * Each event is stamped with the current time when it is broadcast.
     */
    internal fun broadcast(type: EventType, payload: EventPayload) = broadcaster.broadcast(EventEnvelope(type, Clock.System.now(), payload))
    /**
     * Returning `Nothing` lets `deny` end elvis expressions and `when` branches, and throw from
     * inside `check` and `require` message lambdas.
     */
    private fun deny(code: String, status: Int, message: String): Nothing = throw InstructionExecutionDenied(code, status, message)
}
