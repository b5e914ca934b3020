/*
 * Posts a DECISION record to the mental-thinking routes, reads it back by id, and checks its type,
 * its DRAFT state, its body and its user-local owner.
 */
package app.host.mentalthinking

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

class MentalThinkingRoutesTest {
    @Test
    fun `a recorded decision is read back as a draft with its body`() = hostApp {
        val body = unique("Ship the beta to five pilot customers first")
        val created = client.postJson("/api/mental-thinking/records", """{"type":"DECISION","title":"Beta rollout","body":"$body","tags":["launch"]}""")
        assertEquals(HttpStatusCode.OK, created.status)
        val record = client.get("/api/mental-thinking/records/${created.json()["id"].text}")
        assertEquals(HttpStatusCode.OK, record.status)
        val r = record.json()
        // The record is read back as DRAFT even though the create request sends no state, and the
        // owner likewise comes from the host, not the request.
        assertEquals(listOf("DECISION", "DRAFT", body, "user-local"), listOf(r["type"].text, r["state"].text, r["body"].text, r["owner"].text))
    }
}
