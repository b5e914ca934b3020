/*
 * Creates an instruction in a new conversation and checks that it is the only instruction listed
 * for that conversation, with its id and summary. It also checks that the conversation's activity
 * holds a single INSTRUCTION_ACCEPTED entry.
 */
package app.host.orchestration

import app.host.get
import app.host.hostApp
import app.host.items
import app.host.json
import app.host.postJson
import app.host.text
import app.host.unique
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import kotlin.test.Test
import kotlin.test.assertEquals

class OrchestrationRoutesTest {
    @Test
    fun `an instruction given in a conversation is listed there with its activity`() = hostApp {
        val cid = client.postJson("/api/conversations", """{"idempotencyKey":"${unique("k")}","type":"DIRECT"}""").json()["conversationId"].text
        val created = client.postJson(
            "/api/instructions",
            """{"idempotencyKey":"${unique("k")}","conversationId":"$cid","triggerMessageId":"msg-1","summary":"Compare vendors","fullReference":"Compare the three vendors on price","assignedAgentIds":[]}""",
        )
        assertEquals(HttpStatusCode.OK, created.status)
        val listed = client.get("/api/conversations/$cid/instructions").json().items.single()
        assertEquals(created.json()["id"].text to "Compare vendors", listed["id"].text to listed["summary"].text)
        val activity = client.get("/api/conversations/$cid/activity").json().items
        // The whole list of kinds is compared, so creating an instruction must record exactly one
        // activity entry.
        assertEquals(listOf("INSTRUCTION_ACCEPTED"), activity.map { it["kind"].text })
    }
}
