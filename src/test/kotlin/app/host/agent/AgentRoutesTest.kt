/*
 * Creates an agent through the HTTP API with a unique name. It then checks that a directory search
 * by that name returns exactly that agent, with its id, persona role and enabled flag.
 */
package app.host.agent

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

class AgentRoutesTest {
    @Test
    fun `a created agent appears in the directory search`() = hostApp {
        val name = unique("Researcher")
        val created = client.postJson(
            "/api/agents",
            """{"idempotencyKey":"${unique("k")}","name":"$name","avatarColor":"#2F9E44","persona":{"role":"Market research","persona":"Careful and brief"}}""",
        )
        assertEquals(HttpStatusCode.OK, created.status)
        // The unique name lets single() expect exactly one match even if other agents exist.
        val found = client.get("/api/agents/directory?q=$name").json().items.single()
        // enabled is compared as the text "true", so a newly created agent is expected to be
        // enabled.
        assertEquals(listOf(created.json()["id"].text, "Market research", "true"), listOf(found["id"].text, found["persona"]["role"].text, found["enabled"].text))
    }
}
