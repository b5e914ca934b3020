package app.host.skill

import app.host.get
import app.host.hostApp
import app.host.items
import app.host.json
import app.host.postJson
import app.host.text
import app.host.unique
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.HttpStatusCode
import kotlin.test.Test
import kotlin.test.assertEquals

class SkillRoutesTest {
    @Test
    fun `a created skill is listed with its purpose, and its name cannot be taken twice`() = hostApp {
        val name = unique("Release notes")
        val body = """{"idempotencyKey":"${unique("k")}","name":"$name","purpose":"Summarise merged changes","category":"DOCUMENTATION"}"""
        val created = client.postJson("/api/skills", body)
        assertEquals(HttpStatusCode.OK, created.status)
        val listed = client.get("/api/skills") { parameter("q", name) }.json().items.single()
        assertEquals(created.json()["skillId"].text to "Summarise merged changes", listed["id"].text to listed["purpose"].text)
        // This changes the idempotency key, whose value starts with "k-", so the second post is a
        // new request rather than a replay. The duplicate name then fails with 400 VALIDATION.
        val again = client.postJson("/api/skills", body.replace("\"k-", "\"k2-"))
        assertEquals(HttpStatusCode.BadRequest to "VALIDATION", again.status to again.json()["code"].text)
    }
}
