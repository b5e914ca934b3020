package app.host

import app.host.agent.AgentResponseRuntime
import app.host.model.DevModelAdapter
import app.host.persistence.CoordinationTurnRepository
import app.host.security.SecurityPrincipal
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.ktor.util.AttributeKey
import java.net.InetSocketAddress
import java.util.UUID
import kotlin.time.Duration.Companion.hours
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.buildJsonObject

// The whole program (Application.module) with its desktop account gate opened through the
// program's own test seams: the bypass, or a signed-in principal where a route needs one.
fun hostApp(principal: AuthenticatedHuman? = null, block: suspend ApplicationTestBuilder.() -> Unit) = testApplication {
    application {
        // A given principal is used instead of the bypass, never together with it.
        if (principal == null) attributes.put(AttributeKey<Boolean>(TEST_AUTH_BYPASS), true)
        else attributes.put(AttributeKey<SecurityPrincipal>(TEST_SECURITY_PRINCIPAL), SecurityPrincipal(principal))
        module()
    }
    block()
}

/**
 * The session stays valid for one hour from creation.
 */
fun human(tenants: List<String>, role: HumanRole = HumanRole.OWNER, issuer: String = "founder-hq") = AuthenticatedHuman(
    userId = unique("user"), displayName = "Test Human", issuer = issuer, tenantMemberships = tenants,
    roles = listOf(role), sessionExpiresAt = Clock.System.now() + 1.hours,
)

/**
 * The random suffix keeps names and idempotency keys distinct across tests that share host state.
 */
fun unique(prefix: String) = "$prefix-${UUID.randomUUID()}"

suspend fun HttpClient.postJson(path: String, body: String): HttpResponse =
    post(path) { contentType(ContentType.Application.Json); setBody(body) }

suspend fun HttpClient.putJson(path: String, body: String): HttpResponse =
    put(path) { contentType(ContentType.Application.Json); setBody(body) }

// A paid add-on module with one read capability, for the tests of what stays refused while nothing is paid.
suspend fun HttpClient.createPaidModule(capabilityKey: String): String = postJson(
    "/api/modules",
    """{"idempotencyKey":"${unique("k")}","key":"${unique("mod")}","name":"Ledger sync","description":"Reads invoices",
       "category":"FINANCE","provider":"ledger","connectorType":"API_KEY","version":{"major":1,"minor":0,"patch":0},
       "commercial":{"entitlementMode":"PAID_ADDON","billingMetric":"UNLIMITED"},
       "capabilities":[{"id":"","moduleId":"","key":"$capabilityKey","name":"Read","write":false}]}""",
).json()["id"].text

suspend fun HttpResponse.json(): JsonElement = Json.parseToJsonElement(bodyAsText())

/**
 * getValue throws when the key is missing, so the test fails at the lookup.
 */
operator fun JsonElement.get(key: String): JsonElement = jsonObject.getValue(key)

/**
 * content returns any primitive as text, so numbers and booleans come back as strings, for example
 * "true".
 */
val JsonElement.text: String get() = jsonPrimitive.content

val JsonElement.items: JsonArray get() = jsonArray

// A loopback stand-in for a local Ollama server listing one model; its streamed /api/chat (NDJSON)
// answers "Echo: " and the content of the request's last user message. Stopped after [block].
fun <T> withFakeOllama(model: String = "tiny-chat:1b", block: (endpoint: String) -> T): T {
    // Port 0 lets the system pick a free port, which is read back for the endpoint below.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/tags") { exchange ->
            val body = """{"models":[{"name":"$model"}]}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        createContext("/api/chat") { exchange ->
            val request = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString())
            // Only the last user message is echoed; earlier turns are ignored.
            val said = request["messages"].items.last { it["role"].text == "user" }["content"].text
            // A length of 0 selects chunked transfer, so lines can be flushed one at a time as a
            // stream.
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { out ->
                listOf("Echo: ", said).forEach { part ->
                    val line = buildJsonObject { put("message", buildJsonObject { put("role", JsonPrimitive("assistant")); put("content", JsonPrimitive(part)) }); put("done", JsonPrimitive(false)) }
                    // Each NDJSON line is flushed so the client receives partial content before
                    // the stream ends.
                    out.write("$line\n".toByteArray()); out.flush()
                }
                // The final done line marks the end of the stream.
                out.write("{\"done\":true}\n".toByteArray())
            }
        }
        start()
    }
    // finally stops the server even if block throws; stop(0) does not wait for open exchanges.
    return try { block("http://127.0.0.1:${server.address.port}") } finally { server.stop(0) }
}

// A fresh agent runtime wired like HostRuntime's: Application.module() stops the shared one when a test app ends.
fun freshAgentRuntime(coordinationTurnRepository: CoordinationTurnRepository? = null) = AgentResponseRuntime(
    HostRuntime.conversationRepository, HostRuntime.agentRunRepository, HostRuntime.broadcaster, DevModelAdapter(),
    { HostRuntime.localUserId }, AgentResponseModelResolver, coordinationTurnRepository = coordinationTurnRepository,
)

// As hostApp with the gate opened, with agent runs going through the given runtime.
fun hostAppWithAgents(runtime: AgentResponseRuntime, block: suspend ApplicationTestBuilder.() -> Unit) = testApplication {
    application {
        attributes.put(AttributeKey<Boolean>(TEST_AUTH_BYPASS), true)
        attributes.put(AttributeKey<AgentResponseRuntime>(TEST_AGENT_RUNTIME), runtime)
        module()
    }
    block()
}

// An agent on the one model of a local provider at endpoint, made through the host's provider, model and agent routes.
suspend fun HttpClient.createLocalAgent(endpoint: String, name: String): String {
    val provider = postJson(
        "/api/providers",
        """{"idempotencyKey":"${unique("k")}","type":"OLLAMA","label":"${unique("local")}","endpoint":"$endpoint","privacyClassification":"LOCAL_ONLY"}""",
    ).json()["providerId"].text
    // single() fails unless the refresh found exactly one model, as the fake server lists.
    val modelId = postJson("/api/providers/$provider/refresh", """{"idempotencyKey":"${unique("k")}"}""").json().items.single()["id"].text
    val agent = postJson(
        "/api/agents",
        """{"idempotencyKey":"${unique("k")}","name":"${unique(name)}","avatarColor":"#2F9E44",
           "persona":{"role":"$name","persona":"Brief"},"models":{"primaryModelId":"$modelId"}}""",
    )
    // On failure the message carries the response body, so a rejected agent shows the server's
    // reason.
    check(agent.status == HttpStatusCode.OK) { agent.bodyAsText() }
    return agent.json()["id"].text
}
