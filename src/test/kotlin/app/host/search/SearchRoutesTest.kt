/*
 * Creates a conversation through the HTTP API, then checks that the search route finds it by one
 * word of its title and rejects a blank query.
 */
package app.host.search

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

class SearchRoutesTest {
    @Test
    fun `a conversation is found by a word of its title, and a blank query is refused`() = hostApp {
        // The dashes are removed so the search term is a single run of characters, and it stays
        // unique to this run.
        val word = unique("zebra").replace("-", "")
        val id = client.postJson("/api/conversations", """{"idempotencyKey":"${unique("k")}","type":"DIRECT","title":"Notes on $word"}""")
            .json()["conversationId"].text
        val found = client.get("/api/search?q=$word")
        assertEquals(HttpStatusCode.OK, found.status)
        assertEquals("CONVERSATION", found.json()["results"].items.single { it["id"].text == id }["type"].text)
        // %20 decodes to a single space, which makes the query blank, and the route answers with
        // 400.
        assertEquals(HttpStatusCode.BadRequest, client.get("/api/search?q=%20").status)
    }
}
