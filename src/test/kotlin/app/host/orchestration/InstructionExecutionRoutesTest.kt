/*
 * Creates a conversation and an instruction, then calls the instruction's execution route. A body
 * with schemaVersion 2 is refused as VALIDATION. A well-formed body is refused as
 * ACCOUNT_UNAVAILABLE because no Personal Workspace is signed in, and a GET of the same path is
 * refused the same way.
 */
package app.host.orchestration

import app.host.get
import app.host.hostApp
import app.host.json
import app.host.postJson
import app.host.text
import app.host.unique
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class InstructionExecutionRoutesTest {
    @Test
    fun `an instruction is not executed without a signed-in Personal Workspace`() = hostApp {
        val cid = client.postJson("/api/conversations", """{"idempotencyKey":"${unique("k")}","type":"DIRECT"}""").json()["conversationId"].text
        val instruction = client.postJson(
            "/api/instructions",
            """{"idempotencyKey":"${unique("k")}","conversationId":"$cid","triggerMessageId":"msg-1","summary":"Inspect repo","fullReference":"Report the git status","assignedAgentIds":[]}""",
        ).json()["id"].text
        val path = "/api/instructions/$instruction/execution"

        // Apart from schemaVersion 2, this body has the same fields as the well-formed request
        // below, so the version field alone brings the refusal.
        val malformed = client.postJson(path, """{"schemaVersion":2,"idempotencyKey":"${unique("k")}","agentId":"a","worktreeId":"w","expectedInstructionVersion":1}""")
        assertEquals(HttpStatusCode.BadRequest to "VALIDATION", malformed.status to malformed.json()["code"].text)

        // The test seam opens the route gate, but execution asks the account itself.
        val refused = client.postJson(path, """{"idempotencyKey":"${unique("k")}","agentId":"a","worktreeId":"w","expectedInstructionVersion":1}""")
        assertEquals("ACCOUNT_UNAVAILABLE", refused.json()["code"].text)
        // Either 401 or 503 is accepted; only the code is fixed, and the actual status is shown if
        // the check fails.
        assertTrue(refused.status in setOf(HttpStatusCode.Unauthorized, HttpStatusCode.ServiceUnavailable), "${refused.status}")
        // Reading the execution state is refused with the same code as starting one.
        assertEquals("ACCOUNT_UNAVAILABLE", client.get(path).json()["code"].text)
    }
}
