/*
 * Exercises ApprovalService over a real repository. request opens a pending approval for agent-1,
 * decide records a human's decision, and consumeApproved spends an approved grant. The helpers
 * unwrap Ok values or Failure codes through assertIs, so a result of the wrong kind fails the test
 * at that line.
 */
package app.host.session

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.ApprovalRequestRepository
import app.host.persistence.Database
import app.shared.contracts.http.ApprovalRequestDto
import app.shared.contracts.http.ApprovalStateDto
import app.shared.contracts.http.DecideApprovalRequest
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import org.junit.jupiter.api.io.TempDir

class ApprovalServiceTest {
    @TempDir lateinit var dir: Path

    private val db by lazy { Database.open(dir.resolve("host.db").toString()) }
    private val service by lazy { ApprovalService(ApprovalRequestRepository(db), RealtimeBroadcaster()) }

    @AfterTest fun close() = db.close()

    private fun requested() = assertIs<ApprovalService.Result.Ok<ApprovalRequestDto>>(service.request("commit", "target-1", "agent-1", "Commit the fix")).value.id

    private fun code(result: ApprovalService.Result<*>) = assertIs<ApprovalService.Result.Failure>(result).code

    private fun decided(result: ApprovalService.Result<ApprovalRequestDto>) = assertIs<ApprovalService.Result.Ok<ApprovalRequestDto>>(result).value

    @Test
    fun `an approval is decided once, by a named human other than its requester, and only a replay of that decision is answered again`() {
        val id = requested()
        // Spaces and capitals around the decision are tolerated, as the APPROVED state below
        // shows.
        val approve = DecideApprovalRequest(" Approve ", idempotencyKey = "k-1")
        // A blank decider is a validation error, and the requester agent-1 deciding its own
        // approval is a self-approval.
        assertEquals(ApprovalService.Errors.VALIDATION, code(service.decide(id, approve, " ")))
        assertEquals(ApprovalService.Errors.SELF_APPROVAL, code(service.decide(id, approve, "agent-1")))
        // maybe is not a recognised decision.
        assertEquals(ApprovalService.Errors.VALIDATION, code(service.decide(id, DecideApprovalRequest("maybe"), "human-1")))

        assertEquals(ApprovalStateDto.APPROVED to "human-1", decided(service.decide(id, approve, "human-1")).let { it.state to it.decidedBy })
        // Repeating the same decision with key k-1 returns the stored result instead of failing.
        assertEquals(ApprovalStateDto.APPROVED, decided(service.decide(id, approve, "human-1")).state)
        // Reusing k-1 with a different decision is not a replay, so it is refused. Expiring an
        // already decided approval is refused as well.
        assertEquals(ApprovalService.Errors.ILLEGAL_TRANSITION, code(service.decide(id, DecideApprovalRequest("reject", idempotencyKey = "k-1"), "human-1")))
        assertEquals(ApprovalService.Errors.ILLEGAL_TRANSITION, code(service.expire(id)))
    }

    @Test
    fun `an approved grant is consumed once, for its exact binding, and never by its requester`() {
        val id = requested()
        // The reason option-a becomes the option that consumeApproved must match.
        decided(service.decide(id, DecideApprovalRequest("approve", reason = "option-a"), "human-1"))
        fun consume(targetId: String = "target-1", decidedBy: String = "human-1", option: String = "option-a") =
            service.consumeApproved(id, "commit", targetId, "agent-1", decidedBy, option, "run-1")

        // Each of these calls changes one argument from the approved binding. None of them spends
        // the grant, because the exact call afterwards still succeeds, and only once.
        assertEquals(ApprovalService.Errors.SELF_APPROVAL, code(consume(decidedBy = "agent-1")))
        assertEquals(ApprovalService.Errors.ILLEGAL_TRANSITION, code(consume(targetId = "target-2")))
        assertEquals(ApprovalService.Errors.ILLEGAL_TRANSITION, code(consume(option = "option-b")))
        decided(consume())
        assertEquals(ApprovalService.Errors.ILLEGAL_TRANSITION, code(consume()))

        val rejected = requested()
        // no is taken as a rejection, and a rejected approval cannot be consumed even with a
        // matching binding.
        decided(service.decide(rejected, DecideApprovalRequest("no", reason = "option-a"), "human-1"))
        assertEquals(ApprovalService.Errors.ILLEGAL_TRANSITION, code(service.consumeApproved(rejected, "commit", "target-1", "agent-1", "human-1", "option-a", "run-2")))
    }
}
