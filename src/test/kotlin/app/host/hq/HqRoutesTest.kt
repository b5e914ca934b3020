/*
 * Drives the HQ API end to end through hostApp with a human caller who belongs to one tenant. The
 * tests check that the home and settings screens report that tenant, and that an executive's mode
 * change is previewed, applied, read back and audited. They also check that SOREN findings are
 * stored per tenant and feed the security summary, that JUNO sandbox relationships appear under
 * ALL_WITH_SANDBOX, and that AXIOM's baseline can be seeded. The last test shows a customer-issued
 * session is refused.
 */
package app.host.hq

import app.host.HostRuntime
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

class HqRoutesTest {
    /**
     * Each test uses this id as the caller's only tenant, so the HQ routes resolve it as the
     * active company; the cross-tenant test makes a second id with the same helper.
     */
    private val tenant = unique("hq")

    @Test
    fun `a founder reads the HQ home for their tenant`() {
        val founder = human(listOf(tenant))
        hostApp(founder) {
            val home = client.get("/api/hq/home")
            assertEquals(HttpStatusCode.OK, home.status)
            // Both values come from one response: the operator is the calling user and the active
            // company is the caller's single tenant.
            assertEquals(founder.userId to tenant, home.json()["operator"]["userId"].text to home.json()["activeCompany"]["tenantId"].text)
        }
    }

    @Test
    fun `an owner reads settings and an executive, previews and changes its mode, and the security audit records the change`() = hostApp(human(listOf(tenant))) {
        assertEquals(tenant, client.get("/api/hq/settings").json()["activeCompany"]["tenantId"].text)
        val preview = client.get("/api/hq/executives/axiom/policy-preview?mode=ACTION").json()
        assertEquals("axiom" to "ACTION", preview["executiveId"].text to preview["currentMode"].text)
        val changed = client.postJson("/api/hq/executives/axiom/mode", """{"mode":"ACTION","reason":"Release work approved"}""").json()
        // The mode starts unset, as the audit below records none->ACTION, so this first change is
        // accepted and the policy version reads 1.
        assertEquals(listOf("true", "ACTION", "1"), listOf(changed["accepted"], changed["operatingMode"], changed["policyVersion"]).map { it.text })
        // Reading the executive back proves the change was stored, not only echoed in the POST
        // response.
        assertEquals("ACTION", client.get("/api/hq/executives/axiom").json()["operatingMode"]["operatingMode"].text)
        // single fails if the audit holds no MODE_CHANGE event or more than one, so the change
        // must be recorded exactly once.
        val audit = client.get("/api/hq/audit").json()["events"].items.single { it["actionType"].text == "MODE_CHANGE" }
        assertEquals(listOf("axiom", "none->ACTION", "SUCCESS"), listOf(audit["executiveId"], audit["target"], audit["result"]).map { it.text })
    }

    @Test
    fun `SOREN reads back a CRITICAL finding and counts it, and answers a stale-evidence question`() = hostApp(human(listOf(tenant))) {
        val findingId = unique("fnd-iso")
        val body = """{"findingId":"$findingId","title":"Cross-tenant read","assetId":"asset-kowhai-api","severity":"CRITICAL","category":"TENANT_ISOLATION","remediationPriority":"P0_IMMEDIATE","targetDate":"2027-01-15","evidenceRefs":["ev-colter-tenant-isolation"]}"""
        val workspace = client.postJson("/api/hq/soren/findings", body).json()
        val finding = workspace["findings"].items.single { it["findingId"].text == findingId }
        assertEquals(listOf("CRITICAL", "asset-kowhai-api", "TENANT_ISOLATION", "P0_IMMEDIATE", "2027-01-15"),
            listOf("severity", "assetId", "category", "remediationPriority", "targetDate").map { finding[it].text })
        // The CRITICAL finding just posted is the tenant's only open one, which the summary counts
        // as 1 and rates HIGH_RISK.
        assertEquals(listOf("1", "HIGH_RISK"), listOf("openCriticalFindings", "overallPosture").map { workspace["securityToday"][it].text })
        val answer = client.postJson("/api/hq/soren/consult", """{"question":"Which of our evidence is stale or unknown?"}""").json()
        // The whole answer is searched as text and also passed as the failure message, so a wrong
        // reply is printed in full.
        assertEquals(true, answer.toString().contains("explicitly tracked as UNKNOWN"), answer.toString())
    }

    @Test
    fun `a SOREN finding id that another tenant holds is refused and stays with its tenant`() {
        val findingId = unique("fnd")
        val body = """{"findingId":"$findingId","title":"Open admin port","assetId":"asset-kowhai-api","severity":"HIGH","category":"NETWORK","evidenceRefs":["ev-colter-tenant-isolation"]}"""
        // The first tenant claims the finding id and gets 201 Created.
        hostApp(human(listOf(tenant))) { assertEquals(HttpStatusCode.Created, client.postJson("/api/hq/soren/findings", body).status) }
        // A caller in a freshly made tenant posts the same finding id and is refused with 400,
        // because the id is already held by the first tenant.
        hostApp(human(listOf(unique("hq")))) { assertEquals(HttpStatusCode.BadRequest, client.postJson("/api/hq/soren/findings", body).status) }
        hostApp(human(listOf(tenant))) {
            // Back in the first tenant, exactly one finding carries the id, so the refused post
            // neither moved nor duplicated it.
            assertEquals(1, client.get("/api/hq/soren/findings").json().items.count { it["findingId"].text == findingId })
        }
    }

    @Test
    fun `JUNO lists and opens a sandbox relationship for ALL_WITH_SANDBOX, as its workspace does`() = hostApp(human(listOf(tenant))) {
        val created = client.postJson("/api/hq/juno/relationships", """{"personName":"Sandy Fixture","dataMode":"SANDBOX"}""").json()
        val id = created["relationships"].items.single { it["personName"].text == "Sandy Fixture" }["relationshipId"].text
        // Comparing with a one-item list means the sandbox relationship is the tenant's only one
        // under this mode, not merely present.
        assertEquals(listOf(id), client.get("/api/hq/juno/relationships?mode=ALL_WITH_SANDBOX").json().items.map { it["relationshipId"].text })
        assertEquals(HttpStatusCode.OK, client.get("/api/hq/juno/relationships/$id?mode=ALL_WITH_SANDBOX").status)
    }

    @Test
    fun `AXIOM seeds its baseline for a tenant after another tenant already has one`() = hostApp(human(listOf(tenant))) {
        // The service is called directly on the shared runtime before the routes are read, so the
        // components below must come from this seeding.
        HostRuntime.axiomTechnologyExecutiveService.ensureCanonicalBaseline(tenant)
        val components = client.get("/api/hq/axiom/components").json().items.map { it["title"].text }.toSet()
        // toSet drops repeats, so this checks which titles exist rather than that each was seeded
        // once.
        assertEquals(setOf("COLTER Host Service", "Host Persistence", "Executive Runtime", "CI Pipeline"), components)
        assertEquals("PASS", client.get("/api/hq/axiom/architecture").json()["status"].text)
    }

    @Test
    fun `a customer session never reaches HQ`() = hostApp(human(listOf(tenant), issuer = "colter-native-customer-session")) {
        val home = client.get("/api/hq/home")
        // Although the caller lists a tenant, the customer-session issuer alone yields 403 with
        // TENANT_REQUIRED.
        assertEquals(HttpStatusCode.Forbidden to "TENANT_REQUIRED", home.status to home.json()["code"].text)
    }
}
