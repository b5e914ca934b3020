package app.host.executive

/** Outcome of an evolution promotion for a version. */
data class EvolutionPromotionDecision(
    val versionId: String,
    val promoted: Boolean,
    val activeVersion: String,
    val rollbackAvailableTo: String,
    val irreducibleBlocker: String?,
    val stage: EvolutionStage,
)
