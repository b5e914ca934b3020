/*
 * Stages an EvolutionProposal can record; new proposals default to CHANGE_PROPOSED.
 */
package app.host.executive

enum class EvolutionStage {
    OBSERVED,
    WEAKNESS_IDENTIFIED,
    CHANGE_PROPOSED,
    IMPLEMENTED_IN_CONTROLLED_VERSION,
    BENCHMARKED_AND_REGRESSION_CHECKED,
    PROMOTED_UNDER_AUTHORITY,
    ROLLED_BACK
}
