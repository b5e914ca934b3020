package app.host.security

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

class SecurityRoutesTest {
    private val tenant = unique("tenant")

    @Test
    fun `an owner's export of their own tenant is authorised and shows in the audit`() = hostApp(human(listOf(tenant))) {
        val export = client.postJson("/api/security/data-export", """{"tenantId":"$tenant","scope":"conversations"}""")
        assertEquals(HttpStatusCode.OK to "AUTHORIZED", export.status to export.json()["result"].text)
        val audit = client.get("/api/hq/audit").json()["events"].items
        assertTrue(audit.any { it["eventType"].text == "DATA_EXPORT" && it["target"].text == "conversations" }, "$audit")
    }

    @Test
    fun `a non-member's export of another tenant is refused`() = hostApp(human(listOf(unique("other")))) {
        val export = client.postJson("/api/security/data-export", """{"tenantId":"$tenant","scope":"conversations"}""")
        assertEquals(HttpStatusCode.Forbidden to "CROSS_TENANT", export.status to export.json()["code"].text)
    }
}
