package app.host.executive

import kotlinx.serialization.Serializable

@Serializable
enum class ConductorStage {
    /**
     * Declaration order is the pipeline order, since nextStage follows ordinals; reordering
     * constants changes every transition.
     */
    INTAKE,
    CLASSIFY,
    PRIORITISE,
    ASSIGN,
    EXECUTE,
    TEST,
    REVIEW,
    MERGE,
    DEPLOY,
    VERIFY,
    CLOSE,
    LEARN;

    // Following stage in declaration order, or null after the last one.
    fun nextStage(): ConductorStage? = entries.getOrNull(ordinal + 1)
}
