/*
 * Exercises the company operating flow end to end through an in-process host app, and through
 * HostRuntime services called directly. It covers conductor intake, advancing an item against the
 * operating-level gate and the kill switch, the brief and weekly review, and objective routing to
 * a lead executive. It also covers panel synthesis, the operating state's prompt, consultation
 * activity and the shadow-mode gate. Several tests first run a stubbed live observe cycle and
 * start the executive runtime, then act as a founder granted only the class tenant.
 */
package app.host.hq

import app.host.HostRuntime
import app.host.get
import app.host.hostApp
import app.host.human
import app.host.items
import app.host.json
import app.host.postJson
import app.host.startExecutiveRuntime
import app.host.text
import app.host.unique
import app.host.executive.CollaborationService
import app.host.executive.PanelSynthesis
import app.host.executive.RuntimeCompanyExecutiveSource
import app.host.observe.LiveObserveService
import app.host.observe.NettstayEndpoint
import app.host.observe.NettstayObserveSource
import app.host.observe.NettstaySourceBundle
import app.host.observe.NettstaySourceResult
import app.host.persistence.Database
import app.host.persistence.LiveObserveRepository
import app.shared.domain.CollaborationRole
import app.shared.domain.CollaborationStrategy
import app.shared.domain.CompanyDataMode
import app.shared.domain.LiveObserveCycle
import app.shared.domain.ObserveEvidenceLabel
import app.shared.domain.ShadowModeStatus
import app.shared.domain.ShadowReadinessAttestation
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class CompanyOperatingFlowTest {
    /**
     * Each test-class instance draws its own tenant id, and every founder in these tests is
     * granted just that tenant.
     */
    private val tenant = unique("hq")

    @Test
    fun `a founder reads the roster, takes work into the conductor, advances it to its operating-level gate and reads the brief and weekly review`() = hostApp(human(listOf(tenant))) {
        val team = client.get("/api/hq/team")
        assertEquals(HttpStatusCode.OK, team.status)
        // The roster must include at least these three executive ids; others may also appear.
        assertTrue(team.json()["executives"].items.map { it["id"].text }.containsAll(listOf("colter", "axiom", "rhys")))

        val intake = client.postJson(
            "/api/hq/company/conductor/intake",
            """{"source":"FOUNDER_HQ_INSTRUCTION","externalRef":"${unique("ref")}","title":"Fix login bug","description":"Login fails on retry"}""",
        )
        assertEquals(HttpStatusCode.OK, intake.status)
        val item = intake.json()
        // Pairs tenant and assigned executive in one assertion so a failure shows both.
        assertEquals(tenant to "axiom", item["tenantId"].text to item["classification"]["assignedExecutive"].text)
        // Every executive starts ADVISORY_ONLY, so delivery stops before ASSIGN and says why.
        assertEquals("PRIORITISE" to "BLOCKED_OPERATING_LEVEL", item["stage"].text to item["runState"].text)

        val advanced = client.postJson("/api/hq/company/conductor/items/${item["itemId"].text}/advance", """{"note":"go"}""")
        assertEquals(HttpStatusCode.OK, advanced.status)
        // Advancing does not move the item past the gate: stage and run state are unchanged.
        assertEquals("PRIORITISE" to "BLOCKED_OPERATING_LEVEL", advanced.json()["stage"].text to advanced.json()["runState"].text)

        val status = client.get("/api/hq/company/conductor/status").json()
        // A fresh tenant has only this item, so the status list holds exactly its id and the
        // PRIORITISE count reads as the text 1.
        assertEquals(listOf(item["itemId"].text), status["items"].items.map { it["itemId"].text })
        assertEquals("1", status["stageCounts"]["PRIORITISE"].text)
        // The daily brief and the weekly review read every executive's evidence, Soren's and Rhys's included.
        assertEquals(HttpStatusCode.OK, client.get("/api/hq/company/history").status)
        // The brief must report weekly as false and the weekly review as true, with the response
        // body as the failure message.
        for ((path, weekly) in listOf("brief" to "false", "weekly-review" to "true")) {
            val review = client.get("/api/hq/company/$path")
            assertEquals(HttpStatusCode.OK, review.status, review.bodyAsText())
            assertEquals(weekly, review.json()["weekly"].text)
        }
    }

    @Test
    fun `an advance under the kill switch leaves an item that waits for founder approval waiting`() = hostApp(human(listOf(tenant))) {
        val item = client.postJson(
            "/api/hq/company/conductor/intake",
            """{"source":"FOUNDER_HQ_INSTRUCTION","externalRef":"${unique("ref")}","title":"Issue refund","description":"Issue refund for a double charge"}""",
        ).json()
        // A refund request is held for founder approval as soon as it is taken in.
        assertEquals("WAITING_FOR_FOUNDER_APPROVAL", item["runState"].text)
        val engaged = client.postJson("/api/hq/company/conductor/kill-switch", """{"engage":true,"reason":"incident"}""")
        assertEquals(HttpStatusCode.OK, engaged.status, engaged.bodyAsText())

        val advanced = client.postJson("/api/hq/company/conductor/items/${item["itemId"].text}/advance", """{"note":"go"}""")
        // With the kill switch engaged the advance is refused with 403, and the item's run state
        // stays as it was.
        assertEquals(HttpStatusCode.Forbidden, advanced.status, advanced.bodyAsText())
        val status = client.get("/api/hq/company/conductor/status").json()
        assertEquals(listOf("WAITING_FOR_FOUNDER_APPROVAL"), status["items"].items.map { it["runState"].text })
    }

    @Test
    fun `on a freshly opened database the company events read finds Soren's and Axiom's tables`(@TempDir dir: Path) {
        Database.open(dir.resolve("host.db").toString()).use { db ->
            val unused = { error("no executive service is read") }
            val source = RuntimeCompanyExecutiveSource(db, unused, unused, unused, unused, unused, unused)
            assertEquals(emptyList(), source.events(HqAccessContext(tenant, human(listOf(tenant))), CompanyDataMode.LIVE))
        }
    }

    @Test
    fun `once the desktop start has registered the executives, company and HQ objectives are accepted for their lead`() {
        // Runs a stubbed observe cycle before starting the executive runtime; gates is nullable,
        // so a null start also fails the readiness check, with the blockers as the message.
        observeNettstay()
        val gates = startExecutiveRuntime()
        assertEquals(true, gates?.readyToCoordinate, gates?.blockers.toString())
        val founder = human(listOf(tenant))
        hostApp(founder) {
            val company = client.postJson(
                "/api/hq/company/objectives",
                """{"dataMode":"LIVE","idempotencyKey":"${unique("k")}","title":"Harden the release train","description":"Releases fail on retry",
                   "businessOutcome":"Weekly releases ship","domain":"ENGINEERING","evidenceRefs":["axiom://releases/r1"]}""",
            )
            assertEquals(HttpStatusCode.OK to "axiom", company.status to company.json()["leadExecutive"].text, company.bodyAsText())
            // The HQ objective names the founder's tenant and user id in its body and is expected
            // to be led by a different executive from the company objective.
            val hq = client.postJson(
                "/api/hq/objectives",
                """{"title":"Prioritise the sales pipeline","description":"Prioritise the sales pipeline and qualify the strongest commercial opportunities.",
                   "tenantId":"$tenant","requestedBy":"${founder.userId}","idempotencyKey":"${unique("k")}"}""",
            )
            assertEquals(HttpStatusCode.OK to "rhys", hq.status to hq.json()["lead"].text, hq.bodyAsText())
        }
    }

    @Test
    fun `an HQ objective whose title quotes a word is recorded with a valid event payload`() {
        observeNettstay()
        startExecutiveRuntime()
        val founder = human(listOf(tenant))
        // The title embeds double quotes, and JsonPrimitive renders it as an escaped JSON string
        // literal in the request body.
        val title = "Prioritise the \"enterprise\" sales pipeline"
        hostApp(founder) {
            val hq = client.postJson(
                "/api/hq/objectives",
                """{"title":${JsonPrimitive(title)},"description":"Prioritise the sales pipeline and qualify the strongest commercial opportunities.",
                   "tenantId":"$tenant","requestedBy":"${founder.userId}","idempotencyKey":"${unique("k")}"}""",
            )
            assertEquals(HttpStatusCode.OK, hq.status, hq.bodyAsText())
            val objectiveId = hq.json()["objectiveId"].text
            // Reads the proposed-objective event straight from coordination_event by objective id,
            // bypassing the API.
            val payload = HostRuntime.database.withConnection { c ->
                c.prepareStatement("SELECT payload_json FROM coordination_event WHERE event_type = 'COMPANY_OBJECTIVE_PROPOSED' AND objective_id = ?").use { ps ->
                    ps.setString(1, objectiveId)
                    ps.executeQuery().use { rs -> rs.next(); rs.getString(1) }
                }
            }
            // The stored payload must parse as JSON and give back the exact title, quotes
            // included.
            assertEquals(title, Json.parseToJsonElement(payload).jsonObject["title"]?.jsonPrimitive?.content)
        }
    }

    @Test
    fun `a panel whose executives all take the same position decides with no dissent`() {
        observeNettstay()
        startExecutiveRuntime()
        val founder = human(listOf(tenant))
        hostApp(founder) {
            val hq = client.postJson(
                "/api/hq/objectives",
                """{"title":"Qualify the sales pipeline","description":"Qualify the sales pipeline and the strongest commercial deals.",
                   "tenantId":"$tenant","requestedBy":"${founder.userId}","idempotencyKey":"${unique("k")}"}""",
            )
            assertEquals(HttpStatusCode.OK, hq.status, hq.bodyAsText())
            // The collaboration service is built over the runtime's own coordination and executive
            // repositories, so it can plan against the objective just created.
            val collaboration = CollaborationService(HostRuntime.companyCoordinationService, HostRuntime.companyCoordinationRepository, HostRuntime.executiveRepository)
            val roles = listOf("rhys", "calder").map { CollaborationRole(it, "pipeline review", "advise") }
            val plan = collaboration.plan(hq.json()["objectiveId"].text, CollaborationStrategy.PANEL, roles, unique("trace"))
            // Both panellists take the position pursue, and the second map is empty.
            val synthesis = collaboration.synthesisePanel(plan.planId, mapOf("rhys" to "pursue", "calder" to "pursue"), emptyMap(), unique("trace"))
            // The cast fails the test if the synthesis is anything other than a consensus.
            assertEquals(emptyList(), (synthesis as PanelSynthesis.Consensus).decision.dissentingExecutives)
        }
    }

    @Test
    fun `the company operating state names the current prompt of the passed gates`() {
        observeNettstay()
        val gates = startExecutiveRuntime()
        assertEquals(true, gates?.readyToCoordinate, gates?.blockers.toString())
        // The coordination snapshot must name, as its prompt authority, the current prompt
        // reported by the start gates.
        assertEquals(gates?.currentPrompt, HostRuntime.companyCoordinationService.snapshotState().promptAuthorityId)
    }

    @Test
    fun `the company activity reads Soren's consultation run`() {
        // No observe cycle is run before this runtime start.
        startExecutiveRuntime()
        hostApp(human(listOf(tenant))) {
            val consult = client.postJson("/api/hq/company/consult", """{"question":"What is our security posture?","dataMode":"LIVE"}""")
            assertEquals(HttpStatusCode.OK, consult.status, consult.bodyAsText())
            val activity = client.get("/api/hq/company/activity")
            assertEquals(HttpStatusCode.OK, activity.status, activity.bodyAsText())
            // At least one activity entry must carry an event id with the consultation-run prefix.
            assertTrue(activity.json().items.any { it["eventId"].text.startsWith("soren://runs/") })
        }
    }

    @Test
    fun `the shadow gate accepts an Observe cycle with one denial per action class`() {
        val cycle = observeNettstay()
        val owner = unique("owner")
        // Shadow mode is enabled for the cycle's own tenant, with an attestation whose actor is
        // the same owner.
        val state = HostRuntime.nettstayShadowService.enable(cycle.tenantId, owner, readiness(owner))
        // Enabling records the cycle id, linking shadow mode to that observe cycle.
        assertEquals(ShadowModeStatus.ENABLED to cycle.cycleId, state.status to state.observeCycleId)
    }

    // One Live Observe cycle of the Colter tenant over a Nettstay that answers its health read and a
    // proven company observation, stored where the host reads it.
    private fun observeNettstay(): LiveObserveCycle = runBlocking {
        val nettstay = object : NettstayObserveSource {
            override suspend fun collect(correlationId: String): NettstaySourceBundle {
                // One timestamp serves as both times of each read and as the metric's observedAt.
                val now = Clock.System.now()
                // Builds a successful read with status 200, the parsed body and the caller's
                // correlation id.
                fun read(endpoint: NettstayEndpoint, body: String) =
                    NettstaySourceResult(endpoint, 200, Json.parseToJsonElement(body), now, now, correlationId)
                // A single metric marked PROVEN, LIVE_PRODUCTION, CURRENT and HIGH confidence.
                val metric = """{"status":"PROVEN","evidenceClass":"LIVE_PRODUCTION","freshness":"CURRENT","confidence":"HIGH",
                    "source":"nettstay","observedAt":"$now","value":42,"label":"Active properties"}"""
                // Only the health and company-observation endpoints are answered, and the bundle
                // carries the LIVE_PRODUCTION label.
                return NettstaySourceBundle(
                    mapOf(
                        NettstayEndpoint.HEALTH to read(NettstayEndpoint.HEALTH, """{"status":"ok"}"""),
                        NettstayEndpoint.COMPANY_OBSERVATION to read(NettstayEndpoint.COMPANY_OBSERVATION, """{"metrics":{"active_properties":$metric}}"""),
                    ),
                    ObserveEvidenceLabel.LIVE_PRODUCTION, now, correlationId,
                )
            }
        }
        // The cycle runs for the service's default authorised tenant, not the class tenant, with
        // fresh observer and run ids over the runtime database and repositories; runBlocking
        // returns the cycle.
        LiveObserveService(
            nettstay, LiveObserveRepository(HostRuntime.database), HostRuntime.executiveOperatingModeRepository,
            HostRuntime.knowledgeGovernanceService,
        ).run(LiveObserveService.DEFAULT_AUTHORISED_TENANT, unique("observer"), unique("observe"))
    }

    /**
     * Every gate is marked passed, outreach and mutation are off, there are no real contacts, and
     * the live payment election is NOT_ELECTED, each gate with its own evidence reference.
     */
    private fun readiness(actor: String) = ShadowReadinessAttestation(
        observeGatePassed = true, tenantProvenanceGatePassed = true, proofIdentityGatePassed = true,
        companyBrainGatePassed = true, founderOperatingSurfaceGatePassed = true, externalOutreachEnabled = false,
        realExternalContactCount = 0, nettstayMutationAllowed = false, liveStripeElection = "NOT_ELECTED",
        observeEvidenceRef = "observe-proof", tenantProvenanceEvidenceRef = "tenant-proof", proofIdentityEvidenceRef = "identity-proof",
        companyBrainEvidenceRef = "brain-proof", founderOperatingSurfaceEvidenceRef = "hq-proof", actor = actor,
        observedAt = Clock.System.now(),
    )
}
