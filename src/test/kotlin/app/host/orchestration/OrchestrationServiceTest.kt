/*
 * Tests OrchestrationService directly against a Database file in a temporary directory, with every
 * repository built on that one connection. One test walks the pause, resume and cancel rules, one
 * checks that answering a question leaves a cancelled instruction cancelled, and one checks
 * delegation against an agent definition's limits. Results come back as InstructionResult Ok or
 * Failure, and the helpers unwrap them with assertIs.
 */
package app.host.orchestration

import app.host.HostRuntime
import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.AgentDefinitionRepository
import app.host.persistence.AgentRunRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.host.persistence.InstructionRepository
import app.host.persistence.OrchestrationRepository
import app.shared.contracts.http.AgentLimitsDto
import app.shared.contracts.http.AgentPersonaDto
import app.shared.contracts.http.AgentQuestionResponse
import app.shared.contracts.http.AgentRunDto
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.AnswerQuestionRequestV2
import app.shared.contracts.http.CancelInstructionRequest
import app.shared.contracts.http.CreateAgentRequest
import app.shared.contracts.http.CreateInstructionRequest
import app.shared.contracts.http.DelegationRequestDto
import app.shared.contracts.http.DelegationResultDto
import app.shared.contracts.http.InstructionResponse
import app.shared.contracts.http.InstructionStateDto
import app.shared.contracts.http.PauseInstructionRequest
import app.shared.contracts.http.ResumeInstructionRequest
import java.nio.file.Path
import java.util.UUID
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.datetime.Clock
import org.junit.jupiter.api.io.TempDir

class OrchestrationServiceTest {
    @TempDir lateinit var dir: Path

    /**
     * lazy delays opening until first use, after JUnit has injected the TempDir; a plain
     * initializer would read dir before it is set and throw.
     */
    private val db by lazy { Database.open(dir.resolve("host.db").toString()) }
    private val instructions by lazy { InstructionRepository(db) }
    private val runs by lazy { AgentRunRepository(db) }
    private val agents by lazy { AgentDefinitionRepository(db) }
    /**
     * The service gets a user-id supplier that always returns "user-local", and an executionBacked
     * predicate that is true only for the id "ins-durable".
     */
    private val service by lazy {
        OrchestrationService(
            instructions, OrchestrationRepository(db), runs, agents, ConversationRepository(db), RealtimeBroadcaster(),
            HostRuntime.agentResponseRuntime, { "user-local" }, executionBacked = { it == "ins-durable" },
        )
    }

    /**
     * If a test never touched db, this opens it and then closes it; JUnit makes a new instance,
     * and so a new database, for each test.
     */
    @AfterTest fun close() = db.close()

    /**
     * Accepts a result of any value type and fails unless it is a Failure, which is returned so
     * its code and message can be checked.
     */
    private fun failure(result: OrchestrationService.InstructionResult<*>) = assertIs<OrchestrationService.InstructionResult.Failure>(result)

    /**
     * Unwraps an Ok instruction response to its state, and fails on a Failure.
     */
    private fun state(result: OrchestrationService.InstructionResult<InstructionResponse>) =
        assertIs<OrchestrationService.InstructionResult.Ok<InstructionResponse>>(result).value.state

    @Test
    fun `an instruction pauses only while under way, resumes only from a pause, and a cancelled one stays cancelled`() {
        val request = CreateInstructionRequest("k-1", "conv-1", "msg-1", "Compare vendors", "Compare the three vendors", emptyList())
        // A summary made of a single space fails validation, so nothing is created for this
        // request.
        assertEquals(OrchestrationService.Errors.VALIDATION, failure(service.createInstruction(request.copy(summary = " "))).code)
        val created = assertIs<OrchestrationService.InstructionResult.Ok<InstructionResponse>>(service.createInstruction(request)).value
        val id = created.id
        // A freshly created instruction is not yet under way, so pausing it is a STATE_CONFLICT.
        assertEquals(OrchestrationService.Errors.STATE_CONFLICT, failure(service.pause(PauseInstructionRequest("u"), id)).code)

        // The repository is set to RUNNING directly, with the created version and stage, to get
        // the instruction under way for the checks below.
        instructions.updateState(id, created.version, InstructionStateDto.RUNNING, created.stage)
        // Pausing from RUNNING gives PAUSED, and resuming then gives RUNNING again.
        assertEquals(InstructionStateDto.PAUSED, state(service.pause(PauseInstructionRequest("u"), id)))
        assertEquals(InstructionStateDto.RUNNING, state(service.resume(ResumeInstructionRequest("u"), id)))
        // A second resume finds the instruction RUNNING rather than PAUSED and conflicts.
        assertEquals(OrchestrationService.Errors.STATE_CONFLICT, failure(service.resume(ResumeInstructionRequest("u"), id)).code)
        assertEquals(InstructionStateDto.CANCELLED, state(service.cancel(CancelInstructionRequest("done"), id)))
        // Cancelling an already cancelled instruction conflicts rather than succeeding again.
        assertEquals(OrchestrationService.Errors.STATE_CONFLICT, failure(service.cancel(CancelInstructionRequest("again"), id)).code)
        // The durable execution plane owns its instructions: this service refuses to touch them.
        assertEquals(OrchestrationService.Errors.STATE_CONFLICT, failure(service.cancel(CancelInstructionRequest("x"), "ins-durable")).code)
    }

    @Test
    fun `answering a question of a cancelled instruction leaves it cancelled`() {
        val request = CreateInstructionRequest("k-2", "conv-1", "msg-1", "Compare vendors", "Compare the three vendors", emptyList())
        val id = assertIs<OrchestrationService.InstructionResult.Ok<InstructionResponse>>(service.createInstruction(request)).value.id
        // The question is attached to run id run-1 and agent lead, though no run with that id is
        // inserted in this test.
        val question = service.askQuestion(id, "run-1", "lead", "Which vendors?")
        assertEquals(InstructionStateDto.CANCELLED, state(service.cancel(CancelInstructionRequest("done"), id)))
        // The answer itself succeeds; only the instruction's state is checked to stay CANCELLED.
        assertIs<OrchestrationService.InstructionResult.Ok<AgentQuestionResponse>>(service.answerQuestion(AnswerQuestionRequestV2(question.id, "All three", idempotencyKey = "a-1")))
        assertEquals(InstructionStateDto.CANCELLED, service.instructionById(id)?.state)
    }

    @Test
    fun `delegation is refused past the child agent's concurrency, child-count and depth limits`() {
        // The researcher allows one child agent, a delegation depth of 2 and two concurrent runs,
        // and these are the three limits the refusals below hit.
        agents.create("ws-1", "researcher", CreateAgentRequest(
            "k-a", "Researcher", avatarColor = "#4263EB", persona = AgentPersonaDto("research", "careful"),
            limits = AgentLimitsDto(maxChildAgents = 1, maxDelegationDepth = 2, concurrencyLimit = 2),
        ))
        // Each root run is inserted directly, with status STREAMING and a random id, so each call
        // gives a fresh parent with no children.
        fun rootRun(): String = "run-${UUID.randomUUID()}".also {
            runs.insert(AgentRunDto(it, "conv-1", "lead", "Lead", "", "", true, AgentRunStatusDto.STREAMING, "msg-1", startedAt = Clock.System.now()), it)
        }
        // Each delegation gets a random idempotency key, so no call can replay an earlier result.
        fun delegate(parent: String) = service.delegate(DelegationRequestDto("ins-1", parent, "researcher", "find prices", "k-${UUID.randomUUID()}"))
        // Fails unless the delegation is refused with LIMIT_EXCEEDED, and returns the message so
        // that each limit can be told apart by its text.
        fun refusal(parent: String) = failure(delegate(parent)).also { assertEquals(OrchestrationService.Errors.LIMIT_EXCEEDED, it.code) }.message

        val parent = rootRun()
        val child = assertIs<OrchestrationService.InstructionResult.Ok<DelegationResultDto>>(delegate(parent)).value
        // The same parent cannot delegate a second child, since maxChildAgents is 1.
        assertTrue("max child agents" in refusal(parent))
        // Delegating onward from the child run is refused by the depth limit of 2.
        assertTrue("max delegation depth" in refusal(child.childRunId!!))
        // A new root can delegate again, so the child count is kept per parent; this makes two
        // researcher children in all.
        assertIs<OrchestrationService.InstructionResult.Ok<DelegationResultDto>>(delegate(rootRun()))
        // With two researcher children already delegated, a third, even from a fresh root, is
        // refused by concurrencyLimit 2.
        assertTrue("concurrency limit" in refusal(rootRun()))
    }
}
