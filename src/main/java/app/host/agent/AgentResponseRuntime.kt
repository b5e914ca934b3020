/*
 * Starts, streams, stops and recovers agent replies to a user's message in a conversation, keeping
 * the stored run row, a placeholder response message and realtime events in step. A start
 * validates the trigger and agent, resolves a model, builds a prompt, admits a durable run under
 * an idempotency key, appends an empty placeholder message and launches a coroutine running
 * streamResponse. That coroutine stores each chunk as partial state, then finalises the message
 * and run as completed or failed. The active job map and cancelRequested flags are shared by
 * start, streamResponse, stop and the fan-out coordinator, so a stop can cancel a live job and the
 * streamer can tell a user stop from a provider failure.
 */
package app.host.agent

import app.host.account.PersonalExecutionDeniedException
import app.host.attachment.LocalTextAttachmentGroundingService
import app.host.conversation.RealtimeBroadcaster
import app.host.model.ModelAdapter
import app.host.orchestration.InstructionRunContext
import app.host.persistence.AgentRunRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.CoordinationTurnRepository
import app.host.security.DenialOfWalletService
import app.host.security.estimatedPromptTokenBudget
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.AgentRunDto
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.AgentSummaryDto
import app.shared.contracts.http.CoordinationTurnDto
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.MessageDto
import app.shared.contracts.http.MessageKind
import app.shared.domain.AgentRunStatus
import app.shared.domain.MemberKind
import app.shared.domain.statemachine.AgentRunEvent
import app.shared.domain.statemachine.AgentRunLifecycle
import java.sql.SQLException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.slf4j.LoggerFactory

/**
 * Every collaborator after modelAdapter is optional; when a nullable one is absent its feature is
 * skipped (model resolution, budget gating, fan-out plans, local grounding), and userId defaults
 * to a fixed local user id that scopes conversation lookups and trigger ownership.
 */
@Suppress("DEPRECATION")
class AgentResponseRuntime(
    private val conversationRepository: ConversationRepository,
    private val agentRunRepository: AgentRunRepository,
    private val broadcaster: RealtimeBroadcaster,
    private val modelAdapter: ModelAdapter,
    private val userId: () -> String = { "user-local" },
    private val modelResolver: ModelResolver? = null,
    private val denialOfWallet: DenialOfWalletService? = null,
    private val tenantResolver: (suspend (conversationId: String, agentId: String) -> String)? = null,
    private val coordinationTurnRepository: CoordinationTurnRepository? = null,
    private val onResponseCompleted: (conversationId: String, triggerMessageId: String, responseMessageId: String) -> Unit = { _, _, _ -> },
    private val localAttachmentGrounding: LocalTextAttachmentGroundingService? = null,
    private val localProviderEndpointResolver: (providerId: String) -> String = { "local://llama-server" },
) {
    // A SupervisorJob keeps one failed run coroutine from cancelling its siblings or the fan-out
    // coordinators launched in the same scope; cancelling this scope is what both shutdown methods
    // do.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private fun Instant.touch(): Unit {}
    private val logger = LoggerFactory.getLogger(AgentResponseRuntime::class.java)

    // Resolves an agent's assigned model. A PersonalExecutionDeniedException thrown by the resolver
    // is turned into an AccessDenied result before any response is created.
    interface ModelResolver {
        // Every call in this class passes requiredVision = false; a null return while a resolver
        // is wired makes both start paths reject the request as having no available model.
        suspend fun resolve(
            agentDefinitionId: String,
            conversationId: String?,
            requiredVision: Boolean,
        ): ResolvedModel?

        data class ResolvedModel(
            val modelId: String,
            val modelName: String,
            val isLocal: Boolean,
            val stream: suspend (String, (String) -> Unit) -> Unit,
        )
    }

    // Outcomes of a start request: Started carries the new run id, AlreadyStarted reports a
    // replayed or concurrently admitted run with its current status, and AccessDenied carries the
    // code and HTTP-style status taken from a personal-execution denial.
    sealed class StartResult {
        data class Started(val runId: String) : StartResult()
        data class AlreadyStarted(val runId: String, val status: AgentRunStatusDto) : StartResult()
        data class Rejected(val reason: String) : StartResult()
        data class NotFound(val reason: String) : StartResult()
        data class AccessDenied(
            val code: String,
            val status: Int,
            val reason: String,
        ) : StartResult()
    }

    // Cancelled means the run reached CANCELLED during the call, Stopping means an instruction run
    // was signalled but had not yet reached a terminal state when stop returned.
    sealed class StopResult {
        data object Cancelled : StopResult()

        data object Stopping : StopResult()

        data class AlreadyTerminal(val status: AgentRunStatusDto) : StopResult()

        data object NotFound : StopResult()

        data class Rejected(val reason: String) : StopResult()
    }

    // Maps run id to its coroutine job; entries are added before the job starts and removed by the
    // job's own cleanup, by awaitTerminal, or by stop.
    private val active = ConcurrentHashMap<String, Job>()

    // Run ids for which a user stop was requested; streamResponse checks this to return silently
    // rather than write COMPLETED or FAILED over a CANCELLED run.
    private val cancelRequested = ConcurrentHashMap<String, Boolean>()

    // Checks run in a fixed order: visible conversation, human trigger, idempotent replay (skipped
    // for instruction runs, whose repository admission handles duplicates), archive flag, agent
    // routing, model, prompt, then durable admission. Nothing is written before admission, so
    // every rejection up to that point leaves no run or message behind.
    internal fun start(
        conversationId: String,
        triggerMessageId: String,
        assignedAgentId: String?,
        idempotencyKey: String,
        instructionRun: InstructionRunContext? = null,
    ): StartResult {
        val detail = conversationRepository.getConversation(conversationId, userId())
            ?: return StartResult.NotFound("conversation not found")
        val trigger = humanTrigger(conversationId, triggerMessageId)
            ?: return StartResult.Rejected("trigger must be this user's message in this conversation")
        if (instructionRun == null) {
            // A replay returns AlreadyStarted for the same trigger and agent, or Rejected when the
            // key was used elsewhere, before any new run id is generated.
            replayResult(conversationId, triggerMessageId, assignedAgentId, idempotencyKey)?.let { return it }
        }
        if (detail.archived) return StartResult.Rejected("conversation is archived")
        // Member ref ids include non-agent members; resolveAgent filters them down to agents.
        val agentId = resolveAgent(conversationId, assignedAgentId, detail.members.map { it.refId })
            ?: return StartResult.Rejected("no eligible agent to route to; mention an agent or configure a default")
        val agent = conversationRepository.agentById(agentId)
            ?: return StartResult.Rejected("agent not found")
        val runId = "run-${UUID.randomUUID()}"
        val now = Clock.System.now()
        // Resolve the model up-front; a personal-mode denial becomes an AccessDenied result.
        val resolved = try {
            @Suppress("DEPRECATION")
            instructionRun?.model ?: resolveAssignedModel(agent.id, conversationId)
        } catch (denied: PersonalExecutionDeniedException) {
            return StartResult.AccessDenied(denied.code, denied.status, denied.message)
        }
        // If a ModelResolver is wired but returns null, the agent has no assignable model → deny.
        if (modelResolver != null && resolved == null) {
            return StartResult.Rejected("assigned model is unavailable")
        }
        val prompt = try {
            // beforeTrigger = true limits context to messages committed before the trigger, so
            // replies posted after it do not leak into the prompt.
            instructionRun?.snapshot?.prompt ?: assemblePrompt(conversationId, trigger, agent, beforeTrigger = true)
        } catch (failure: SQLException) {
            logger.warn("Cannot read saved Agent context for conversation {}", conversationId, failure)
            return StartResult.Rejected("saved conversation context is unavailable")
        }
        // Each field falls back from the resolved model to the agent's configured value to the
        // adapter default; for example, a resolver returning model "m1" wins even if the agent
        // names another model.
        val effectiveModelId = resolved?.modelId ?: agent.modelId ?: modelAdapter.modelId
        val effectiveModelName = resolved?.modelName ?: agent.modelName ?: modelAdapter.modelName
        val effectiveIsLocal = resolved?.isLocal ?: agent.isLocal
        val dto = AgentRunDto(
            id = runId, conversationId = conversationId, agentId = agent.id, agentName = agent.name,
            modelId = effectiveModelId, modelName = effectiveModelName, isLocal = effectiveIsLocal,
            status = AgentRunStatusDto.STARTING, triggerMessageId = triggerMessageId, responseMessageId = null, progress = 0.0,
            startedAt = now,
            instructionId = instructionRun?.snapshot?.instructionId,
        )
        // A null admission result means the row was inserted; any other result ends the call here,
        // so two racing requests with one key create a single run.
        admissionResult(dto, idempotencyKey, instructionRun)?.let { return it }
        publishState(dto, AgentRunStatusDto.STARTING)

        // The response message id is generated after admission, so a replayed request never
        // creates a second placeholder.
        val responseId = "msg-${UUID.randomUUID()}"
        // The placeholder is created only after the durable run has been admitted.
        val placeholder = MessageDto(
            id = responseId, conversationId = conversationId, authorId = agent.id,
            authorKind = MemberKind.AGENT, authorName = agent.name, authorColor = agent.avatarColor,
            kind = MessageKind.AGENT, body = "",
            modelId = dto.modelId, modelName = dto.modelName, isLocal = dto.isLocal, runId = runId, createdAt = now, agentRunId = runId,
        )
        try {
            // The placeholder takes the next conversation sequence number so it appears after the
            // trigger; linking it to the run lets stop and recovery find the message to write
            // partial text into.
            val seq = conversationRepository.nextSeq(conversationId)
            conversationRepository.appendMessage(placeholder, seq)
            agentRunRepository.updateResponseMessage(runId, responseId)
            broadcast(EventType.MESSAGE_POSTED, EventPayload.MessagePosted(responseId, conversationId, agent.id))
            // The run moves to STREAMING only if the lifecycle allows BEGIN_STREAM from its stored
            // status; otherwise the status is left unchanged and no event is sent.
            transition(runId, AgentRunEvent.BEGIN_STREAM, AgentRunStatusDto.STREAMING)
        } catch (failure: Exception) {
            // For instruction runs the admitted row would otherwise stay non-terminal, so it is
            // marked FAILED and the instruction context is told the run finished without
            // cancellation; errors in that cleanup are attached to the original exception, which
            // is always rethrown.
            if (instructionRun != null) {
                logger.error("Instruction worker initialization failed for run {}", runId, failure)
                try {
                    agentRunRepository.updateStatus(runId, AgentRunStatusDto.FAILED, 0.0, Clock.System.now(), "Instruction worker initialization failed")
                    instructionRun.finish(runId, false)
                } catch (reconciliation: Exception) {
                    failure.addSuppressed(reconciliation)
                    logger.error("Instruction initialization reconciliation failed for run {}", runId, reconciliation)
                }
            }
            throw failure
        }

        val resolvedStream = resolved?.stream
        // The job is created lazily so it is stored in the active map before it can run; a fast
        // job could otherwise reach its cleanup and remove its entry before the entry was put,
        // leaving a stale job behind.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                streamResponse(dto.copy(responseMessageId = responseId), prompt, resolvedStream, instructionRun)
            } catch (failure: Throwable) {
                if (failure is CancellationException) throw failure
                logger.error("Fallback Agent response failed for run {}", runId, failure)
                try {
                    agentRunRepository.updateStatus(
                        runId,
                        AgentRunStatusDto.FAILED,
                        0.0,
                        Clock.System.now(),
                        "Agent response failed unexpectedly",
                    )
                    publishState(dto, AgentRunStatusDto.FAILED)
                } catch (reconciliation: Exception) {
                    logger.error("Failed to persist Agent failure for run {}", runId, reconciliation)
                }
                try {
                    // The placeholder body is cleared rather than left with partial text, and the
                    // failure event carries an empty partial body.
                    conversationRepository.updateMessageBody(responseId, "")
                    broadcast(
                        EventType.AGENT_RESPONSE_FAILED,
                        EventPayload.AgentResponseFailed(
                            runId,
                            conversationId,
                            responseId,
                            "",
                            "Agent response failed unexpectedly",
                        ),
                    )
                } catch (eventFailure: Exception) {
                    logger.error("Failed to publish Agent failure for run {}", runId, eventFailure)
                }
            } finally {
                // Instruction runs skip this cleanup because the completion handler below must
                // still read the cancel flag when calling finish.
                if (instructionRun == null) {
                    cancelRequested.remove(runId)
                    active.remove(runId)
                }
            }
        }
        active[runId] = job
        if (instructionRun != null) {
            // The handler fires however the job ends, including a lazy job cancelled before it
            // ever started, so finish is called once per instruction run with whether a stop was
            // requested.
            job.invokeOnCompletion {
                try {
                    instructionRun.finish(runId, cancelRequested[runId] == true)
                } catch (reconciliation: Exception) {
                    logger.error("Instruction terminal reconciliation failed for run {}", runId, reconciliation)
                } finally {
                    cancelRequested.remove(runId)
                    // Removes the entry only if it still maps to this job.
                    active.remove(runId, job)
                }
            }
            // A stop that arrived after admission but before this point has already set the flag;
            // cancelling the never-started job skips streaming and still triggers the completion
            // handler.
            if (cancelRequested[runId] == true) {
                job.cancel()
            } else {
                job.start()
            }
        } else {
            job.start()
        }

        return StartResult.Started(runId)
    }

    /**
     * Multi-agent fan-out. When the message mentions several agents, one run per agent is launched
     * in mention order; each next run starts only after the previous one completed, and the chain
     * stops at the first run that does not. A single eligible agent gets one run under the base key;
     * fan-out runs derive a per-agent idempotency key from the base key.
     */
    fun startForMessage(
        conversationId: String,
        triggerMessageId: String,
        mentionedAgentIds: List<String>,
        assignedAgentId: String?,
        idempotencyKey: String,
    ): StartResult {
        val detail = conversationRepository.getConversation(conversationId, userId())
            ?: return StartResult.NotFound("conversation not found")
        // The archive check sits here because startSingleRun does not repeat it.
        if (detail.archived) return StartResult.Rejected("conversation is archived")
        humanTrigger(conversationId, triggerMessageId)
            ?: return StartResult.Rejected("trigger must be this user's message in this conversation")
        val members = detail.members.map { it.refId }
        val ordered = resolveAgentsForMessage(conversationId, assignedAgentId, mentionedAgentIds, members)
            ?: return StartResult.Rejected("no eligible agent to route to; mention an agent or configure a default")
        if (ordered.size == 1) {
            return startSingleRun(conversationId, triggerMessageId, ordered.first(), idempotencyKey)
        }
        // Persist the fan-out plan only when every planned agent still resolves.
        coordinationTurnRepository?.let { repo ->
            val participants = ordered.mapNotNull { id ->
                conversationRepository.agentById(id)?.let {
                    CoordinationTurnRepository.AgentPlanEntry(agentId = it.id, agentName = it.name, agentAvatarColor = it.avatarColor)
                }
            }
            if (participants.size == ordered.size) {
                repo.recordPlan(conversationId, triggerMessageId, participants, idempotencyKey)
                publishCoordinationTurn(conversationId, triggerMessageId)
            }
        }
        val first = startSingleRun(conversationId, triggerMessageId, ordered.first(), "$idempotencyKey-${ordered.first()}")
        if (first !is StartResult.Started) return first
        // Launched in the shared scope, so shutdown cancels a pending chain; failures of later
        // runs are not reported to this caller.
        scope.launch { coordinateFanOut(conversationId, triggerMessageId, idempotencyKey, ordered, first.runId) }
        return StartResult.Started(first.runId)
    }

    private suspend fun coordinateFanOut(
        conversationId: String,
        triggerMessageId: String,
        baseIdempotencyKey: String,
        agents: List<String>,
        firstRunId: String,
    ) {
        var awaitingRunId = firstRunId
        // Each iteration waits for the previous run, then starts the next on the default
        // dispatcher because startSingleRun blocks while resolving the model. Any non-COMPLETED
        // outcome or non-Started result ends the chain, so with agents a, b, c and b failing, c
        // never runs.
        for (nextAgentId in agents.drop(1)) {
            val terminal = awaitTerminal(awaitingRunId)
            if (terminal != AgentRunStatusDto.COMPLETED) return
            val next = withContext(Dispatchers.Default) {
                startSingleRun(
                    conversationId,
                    triggerMessageId,
                    nextAgentId,
                    "$baseIdempotencyKey-$nextAgentId",
                )
            }
            if (next !is StartResult.Started) return
            awaitingRunId = next.runId
        }
    }

    // Joins the live job when one is registered, then polls the stored status up to 100 times at
    // 50 ms, about five seconds. A missing run maps to INTERRUPTED; after the last try a still
    // non-terminal status is returned as is, which the coordinator treats as not completed.
    private suspend fun awaitTerminal(runId: String): AgentRunStatusDto {
        val job = active[runId]
        if (job != null) {
            job.join()
            // The job has finished here, so its entry can be removed even when its own cleanup was
            // skipped.
            active.remove(runId)
        }
        // The stored status may lag the finished job; poll briefly for the terminal state.
        var tries = 0
        while (true) {
            val status = agentRunRepository.byId(runId)?.status
            if (status == null || isTerminal(status) || tries >= 100) return status ?: AgentRunStatusDto.INTERRUPTED
            delay(50)
            tries++
        }
    }

    // Returns a list in call order, or null when no agent qualifies. A valid assigned agent
    // overrides all mentions; otherwise eligible mentions keep their order with duplicates and
    // blank ids dropped; otherwise the first member that is an agent is used alone.
    private fun resolveAgentsForMessage(
        conversationId: String,
        assignedAgentId: String?,
        mentionedAgentIds: List<String>,
        members: List<String>,
    ): List<String>? {
        // An assigned agent must both exist and be a member; failing either falls through to
        // mentions rather than rejecting.
        if (assignedAgentId != null && conversationRepository.agentExists(assignedAgentId) &&
            conversationRepository.isMember(conversationId, assignedAgentId)
        ) {
            return listOf(assignedAgentId)
        }
        val eligibleMentions = mentionedAgentIds
            .filter { it.isNotBlank() }
            .filter { conversationRepository.agentExists(it) && conversationRepository.isMember(conversationId, it) }
            .distinct()
        if (eligibleMentions.isNotEmpty()) return eligibleMentions
        return members.firstOrNull { conversationRepository.agentExists(it) }?.let { listOf(it) }
    }

    // Starts one agent response run; the caller has already checked the agent's membership.
    private fun startSingleRun(
        conversationId: String,
        triggerMessageId: String,
        agentId: String,
        idempotencyKey: String,
    ): StartResult {
        // Unlike start, the prompt here comes from the recent message list rather than context
        // before the trigger, and exceptions from creating the placeholder propagate to the caller
        // without marking the run failed.
        val trigger = humanTrigger(conversationId, triggerMessageId)
            ?: return StartResult.Rejected("trigger must be this user's message in this conversation")
        // The replay check uses the per-agent key, so a retried fan-out message returns the
        // existing run for that agent.
        replayResult(conversationId, triggerMessageId, agentId, idempotencyKey)?.let { return it }
        val agent = conversationRepository.agentById(agentId) ?: return StartResult.Rejected("agent not found")
        val runId = "run-${UUID.randomUUID()}"
        val now = Clock.System.now()
        val resolved = try {
            resolveAssignedModel(agent.id, conversationId)
        } catch (denied: PersonalExecutionDeniedException) {
            return StartResult.AccessDenied(denied.code, denied.status, denied.message)
        }
        if (modelResolver != null && resolved == null) return StartResult.Rejected("assigned model is unavailable")
        val modelId = resolved?.modelId ?: agent.modelId ?: modelAdapter.modelId
        val modelName = resolved?.modelName ?: agent.modelName ?: modelAdapter.modelName
        val dto = AgentRunDto(
            id = runId, conversationId = conversationId, agentId = agent.id, agentName = agent.name,
            modelId = modelId, modelName = modelName, isLocal = resolved?.isLocal ?: agent.isLocal,
            status = AgentRunStatusDto.STARTING, triggerMessageId = triggerMessageId, responseMessageId = null,
            progress = 0.0, startedAt = now,
        )
        // The prompt is built before admission, so a context read failure rejects without creating
        // a run.
        val prompt = try {
            assemblePrompt(conversationId, trigger, agent)
        } catch (failure: SQLException) {
            logger.warn("Cannot read saved Agent context for conversation {}", conversationId, failure)
            return StartResult.Rejected("saved conversation context is unavailable")
        }
        admissionResult(dto, idempotencyKey)?.let { return it }
        publishState(dto, AgentRunStatusDto.STARTING)
        val responseId = "msg-${UUID.randomUUID()}"
        val placeholder = MessageDto(
            id = responseId, conversationId = conversationId, authorId = agent.id, authorKind = MemberKind.AGENT,
            authorName = agent.name, authorColor = agent.avatarColor, kind = MessageKind.AGENT, body = "",
            modelId = dto.modelId, modelName = dto.modelName, isLocal = dto.isLocal, runId = runId, createdAt = now, agentRunId = runId,
        )
        val seq = conversationRepository.nextSeq(conversationId)
        conversationRepository.appendMessage(placeholder, seq)
        agentRunRepository.updateResponseMessage(runId, responseId)
        broadcast(EventType.MESSAGE_POSTED, EventPayload.MessagePosted(responseId, conversationId, agent.id))
        transition(runId, AgentRunEvent.BEGIN_STREAM, AgentRunStatusDto.STREAMING)
        val resolvedStream = resolved?.stream
        // Lazy start serves the same purpose as in start: register the job before it can remove
        // itself.
        val job = scope.launch(start = CoroutineStart.LAZY) { streamResponse(dto.copy(responseMessageId = responseId), prompt, resolvedStream) }
        active[runId] = job
        job.start()
        return StartResult.Started(runId)
    }

    // Runs the suspending resolver under runBlocking so a PersonalExecutionDeniedException
    // propagates to the caller instead of being lost to the coroutine scope.
    private fun resolveAssignedModel(agentId: String, conversationId: String): ModelResolver.ResolvedModel? {
        val r = modelResolver ?: return null
        return runBlocking { r.resolve(agentId, conversationId, requiredVision = false) }
    }

    // An idempotent retry is a response replay only when it targets the same trigger
    // (and agent). A reused key pointing at a different message is rejected so the caller cannot
    // silently cross a message boundary.
    private fun replayResult(
        conversationId: String,
        triggerMessageId: String,
        agentId: String?,
        key: String,
    ): StartResult? {
        // A key whose run was deleted with a conversation is rejected.
        if (agentRunRepository.wasKeyDeleted(key)) {
            return StartResult.Rejected("response key belongs to a deleted conversation")
        }
        // No existing run under the key means a fresh start may proceed.
        val existing = agentRunRepository.byIdempotencyKey(key) ?: return null
        return if (existing.conversationId == conversationId && existing.triggerMessageId == triggerMessageId &&
            (agentId == null || existing.agentId == agentId)
        ) {
            StartResult.AlreadyStarted(existing.id, existing.status)
        } else {
            StartResult.Rejected("response key reused with a different message or agent")
        }
    }

    private fun admissionResult(
        dto: AgentRunDto,
        key: String,
        instructionRun: InstructionRunContext? = null,
    ): StartResult? {
        // Instruction runs are admitted through the instruction repository together with their
        // snapshot; all others go through the conversation response admission.
        val admitted = instructionRun?.repository?.admit(dto, key, instructionRun.snapshot)
            ?: agentRunRepository.admitConversationResponse(dto, key)
        return when (admitted) {
            AgentRunRepository.ResponseAdmission.Inserted -> null
            is AgentRunRepository.ResponseAdmission.Existing ->
                StartResult.AlreadyStarted(admitted.run.id, admitted.run.status)
            AgentRunRepository.ResponseAdmission.KeyConflict ->
                StartResult.Rejected("response key reused or belongs to a deleted conversation")
            AgentRunRepository.ResponseAdmission.NotFound ->
                StartResult.NotFound("conversation, trigger or agent membership is no longer available")
        }
    }

    // The result has a fixed system line, prior turns oldest first as "Speaker: body" with the
    // user shown as "You", and the trigger last as "You: body". Empty context yields a shorter
    // header with only the trigger line.
    private fun assemblePrompt(
        conversationId: String,
        trigger: MessageDto,
        agent: AgentSummaryDto,
        beforeTrigger: Boolean = false,
    ): String {
        // With beforeTrigger, the context is limited to messages committed before the trigger.
        val earlier = if (beforeTrigger) {
            conversationRepository.contextBefore(conversationId, trigger.id)
        } else {
            // Without beforeTrigger up to 512 recent messages are read, and the trigger itself is
            // filtered out below.
            conversationRepository.listMessages(conversationId, 512)
        }
        // Prior turns are bounded by count here and by characters below.
        val prior = earlier
            .filter { it.id != trigger.id }
            .filter {
                // Only non-blank human messages and agent-authored agent replies count as turns,
                // so error messages and placeholders still empty are skipped.
                it.body.isNotBlank() &&
                (it.kind == MessageKind.HUMAN || (it.authorKind == MemberKind.AGENT && it.kind == MessageKind.AGENT))
            }
            .takeLast(MAX_HANDOFF_TURNS)
        if (prior.isEmpty()) {
            return "You are ${agent.name}, responding in a multi-agent conversation.\n\nYou: ${trigger.body}"
        }
        val visible = StringBuilder()
        // Walks newest first and inserts at the front, so the kept lines stay in chronological
        // order and the newest turns survive the character cap.
        for (message in prior.asReversed()) {
            val speaker = if (message.authorKind == MemberKind.USER) "You" else message.authorName
            val line = "$speaker: ${message.body}"
            // The check stops at the first line that does not fit, even if older shorter lines
            // would. With a cap of 8192, a newest line of 4000 characters is kept and a previous
            // one of 5000 stops the loop, since 4000 + 5000 > 8192. The inserted newlines are not
            // counted in the line being tested.
            if (visible.length + line.length > MAX_HANDOFF_CHARS) break
            if (visible.isNotEmpty()) visible.insert(0, '\n')
            visible.insert(0, line)
        }
        if (visible.isNotEmpty()) visible.append('\n')
        visible.append("You: ").append(trigger.body)
        return "You are ${agent.name}, responding in a multi-agent conversation. " +
            "Use the prior turns as context and answer the latest message.\n\n$visible"
    }

    // The idempotency key is not used here; repeated stops are handled by the terminal status
    // check. Instruction runs are stopped by cancelling and waiting for their worker, while plain
    // runs are cancelled and finalised directly by this call.
    fun stop(
        conversationId: String,
        runId: String,
        idempotencyKey: String,
    ): StopResult {
        val run = agentRunRepository.byId(runId) ?: return StopResult.NotFound
        if (run.conversationId != conversationId) return StopResult.Rejected("run does not belong to conversation")
        if (isTerminal(run.status)) return StopResult.AlreadyTerminal(run.status)
        if (agentRunRepository.isInstructionExecution(runId)) {
            // The flag is set before cancelling so the completion handler in start reports the run
            // to the instruction context as cancelled.
            cancelRequested[runId] = true
            agentRunRepository.updateStatus(runId, AgentRunStatusDto.STOPPING, run.progress)
            publishState(run, AgentRunStatusDto.STOPPING)
            val job = active[runId]
            job?.cancel()
            // Wait for the worker to observe cancellation, then report the durable state.
            if (job != null) {
                // Blocks the caller until the worker finishes, so the status read below reflects
                // whatever the worker recorded.
                runBlocking { job.join() }
            }
            val stopped = agentRunRepository.byId(runId) ?: return StopResult.NotFound
            return when {
                stopped.status == AgentRunStatusDto.CANCELLED -> StopResult.Cancelled
                isTerminal(stopped.status) -> StopResult.AlreadyTerminal(stopped.status)
                else -> StopResult.Stopping
            }
        }
        // Setting the flag first makes a streamer still running discard later chunks and return
        // without writing its own terminal state.
        cancelRequested[runId] = true
        active[runId]?.cancel()
        active.remove(runId)

        // Partial text is read after cancelling so it includes the last chunk the streamer stored.
        val partial = agentRunRepository.partial(runId)?.partialBody ?: ""
        if (AgentRunLifecycle.canTransition(AgentRunStatus.STREAMING, AgentRunEvent.STOP)) {
            agentRunRepository.updateStatus(runId, AgentRunStatusDto.STOPPING, run.progress)
            publishState(run, AgentRunStatusDto.STOPPING)
        }
        run.responseMessageId?.let {
            // An empty partial leaves the placeholder body untouched.
            if (partial.isNotEmpty()) {
                conversationRepository.updateMessageBody(it, partial)
            }
        }
        agentRunRepository.updateStatus(runId, AgentRunStatusDto.CANCELLED, run.progress, Clock.System.now())
        publishState(run, AgentRunStatusDto.CANCELLED)
        // A user stop is announced with the failure event type, carrying the partial body and a
        // fixed "cancelled by user" reason.
        broadcast(
            EventType.AGENT_RESPONSE_FAILED,
            EventPayload.AgentResponseFailed(
                runId,
                conversationId,
                run.responseMessageId,
                partial,
                "cancelled by user",
            ),
        )
        return StopResult.Cancelled
    }

    // Every run the repository reports as interruptible is marked INTERRUPTED with an end time,
    // and its response message is overwritten with the stored partial text, which is empty when no
    // chunk was saved.
    fun recoverInterruptedRuns() {
        agentRunRepository.findInterruptible().forEach { run ->
            val partial = agentRunRepository.partial(run.id)?.partialBody ?: ""
            agentRunRepository.updateStatus(run.id, AgentRunStatusDto.INTERRUPTED, run.progress, Clock.System.now())
            run.responseMessageId?.let {
                conversationRepository.updateMessageBody(it, partial)
            }
            broadcast(
                EventType.AGENT_RUN_INTERRUPTED,
                EventPayload.AgentRunInterrupted(run.id, run.conversationId, partial),
            )
        }
    }

    // Returns the message only when it is in this conversation, authored by the current user, and
    // of human kind; anything else, including a missing id, yields null.
    private fun humanTrigger(
        conversationId: String,
        triggerMessageId: String,
    ): MessageDto? {
        val message = conversationRepository.messageById(triggerMessageId) ?: return null
        return message.takeIf {
            it.conversationId == conversationId &&
                it.authorId == userId() &&
                it.kind == MessageKind.HUMAN
        }
    }

    fun activeRun(conversationId: String): AgentRunDto? = agentRunRepository.activeForConversation(conversationId)

    fun getRun(
        conversationId: String,
        runId: String,
    ): AgentRunDto? {
        // Returns null when the conversation is not visible to the current user, even if the run
        // exists.
        conversationRepository.getConversation(conversationId, userId()) ?: return null
        return agentRunRepository.byId(runId)?.takeIf { it.conversationId == conversationId }
    }

    // Derives the coordination turn for a trigger from its fan-out plan and run rows.
    // Returns null when no coordination turn repository is configured.
    fun coordinationTurn(triggerMessageId: String): CoordinationTurnDto? {
        val repo = coordinationTurnRepository ?: return null
        val runs = agentRunRepository.forTrigger(triggerMessageId)
        return repo.deriveTurn(triggerMessageId, runs)
    }

    // Run counts by status category for the shell.
    fun activeRunCountForShell(): Int = agentRunRepository.countByStatus(
        setOf(
            "QUEUED",
            "STARTING",
            "UNDERSTANDING",
            "PLANNING",
            "WAITING_FOR_DEPENDENCY",
            "RUNNING",
            "STREAMING",
            "STOPPING",
            "PAUSING",
        ),
    )

    // Status names are passed as strings, so they must match the stored status names exactly.
    fun waitingForUserRunCountForShell(): Int = agentRunRepository.countByStatus(setOf("WAITING_FOR_USER"))

    fun pausedRunCountForShell(): Int = agentRunRepository.countByStatus(setOf("PAUSED"))

    // Streams the model reply and records the outcome while honouring user cancellation.
    // Provider failures must become terminal run/message state, not orphaned STREAMING rows.
    internal suspend fun streamResponse(
        run: AgentRunDto,
        prompt: String,
        resolvedStream: (suspend (String, (String) -> Unit) -> Unit)? = null,
        instructionRun: InstructionRunContext? = null,
    ) {
        // A run without a linked response message is not streamed at all.
        val responseId = run.responseMessageId ?: return
        try {
            currentCoroutineContext().ensureActive()
            // Grounding applies only to local runs when the service is wired; the provider
            // endpoint is looked up from the run's model id.
            val localGrounding = if (run.isLocal && localAttachmentGrounding != null) {
                localAttachmentGrounding.groundForLocalTurn(
                    conversationId = run.conversationId,
                    triggerMessageId = run.triggerMessageId,
                    executionLocation = ExecutionLocation.LOCAL,
                    providerEndpoint = localProviderEndpointResolver(run.modelId),
                )
            } else {
                null
            }
            val groundedPrompt = if (localGrounding != null && localAttachmentGrounding != null && localGrounding.hasGroundedSources) {
                localAttachmentGrounding.injectIntoAgentPrompt(prompt, localGrounding)
            } else {
                prompt
            }
            // For instruction runs the text from prepare is appended after a blank line, after any
            // grounding has been injected.
            val requestPrompt = instructionRun?.let { groundedPrompt + "\n\n" + it.prepare(run) } ?: groundedPrompt
            // Gate the model call on the denial-of-wallet budget (model-call ceiling +
            // estimated input tokens). An exceeded limit fails the run closed before the model is invoked.
            val dow = denialOfWallet
            if (dow != null) {

                // The tenant comes from the instruction snapshot, else from the resolver; a
                // missing or blank id is charged to "_default".
                val tenantId = (instructionRun?.snapshot?.tenantId ?: tenantResolver?.invoke(run.conversationId, run.agentId))?.ifBlank { null } ?: "_default"

                val estimatedTokens = estimatedPromptTokenBudget(requestPrompt)

                // The call is checked against the estimated input tokens; the third argument is 0.
                val budgetResult = dow.checkModelCall(tenantId, estimatedTokens, 0L)

                // An exceeded budget fails the run before any model call; unlike a provider
                // failure, no error message is appended and the placeholder body stays empty.
                if (budgetResult is DenialOfWalletService.BudgetStatus.Exceeded) {

                    val reason = "denial-of-wallet: ${budgetResult.limit} exceeded for tenant $tenantId (${budgetResult.current}/${budgetResult.cap})"

                    agentRunRepository.updateStatus(run.id, AgentRunStatusDto.FAILED, 0.0, Clock.System.now(), reason)

                    publishState(run, AgentRunStatusDto.FAILED)

                    broadcast(

                        EventType.AGENT_RESPONSE_FAILED,

                        EventPayload.AgentResponseFailed(run.id, run.conversationId, responseId, "", reason),

                    )

                    return

                }

            }
            val stream = resolvedStream
            val streamContext = currentCoroutineContext()
            streamContext.ensureActive()
            // A stop that landed before streaming begins ends the run here without writing any
            // state.
            if (cancelRequested[run.id] == true) return
            val builder = StringBuilder()
            var sequence = 0L
            // Each chunk first checks the coroutine, so a cancelled job throws out of the provider
            // callback. For chunks "Hel" then "lo", the repository stores "Hel" with sequence 1
            // and then "Hello" with sequence 2, while the events carry "Hel" and "lo".
            val emit: (String) -> Unit = { chunk ->
                streamContext.ensureActive()
                if (cancelRequested[run.id] != true) {
                    builder.append(chunk)
                    sequence += 1
                    agentRunRepository.appendPartial(run.id, builder.toString(), sequence.toInt(), AgentRunStatusDto.STREAMING)
                    broadcast(
                        EventType.AGENT_RESPONSE_CHUNK,
                        EventPayload.AgentResponseChunk(run.id, run.conversationId, responseId, sequence, chunk),
                    )
                }
            }
            if (stream == null) {
                // The default adapter path filters on the cancel flag before the emit callback,
                // which checks it again.
                modelAdapter.stream(requestPrompt) { chunk -> if (cancelRequested[run.id] != true) emit(chunk) }
            } else {
                stream(requestPrompt, emit)
            }
            currentCoroutineContext().ensureActive()
            if (cancelRequested[run.id] == true) return

            // Append attribution when the model omitted it for grounded sources, then persist the
            // completed body before publishing terminal completion.
            if (localGrounding != null && localAttachmentGrounding != null && localGrounding.hasGroundedSources && builder.isNotEmpty()) {
                val before = builder.toString()
                val withCitations = localAttachmentGrounding.appendAttributionIfMissing(before, localGrounding)
                if (withCitations.length > before.length) {
                    emit(withCitations.substring(before.length))
                }
            }

            val finalBody = builder.toString()
            // The body is persisted before the run is marked COMPLETED, so a reader that sees the
            // completed status also finds the final text.
            conversationRepository.updateMessageBody(responseId, finalBody)
            agentRunRepository.updateStatus(run.id, AgentRunStatusDto.COMPLETED, 1.0, Clock.System.now())
            broadcast(EventType.MESSAGE_UPDATED, EventPayload.MessageUpdated(responseId, run.conversationId))
            publishState(run, AgentRunStatusDto.COMPLETED)
            broadcast(
                EventType.AGENT_RESPONSE_COMPLETED,
                EventPayload.AgentResponseCompleted(run.id, run.conversationId, responseId, finalBody),
            )
            // The run is already completed; the completion callback is best effort
            // and must not rewrite the completed run's lifecycle.
            try {
                onResponseCompleted(run.conversationId, run.triggerMessageId, responseId)
            } catch (failure: Exception) {
                logger.error("Conversation completion metadata failed for completed agent run {}", run.id, failure)
            }
        } catch (failure: Throwable) {
            // Throws again when the job itself was cancelled, so cancellation is not recorded as a
            // provider failure.
            currentCoroutineContext().ensureActive()
            // A user stop has already written CANCELLED, so no failure is recorded over it.
            if (cancelRequested[run.id] == true) return
            val partial = agentRunRepository.partial(run.id)?.partialBody ?: ""
            // A personal-execution denial is reported as "code: message"; other failures use their
            // message, or "provider failed" when it has none.
            val reason = (failure as? PersonalExecutionDeniedException)?.let { "${it.code}: ${it.message}" }
                ?: failure.message ?: "provider failed"
            run.responseMessageId?.let { conversationRepository.updateMessageBody(it, partial) }
            agentRunRepository.updateStatus(run.id, AgentRunStatusDto.FAILED, 0.0, Clock.System.now(), reason)
            publishState(run, AgentRunStatusDto.FAILED)
            broadcast(
                EventType.AGENT_RESPONSE_FAILED,
                EventPayload.AgentResponseFailed(run.id, run.conversationId, responseId, partial, reason),
            )
            // The error message has no run link and is appended at the next sequence, after the
            // failed placeholder.
            val error = MessageDto(
                id = "msg-${UUID.randomUUID()}", conversationId = run.conversationId,
                authorId = run.agentId, authorKind = MemberKind.AGENT, authorName = run.agentName,
                kind = MessageKind.ERROR, body = "Agent response failed: $reason",
                isLocal = run.isLocal, createdAt = Clock.System.now(),
            )
            conversationRepository.appendMessage(error, conversationRepository.nextSeq(run.conversationId))
            broadcast(EventType.MESSAGE_POSTED, EventPayload.MessagePosted(error.id, run.conversationId, run.agentId))
        } finally {
            // Instruction runs keep their flags for the completion handler in start, which removes
            // them itself.
            if (instructionRun == null) {
                cancelRequested.remove(run.id)
                active.remove(run.id)
            }
        }
    }

    // A given assigned agent must be a member or routing fails with null rather than falling back;
    // otherwise the first member that is an agent is chosen.
    private fun resolveAgent(
        conversationId: String,
        assignedAgentId: String?,
        memberRefs: List<String>,
    ): String? {
        if (assignedAgentId != null) {
            return if (conversationRepository.isMember(conversationId, assignedAgentId)) {
                assignedAgentId
            } else {
                null
            }
        }
        val agents = memberRefs.filter { conversationRepository.agentExists(it) }
        return agents.singleOrNull() ?: agents.firstOrNull()
    }

    // Reads the stored status and maps it by name onto the lifecycle enum, so both enums must
    // share status names. A transition the lifecycle refuses is a silent no-op.
    private fun transition(
        runId: String,
        event: AgentRunEvent,
        to: AgentRunStatusDto,
    ) {
        val run = agentRunRepository.byId(runId) ?: return
        val from = AgentRunStatus.valueOf(run.status.name)
        if (AgentRunLifecycle.canTransition(from, event)) {
            agentRunRepository.updateStatus(runId, to, run.progress)
            publishState(run, to)
        }
    }

    // Progress defaults to the value on the given DTO, not a fresh read of the stored run.
    private fun publishState(
        run: AgentRunDto,
        status: AgentRunStatusDto,
        progress: Double = run.progress,
    ) {
        broadcast(
            EventType.AGENT_RUN_STATE_CHANGED,
            EventPayload.AgentRunStateChanged(run.id, run.conversationId, status.name, progress),
        )
    }

    // Broadcasts the freshly derived fan-out turn to connected clients.
    private fun publishCoordinationTurn(
        conversationId: String,
        triggerMessageId: String,
    ) {
        val repo = coordinationTurnRepository ?: return
        // No event is sent when the repository derives no turn for the trigger.
        val turn = repo.deriveTurn(triggerMessageId, agentRunRepository.forTrigger(triggerMessageId)) ?: return
        broadcast(
            EventType.COORDINATION_TURN_UPDATED,
            EventPayload.CoordinationTurnUpdated(
                conversationId = conversationId,
                triggerMessageId = triggerMessageId,
                participants = turn.participants,
                state = turn.state,
                activeIndex = turn.activeIndex,
            ),
        )
    }

    private fun broadcast(
        type: EventType,
        payload: EventPayload,
    ) {
        // Every event is stamped with the current time at broadcast.
        broadcaster.broadcast(EventEnvelope(type, Clock.System.now(), payload))
    }

    private fun isTerminal(s: AgentRunStatusDto) = s == AgentRunStatusDto.COMPLETED ||
        s == AgentRunStatusDto.FAILED ||
        s == AgentRunStatusDto.CANCELLED ||
        s == AgentRunStatusDto.INTERRUPTED

    private companion object {
        /**
         * MAX_HANDOFF_TURNS bounds how many prior turns are considered and MAX_HANDOFF_CHARS
         * bounds their joined text; the trigger line is added outside the character limit.
         */
        private const val MAX_HANDOFF_TURNS = 196
        private const val MAX_HANDOFF_CHARS = 8_192
    }

    // Cancels the scope without waiting; jobs launched into a cancelled scope are cancelled at
    // once.
    fun shutdown() = scope.cancel()

    // Cancels in-flight runs and waits, bounded by timeoutMillis, for their coroutines to settle.
    fun shutdownAndJoin(timeoutMillis: Long = 2_000) {
        // Returns at once if the scope has no job. Joining is bounded: withTimeoutOrNull returns
        // null on timeout instead of throwing, so this call never waits longer than about
        // timeoutMillis.
        val supervisor = scope.coroutineContext[Job] ?: return
        supervisor.cancel()
        runBlocking { withTimeoutOrNull(timeoutMillis) { supervisor.join() } }
    }
}
