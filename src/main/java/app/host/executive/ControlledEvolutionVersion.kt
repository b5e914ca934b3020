/*
 * Immutable record linking a proposal's previous and new versions with a diff summary and rollback
 * target; stage defaults to IMPLEMENTED_IN_CONTROLLED_VERSION.
 */
package app.host.executive

data class ControlledEvolutionVersion(
    val versionId: String,
    val proposalId: String,
    val executiveId: String,
    val previousVersion: String,
    val newVersion: String,
    val changeDiffSummary: String,
    val rollbackTargetVersion: String,
    val authorityBoundariesPreserved: Boolean,
    val stage: EvolutionStage = EvolutionStage.IMPLEMENTED_IN_CONTROLLED_VERSION,
)
