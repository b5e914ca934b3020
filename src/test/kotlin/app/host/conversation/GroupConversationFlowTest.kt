/*
 * Runs a GROUP conversation with two agents against a fake Ollama endpoint. A message that
 * mentions the second agent first starts one coordination turn. The test polls the turn's route
 * until it exists and has left RUNNING, then checks the participants' order and status. Last, it
 * checks that the agent replies pair one for one with participants and runs, and that the second
 * reply contains the first.
 */
package app.host.conversation

import app.host.HostRuntime
import app.host.createLocalAgent
import app.host.freshAgentRuntime
import app.host.get
import app.host.hostAppWithAgents
import app.host.items
import app.host.json
import app.host.persistence.CoordinationTurnRepository
import app.host.postJson
import app.host.text
import app.host.unique
import app.host.withFakeOllama
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay

class GroupConversationFlowTest {
    @Test
    fun `a message to two agents in a group gets both replies in order through one coordination turn`() = withFakeOllama { endpoint ->
        hostAppWithAgents(freshAgentRuntime(CoordinationTurnRepository(HostRuntime.database))) {
            val agents = listOf("Planner", "Critic").map { client.createLocalAgent(endpoint, it) }
            val id = client.postJson(
                "/api/conversations",
                """{"idempotencyKey":"${unique("k")}","type":"GROUP","agentIds":["${agents[0]}","${agents[1]}"]}""",
            ).json()["conversationId"].text

            // Mentioned second-first: the turn follows the mention order.
            val posted = client.postJson(
                "/api/conversations/$id/messages",
                """{"conversationId":"$id","body":"Plan the offsite","idempotencyKey":"${unique("m")}","mentions":["${agents[1]}","${agents[0]}"]}""",
            )
            assertEquals(HttpStatusCode.OK, posted.status, posted.bodyAsText())
            val trigger = posted.json()["messageId"].text

            // Polls every 100 ms for at most 15 s. A non-OK status means the turn is not recorded
            // yet and RUNNING means it has not finished; once the deadline passes, the asserts
            // report the last state.
            val deadline = System.currentTimeMillis() + 15_000
            var turn = client.get("/api/conversations/$id/coordination-turn/$trigger")
            while (System.currentTimeMillis() < deadline &&
                (turn.status != HttpStatusCode.OK || turn.json()["state"].text == "RUNNING")
            ) {
                delay(100)
                turn = client.get("/api/conversations/$id/coordination-turn/$trigger")
            }
            assertEquals(HttpStatusCode.OK, turn.status, "no coordination turn within 15 s")
            val state = turn.json()
            assertEquals("COMPLETED", state["state"].text, state.toString())
            val participants = state["participants"].items
            // The participant order follows the mentions, so the Critic comes first, with orders 0
            // and 1.
            assertEquals(listOf(agents[1], agents[0]), participants.map { it["agentId"].text })
            assertEquals(listOf("0", "1"), participants.map { it["order"].text })
            assertEquals(listOf("COMPLETED", "COMPLETED"), participants.map { it["status"].text })

            // One reply per participant, in turn order, each streamed into its run's message; the
            // second agent is handed the first one's reply as a prior turn.
            val replies = client.get("/api/conversations/$id/messages").json().items.filter { it["authorKind"].text == "AGENT" }
            // Pairing each reply's author and runId with the participants, in order, shows that
            // each participant's run wrote exactly one reply, in turn order.
            assertEquals(participants.map { it["agentId"].text to it["runId"].text }, replies.map { it["authorId"].text to it["runId"].text })
            assertTrue(replies.all { it["kind"].text == "AGENT" && it["body"].text.startsWith("Echo: ") && "Plan the offsite" in it["body"].text })
            // The fake model echoes its input, so the second reply contains the first agent's name
            // followed by ": Echo: ", showing that the first reply was passed on as a prior turn.
            assertTrue("${replies[0]["authorName"].text}: Echo: " in replies[1]["body"].text, replies[1]["body"].text)
        }
    }
}
