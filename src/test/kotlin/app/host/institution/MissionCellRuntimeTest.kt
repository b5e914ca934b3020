package app.host.institution

import app.host.persistence.Database
import app.host.persistence.InstitutionRepository
import app.shared.domain.AuthorityEnvelope
import app.shared.domain.MissionCell
import app.shared.domain.MissionCellStatus
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.datetime.Clock
import org.junit.jupiter.api.io.TempDir

class MissionCellRuntimeTest {
    @TempDir lateinit var dir: Path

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

            assertFailsWith<IllegalArgumentException> {
                runtime.mutate("parent", "ev:probe") {
                    it.copy(hypothesis = "a different hypothesis", envelope = it.envelope.copy(allowedGeographies = listOf("AU")))
                }
            }
            assertEquals(listOf("parent"), repo.loadCells().map { it.missionCellId })
            val narrowed = runtime.mutate("parent", "ev:probe") { it.copy(hypothesis = "a different hypothesis") }
            assertEquals(listOf("NZ"), narrowed.envelope.allowedGeographies)
        }
    }
}
