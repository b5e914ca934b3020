/*
 * Immutable result of a restart recovery: whether the executive recovered, how many items of each
 * kind were restored, and the startup gate outcome.
 */
package app.host.executive

import app.shared.domain.OrionStartupGateResult

data class OrionRestartRecovery(
    val executiveRecovered: Boolean,
    val recordsRestored: Int,
    val recommendationsRestored: Int,
    val sourcesRestored: Int,
    val proofObjectivesRestored: Int,
    val realObjectivesRestored: Int,
    val gatesResult: OrionStartupGateResult,
)
