/*
 * Reads the default tenant's module catalogue and checks that it counts no entitled modules and
 * that a pre-built module lists only a FREE offer. It then registers a PAID_ADDON module and
 * checks that invoking its capability is refused as ENTITLEMENT_DENIED. The entitlement route for
 * that module reports granted false with the reason "no entitlement sources".
 */
package app.host.module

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

class ModuleRoutesTest {
    @Test
    fun `the local tenant's catalogue is read and counts no entitlement`() = hostApp {
        // The default tenant id is fetched first because the catalogue, invoke and entitlement
        // calls are all scoped by tenantId.
        val tenantId = client.get("/api/modules/tenants/default").json()["id"].text
        val catalogue = client.get("/api/modules/catalogue?tenantId=$tenantId")
        assertEquals(HttpStatusCode.OK, catalogue.status)
        // The count is 0 even though pre-built modules carry free offers, so a published free
        // offer alone does not count as an entitlement.
        assertEquals(tenantId to "0", catalogue.json()["tenantId"].text to catalogue.json()["entitledModuleCount"].text)
        // The pre-built modules are published with their free offers when the host sets up its catalogue.
        val trello = catalogue.json()["modules"].items.single { it["module"]["key"].text == "trello" }
        assertEquals(listOf("FREE"), trello["offers"].items.map { it["offerType"].text })
    }

    @Test
    fun `a paid module's capability is refused while nothing has been paid for`() = hostApp {
        val tenantId = client.get("/api/modules/tenants/default").json()["id"].text
        val module = client.postJson(
            "/api/modules",
            """{"idempotencyKey":"${unique("k")}","key":"${unique("ledger")}","name":"Ledger sync","description":"Reads invoices",
               "category":"FINANCE","provider":"ledger","connectorType":"API_KEY","version":{"major":1,"minor":0,"patch":0},
               "commercial":{"entitlementMode":"PAID_ADDON","billingMetric":"UNLIMITED"},
               "capabilities":[{"id":"","moduleId":"","key":"read_invoices","name":"Read invoices","write":false}]}""",
        )
        assertEquals(HttpStatusCode.OK, module.status)
        val moduleId = module.json()["id"].text
        // The invoke names connection conn-1, which is never created here, yet the reported
        // refusal is ENTITLEMENT_DENIED.
        val invoked = client.postJson(
            "/api/modules/capabilities/invoke",
            """{"tenantId":"$tenantId","moduleId":"$moduleId","connectionId":"conn-1","capabilityKey":"read_invoices","callerType":"USER",
               "callerId":"user-local","idempotencyKey":"${unique("k")}","correlationId":"${unique("c")}"}""",
        )
        assertEquals(HttpStatusCode.Forbidden to "ENTITLEMENT_DENIED", invoked.status to invoked.json()["error"].text)
        val entitlement = client.get("/api/modules/entitlement?tenantId=$tenantId&moduleId=$moduleId").json()
        // granted is read as the text "false", and both values are checked as one pair.
        assertEquals("false" to "no entitlement sources", entitlement["granted"].text to entitlement["denialReason"].text)
    }
}
