/*
 * Creates a conversation with a unique title over HTTP and posts a message while no agent is a
 * member. It then checks that the message is still stored, that the detail route returns the
 * title, and that the conversation appears in the list.
 */
package app.host.conversation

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
import kotlin.test.assertTrue

class ConversationRoutesTest {
    @Test
    fun `a created conversation keeps a posted message and shows in the list`() = hostApp {
        val title = unique("Plans")
        val created = client.postJson("/api/conversations", """{"idempotencyKey":"${unique("k")}","type":"DIRECT","title":"$title"}""")
        assertEquals(HttpStatusCode.OK, created.status)
        val id = created.json()["conversationId"].text

        // No agent is a member, so the message is stored but no response run can start.
        val posted = client.postJson("/api/conversations/$id/messages", """{"conversationId":"$id","body":"Draft the agenda","idempotencyKey":"m1"}""")
        // The post answers 409 Conflict with a message that starts "Message was saved". A caller
        // must not read 409 here as a lost message, as the listing below shows.
        assertEquals(HttpStatusCode.Conflict, posted.status)
        assertTrue(posted.json()["message"].text.startsWith("Message was saved"))

        val messages = client.get("/api/conversations/$id/messages").json().items
        assertEquals(listOf("Draft the agenda"), messages.map { it["body"].text })
        val detail = client.get("/api/conversations/$id")
        assertEquals(HttpStatusCode.OK to title, detail.status to detail.json()["title"].text)
        // any is used rather than single because the list may hold other conversations too.
        assertTrue(client.get("/api/conversations").json().items.any { it["id"].text == id })
    }
}
