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

class CommercialRoutesTest {
    @Test
    fun `a published paid offer is listed, and the module cannot be enabled for free`() = hostApp {
        val tenantId = client.get("/api/modules/tenants/default").json()["id"].text
        val moduleId = client.createPaidModule("read_invoices")
        val offer = """{"idempotencyKey":"${unique("k")}","moduleId":"$moduleId","name":"Ledger Pro","description":"Monthly",
            "offerType":"SUBSCRIPTION","billingMetric":"UNLIMITED","monthlyAmountMinor":1900}"""
        // A paid offer must name its currency.
        assertEquals(HttpStatusCode.BadRequest, client.postJson("/api/modules/offers", offer).status)
        // The replace inserts the currency just before monthlyAmountMinor and leaves the rest of
        // the offer unchanged.
        val created = client.postJson("/api/modules/offers", offer.replace("\"monthlyAmountMinor\"", "\"currency\":\"EUR\",\"monthlyAmountMinor\""))
        assertEquals(HttpStatusCode.OK to "PUBLISHED", created.status to created.json()["status"].text)
        val listed = client.get("/api/modules/offers").json().items.single { it["moduleId"].text == moduleId }
        // The amount is kept in minor units: 1900 is 19.00 EUR.
        assertEquals(created.json()["id"].text to "1900", listed["id"].text to listed["monthlyAmountMinor"].text)

        val free = client.postJson("/api/modules/enable-free", """{"idempotencyKey":"${unique("k")}","tenantId":"$tenantId","moduleId":"$moduleId"}""")
        // A module with a paid offer is refused as a conflict, and no entitlement is granted as a
        // side effect.
        assertEquals(HttpStatusCode.Conflict to "CONFLICT", free.status to free.json()["code"].text)
        assertEquals("false", client.get("/api/modules/entitlement?tenantId=$tenantId&moduleId=$moduleId").json()["granted"].text)
    }
}
