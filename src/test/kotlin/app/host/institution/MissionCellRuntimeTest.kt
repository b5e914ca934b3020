/*
 * Runs MissionCellRuntime over a real InstitutionRepository backed by a database file in a JUnit
 * temporary directory. The tests check that a mutation which changes the authority envelope's
 * geographies is rejected without storing anything. They also check that probe summaries
 * containing a newline or a quote are written into event payloads as valid JSON. Each test seeds a
 * cell from cell() with repo.upsertCell before building the runtime, then inspects the repository
 * directly.
 */
package app.host.institution

import app.host.persistence.Database
import app.host.persistence.InstitutionRepository
import app.shared.domain.AuthorityEnvelope
import app.shared.domain.MissionCell
import app.shared.domain.MissionCellStatus
import app.shared.domain.ResourceConsumption
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.io.TempDir

class MissionCellRuntimeTest {
    /**
     * JUnit gives each test a fresh directory, so every test opens its own empty host.db.
     */
    @TempDir lateinit var dir: Path

    /**
     * Builds a COMPILED cell whose envelope allows only the NZ geography; the tests vary only the
     * hypothesis, envelope and probe summary.
     */
    private fun cell(id: String) = MissionCell(
        missionCellId = id, objectiveId = "obj-1", branchId = "branch-1", generation = 1,
        hypothesis = "prospects answer a public web probe", groundingFacts = "", uncertainty = "",
        requiredLenses = listOf("orion"), requiredCapabilities = emptyList(), requiredEvidence = emptyList(),
        allowedTools = emptyList(), evidenceSpec = "",
        envelope = AuthorityEnvelope(0.0, 0.0, 0, 60L, 1_800_000L, listOf("NZ"), listOf("public-web"), listOf("research")),
        probePlan = "read each prospect's home page", successCriteria = emptyList(), falsificationCriteria = emptyList(),
        killConditions = emptyList(), mergeCriteria = emptyList(), leadLens = "orion", challengeLenses = emptyList(),
        challengePoints = emptyList(), juniorPlan = emptyList(), status = MissionCellStatus.COMPILED,
        createdAt = Clock.System.now(), revisionId = "rev-1",
    )

    @Test
    fun `a mutation that swaps a permitted geography for another of equal count is denied and stores nothing`() {
        Database.open(dir.resolve("host.db").toString()).use { db ->
            val repo = InstitutionRepository(db)
            repo.upsertCell(cell("parent"))
            val runtime = MissionCellRuntime(repo)

            // AU replaces NZ, so the list keeps one entry yet names a geography the parent never
            // allowed, and the runtime rejects it.
            assertFailsWith<IllegalArgumentException> {
                runtime.mutate("parent", "ev:probe") {
                    it.copy(hypothesis = "a different hypothesis", envelope = it.envelope.copy(allowedGeographies = listOf("AU")))
                }
            }
            // After the refused mutation only the seeded parent remains, so no child cell was
            // stored.
            assertEquals(listOf("parent"), repo.loadCells().map { it.missionCellId })
            // The same hypothesis change without touching the envelope succeeds and keeps NZ
            // unchanged.
            val narrowed = runtime.mutate("parent", "ev:probe") { it.copy(hypothesis = "a different hypothesis") }
            assertEquals(listOf("NZ"), narrowed.envelope.allowedGeographies)
        }
    }

    @Test
    fun `a probe summary with a line break, or a quote where it is cut at 160 characters, is stored as a readable event`() {
        Database.open(dir.resolve("host.db").toString()).use { db ->
            val repo = InstitutionRepository(db)
            repo.upsertCell(cell("cell-1"))
            val runtime = MissionCellRuntime(repo)
            // 159 letters followed by a quote put the opening quote at position 160, so cutting to
            // 160 characters ends the summary on a lone quote that the payload must escape.
            val quoted = "a".repeat(159) + "\"quoted\" tail"

            // This summary's newline must be escaped in the stored JSON and still read back
            // unchanged.
            runtime.probe("cell-1", ResourceConsumption()) { ProbeResult(listOf("ev:1"), "SUPPORTED: 1 observation\nsee notes") }
            runtime.probe("cell-1", ResourceConsumption()) { ProbeResult(emptyList(), quoted) }

            // Each event is a triple whose first item is compared with the event type and whose
            // third item is the JSON payload.
            val payloads = repo.loadEvents().filter { it.first == "PROBE_OBSERVED" }.map { it.third }
            // JSON allows no raw control character inside a string, though this parser lets one through.
            assertTrue(payloads.none { payload -> payload.any { it < ' ' } })
            val summaries = payloads.map { Json.parseToJsonElement(it).jsonObject.getValue("summary").jsonPrimitive.content }
            // Parsing yields the original texts, the second cut to its first 160 characters with
            // the trailing quote intact.
            assertEquals(listOf("SUPPORTED: 1 observation\nsee notes", quoted.take(160)), summaries)
        }
    }
}
