package app.host.hq

import app.host.get
import app.host.hostApp
import app.host.human
import app.host.json
import app.host.text
import app.host.unique
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import kotlin.test.Test
import kotlin.test.assertEquals

class HqRoutesTest {
    private val tenant = unique("hq")

    @Test
    fun `a founder reads the HQ home for their tenant`() {
        val founder = human(listOf(tenant))
        hostApp(founder) {
            val home = client.get("/api/hq/home")
            assertEquals(HttpStatusCode.OK, home.status)
            assertEquals(founder.userId to tenant, home.json()["operator"]["userId"].text to home.json()["activeCompany"]["tenantId"].text)
        }
    }

    @Test
    fun `a customer session never reaches HQ`() = hostApp(human(listOf(tenant), issuer = "colter-native-customer-session")) {
        val home = client.get("/api/hq/home")
        assertEquals(HttpStatusCode.Forbidden to "TENANT_REQUIRED", home.status to home.json()["code"].text)
    }
}
