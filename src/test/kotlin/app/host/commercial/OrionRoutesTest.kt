/*
 * Checks the /api/hq/orion routes through test host apps. One test shows that a tenant's seeded
 * sources survive another tenant, whose id shares its last six characters, opening its workspace.
 * The other shows that sandbox entities appear in both the entity list and the detail read in
 * ALL_WITH_SANDBOX mode.
 */
package app.host.commercial

import app.host.get
import app.host.hostApp
import app.host.human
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

class OrionRoutesTest {
    @Test
    fun `a tenant keeps its seeded sources when another tenant id ends in the same six characters`() {
        val first = unique("orion")
        // Takes a fresh id without its last six characters and appends the first id's last six, so
        // the two tenants differ but share a suffix.
        val second = unique("orion").dropLast(6) + first.takeLast(6)
        hostApp(human(listOf(first))) {
            val registered = client.postJson("/api/hq/orion/sources", """{"displayName":"Founder interview notes","locator":"https://example.com/interview-notes"}""")
            assertEquals(HttpStatusCode.Created, registered.status)
        }
        hostApp(human(listOf(second))) {
            // The second tenant's workspace read runs between the first tenant's two sessions.
            assertEquals(HttpStatusCode.OK, client.get("/api/hq/orion/workspace").status)
        }
        hostApp(human(listOf(first))) {
            val codes = client.get("/api/hq/orion/workspace").json()["sources"].items.map { it["canonicalSourceCode"].text }
            assertTrue("SRC-CURSOR-001" in codes, codes.toString())
        }
    }

    @Test
    fun `tracked entities and their detail read sandbox data for ALL_WITH_SANDBOX, as the workspace does`() = hostApp(human(listOf(unique("orion")))) {
        val codes = client.get("/api/hq/orion/entities?mode=ALL_WITH_SANDBOX").json().items.map { it["canonicalCode"].text }
        assertTrue("MK-SANDBOX-SYNTHETIC" in codes, codes.toString())
        assertEquals(HttpStatusCode.OK, client.get("/api/hq/orion/entities/MK-SANDBOX-SYNTHETIC?mode=ALL_WITH_SANDBOX").status)
    }
}
