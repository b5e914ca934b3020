package app.host.module

import app.host.createPaidModule
import app.host.get
import app.host.hostApp
import app.host.json
import app.host.postJson
import app.host.text
import app.host.unique
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import kotlin.test.Test
import kotlin.test.assertEquals

class CapabilityRoutesTest {
    @Test
    fun `a refused capability call is recorded once and replayed on retry`() = hostApp {
        val tenantId = client.get("/api/modules/tenants/default").json()["id"].text
        val moduleId = client.createPaidModule("read_invoices")
        val body = """{"tenantId":"$tenantId","moduleId":"$moduleId","connectionId":"conn-1","capabilityKey":"read_invoices","callerType":"AGENT",
            "callerId":"agent-1","idempotencyKey":"${unique("k")}","correlationId":"${unique("c")}"}"""
        val first = client.postJson("/api/modules/capabilities/invoke", body)
        assertEquals(HttpStatusCode.Forbidden to "ENTITLEMENT_DENIED", first.status to first.json()["error"].text)
        val operationId = first.json()["operationId"].text
        assertEquals(operationId, client.postJson("/api/modules/capabilities/invoke", body).json()["operationId"].text)

        val operation = client.get("/api/modules/capabilities/operations/$operationId?tenantId=$tenantId").json()
        assertEquals(listOf("GATE_DENIED", "ENTITLEMENT_DENIED", moduleId), listOf(operation["status"].text, operation["error"].text, operation["moduleId"].text))
        // A bound assignment is required for an assigned call; none exists.
        val assigned = client.postJson(
            "/api/modules/capabilities/invoke",
            """{"tenantId":"$tenantId","assignmentId":"${unique("asg")}","connectionId":"conn-1","capabilityKey":"read_invoices","idempotencyKey":"${unique("k")}","correlationId":"${unique("c")}"}""",
        )
        assertEquals(HttpStatusCode.Forbidden to "ASSIGNMENT_DENIED", assigned.status to assigned.json()["error"].text)
    }
}
