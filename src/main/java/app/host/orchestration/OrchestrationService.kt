/*
 * Coordinates instructions and the agent runs working on them: each command checks input and
 * current state, writes through the repositories, then broadcasts a realtime event and often adds
 * an activity item. Commands return InstructionResult, either Ok with a freshly read row or
 * Failure with an Errors code; askQuestion throws instead. Mutating commands first consult the
 * executionBacked predicate and refuse with STATE_CONFLICT when it holds. Delegation enforces the
 * child agent's concurrency, child-count and depth limits, can pass the handed responsibility
 * through the multi-agent guard, then creates a queued child run linked to its parent. State
 * updates pass the version just read.
 */
package app.host.orchestration

import app.host.agent.AgentResponseRuntime
import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.AgentDefinitionRepository
import app.host.persistence.AgentRunRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.InstructionRepository
import app.host.persistence.OrchestrationRepository
import app.host.security.MultiAgentGuard
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.ActivityItemDto
import app.shared.contracts.http.ActivityKindDto
import app.shared.contracts.http.AgentAvailabilityDto
import app.shared.contracts.http.AgentQuestionResponse
import app.shared.contracts.http.AgentRunDto
import app.shared.contracts.http.AgentRunRoleDto
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.AgentStatusDto
import app.shared.contracts.http.AnswerQuestionRequestV2
import app.shared.contracts.http.AnswerTypeDto
import app.shared.contracts.http.CancelInstructionRequest
import app.shared.contracts.http.CoordinationKindDto
import app.shared.contracts.http.CoordinationMessageDto
import app.shared.contracts.http.CreateInstructionRequest
import app.shared.contracts.http.DelegationLimitsDto
import app.shared.contracts.http.DelegationRequestDto
import app.shared.contracts.http.DelegationResultDto
import app.shared.contracts.http.InstructionResponse
import app.shared.contracts.http.InstructionStageDto
import app.shared.contracts.http.InstructionStateDto
import app.shared.contracts.http.PauseInstructionRequest
import app.shared.contracts.http.PresenceDto
import app.shared.contracts.http.QuestionCodeContextDto
import app.shared.contracts.http.QuestionStatusDto
import app.shared.contracts.http.ReassignAgentRunRequest
import app.shared.contracts.http.ReassignInstructionRequest
import app.shared.contracts.http.ResumeInstructionRequest

import java.util.UUID

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Orchestrates instructions, agent runs, delegation, reassignment,
 * questions, answers and activity.
 *
 * Commands: create/pause/resume/cancel instruction, reassign agent run,
 * delegate to child agent, answer question, agent availability.
 *
 * Instructions that are execution-backed cannot be paused, resumed,
 * reassigned or delegated through this service, and their questions
 * cannot be answered here.
 */
class OrchestrationService(
    private val instructionRepository: InstructionRepository,
    private val orchestrationRepository: OrchestrationRepository,
    private val agentRunRepository: AgentRunRepository,
    private val agentDefinitionRepository: AgentDefinitionRepository,
    private val conversationRepository: ConversationRepository,
    private val broadcaster: RealtimeBroadcaster,
    private val agentResponseRuntime: AgentResponseRuntime,
    private val userId: () -> String,
    /**
     * Optional guard for agent to agent hand offs. When supplied, the
     * responsibility a parent hands a delegated child is passed through it
     * before the child run is created. A null guard keeps the hand off
     * verbatim.
     */
    private val multiAgentGuard: MultiAgentGuard? = null,
    /**
     * Whether an instruction's lifecycle is owned by the durable execution
     * plane.
     */
    private val executionBacked: (instructionId: String) -> Boolean = { false },
) {
    @Suppress("unused")
    private val presence = PresenceDto.ONLINE

    // Validation runs before anything is written, so a blank summary or fullReference returns
    // VALIDATION with no row, stage note, event or activity. On success the steps run in this
    // order: insert, re-read, PROPOSED stage note, INSTRUCTION_CREATED event, INSTRUCTION_ACCEPTED
    // activity. userId is invoked once per call here to stamp the requester.
    fun createInstruction(req: CreateInstructionRequest): InstructionResult<InstructionResponse> {
        if (req.summary.isBlank()) return fail(Errors.VALIDATION, "summary is required")
        if (req.fullReference.isBlank()) return fail(Errors.VALIDATION, "fullReference is required")
        // The response is read back from the stored row.
        val inserted = instructionRepository.insert(
            idempotencyKey = req.idempotencyKey,
            conversationId = req.conversationId,
            originatingMessageId = req.triggerMessageId,
            requestedByUserId = userId(),
            summary = req.summary,
            fullReference = req.fullReference,
            assignedAgentIds = req.assignedAgentIds,
            coordinatingParentAgentId = req.coordinatingParentAgentId,
        )
        // The insert result only supplies the id. If the re-read finds no row, the method returns
        // NOT_FOUND after the insert has already happened, and it skips the stage note, the event
        // and the activity.
        val instruction = instructionRepository.byId(inserted.instructionId)
            ?: return fail(Errors.NOT_FOUND, "instruction not found after insert")
        // The note counts assignees. For example, three agent ids give "instruction created with 3
        // assignee(s)". An empty list still passes validation and yields 0.
        recordStage(instruction.id, InstructionStageDto.PROPOSED, "instruction created with ${req.assignedAgentIds.size} assignee(s)")
        broadcast(
            EventType.INSTRUCTION_CREATED,
            EventPayload.InstructionCreated(
                instructionId = instruction.id,
                conversationId = req.conversationId,
                summary = req.summary,
                assignedAgentIds = req.assignedAgentIds,
            ),
        )
        recordActivity(
            conversationId = req.conversationId,
            instructionId = instruction.id,
            kind = ActivityKindDto.INSTRUCTION_ACCEPTED,
            priority = 2,
            summary = req.summary,
        )
        return InstructionResult.Ok(instruction)
    }

    fun instructionById(id: String): InstructionResponse? =
        instructionRepository.byId(id)

    fun instructionsForConversation(conversationId: String): List<InstructionResponse> =
        instructionRepository.forConversation(conversationId)

    // Checks run in a fixed order. The execution-backed test comes first, so such an id gets
    // STATE_CONFLICT even when no row exists. A missing row then gives NOT_FOUND, and a state
    // outside canPause gives STATE_CONFLICT. The stored stage is kept; only the state becomes
    // PAUSED.
    fun pause(req: PauseInstructionRequest, instructionId: String): InstructionResult<InstructionResponse> {
        if (executionBacked(instructionId)) {
            return executionMutationDenied()
        }
        val instruction = instructionRepository.byId(instructionId)
            ?: return fail(Errors.NOT_FOUND, "instruction not found")
        if (!canPause(instruction.state)) {
            return fail(Errors.STATE_CONFLICT, "cannot pause instruction in state ${instruction.state}")
        }
        // The version read above ties this write to the row as loaded. The response is not this
        // local copy but the fresh read in okOr, so it reflects whatever the update stored.
        instructionRepository.updateState(instructionId, instruction.version, InstructionStateDto.PAUSED, instruction.stage)
        recordStage(instructionId, InstructionStageDto.EXECUTING, "paused by ${req.by}")
        broadcast(EventType.INSTRUCTION_PAUSED, EventPayload.InstructionPaused(instructionId, req.by))
        return okOr(instructionId)
    }

    // Only PAUSED can be resumed. For example, RUNNING or WAITING_FOR_USER returns STATE_CONFLICT
    // with the current state named in the message. The stage is carried over unchanged and the
    // state is set back to RUNNING.
    fun resume(req: ResumeInstructionRequest, instructionId: String): InstructionResult<InstructionResponse> {
        if (executionBacked(instructionId)) {
            return executionMutationDenied()
        }
        val instruction = instructionRepository.byId(instructionId)
            ?: return fail(Errors.NOT_FOUND, "instruction not found")
        if (instruction.state != InstructionStateDto.PAUSED) {
            return fail(Errors.STATE_CONFLICT, "can only resume from PAUSED (was ${instruction.state})")
        }
        instructionRepository.updateState(instructionId, instruction.version, InstructionStateDto.RUNNING, instruction.stage)
        recordStage(instructionId, InstructionStageDto.EXECUTING, "resumed by ${req.by}")
        broadcast(EventType.INSTRUCTION_RESUMED, EventPayload.InstructionResumed(instructionId, req.by))
        return okOr(instructionId)
    }

    // Any non-terminal state can be cancelled, including PAUSED, WAITING_FOR_USER and REASSIGNING;
    // the five states in isTerminalState are refused. The stage note reuses the instruction's
    // current stage, so cancelling does not move the stage. The reason text appears in both the
    // note and the event.
    fun cancel(req: CancelInstructionRequest, instructionId: String): InstructionResult<InstructionResponse> {
        if (executionBacked(instructionId)) {
            return executionMutationDenied()
        }
        val instruction = instructionRepository.byId(instructionId)
            ?: return fail(Errors.NOT_FOUND, "instruction not found")
        if (isTerminalState(instruction.state)) {
            return fail(Errors.STATE_CONFLICT, "cannot cancel terminal instruction (${instruction.state})")
        }
        instructionRepository.updateState(instructionId, instruction.version, InstructionStateDto.CANCELLED, instruction.stage)
        recordStage(instructionId, instruction.stage, "cancelled: ${req.reason}")
        broadcast(EventType.INSTRUCTION_CANCELLED, EventPayload.InstructionCancelled(instructionId, req.reason))
        return okOr(instructionId)
    }

    // The validation order decides which error a caller sees: execution-backed, then instruction
    // missing, target agent missing, target disabled, and finally terminal state. So a terminal
    // instruction with a disabled target reports AGENT_DISABLED, not STATE_CONFLICT. fromAgentId
    // is taken from the request and recorded as given; it is not compared with the instruction's
    // assignees.
    fun reassign(req: ReassignInstructionRequest, instructionId: String): InstructionResult<InstructionResponse> {
        if (executionBacked(instructionId)) {
            return executionMutationDenied()
        }
        val instruction = instructionRepository.byId(instructionId)
            ?: return fail(Errors.NOT_FOUND, "instruction not found")
        val toAgent = agentDefinitionRepository.profile(req.toAgentId)
            ?: return fail(Errors.NOT_FOUND, "target agent not found")
        if (!toAgent.enabled) return fail(Errors.AGENT_DISABLED, "target agent is disabled")
        if (isTerminalState(instruction.state)) {
            return fail(Errors.STATE_CONFLICT, "cannot reassign terminal instruction")
        }
        // REASSIGNING is written and then replaced by RUNNING within the same call. Once this
        // method returns, the instruction is RUNNING whatever non-terminal state it had before,
        // PAUSED included.
        instructionRepository.updateState(instructionId, instruction.version, InstructionStateDto.REASSIGNING, instruction.stage)
        // Reload to get the new version before moving back to RUNNING.
        val updated = checkNotNull(instructionRepository.byId(instructionId))
        instructionRepository.updateState(instructionId, updated.version, InstructionStateDto.RUNNING, updated.stage)

        // The reassignment record, the event and the activity are written only after both state
        // changes have gone through.
        orchestrationRepository.recordReassignment(instructionId, req.fromAgentId, req.toAgentId, req.reason)
        broadcast(EventType.INSTRUCTION_REASSIGNED, EventPayload.InstructionReassigned(instructionId, req.fromAgentId, req.toAgentId, req.reason))
        recordActivity(
            conversationId = instruction.conversationId,
            instructionId = instructionId,
            kind = ActivityKindDto.REASSIGNMENT_REQUIRED,
            priority = 3,
            summary = "Reassigned from ${req.fromAgentId} to ${req.toAgentId}",
            detail = req.reason,
        )
        // The row is read once more so the response carries the version produced by the second
        // update. checkNotNull throws IllegalStateException if the row is gone.
        val reloaded = checkNotNull(instructionRepository.byId(instructionId))
        return InstructionResult.Ok(reloaded)
    }

    /**
     * Reassigns an agent run to another agent. A run whose instruction is
     * execution-backed is refused with [Errors.STATE_CONFLICT].
     */
    fun reassignAgentRun(req: ReassignAgentRunRequest): InstructionResult<AgentRunDto> {
        // A run whose instructionId is null skips the execution-backed test, so only the target
        // agent checks can refuse it.
        val run = agentRunRepository.byId(req.agentRunId)
            ?: return fail(Errors.NOT_FOUND, "agent run not found")
        run.instructionId?.let { instructionId ->
            if (executionBacked(instructionId)) {
                return executionMutationDenied()
            }
        }
        val toAgent = agentDefinitionRepository.profile(req.toAgentId)
            ?: return fail(Errors.NOT_FOUND, "target agent not found")
        if (!toAgent.enabled) return fail(Errors.AGENT_DISABLED, "target agent is disabled")

        // Only the reassignment record and the event are written; the run row itself is not
        // updated here. The returned run is the one loaded above, so its agentId is still the
        // original agent.
        orchestrationRepository.recordReassignment(req.agentRunId, run.agentId, req.toAgentId, req.reason)
        broadcast(
            EventType.AGENT_RUN_REASSIGNED,
            EventPayload.AgentRunReassigned(req.agentRunId, run.agentId, req.toAgentId, req.reason),
        )
        return InstructionResult.Ok(run)
    }

    // ── Delegation ────────────────────────────────────────────

    fun delegate(req: DelegationRequestDto, actingTenantId: String? = null): InstructionResult<DelegationResultDto> {
        // The request's instruction is checked here and the parent run's own instruction again
        // below, so either one can cause a refusal. An unknown child agent or parent run returns
        // NOT_FOUND with no activity item. A disabled child and every limit or guard refusal go
        // through rejectDelegation and return LIMIT_EXCEEDED.
        if (executionBacked(req.instructionId)) {
            return executionMutationDenied()
        }
        val child = agentDefinitionRepository.profile(req.childAgentId)
            ?: return fail(Errors.NOT_FOUND, "child agent not found")
        if (!child.enabled) return rejectDelegation(req, "child agent is disabled")

        val parent = agentRunRepository.byId(req.parentRunId)
            ?: return fail(Errors.NOT_FOUND, "parent run not found")
        parent.instructionId?.let { instructionId ->
            if (executionBacked(instructionId)) {
                return executionMutationDenied()
            }
        }

        // Concurrency limit of the child agent.
        val activeForChild = agentRunRepository.activeRunCountForAgent(req.childAgentId)
        val concurrency = child.limits.concurrencyLimit
        // All three limits come from the child agent's profile, and a value of zero or less turns
        // that limit off. Example: with concurrencyLimit 3, three active runs for the child cause
        // a rejection. With two active runs the request passes, and the result reports
        // concurrencyUsed 3.
        if (concurrency > 0 && activeForChild >= concurrency) {
            return rejectDelegation(req, "concurrency limit reached ($concurrency)")
        }

        // Max child agents per parent.
        val childrenOfParent = countChildrenOf(parent.id)
        val maxChildren = child.limits.maxChildAgents
        // childrenOfParent counts the children the parent already has, before this one is added.
        // With maxChildAgents 2 and two existing children the request is rejected.
        if (maxChildren > 0 && childrenOfParent >= maxChildren) {
            return rejectDelegation(req, "max child agents reached ($maxChildren)")
        }

        // Max delegation depth (root = 0; walk parent links)
        val depth = delegationDepth(parent.id)
        val maxDepth = child.limits.maxDelegationDepth
        // The new child would sit at depth + 1. Trace: root run R has depth 0 and its child P has
        // depth 1. Delegating from P with maxDelegationDepth 2 gives 1 + 1 = 2 >= 2 and is
        // rejected, while delegating from R gives 1 and passes.
        if (maxDepth > 0 && depth + 1 >= maxDepth) {
            return rejectDelegation(req, "max delegation depth reached ($maxDepth)")
        }

        // Pass the responsibility a parent hands the delegated child through
        // the multi-agent guard before anything is persisted: a rejected
        // hand off creates no child run. The guarded payload is what the
        // child run and the broadcasts carry.
        val tenant = actingTenantId ?: ""
        // let is inline, so the return inside it leaves delegate itself before anything is
        // persisted. If the guard gives no rejection and no safePayload, the original
        // responsibility is used. The outer elvis only applies when no guard is configured.
        val responsibility = multiAgentGuard?.let { guard ->
            val result = guard.sanitizeAgentMessage(
                MultiAgentGuard.AgentHandoff(
                    MultiAgentGuard.AgentRef(parent.agentId, tenant),
                    MultiAgentGuard.AgentRef(req.childAgentId, tenant),
                    req.responsibility,
                    null,
                ),
            )
            result.rejection?.let { reason ->
                return rejectDelegation(req, "agent hand-off rejected by multi-agent guard: $reason")
            }
            result.safePayload ?: req.responsibility
        } ?: req.responsibility

        // Create the child run
        val childRunId = "run-${UUID.randomUUID()}"
        // This instant stamps the child run's start. Events do not reuse it; broadcast takes its
        // own clock reading.
        val now = Clock.System.now()
        // The child is inserted as QUEUED with no instruction, and it inherits the parent's
        // conversation and trigger message. The request's idempotency key goes to the insert. The
        // link to the instruction and the parent is added by the next call.
        agentRunRepository.insert(
            AgentRunDto(
                id = childRunId,
                conversationId = parent.conversationId,
                agentId = req.childAgentId,
                agentName = child.name,
                modelId = "",
                modelName = "",
                isLocal = false,
                status = AgentRunStatusDto.QUEUED,
                triggerMessageId = parent.triggerMessageId,
                instructionId = null,
                startedAt = now,
            ),
            startIdempotencyKey = req.idempotencyKey,
        )
        // Link the child run to its instruction and its parent run.
        agentRunRepository.updateOrchestration(
            runId = childRunId,
            instructionId = req.instructionId,
            parentRunId = parent.id,
            role = AgentRunRoleDto.CHILD,
            progressSummary = responsibility,
        )

        // Dependency edge if one was requested
        req.dependencyRelationship?.let { relationship ->
            val edgeId = "dep-${UUID.randomUUID()}"
            // The edge runs from the parent run to the child run under the request's instruction.
            // It is stored before the event that announces it.
            orchestrationRepository.insertDependencyEdge(
                edgeId, req.instructionId, parent.id, childRunId, relationship,
            )
            broadcast(EventType.DEPENDENCY_EDGE_CREATED, EventPayload.DependencyEdgeCreated(
                edgeId = edgeId, instructionId = req.instructionId,
                fromRunId = parent.id, toRunId = childRunId,
                relationship = relationship.name,
            ))
        }

        // Both delegation events carry the guarded responsibility, not the raw request text. This
        // matches what was stored as the child's progress summary and the coordination message
        // body.
        broadcast(EventType.AGENT_RUN_DELEGATED, EventPayload.AgentRunDelegated(
            parentRunId = parent.id, childRunId = childRunId,
            childAgentId = req.childAgentId, responsibility = responsibility,
        ))
        broadcast(EventType.INSTRUCTION_DELEGATED, EventPayload.InstructionDelegated(
            instructionId = req.instructionId, parentRunId = parent.id,
            childAgentId = req.childAgentId, responsibility = responsibility,
        ))

        // Coordination message recording the delegation.
        orchestrationRepository.insertCoordinationMessage(
            id = "cm-${UUID.randomUUID()}", conversationId = parent.conversationId,
            instructionId = req.instructionId,
            fromAgentId = parent.agentId, fromAgentName = parent.agentName,
            toAgentId = req.childAgentId, toAgentName = child.name,
            kind = CoordinationKindDto.DELEGATION, body = responsibility,
        )

        // Returns the created identities plus the limit state.
        return InstructionResult.Ok(DelegationResultDto(
            "dlg-${UUID.randomUUID()}",
            childRunId,
            true,
            null,
            DelegationLimitsDto(
                maxChildAgents = maxChildren, maxDelegationDepth = maxDepth,
                childrenUsed = childrenOfParent, depthUsed = depth + 1,
                concurrencyLimit = concurrency, concurrencyUsed = activeForChild + 1,
            ),
        ))
    }

    /** Records a rejected delegation as activity and returns LIMIT_EXCEEDED. */
    private fun rejectDelegation(
        req: DelegationRequestDto, reason: String,
    ): InstructionResult.Failure {
        // Every reason a caller passes, including a disabled child or a guard rejection, is
        // reported under LIMIT_EXCEEDED. The reason text becomes both the activity detail and the
        // failure message.
        recordActivity(
            conversationId = "", instructionId = req.instructionId,
            kind = ActivityKindDto.DELEGATION_REJECTED, priority = 4,
            summary = "Delegation to ${req.childAgentId} rejected", detail = reason,
        )
        return InstructionResult.Failure(
            Errors.LIMIT_EXCEEDED, reason,
        )
    }

    // The count is taken before the new child run is inserted, so it never includes the child
    // being delegated.
    private fun countChildrenOf(parentRunId: String): Int =
        agentRunRepository.countChildrenOf(parentRunId)

    /** Counts parent links up to the root; cycles are cut, never recursed. */
    private fun delegationDepth(runId: String, seen: Set<String> = emptySet()): Int {
        // A run that cannot be found, or has no parent, ends the walk with 0. Trace for C→B→A
        // where A is the root: 1 + (1 + 0) = 2. For a loop A→B→A starting at A: A is unseen,
        // giving 1; B is unseen, giving 1; A is now in seen, giving 0; total 2.
        val run = agentRunRepository.byId(runId) ?: return 0
        val parent = run.parentRunId ?: return 0
        if (run.id in seen) return 0
        return 1 + delegationDepth(parent, seen + run.id)
    }

    // ── Questions ──────────────────────────────────────────────

    fun askQuestion(
        instructionId: String, agentRunId: String, agentId: String, question: String,
        answerType: AnswerTypeDto = AnswerTypeDto.FREE_TEXT,
        options: List<String> = emptyList(),
        codeContext: QuestionCodeContextDto? = null,
        suggestedAnswers: List<String> = emptyList(),
    ): AgentQuestionResponse {
        // Unlike the other commands, this one throws IllegalStateException for execution-backed
        // instructions instead of returning a Failure, so callers must catch it.
        if (executionBacked(instructionId)) {
            throw IllegalStateException("Read-only execution does not support metadata-only questions")
        }
        val id = "q-${UUID.randomUUID()}"
        // A missing instruction does not stop the question. The question is still stored and
        // broadcast, the state change is skipped, and the activity's conversation id falls back
        // through orEmpty.
        val instruction = instructionRepository.byId(instructionId)

        orchestrationRepository.insertQuestion(
            id = id, instructionId = instructionId, agentRunId = agentRunId,
            agentId = agentId, question = question, answerType = answerType,
            options = options, codeContext = codeContext,
            suggestedAnswers = suggestedAnswers,
        )

        // When a question is posed, the instruction moves to WAITING_FOR_USER
        instruction?.let {
            // No state check comes before this update, so the move to WAITING_FOR_USER happens
            // from whatever state the instruction is in, PAUSED included.
            instructionRepository.updateState(
                instructionId, it.version,
                InstructionStateDto.WAITING_FOR_USER, it.stage,
            )
        }

        broadcast(EventType.QUESTION_ASKED, EventPayload.QuestionAsked(id, instructionId, question))
        recordActivity(
            conversationId = instruction?.conversationId.orEmpty(),
            instructionId = instructionId,
            kind = ActivityKindDto.NEEDS_YOUR_ANSWER,
            priority = 5,
            summary = question,
            requiresUserAction = true,
        )

        // The stored row is read back for the response; checkNotNull throws if it cannot be found.
        return checkNotNull(orchestrationRepository.questionById(id))
    }

    fun answerQuestion(req: AnswerQuestionRequestV2): InstructionResult<AgentQuestionResponse> {
        // The execution-backed test needs the question's instruction id, so here the lookup comes
        // first. An unknown question gets NOT_FOUND before any execution check runs.
        val q = orchestrationRepository.questionById(req.questionId)
            ?: return fail(Errors.NOT_FOUND, "question not found")
        if (executionBacked(q.instructionId)) {
            return executionMutationDenied()
        }
        // Only OPEN questions accept answers; any other status gives STATE_CONFLICT with the
        // current status named.
        if (q.status != QuestionStatusDto.OPEN) {
            val reason = "question is not open (was ${q.status})"
            return InstructionResult.Failure(code = Errors.STATE_CONFLICT, message = reason)
        }

        // Deliver the answer. A second delivery with the same idempotency
        // key is not inserted and is refused.
        val inserted = orchestrationRepository.insertAnswer(
            answerId = "ans-${UUID.randomUUID()}",
            questionId = req.questionId,
            answer = req.answer,
            selectedOptions = req.selectedOptions,
            idempotencyKey = req.idempotencyKey,
        )
        // When insertAnswer reports false, nothing after this point runs. The question keeps its
        // status, the instruction state is untouched, and no event or activity is written.
        if (!inserted) return fail(Errors.STATE_CONFLICT, "answer already submitted for this idempotency key")

        // Resolve the question
        orchestrationRepository.resolveQuestion(req.questionId, QuestionStatusDto.ANSWERED, null)

        // Answering moves the instruction back to RUNNING.
        val instruction = instructionRepository.byId(q.instructionId)
        instruction?.takeIf { !isTerminalState(it.state) }?.let {
            // Answering sets RUNNING from any non-terminal state, including one paused while the
            // question was open; a terminal instruction keeps its state.
            instructionRepository.updateState(
                q.instructionId, it.version,
                InstructionStateDto.RUNNING, it.stage,
            )
        }

        // The event and the activity are written even when the instruction is missing or terminal.
        // In the missing case the activity's conversation id falls back through orEmpty.
        broadcast(EventType.QUESTION_ANSWERED, EventPayload.QuestionAnswered(req.questionId, q.instructionId, req.answer))
        recordActivity(
            conversationId = instruction?.conversationId.orEmpty(),
            instructionId = q.instructionId,
            kind = ActivityKindDto.QUESTION_ANSWERED,
            priority = 1,
            summary = req.answer,
        )

        // The question is re-read so the response shows the ANSWERED status that resolveQuestion
        // just stored.
        return InstructionResult.Ok(checkNotNull(orchestrationRepository.questionById(req.questionId)))
    }

    fun openQuestionsForConversation(conversationId: String): List<AgentQuestionResponse> =
        orchestrationRepository.openQuestionsForConversation(conversationId)

    // ── Coordination / Activity ────────────────────────────────

    fun coordinationForConversation(conversationId: String): List<CoordinationMessageDto> =
        orchestrationRepository.coordinationForConversation(conversationId)

    // These query methods only delegate to the repositories and write nothing, so no
    // execution-backed check applies to them.
    fun activityForConversation(conversationId: String): List<ActivityItemDto> =
        orchestrationRepository.activityForConversation(conversationId)

    fun actionableActivity(): List<ActivityItemDto> =
        orchestrationRepository.actionableActivity()

    fun actionableActivityForConversations(conversationIds: Set<String>): List<ActivityItemDto> =
        orchestrationRepository.actionableActivityForConversations(conversationIds)

    // ── Heartbeat ──────────────────────────────────────────────

    fun recordHeartbeat(runId: String, at: Instant, summary: String?) {
        // The instant recorded here is what detectStaleRuns later compares against the current
        // time.
        agentRunRepository.updateHeartbeat(runId, at, summary)
    }

    // ── Agent Availability ─────────────────────────────────────

    fun availabilityForAgent(agentId: String): AgentAvailabilityDto {
        // An unknown agent is reported as an unavailable, DISABLED DTO with zero counts rather
        // than as an error, so callers always get a DTO back.
        val agent = agentDefinitionRepository.profile(agentId)
            ?: return AgentAvailabilityDto(agentId = agentId, available = false, status = AgentStatusDto.DISABLED, reason = "agent not found", activeTasks = 0, concurrencyLimit = 0)

        val limit = agent.limits.concurrencyLimit
        if (!agent.enabled) {
            return AgentAvailabilityDto(agentId = agentId, available = false, status = AgentStatusDto.DISABLED, reason = "agent is disabled", activeTasks = 0, concurrencyLimit = limit)
        }

        val active = agentRunRepository.activeRunCountForAgent(agentId)
        // A limit of zero or less means unlimited. Example: with a limit of 2, one active run
        // gives available and AVAILABLE. Two active runs give unavailable, status RUNNING, and a
        // reason naming the limit.
        val isAvailable = limit <= 0 || active < limit
        return AgentAvailabilityDto(
            agentId = agentId, available = isAvailable,
            status = if (isAvailable) AgentStatusDto.AVAILABLE else AgentStatusDto.RUNNING,
            reason = if (!isAvailable) "concurrency limit reached ($limit)" else null,
            activeTasks = active, concurrencyLimit = limit,
        )
    }

    // ── Stale run detection ────────────────────────────────────

    fun detectStaleRuns(staleAfterSeconds: Long = 120): List<AgentRunDto> {
        val now = Clock.System.now()
        // Only runs returned by findInterruptible are considered, and a run with no recorded
        // heartbeat is never stale. The comparison uses whole epoch seconds and is strict. With
        // the default of 120, a heartbeat 121 seconds old is stale, while one exactly 120 seconds
        // old is not.
        val stale = agentRunRepository.findInterruptible().filter { run ->
            run.lastHeartbeatAt?.let { last ->
                now.epochSeconds - last.epochSeconds > staleAfterSeconds
            } ?: false
        }
        // Nothing here changes the run itself, so a run that stays silent is broadcast again and
        // given a new activity item on every call.
        for (run in stale) {
            broadcast(EventType.AGENT_RUN_BECAME_STALE, EventPayload.AgentRunBecameStale(run.id, run.lastHeartbeatAt.toString(), staleAfterSeconds))
            recordActivity(
                conversationId = run.conversationId,
                instructionId = run.instructionId,
                kind = ActivityKindDto.AGENT_STALE,
                priority = 4,
                summary = "Agent run ${run.id} became stale",
                detail = "No heartbeat for ${staleAfterSeconds}s",
                requiresUserAction = true,
            )
        }
        return stale
    }

    // ── Internal helpers ───────────────────────────────────────

    private fun recordStage(instructionId: String, stage: InstructionStageDto, note: String) {
        // Each stage record is paired with one INSTRUCTION_STAGE_CHANGED event carrying the stage
        // name, and the record is persisted before the event goes out.
        instructionRepository.recordStageTransition(instructionId, stage, note)
        broadcast(EventType.INSTRUCTION_STAGE_CHANGED, EventPayload.InstructionStageChanged(instructionId, "", stage.name))
    }

    private fun recordActivity(
        conversationId: String, instructionId: String?, kind: ActivityKindDto,
        priority: Int, summary: String, detail: String? = null,
        requiresUserAction: Boolean = false,
    ): Int {
        // refId mirrors the instruction id, falling back through orEmpty when there is none, as
        // with stale runs that have no instruction. A fresh act- id is generated for each item.
        return orchestrationRepository.insertActivityItem(
            id = "act-${UUID.randomUUID()}",
            conversationId = conversationId,
            instructionId = instructionId,
            kind = kind,
            priority = priority,
            refId = instructionId.orEmpty(),
            summary = summary,
            detail = detail,
            requiresUserAction = requiresUserAction,
        )
    }

    private fun broadcast(type: EventType, payload: EventPayload) {
        // Each envelope takes its own Clock reading at the moment of broadcasting, not a time
        // passed in by the command.
        broadcaster.broadcast(EventEnvelope(type, Clock.System.now(), payload))
    }

    // ── Guards ─────────────────────────────────────────────────

    private fun canPause(s: InstructionStateDto): Boolean = when (s) {
        // The pausable states are RUNNING, WAITING_FOR_DEPENDENCY, QUEUED_FOR_EXECUTION and READY.
        // WAITING_FOR_USER, REASSIGNING, PAUSED itself and all terminal states return false.
        InstructionStateDto.RUNNING, InstructionStateDto.WAITING_FOR_DEPENDENCY,
        InstructionStateDto.QUEUED_FOR_EXECUTION, InstructionStateDto.READY -> true
        else -> false
    }

    private fun isTerminalState(s: InstructionStateDto): Boolean = when (s) {
        // cancel and reassign refuse these five states. answerQuestion leaves an instruction in
        // any of them at its current state instead of moving it to RUNNING.
        InstructionStateDto.COMPLETED, InstructionStateDto.FAILED, InstructionStateDto.CANCELLED,
        InstructionStateDto.ARCHIVED, InstructionStateDto.TIMEOUT -> true
        else -> false
    }

    /** Uniform refusal for mutations of execution-backed instructions. */
    private fun executionMutationDenied(): InstructionResult.Failure =
        InstructionResult.Failure(
            code = Errors.STATE_CONFLICT,
            message = "Execution-backed instructions cannot be paused, resumed, reassigned or delegated. Use execution/stop to request cancellation.",
        )

    // Wraps one of the Errors codes and a message. The result is typed as Failure, so it can be
    // returned from any method whose result type is an InstructionResult.
    private fun fail(code: String, message: String): InstructionResult.Failure =
        InstructionResult.Failure(code = code, message = message)

    // Re-reads the row after a state update so the caller gets the stored version. If the row is
    // gone by then, the result is NOT_FOUND.
    private fun okOr(instructionId: String): InstructionResult<InstructionResponse> =
        instructionRepository.byId(instructionId)?.let { InstructionResult.Ok(it) }
            ?: fail(Errors.NOT_FOUND, "instruction vanished")

    // The type parameter is covariant and Failure extends InstructionResult<Nothing>, so a single
    // Failure value fits InstructionResult<T> for every T.
    sealed class InstructionResult<out T> {
        data class Ok<out T>(val value: T) : InstructionResult<T>()
        data class Failure(val code: String, val message: String) : InstructionResult<Nothing>()
    }

    // Codes travel as plain strings in Failure.code. These constants keep the spellings the same
    // between this service and callers that match on them.
    object Errors {
        const val NOT_FOUND = "NOT_FOUND"
        const val VALIDATION = "VALIDATION"
        const val STATE_CONFLICT = "STATE_CONFLICT"
        const val UNAVAILABLE = "UNAVAILABLE"
        const val AGENT_DISABLED = "AGENT_DISABLED"
        const val LIMIT_EXCEEDED = "LIMIT_EXCEEDED"
        const val CAPABILITY = "CAPABILITY"
    }
}
