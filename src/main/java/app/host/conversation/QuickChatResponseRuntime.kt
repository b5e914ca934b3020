/*
 * Starts, stops and tracks model-streamed replies in Quick Chat conversations. start checks the
 * request, resolves a model that can stream, stores a STREAMING run and an empty response message,
 * then launches respond on a background scope. respond builds the prompt, sends text chunks
 * through the broadcaster and records the final status through finish. The active map and lock
 * hold at most one running job per conversation; start, stop, whileInactive and the shutdown
 * methods all share them. A run's final status depends on how its job ends: normal completion, a
 * user cancellation, a shutdown cancellation or any other exception.
 */
package app.host.conversation

import app.host.attachment.LocalTextAttachmentGroundingService
import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.host.persistence.QuickChatRunRepository
import app.host.provider.ModelRegistry
import app.host.provider.ModelStreamEvent
import app.host.provider.RequiredCapabilities
import app.host.provider.actionFingerprint
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.ConversationMode
import app.shared.contracts.http.ExecutionLocation
import app.shared.contracts.http.MessageDto
import app.shared.contracts.http.ModelResponseProvenance
import app.shared.contracts.http.MessageKind
import app.shared.contracts.http.QuickChatRunDto
import app.shared.domain.MemberKind
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory

/**
 * Quick Chat: a conversation answered directly by a model, without Agents. One response runs per
 * conversation at a time; its text streams into a response message and over the realtime
 * channel. The run id is derived from the start key, so a retried start returns the same run.
 * Local models get the conversation's text attachments as grounded sources.
 */
class QuickChatResponseRuntime(
    private val db: Database,
    private val conversations: ConversationRepository,
    private val runs: QuickChatRunRepository,
    private val registry: ModelRegistry,
    private val broadcaster: RealtimeBroadcaster,
    private val userId: () -> String = { "user-local" },
    private val onResponseCompleted: (conversationId: String, triggerMessageId: String, responseMessageId: String) -> Unit = { _, _, _ -> },
    private val grounding: LocalTextAttachmentGroundingService? = null,
    private val localProviderEndpoint: (providerId: String) -> String = { "local://$it" },
    private val clock: Clock = Clock.System,
) {
    // Pairs the run snapshot taken at start with the coroutine that produces it. The identity of
    // this object matters, because completion removes only the same entry.
    private class Active(val run: QuickChatRunDto, val job: Job)

    private val logger = LoggerFactory.getLogger(QuickChatResponseRuntime::class.java)
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    // SupervisorJob keeps one failed or cancelled response from cancelling the others on this
    // scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Any()
    // Keyed by conversation id; an entry exists from launch until its job completes.
    private val active = ConcurrentHashMap<String, Active>()

    fun start(threadId: String, triggerMessageId: String, idempotencyKey: String): ServiceResult<QuickChatRunDto> {
        val conversationId = threadId
        // Blank keys and keys over 200 characters are refused before any lookup.
        if (idempotencyKey.isBlank() || idempotencyKey.length > 200) {
            return ServiceResult.Failure("VALIDATION", "idempotency key must contain 1 to 200 characters")
        }
        val conversation = conversations.getConversation(conversationId, userId())
            ?: return ServiceResult.Failure("NOT_FOUND", "conversation not found")
        if (conversation.mode != ConversationMode.QUICK_CHAT) return ServiceResult.Failure("STATE_CONFLICT", "conversation is not a Quick Chat")
        // The id depends only on the conversation and the key, so the same pair maps to the same
        // stored run, while a new key gives a new id.
        val runId = "qrun-" + actionFingerprint(conversationId, idempotencyKey).take(32)
        // This lookup runs before the archived, trigger, model and running checks. A repeated
        // start therefore returns the stored run even if the conversation has since been archived
        // or a response is running. Reusing the key with another trigger message gives CONFLICT.
        runs.byId(runId)?.let { stored ->
            return if (stored.triggerMessageId == triggerMessageId) ServiceResult.Ok(stored)
            else ServiceResult.Failure("CONFLICT", "idempotency key was already used for a different message")
        }
        if (conversation.archived) return ServiceResult.Failure("STATE_CONFLICT", "Conversation is archived; reopen it to send messages")
        val trigger = conversations.messageById(triggerMessageId)
            ?.takeIf { it.conversationId == conversationId && it.kind == MessageKind.HUMAN && it.authorId == userId() }
            ?: return ServiceResult.Failure("VALIDATION", "trigger must be this user's message in this conversation")
        // Resolution happens outside the lock. If no model can stream, the registry's reason is
        // returned as UNAVAILABLE.
        val model = when (val resolved = registry.resolveModelForConversation(conversationId, RequiredCapabilities(requiresStreaming = true))) {
            is ModelRegistry.ResolvedModel.Resolved -> resolved
            is ModelRegistry.ResolvedModel.None -> return ServiceResult.Failure("UNAVAILABLE", resolved.reason)
        }
        // The running check and the insert into active share this lock with whileInactive, so two
        // starts cannot both pass the check, and a whileInactive block never overlaps a start.
        synchronized(lock) {
            if (active.containsKey(conversationId)) return ServiceResult.Failure("STATE_CONFLICT", "a Quick Chat response is already running")
            val now = clock.now()
            // The message id is random, so every accepted new start gets its own response message.
            val responseId = "msg-${UUID.randomUUID()}"
            val run = QuickChatRunDto(
                id = runId,
                conversationId = conversationId,
                triggerMessageId = triggerMessageId,
                responseMessageId = responseId,
                status = AgentRunStatusDto.STREAMING,
                modelId = model.modelRowId,
                modelName = model.displayName,
                isLocal = model.executionLocation == ExecutionLocation.LOCAL,
                createdAt = now,
            )
            // The run and the empty response message are stored before the job starts, so clients
            // reading the conversation see the placeholder that the stream then fills.
            save(run)
            conversations.appendMessage(
                MessageDto(
                    id = responseId, conversationId = conversationId, authorId = model.modelRowId,
                    authorKind = MemberKind.AGENT, authorName = model.displayName, kind = MessageKind.AGENT, body = "",
                    modelId = model.modelRowId, modelName = model.displayName, isLocal = run.isLocal, runId = runId, createdAt = now,
                    modelResponseProvenance = ModelResponseProvenance(runId),
                ),
                conversations.nextSeq(conversationId),
            )
            broadcast(EventType.MESSAGE_POSTED, EventPayload.MessagePosted(responseId, conversationId, model.modelRowId))
            publishState(run)
            // Starting lazily lets the entry be stored and the completion handler attached before
            // respond runs. A response that ended at once could otherwise find nothing to remove
            // and leave its entry behind.
            val job = scope.launch(start = CoroutineStart.LAZY) { respond(run, trigger, model) }
            val entry = Active(run, job)
            active[conversationId] = entry
            // The two-argument remove deletes only this entry, never a newer run of the same
            // conversation.
            job.invokeOnCompletion { active.remove(conversationId, entry) }
            job.start()
            return ServiceResult.Ok(run)
        }
    }

    /** Stops the running response, keeping what it produced; stopping an already stopped run is accepted again. */
    fun stop(conversationId: String, runId: String, idempotencyKey: String): ServiceResult<Unit> {
        if (idempotencyKey.isBlank() || idempotencyKey.length > 200) {
            return ServiceResult.Failure("VALIDATION", "idempotency key must contain 1 to 200 characters")
        }
        val run = visibleRun(conversationId, runId) ?: return ServiceResult.Failure("NOT_FOUND", "run not found")
        // Only a run that is the conversation's current active job can be cancelled.
        val running = active[conversationId]?.takeIf { it.run.id == runId }
        if (running == null) {
            // With no active job, a CANCELLED run counts as success. COMPLETED, FAILED,
            // INTERRUPTED or any other stored status gives STATE_CONFLICT.
            return if (run.status == AgentRunStatusDto.CANCELLED) ServiceResult.Ok(Unit)
            else ServiceResult.Failure("STATE_CONFLICT", "run already terminal: ${run.status}")
        }
        // Returns right after asking for cancellation. respond records CANCELLED because this
        // message differs from SHUTDOWN.
        running.job.cancel(CancellationException("stopped by the user"))
        return ServiceResult.Ok(Unit)
    }

    fun getRun(threadId: String, runId: String): ServiceResult<QuickChatRunDto> =
        visibleRun(threadId, runId)?.let { ServiceResult.Ok(it) } ?: ServiceResult.Failure("NOT_FOUND", "run not found")

    // Prefers the stored copy, which reflects status changes, and falls back to the snapshot taken
    // at start.
    fun activeRun(conversationId: String): QuickChatRunDto? = active[conversationId]?.let { runs.byId(it.run.id) ?: it.run }

    fun activeRunCount(): Int = active.size

    /** Runs [block] only while no response runs in [conversationId]; no response can start meanwhile. */
    fun <T> whileInactive(conversationId: String, block: () -> ServiceResult<T>): ServiceResult<T> = synchronized(lock) {
        if (active.containsKey(conversationId)) {
            ServiceResult.Failure("STATE_CONFLICT", "a Quick Chat response is running; stop it first")
        } else {
            block()
        }
    }

    /** Stops every running response; each is recorded as interrupted. */
    suspend fun shutdown() {
        // The SHUTDOWN message makes respond record INTERRUPTED; this method does not wait for the
        // jobs to finish.
        active.values.toList().forEach { it.job.cancel(CancellationException(SHUTDOWN)) }
    }

    suspend fun shutdownAndJoin(timeoutMillis: Long = 2_000) {
        // The job list is captured once, so responses started after this point are not cancelled
        // here.
        val jobs = active.values.map { it.job }
        // Cancels every job before joining any, so they wind down together. Once the timeout
        // passes, the remaining joins are dropped and the method returns.
        withTimeoutOrNull(timeoutMillis) { jobs.forEach { it.cancel(CancellationException(SHUTDOWN)) }; jobs.forEach { it.cancelAndJoin() } }
    }

    private suspend fun respond(run: QuickChatRunDto, trigger: MessageDto, model: ModelRegistry.ResolvedModel.Resolved) {
        val responseId = checkNotNull(run.responseMessageId)
        val body = StringBuilder()
        // Numbers each non-empty chunk from 1, so clients can order the deltas of one response.
        var sequence = 0L
        try {
            val prompt = prompt(run.conversationId, trigger)
            // Grounding is tried only for local models, and only when a grounding service was
            // supplied.
            val grounded = grounding?.takeIf { run.isLocal }?.groundForLocalTurn(
                conversationId = run.conversationId,
                triggerMessageId = run.triggerMessageId,
                executionLocation = ExecutionLocation.LOCAL,
                providerEndpoint = localProviderEndpoint(model.providerId),
            )
            // Sources are injected into the prompt and the stream is wrapped only when grounding
            // found sources; otherwise the plain prompt is streamed.
            val stream = if (grounding != null && grounded != null && grounded.hasGroundedSources) {
                grounding.wrapModelStream(registry.streamChatWithUsage(model.modelRowId, grounding.injectIntoAgentPrompt(prompt, grounded)), grounded)
            } else {
                registry.streamChatWithUsage(model.modelRowId, prompt)
            }
            // Only non-empty Text events add to the body; other event kinds have no effect.
            stream.collect { event ->
                if (event is ModelStreamEvent.Text && event.delta.isNotEmpty()) {
                    body.append(event.delta)
                    sequence += 1
                    broadcast(EventType.AGENT_RESPONSE_CHUNK, EventPayload.AgentResponseChunk(run.id, run.conversationId, responseId, sequence, event.delta))
                }
            }
            // An empty or whitespace-only reply throws IllegalStateException, which the generic
            // handler below records as FAILED with this message.
            check(body.isNotBlank()) { "the model returned an empty response" }
            // The full body is written before the run is marked COMPLETED.
            conversations.updateMessageBody(responseId, body.toString())
            finish(run, AgentRunStatusDto.COMPLETED, null, null)
            broadcast(EventType.AGENT_RESPONSE_COMPLETED, EventPayload.AgentResponseCompleted(run.id, run.conversationId, responseId, body.toString()))
            // A failing hook is only logged; the run stays COMPLETED.
            runCatching { onResponseCompleted(run.conversationId, run.triggerMessageId, responseId) }
                .onFailure { logger.warn("Quick Chat completion hook failed for run {}", run.id, it) }
        } catch (stopped: CancellationException) {
            // Any text that arrived before cancellation is kept in the message.
            conversations.updateMessageBody(responseId, body.toString())
            val status = if (stopped.message == SHUTDOWN) AgentRunStatusDto.INTERRUPTED else AgentRunStatusDto.CANCELLED
            finish(run, status, null, null)
            broadcast(EventType.AGENT_RUN_INTERRUPTED, EventPayload.AgentRunInterrupted(run.id, run.conversationId, body.toString()))
            // Rethrowing lets the coroutine end as cancelled instead of completing normally.
            throw stopped
        } catch (failure: Exception) {
            logger.warn("Quick Chat response failed for run {} ({})", run.id, failure.javaClass.simpleName)
            // The stored reason is the exception message cut to 300 characters, or a fixed text
            // when the exception has no message.
            val reason = failure.message?.take(300) ?: "the model call failed"
            conversations.updateMessageBody(responseId, body.toString())
            finish(run, AgentRunStatusDto.FAILED, "MODEL_CALL_FAILED", reason)
            broadcast(EventType.AGENT_RESPONSE_FAILED, EventPayload.AgentResponseFailed(run.id, run.conversationId, responseId, body.toString(), reason))
        }
    }

    // Earlier human and model turns, newest kept first when the character budget runs out.
    private fun prompt(conversationId: String, trigger: MessageDto): String {
        // Only non-blank human and model messages before the trigger count; the trigger itself is
        // appended last.
        val turns = conversations.contextBefore(conversationId, trigger.id)
            .filter { it.body.isNotBlank() && (it.kind == MessageKind.HUMAN || it.kind == MessageKind.AGENT) }
        val visible = ArrayDeque<String>()
        var size = 0
        // Walking from newest to oldest and adding each line at the front keeps chronological
        // order. The loop stops at the first line that does not fit. For example, with a newest
        // line of 5,000 characters and an older one of 4,000, the total of 9,000 exceeds 8,000, so
        // only the newest is kept and every older line is dropped. The header and the trigger are
        // not counted against the budget.
        for (message in turns.asReversed()) {
            val line = (if (message.authorKind == MemberKind.USER) "You: " else "Assistant: ") + message.body
            if (size + line.length > MAX_CONTEXT_CHARS) break
            visible.addFirst(line)
            size += line.length
        }
        return buildString {
            append("You are a helpful assistant in a Quick Chat. Answer the latest message.\n\n")
            visible.forEach { append(it).append('\n') }
            append("You: ").append(trigger.body)
        }
    }

    private fun finish(run: QuickChatRunDto, status: AgentRunStatusDto, errorCode: String?, errorMessage: String?) {
        // completedAt is set for every final status.
        val done = run.copy(status = status, errorCode = errorCode, errorMessage = errorMessage, completedAt = clock.now())
        save(done)
        publishState(done)
    }

    private fun visibleRun(conversationId: String, runId: String): QuickChatRunDto? {
        // A run is visible only if its conversation is visible to the current user and the run
        // belongs to that conversation.
        if (conversations.getConversation(conversationId, userId()) == null) return null
        return runs.byId(runId)?.takeIf { it.conversationId == conversationId }
    }

    private fun save(run: QuickChatRunDto) {
        val encoded = json.encodeToString(QuickChatRunDto.serializer(), run)
        // Updates first and inserts only when no row matched, so one method writes both the first
        // and the final state of a run.
        if (db.execute("UPDATE quick_chat_run SET run_json = ? WHERE id = ?", listOf(encoded, run.id)) == 0) {
            db.execute("INSERT INTO quick_chat_run(id, run_json) VALUES(?,?)", listOf(run.id, encoded))
        }
    }

    private fun publishState(run: QuickChatRunDto) {
        // Progress is 1.0 only for COMPLETED; every other status reports 0.0.
        val progress = if (run.status == AgentRunStatusDto.COMPLETED) 1.0 else 0.0
        broadcast(EventType.AGENT_RUN_STATE_CHANGED, EventPayload.AgentRunStateChanged(run.id, run.conversationId, run.status.name, progress))
    }

    private fun broadcast(type: EventType, payload: EventPayload) = broadcaster.broadcast(EventEnvelope(type, clock.now(), payload))

    private companion object {
        const val MAX_CONTEXT_CHARS = 8_000
        // respond compares the cancellation message with this text to tell a shutdown apart from a
        // user stop.
        const val SHUTDOWN = "host shutting down"
    }
}
