package app.host.agent

import app.host.AgentResponseModelResolver
import app.host.HostRuntime
import app.host.TEST_AGENT_RUNTIME
import app.host.TEST_AUTH_BYPASS
import app.host.get
import app.host.items
import app.host.json
import app.host.model.DevModelAdapter
import app.host.module
import app.host.postJson
import app.host.text
import app.host.unique
import app.host.withFakeOllama
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.testApplication
import io.ktor.util.AttributeKey
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonElement

class AgentReplyRoutesTest {
    @Test
    fun `a message in a conversation with an agent member gets the agent's reply from its model`() = withFakeOllama { endpoint ->
        // As hostApp, but with a fresh agent runtime wired like HostRuntime's: the shared one is shut
        // down when an earlier test's application stops in the same JVM.
        val runtime = AgentResponseRuntime(
            HostRuntime.conversationRepository, HostRuntime.agentRunRepository, HostRuntime.broadcaster, DevModelAdapter(),
            { HostRuntime.localUserId }, AgentResponseModelResolver,
        )
        testApplication {
            application {
                attributes.put(AttributeKey<Boolean>(TEST_AUTH_BYPASS), true)
                attributes.put(AttributeKey<AgentResponseRuntime>(TEST_AGENT_RUNTIME), runtime)
                module()
            }
            val provider = client.postJson(
                "/api/providers",
                """{"idempotencyKey":"${unique("k")}","type":"OLLAMA","label":"${unique("local")}","endpoint":"$endpoint","privacyClassification":"LOCAL_ONLY"}""",
            ).json()["providerId"].text
            val modelId = client.postJson("/api/providers/$provider/refresh", """{"idempotencyKey":"${unique("k")}"}""").json().items.single()["id"].text
            val agent = client.postJson(
                "/api/agents",
                """{"idempotencyKey":"${unique("k")}","name":"${unique("Echoer")}","avatarColor":"#2F9E44",
                   "persona":{"role":"Repeats","persona":"Brief"},"models":{"primaryModelId":"$modelId"}}""",
            )
            assertEquals(HttpStatusCode.OK, agent.status)
            val agentId = agent.json()["id"].text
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
