/*
 * Checks the security routes with hostApp callers against a per-instance tenant. A member's data
 * export is authorised and audited, while a non-member's is refused as cross-tenant. Execution of
 * an action is refused when the requested executive autonomy exceeds the member's level. The
 * autonomy test writes the tenant and membership straight into HostRuntime.database before
 * starting hostApp.
 */
package app.host.security

import app.host.HostRuntime
import app.host.get
import app.host.hostApp
import app.host.human
import app.host.items
import app.host.json
import app.host.persistence.TenantMembershipRepository
import app.host.postJson
import app.host.text
import app.host.unique
import app.shared.domain.AutoLevel
import app.shared.domain.HumanRole
import app.shared.domain.MembershipStatus
import app.shared.domain.ProvisionedTenant
import app.shared.domain.ProvisionedTenantStatus
import app.shared.domain.TenantMembership
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.datetime.Clock

class SecurityRoutesTest {
    /**
     * Shared by the tests as the tenant being exported or provisioned.
     */
    private val tenant = unique("tenant")

    @Test
    fun `an owner's export of their own tenant is authorised and shows in the audit`() = hostApp(human(listOf(tenant))) {
        val export = client.postJson("/api/security/data-export", """{"tenantId":"$tenant","scope":"conversations"}""")
        assertEquals(HttpStatusCode.OK to "AUTHORIZED", export.status to export.json()["result"].text)
        val audit = client.get("/api/hq/audit").json()["events"].items
        // The audit listing is printed as the failure message if no DATA_EXPORT event with this
        // target appears.
        assertTrue(audit.any { it["eventType"].text == "DATA_EXPORT" && it["target"].text == "conversations" }, "$audit")
    }

    @Test
    fun `a non-member's export of another tenant is refused`() = hostApp(human(listOf(unique("other")))) {
        val export = client.postJson("/api/security/data-export", """{"tenantId":"$tenant","scope":"conversations"}""")
        // The caller belongs only to another freshly made tenant.
        assertEquals(HttpStatusCode.Forbidden to "CROSS_TENANT", export.status to export.json()["code"].text)
    }

    @Test
    fun `an executive's autonomy at execution is held to the member's ceiling in the tenant`() {
        val entraTenant = unique("entra")
        val member = human(listOf(entraTenant))
        val now = Clock.System.now()
        TenantMembershipRepository(HostRuntime.database).apply {
            // The tenant row names entraTenant, the same id the member's session is built with.
            upsertTenant(ProvisionedTenant(tenant, tenant, entraTenant, now, ProvisionedTenantStatus.ACTIVE))
            // The membership grants OWNER with an L2 autonomy level, the ceiling the execution
            // below is measured against.
            upsertMembership(TenantMembership(member.userId, tenant, listOf(HumanRole.OWNER), MembershipStatus.ACTIVE, AutoLevel.L2_MATERIAL_INTERNAL, now, now, null, "admin"))
        }
        hostApp(member) {
            val classified = client.postJson(
                "/api/security/actions/classify",
                """{"executiveId":"exec-1","tenantId":"$tenant","actionType":"email.send","target":"customer","contentHash":"h1",
                   "purpose":"Send the quote","reversible":true,"requestedRiskClass":"READ_ONLY"}""",
            ).json()
            // The server classifies sending email to a customer as EXTERNAL_REVERSIBLE even though
            // READ_ONLY was requested.
            assertEquals("EXTERNAL_REVERSIBLE", classified["riskClass"].text)
            val execute = client.postJson(
                "/api/security/actions/execute",
                """{"classificationId":"${classified["classificationId"].text}","executiveAutonomy":"L4_HIGH_IMPACT","actionRunId":"${unique("run")}"}""",
            )
            // Execution asks for L4 while the member's level is L2, so it is refused with 403 and
            // an AUTONOMY_INSUFFICIENT message.
            assertEquals(HttpStatusCode.Forbidden, execute.status)
            assertTrue(execute.json()["message"].text.startsWith("AUTONOMY_INSUFFICIENT"), execute.json().toString())
        }
    }
}
