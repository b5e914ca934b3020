package app.host.institution

import app.host.persistence.InstitutionRepository
import app.shared.domain.MissionCellStatus

/**
 * The Recompiler: a material event forces reconsideration of every
 * active (neither killed nor completed) cell. This service records a
 * reconsideration event per active cell and a recompile summary.
 */
class Recompiler(private val repo: InstitutionRepository) {

    /** Returns the number of cells forced into reconsideration. */
    fun recompile(materialEvent: String): Int {
        // Loads every cell and filters here; any status other than KILLED or COMPLETED counts as
        // active.
        val active = repo.loadCells().filter {
            it.status != MissionCellStatus.KILLED &&
                it.status != MissionCellStatus.COMPLETED
        }
        active.forEach { c ->
            repo.insertEvent(
                "RECOMPILE_RECONSIDERED", c.missionCellId,
                """{"event":"${materialEvent.take(120).replace("\\", "\\\\").replace("\"", "\\\"")}"}""",
            )
        }
        // The first 80 characters of the material event serve as the summary event's subject,
        // unescaped.
        repo.insertEvent(
            "RECOMPILE", materialEvent.take(80),
            """{"activeCells":${active.size}}""",
        )
        return active.size
    }
}
