/*
 * Drives the agent reply path end to end through the host's HTTP routes against a local model
 * server. The first test uses a fake Ollama endpoint. It polls the message list until the agent's
 * reply has a body, because the reply is written in the background after the post returns. The
 * second test runs its own model server, which streams one chunk and then blocks on a latch. It
 * starts two replies to one message, shuts the runtime down mid-stream, and checks that recovering
 * interrupted runs keeps the streamed text as each reply's body.
 */
package app.host.agent

import app.host.HostRuntime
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
import com.sun.net.httpserver.HttpServer
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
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
            // Making the agent a member of the DIRECT conversation is what lets the posted message
            // start an agent response.
            val id = client.postJson("/api/conversations", """{"idempotencyKey":"${unique("k")}","type":"DIRECT","agentIds":["$agentId"]}""")
                .json()["conversationId"].text

            val posted = client.postJson("/api/conversations/$id/messages", """{"conversationId":"$id","body":"Plan the offsite","idempotencyKey":"${unique("m")}"}""")
            assertEquals(HttpStatusCode.OK, posted.status, posted.json().toString())

            // The reply streams in the background; wait (bounded) until its body is complete.
            val deadline = System.currentTimeMillis() + 10_000
            var reply: JsonElement? = null
            // Polls every 100 ms for at most 10 s. A reply counts only once its author is the
            // agent and its body is non-empty, so a reply message that is still empty is not yet
            // accepted.
            while (reply == null && System.currentTimeMillis() < deadline) {
                reply = client.get("/api/conversations/$id/messages").json().items
                    .firstOrNull { it["authorId"].text == agentId && it["body"].text.isNotEmpty() }
                if (reply == null) delay(100)
            }
            assertNotNull(reply, "no agent reply within 10 s: ${client.get("/api/conversations/$id/messages").bodyAsText()}")
            assertEquals(listOf("AGENT", "AGENT"), listOf(reply["authorKind"].text, reply["kind"].text))
            // The fake model's answer starts with "Echo: " and contains the user's text, which
            // shows the message reached the model.
            assertTrue(reply["body"].text.startsWith("Echo: ") && "Plan the offsite" in reply["body"].text, reply["body"].text)
        }
    }

    @Test
    fun `replies cut off by shutdown keep their streamed words once interrupted runs are recovered`() {
        // A model that streams its first words and then waits, as a slow one does.
        val release = CountDownLatch(1)
        // Port 0 lets the OS pick a free port, which is read back later from model.address.port
        // when the agent is created.
        val model = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            executor = Executors.newCachedThreadPool()
            // Answers the model listing with a single model name.
            createContext("/api/tags") { exchange ->
                val body = """{"models":[{"name":"tiny-chat:1b"}]}""".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            // A response length of 0 makes HttpServer send a chunked body. One non-final chunk is
            // written and flushed so the host receives it at once, then the handler waits up to 10
            // s on the latch before closing the stream.
            createContext("/api/chat") { exchange ->
                exchange.sendResponseHeaders(200, 0)
                exchange.responseBody.use { out ->
                    out.write("{\"message\":{\"role\":\"assistant\",\"content\":\"Echo: \"},\"done\":false}\n".toByteArray())
                    out.flush()
                    release.await(10, TimeUnit.SECONDS)
                }
            }
            start()
        }
        // The runtime is held here so the test can shut it down and recover its runs itself.
        val runtime = freshAgentRuntime()
        try {
            hostAppWithAgents(runtime) {
                val agentId = client.createLocalAgent("http://127.0.0.1:${model.address.port}", "Slow")
                val id = client.postJson("/api/conversations", """{"idempotencyKey":"${unique("k")}","type":"DIRECT","agentIds":["$agentId"]}""")
                    .json()["conversationId"].text
                val messageId = client.postJson("/api/conversations/$id/messages", """{"conversationId":"$id","body":"Plan the offsite","idempotencyKey":"${unique("m")}"}""")
                    .json()["messageId"].text
                // A second reply to the same message, as a retry starts it.
                client.postJson("/api/conversations/$id/agent-response/start", """{"triggerMessageId":"$messageId","idempotencyKey":"${unique("r")}"}""")
                suspend fun replies() = client.get("/api/conversations/$id/messages").json().items.filter { it["authorId"].text == agentId }

                // Wait (bounded) until both replies have their first words stored, then shut down
                // mid-reply; the model then ends its answers.
                val deadline = System.currentTimeMillis() + 10_000
                // Counts agent replies whose run already has "Echo: " stored as its partial body,
                // and waits until both do or 10 s pass.
                while (replies().count { HostRuntime.agentRunRepository.partial(it["agentRunId"].text)?.partialBody == "Echo: " } < 2 &&
                    System.currentTimeMillis() < deadline
                ) delay(100)
                // The runtime is stopped while both chats are still blocked, and only then is the
                // model released.
                runtime.shutdown()
                release.countDown()
                runtime.shutdownAndJoin()
                // Recovery runs after the runtime has fully joined; the assertion expects each
                // reply body to equal exactly the one streamed chunk.
                runtime.recoverInterruptedRuns()
                assertEquals(listOf("Echo: ", "Echo: "), replies().map { it["body"].text })
            }
        } finally {
            // The latch is counted down again and the server stopped with no delay, so that a
            // failed assertion does not leave handler threads blocked. A second countDown on a
            // latch already at zero has no effect.
            release.countDown()
            model.stop(0)
        }
    }
}
