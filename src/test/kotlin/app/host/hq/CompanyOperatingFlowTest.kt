package app.host.hq

import app.host.get
import app.host.hostApp
import app.host.human
import app.host.items
import app.host.json
import app.host.postJson
import app.host.text
import app.host.unique
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class CompanyOperatingFlowTest {
    private val tenant = unique("hq")

    @Test
    fun `a founder reads the roster, takes work into the conductor, advances it to its operating-level gate and reads the brief and weekly review`() = hostApp(human(listOf(tenant))) {
        val team = client.get("/api/hq/team")
        assertEquals(HttpStatusCode.OK, team.status)
        assertTrue(team.json()["executives"].items.map { it["id"].text }.containsAll(listOf("colter", "axiom", "rhys")))

        val intake = client.postJson(
            "/api/hq/company/conductor/intake",
            """{"source":"FOUNDER_HQ_INSTRUCTION","externalRef":"${unique("ref")}","title":"Fix login bug","description":"Login fails on retry"}""",
        )
        assertEquals(HttpStatusCode.OK, intake.status)
        val item = intake.json()
        assertEquals(tenant to "axiom", item["tenantId"].text to item["classification"]["assignedExecutive"].text)
        // Every executive starts ADVISORY_ONLY, so delivery stops before ASSIGN and says why.
        assertEquals("PRIORITISE" to "BLOCKED_OPERATING_LEVEL", item["stage"].text to item["runState"].text)

        val advanced = client.postJson("/api/hq/company/conductor/items/${item["itemId"].text}/advance", """{"note":"go"}""")
        assertEquals(HttpStatusCode.OK, advanced.status)
        assertEquals("PRIORITISE" to "BLOCKED_OPERATING_LEVEL", advanced.json()["stage"].text to advanced.json()["runState"].text)

        val status = client.get("/api/hq/company/conductor/status").json()
        assertEquals(listOf(item["itemId"].text), status["items"].items.map { it["itemId"].text })
        assertEquals("1", status["stageCounts"]["PRIORITISE"].text)
        // The daily brief and the weekly review read every executive's evidence, Soren's and Rhys's included.
        assertEquals(HttpStatusCode.OK, client.get("/api/hq/company/history").status)
        for ((path, weekly) in listOf("brief" to "false", "weekly-review" to "true")) {
            val review = client.get("/api/hq/company/$path")
            assertEquals(HttpStatusCode.OK, review.status, review.bodyAsText())
            assertEquals(weekly, review.json()["weekly"].text)
        }
    }
}
