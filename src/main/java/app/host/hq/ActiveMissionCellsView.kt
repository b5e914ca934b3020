/*
 * Holds mission cells and builds a one-line summary of their count and per-status tallies.
 */
package app.host.hq

import app.shared.domain.MissionCell

/** Minimal operator view of the currently tracked mission cells. */
data class ActiveMissionCellsView(
    val cells: List<MissionCell>
) {
    val summary: String
        get() {
            val total = cells.size
            // Statuses with no cells are left out, and groups keep first-seen order.
            val statusCounts = cells.groupBy { it.status.name }
                .map { (status, list) -> "$status=${list.size}" }
                .joinToString(",")
            return "activeCells=$total byStatus=$statusCounts"
        }
}
