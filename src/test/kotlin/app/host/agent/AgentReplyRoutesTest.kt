package app.host.agent

import app.host.createLocalAgent
import app.host.freshAgentRuntime
import app.host.get
import app.host.hostAppWithAgents
import app.host.items
import app.host.json
import app.host.postJson
import app.host.text
import app.host.unique
import app.host.withFakeOllama
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonElement

class AgentReplyRoutesTest {
    @Test
    fun `a message in a conversation with an agent member gets the agent's reply from its model`() = withFakeOllama { endpoint ->
        hostAppWithAgents(freshAgentRuntime()) {
            val agentId = client.createLocalAgent(endpoint, "Echoer")
            val id = client.postJson("/api/conversations", """{"idempotencyKey":"${unique("k")}","type":"DIRECT","agentIds":["$agentId"]}""")
                .json()["conversationId"].text

            val posted = client.postJson("/api/conversations/$id/messages", """{"conversationId":"$id","body":"Plan the offsite","idempotencyKey":"${unique("m")}"}""")
            assertEquals(HttpStatusCode.OK, posted.status, posted.json().toString())

            // The reply streams in the background; wait (bounded) until its body is complete.
            val deadline = System.currentTimeMillis() + 10_000
            var reply: JsonElement? = null
            while (reply == null && System.currentTimeMillis() < deadline) {
                reply = client.get("/api/conversations/$id/messages").json().items
                    .firstOrNull { it["authorId"].text == agentId && it["body"].text.isNotEmpty() }
                if (reply == null) delay(100)
            }
            assertNotNull(reply, "no agent reply within 10 s: ${client.get("/api/conversations/$id/messages").bodyAsText()}")
            assertEquals(listOf("AGENT", "AGENT"), listOf(reply["authorKind"].text, reply["kind"].text))
            assertTrue(reply["body"].text.startsWith("Echo: ") && "Plan the offsite" in reply["body"].text, reply["body"].text)
        }
    }
}
