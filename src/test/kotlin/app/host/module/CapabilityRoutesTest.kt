/*
 * Covers the capability invoke route end to end. The first test shows that a call on a paid module
 * without entitlement is refused as ENTITLEMENT_DENIED, stored as a GATE_DENIED operation, and
 * answered with the same operation id when the identical body is resent. A call naming an
 * assignmentId that was never created is refused as ASSIGNMENT_DENIED. The second test registers a
 * free OAuth module, publishes its free offer, enables it, completes an OAuth connection and
 * grants an agent READ, then checks that the call succeeds and that its evidence can be read.
 */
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

class CapabilityRoutesTest {
    @Test
    fun `a refused capability call is recorded once and replayed on retry`() = hostApp {
        val tenantId = client.get("/api/modules/tenants/default").json()["id"].text
        // createPaidModule's result is used as the module id in the invoke body and in the
        // operation check.
        val moduleId = client.createPaidModule("read_invoices")
        // The body is built once and posted twice unchanged, so both posts share the same
        // idempotency and correlation keys.
        val body = """{"tenantId":"$tenantId","moduleId":"$moduleId","connectionId":"conn-1","capabilityKey":"read_invoices","callerType":"AGENT",
            "callerId":"agent-1","idempotencyKey":"${unique("k")}","correlationId":"${unique("c")}"}"""
        val first = client.postJson("/api/modules/capabilities/invoke", body)
        assertEquals(HttpStatusCode.Forbidden to "ENTITLEMENT_DENIED", first.status to first.json()["error"].text)
        val operationId = first.json()["operationId"].text
        // The resend replays the recorded refusal, so it carries the first operation id rather
        // than a new one.
        assertEquals(operationId, client.postJson("/api/modules/capabilities/invoke", body).json()["operationId"].text)

        // The operation is fetched with tenantId as a query parameter, and its stored moduleId
        // must match the call's.
        val operation = client.get("/api/modules/capabilities/operations/$operationId?tenantId=$tenantId").json()
        assertEquals(listOf("GATE_DENIED", "ENTITLEMENT_DENIED", moduleId), listOf(operation["status"].text, operation["error"].text, operation["moduleId"].text))
        // A bound assignment is required for an assigned call; none exists.
        val assigned = client.postJson(
            "/api/modules/capabilities/invoke",
            """{"tenantId":"$tenantId","assignmentId":"${unique("asg")}","connectionId":"conn-1","capabilityKey":"read_invoices","idempotencyKey":"${unique("k")}","correlationId":"${unique("c")}"}""",
        )
        // This call sends no moduleId, callerType or callerId, and it is refused as
        // ASSIGNMENT_DENIED.
        assertEquals(HttpStatusCode.Forbidden to "ASSIGNMENT_DENIED", assigned.status to assigned.json()["error"].text)
    }

    @Test
    fun `a read capability of the reference connector runs over an OAuth connection and leaves its evidence`() = hostApp {
        val tenantId = client.get("/api/modules/tenants/default").json()["id"].text
        val definition = """{"idempotencyKey":"${unique("k")}","key":"demo-crm","name":"Demo CRM","description":"Reference CRM","category":"CUSTOM",
            "provider":"demo","connectorType":"OAUTH","version":{"major":1,"minor":0,"patch":0},"commercial":{"entitlementMode":"FREE","billingMetric":"UNLIMITED"},
            "capabilities":[{"id":"","moduleId":"","key":"demo.records.read","name":"Read records","write":false}]}"""
        client.postJson("/api/modules", definition)
        // Posting the identical definition again, idempotency key included, is refused as
        // VALIDATION rather than replayed.
        val duplicate = client.postJson("/api/modules", definition)
        assertEquals(HttpStatusCode.BadRequest to "VALIDATION", duplicate.status to duplicate.json()["code"].text)
        // The module id is found by key in the module list, since the create response is not read.
        val moduleId = client.get("/api/modules").json().items.single { it["key"].text == "demo-crm" }["id"].text
        client.postJson("/api/modules/offers", """{"idempotencyKey":"${unique("k")}","moduleId":"$moduleId","name":"Demo CRM (Free)","description":"","offerType":"FREE","billingMetric":"UNLIMITED"}""")
        client.postJson("/api/modules/enable-free", """{"idempotencyKey":"${unique("k")}","tenantId":"$tenantId","moduleId":"$moduleId"}""")

        // The start response supplies the connectionId, and its attemptId, state and redirectUri
        // are echoed back in the completion call.
        val started = client.postJson("/api/modules/connections/oauth/start", """{"tenantId":"$tenantId","moduleId":"$moduleId","providerIdentity":"demo"}""").json()
        val connectionId = started["connectionId"].text
        client.postJson(
            "/api/modules/connections/oauth/complete",
            """{"tenantId":"$tenantId","attemptId":"${started["attemptId"].text}","state":"${started["state"].text}","code":"demo-code-1","redirectUri":"${started["redirectUri"].text}"}""",
        )
        val health = client.postJson("/api/modules/connections/$connectionId/health", """{"tenantId":"$tenantId"}""").json()
        // After completion, the connection's health check reports HEALTHY and READY.
        assertEquals("HEALTHY" to "READY", health["health"].text to health["readiness"].text)
        val agentId = unique("agent")
        // The assignment grants READ on demo.records.read to this agent over this connection, and
        // the invoke call then names the agent as callerId with callerType AGENT.
        client.postJson(
            "/api/modules/assignments",
            """{"idempotencyKey":"${unique("k")}","tenantId":"$tenantId","agentId":"$agentId","moduleId":"$moduleId","connectionId":"$connectionId",
               "grants":[{"capabilityKey":"demo.records.read","grantMode":"READ"}]}""",
        )
        val invoked = client.postJson(
            "/api/modules/capabilities/invoke",
            """{"tenantId":"$tenantId","moduleId":"$moduleId","connectionId":"$connectionId","capabilityKey":"demo.records.read","callerType":"AGENT",
               "callerId":"$agentId","idempotencyKey":"${unique("k")}","correlationId":"${unique("c")}"}""",
        )
        assertEquals(HttpStatusCode.OK to "SUCCEEDED", invoked.status to invoked.json()["status"].text)
        val evidence = client.get("/api/modules/capabilities/evidence/${invoked.json()["evidenceId"].text}?tenantId=$tenantId").json()
        // The evidence summary names the module key, the capability key and the READ_OK scenario.
        assertEquals("demo-crm demo.records.read scenario=READ_OK", evidence["resultSummary"].text)
    }
}
