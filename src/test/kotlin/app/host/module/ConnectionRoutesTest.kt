package app.host.module

import app.host.createPaidModule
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
import kotlin.test.assertNotEquals

class ConnectionRoutesTest {
    @Test
    fun `a connection over a secret that was never stored is not created`() = hostApp {
        val info = client.get("/api/modules/connections/control-plane").json()
        // The host runs its connection control plane in LOCAL_DEV mode here.
        assertEquals("LOCAL_DEV", info["mode"].text)
        val tenantId = client.get("/api/modules/tenants/default").json()["id"].text
        val moduleId = client.createPaidModule("read_invoices")
        // The count is taken first, so the check below holds whatever connections already exist.
        val before = client.get("/api/modules/connections?tenantId=$tenantId").json().items.size

        val created = client.postJson(
            "/api/modules/connections/create",
            """{"idempotencyKey":"${unique("k")}","tenantId":"$tenantId","moduleId":"$moduleId","providerIdentity":"ledger","secretRef":"${unique("missing")}"}""",
        )
        // Any non-OK status passes here. The count check below is what proves nothing was stored.
        assertNotEquals(HttpStatusCode.OK, created.status)
        assertEquals(before, client.get("/api/modules/connections?tenantId=$tenantId").json().items.size)
        val unknown = client.get("/api/modules/connections/${unique("conn")}?tenantId=$tenantId")
        // An unknown connection id gives NOT_FOUND, not an empty body.
        assertEquals(HttpStatusCode.NotFound to "NOT_FOUND", unknown.status to unknown.json()["code"].text)
    }
}
