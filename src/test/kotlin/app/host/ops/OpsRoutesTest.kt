/*
 * Raises a support item through the HQ operations route and checks that the ops support list holds
 * exactly that item, matched by id and title, with an open count of 1.
 */
package app.host.ops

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

class OpsRoutesTest {
    @Test
    fun `a support item raised in operations is listed for the tenant`() = hostApp(human(listOf(unique("ops")))) {
        val created = client.postJson("/api/hq/operations/support", """{"title":"Invoices export times out","customerImpact":true}""")
        assertEquals(HttpStatusCode.OK, created.status)
        val support = client.get("/api/ops/support").json()
        // single() fails if the list holds any other item or none.
        val item = support["items"].items.single()
        assertEquals(created.json()["supportId"].text to "Invoices export times out", item["supportId"].text to item["title"].text)
        // The item was raised with customerImpact true and no state, and it counts as open.
        assertEquals("1", support["openCount"].text)
    }
}
