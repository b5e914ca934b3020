/*
 * Drives the host's HTTP routes to create a conversation, post two messages, save them as a
 * document and export it as markdown. It then checks that a preview in a different conversation
 * citing one of those messages is refused as VALIDATION.
 */
package app.host.document

import app.host.get
import app.host.hostApp
import app.host.items
import app.host.json
import app.host.postJson
import app.host.text
import app.host.unique
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import kotlin.test.Test
import kotlin.test.assertEquals

class ChatDocumentRoutesTest {
    @Test
    fun `a document saved from chat messages is exported with their text and provenance`() = hostApp {
        val cid = client.postJson("/api/conversations", """{"idempotencyKey":"${unique("k")}","type":"DIRECT","title":"Launch"}""").json()["conversationId"].text
        client.postJson("/api/conversations/$cid/messages", """{"conversationId":"$cid","body":"Ship on Monday","idempotencyKey":"m1"}""")
        client.postJson("/api/conversations/$cid/messages", """{"conversationId":"$cid","body":"Email the pilots","idempotencyKey":"m2"}""")
        // Each id is wrapped in quotes so that the list's toString, once interpolated into the
        // request bodies below, reads as a JSON array of strings.
        val messageIds = client.get("/api/conversations/$cid/messages").json().items.map { "\"${it["id"].text}\"" }

        val saved = client.postJson("/api/conversations/$cid/documents", """{"messageIds":$messageIds,"idempotencyKey":"${unique("k")}","title":"Launch plan"}""")
        assertEquals(HttpStatusCode.OK, saved.status)
        val doc = saved.json()
        // Provenance must name this conversation, list both messages as sources and report
        // userEdited false; the three values are compared as one list.
        assertEquals(listOf(cid, "2", "false"), listOf(doc["provenance"]["conversationId"].text, "${doc["provenance"]["sources"].items.size}", doc["provenance"]["userEdited"].text))

        val export = client.get("/api/documents/${doc["id"].text}/export")
        // The export joins the two message bodies, in posting order, with a blank line between
        // them.
        assertEquals("Ship on Monday\n\nEmail the pilots", export.bodyAsText())
        // The filename is derived from the title, with the space turned into an underscore and a
        // .md suffix added: "Launch plan" becomes Launch_plan.md.
        assertEquals("attachment; filename=\"Launch_plan.md\"", export.headers[HttpHeaders.ContentDisposition])

        // A message of another conversation is not a source of this one.
        val other = client.postJson("/api/conversations", """{"idempotencyKey":"${unique("k")}","type":"DIRECT"}""").json()["conversationId"].text
        // messageIds.first() already carries its quotes, so it goes straight inside the brackets.
        val refused = client.postJson("/api/conversations/$other/documents/preview", """{"messageIds":[${messageIds.first()}]}""")
        assertEquals(HttpStatusCode.BadRequest to "VALIDATION", refused.status to refused.json()["code"].text)
    }
}
