/*
 * Reads the UI preferences, writes a change with the read revision as expectedRevision, and checks
 * that the change and a revision one higher are read back.
 */
package app.host

import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.testApplication
import kotlin.test.Test
import kotlin.test.assertEquals

class UiPreferencesRoutesTest {
    // Preferences are reachable before sign-in, so no test seam is used.
    @Test
    fun `a governed preference change is read back at the next revision`() = testApplication {
        application { module() }
        val before = client.get("/api/ui-preferences").json()
        val revision = before["revision"].text.toLong()
        // Compares the raw JSON form, quotes included, and picks the other value, so the write
        // always changes appearance.
        val appearance = if (before["appearance"].toString() == "\"dark\"") "light" else "dark"
        val put = client.putJson(
            "/api/ui-preferences",
            """{"version":2,"idempotencyKey":"${unique("k")}","expectedRevision":$revision,"appearance":"$appearance","textsize":"large","welcomeSeen":true}""",
        )
        assertEquals(HttpStatusCode.OK, put.status)
        val after = client.get("/api/ui-preferences").json()
        // For example, revision 4 must read back as 5 after one write.
        assertEquals(listOf(appearance, "large", "${revision + 1}"), listOf(after["appearance"].text, after["textsize"].text, after["revision"].text))
    }
}
