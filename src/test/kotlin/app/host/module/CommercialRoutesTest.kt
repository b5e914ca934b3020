/*
 * Covers the commercial side of modules. The tests check that a paid offer is published and its
 * module cannot be enabled for free, and that benchmark assessments are scoped by tenant. They
 * also check that a skill keeps its evaluation reference when activated, and that the accounting
 * gateway and reconciliation checks behave. Route tests go through hostApp; service tests open
 * their own database in the JUnit temporary directory. Gateway tests either point
 * DefaultXeroApiGateway at a local JDK HttpServer serving fixed JSON, or wrap the demo gateway by
 * interface delegation and change one field of its payload.
 */
package app.host.module

import app.host.commercial.BenchmarkService
import app.host.commercial.CalderXeroIntegrationService
import app.host.commercial.CalderXeroOAuthCallbackRequestDto
import app.host.commercial.CalderXeroOAuthStartRequestDto
import app.host.commercial.CalderXeroOrganisationDto
import app.host.commercial.CalderXeroSyncRequestDto
import app.host.commercial.CalderXeroTokenVault
import app.host.commercial.DefaultXeroApiGateway
import app.host.commercial.ExecutiveSkillRegistryService
import app.host.commercial.UnknownCommercialRecord
import app.host.commercial.XeroApiGateway
import app.host.createPaidModule
import app.host.get
import app.host.hostApp
import app.host.items
import app.host.json
import app.host.persistence.BenchmarkRepository
import app.host.persistence.CommercialRepository
import app.host.persistence.Database
import app.host.persistence.ExecutiveSkillRepository
import app.host.postJson
import app.host.text
import app.host.unique
import app.shared.domain.BenchmarkDimension
import app.shared.domain.ComparatorCategory
import app.shared.domain.ComparatorIdentity
import app.shared.domain.DimensionAssessment
import app.shared.domain.TenantContext
import com.sun.net.httpserver.HttpServer
import io.ktor.client.request.get
import io.ktor.http.HttpStatusCode
import java.net.InetSocketAddress
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.io.TempDir

class CommercialRoutesTest {
    /**
     * Each test that opens host.db here gets an empty file of its own.
     */
    @TempDir lateinit var dir: Path

    @Test
    fun `a published paid offer is listed, and the module cannot be enabled for free`() = hostApp {
        // The default tenant is the one the free-enable and entitlement calls below are made for.
        val tenantId = client.get("/api/modules/tenants/default").json()["id"].text
        val moduleId = client.createPaidModule("read_invoices")
        val offer = """{"idempotencyKey":"${unique("k")}","moduleId":"$moduleId","name":"Ledger Pro","description":"Monthly",
            "offerType":"SUBSCRIPTION","billingMetric":"UNLIMITED","monthlyAmountMinor":1900}"""
        // A paid offer must name its currency.
        assertEquals(HttpStatusCode.BadRequest, client.postJson("/api/modules/offers", offer).status)
        // The currency is spliced in just before monthlyAmountMinor; the retry reuses the
        // idempotency key of the refused request and is still published.
        val created = client.postJson("/api/modules/offers", offer.replace("\"monthlyAmountMinor\"", "\"currency\":\"EUR\",\"monthlyAmountMinor\""))
        assertEquals(HttpStatusCode.OK to "PUBLISHED", created.status to created.json()["status"].text)
        val listed = client.get("/api/modules/offers").json().items.single { it["moduleId"].text == moduleId }
        // The listed offer is the one just created, with its amount kept in minor units as sent.
        assertEquals(created.json()["id"].text to "1900", listed["id"].text to listed["monthlyAmountMinor"].text)

        val free = client.postJson("/api/modules/enable-free", """{"idempotencyKey":"${unique("k")}","tenantId":"$tenantId","moduleId":"$moduleId"}""")
        // The module's offer is paid, so a free enable is refused with 409 CONFLICT and the
        // entitlement stays ungranted.
        assertEquals(HttpStatusCode.Conflict to "CONFLICT", free.status to free.json()["code"].text)
        assertEquals("false", client.get("/api/modules/entitlement?tenantId=$tenantId&moduleId=$moduleId").json()["granted"].text)
    }

    @Test
    fun `a benchmark run's assessments are read only by the run's own tenant`() {
        Database.open(dir.resolve("host.db").toString()).use { db ->
            val benchmarks = BenchmarkService(BenchmarkRepository(db), CommercialRepository(db))
            // The owner context's tenant id ties the definition, case and run to tenant-a.
            val owner = TenantContext("tenant-a", "customer-a", "test")
            val definition = benchmarks.defineBenchmark(owner, "Close", "Month-end close",
                listOf(BenchmarkDimension.COMPLETENESS), listOf(ComparatorCategory.EXPERIENCED_HUMAN))
            val case = benchmarks.addCase(owner, definition.definitionId, "October", "Ledger extract")
            // The run covers only the single case just added.
            val run = benchmarks.startRun(owner, definition.definitionId, listOf(case.caseId))
            benchmarks.recordAssessment(owner, run.runId, case.caseId,
                ComparatorIdentity("cpa-1", ComparatorCategory.EXPERIENCED_HUMAN, "CPA", "engagement letter"), "reviewer-1",
                listOf(DimensionAssessment(BenchmarkDimension.COMPLETENESS, 4, "workpaper-1", "HUMAN")))
            // The owner sees the one assessment it recorded.
            assertEquals(1, benchmarks.assessments(owner, run.runId).size)
            // A context for tenant-b asking for the same run id gets UnknownCommercialRecord
            // instead of the list.
            assertFailsWith<UnknownCommercialRecord> { benchmarks.assessments(TenantContext("tenant-b", "customer-b", "test"), run.runId) }
        }
    }

    @Test
    fun `an evaluated skill keeps its evaluation reference`() {
        Database.open(dir.resolve("host.db").toString()).use { db ->
            val skills = ExecutiveSkillRegistryService(ExecutiveSkillRepository(db))
            // The first of the initial skills is registered, and its returned key and version
            // address it below.
            val skill = skills.register(skills.initialCalderSkills().first())
            assertEquals("eval/report-1.json", skills.markEvaluated(skill.skillKey, skill.version, "eval/report-1.json").evaluationRef)
            // Activation returns the reference set by markEvaluated, so activating does not clear
            // it.
            assertEquals("eval/report-1.json", skills.activate(skill.skillKey, skill.version).evaluationRef)
        }
    }

    @Test
    fun `a live organisation keeps its own currency and country`() {
        // Port 0 lets the system choose a free port, read back below through server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Each context answers with a 200 and the given body, sending the length first and closing
        // the stream after writing.
        fun answer(path: String, body: String) = server.createContext(path) { exchange ->
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        answer("/connections", """[{"id":"conn-1","tenantId":"org-1","tenantName":"Sydney Pty Ltd","tenantType":"ORGANISATION"}]""")
        // Only these two paths are served; the currency and country must come from the
        // Organisation response, since the connections list carries neither.
        answer("/api.xro/2.0/Organisation", """{"Organisations":[{"Name":"Sydney Pty Ltd","BaseCurrency":"AUD","CountryCode":"AU"}]}""")
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            // Both URLs point at the local server, so the gateway talks to nothing else.
            val gateway = DefaultXeroApiGateway(connectionsUrl = "$base/connections", apiBaseUrl = "$base/api.xro/2.0")
            // Exactly one connection is listed, and it must carry the organisation's AUD currency
            // and AU country code.
            val org = gateway.listConnections("LIVE_OAUTH", "access-token").single()
            assertEquals("AUD" to "AU", org.baseCurrency to org.countryCode)
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun `a Xero sync checks the trial balance and compares the profit and loss with it`() {
        Database.open(dir.resolve("host.db").toString()).use { db ->
            val demo = DefaultXeroApiGateway()
            // The demo company, except that October's subscription revenue in the profit and loss
            // is 1,000 short of the trial balance.
            val gateway = object : XeroApiGateway by demo {
                override fun fetchFinancialSyncPayload(
                    mode: String, accessToken: String, organisation: CalderXeroOrganisationDto,
                    ifModifiedSince: String?, requestedPeriod: String?,
                ) = demo.fetchFinancialSyncPayload(mode, accessToken, organisation, ifModifiedSince, requestedPeriod).let {
                    // The match is on the exact text, spacing included, so the amount changes only
                    // where the demo JSON writes it in this form.
                    it.copy(profitAndLossJson = it.profitAndLossJson.replace("\"Amount\": 78000.0", "\"Amount\": 77000.0"))
                }
            }
            val xero = CalderXeroIntegrationService(db, tokenVault = CalderXeroTokenVault(dir.resolve("vault")), gateway = gateway,
                clientIdProvider = { "" }, clientSecretProvider = { "" })
            // The state returned by starting the connection is passed back in the callback to
            // complete it.
            val started = xero.startOAuthConnection("tenant-a", "account-a", CalderXeroOAuthStartRequestDto())
            xero.completeOAuthCallback("tenant-a", "account-a", CalderXeroOAuthCallbackRequestDto("code-1", started.state))
            // A full rather than incremental sync runs the reconciliation checks, which are then
            // keyed by checkKey.
            val checks = xero.syncNow("tenant-a", "account-a", CalderXeroSyncRequestDto(incremental = false))
                .reconciliationChecks.associateBy { it.checkKey }
            // The trial balance is untouched, so its equilibrium check still passes.
            assertEquals(true, checks.getValue("TRIAL_BALANCE_EQUILIBRIUM").passed)
            val pl = checks.getValue("PROFIT_AND_LOSS_RECONCILIATION")
            // The profit and loss check fails with the actual -31,000 sitting 1,000 below the
            // expected -30,000, the same 1,000 removed from the amount above.
            assertEquals(Triple(false, -30000.0, -31000.0), Triple(pl.passed, pl.expectedValue, pl.actualValue))
        }
    }
}
