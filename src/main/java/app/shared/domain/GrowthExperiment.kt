/*
 * Serializable growth experiment tied to a hypothesis and optionally to an objective, with its
 * state, how subjects are assigned and fixture flags that mark synthetic runs.
 */
package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * version starts at 1 and traceId defaults to experimentId unless given.
 */
@Serializable
data class GrowthExperiment(
    val experimentId: String,
    val hypothesisId: String,
    val objectiveId: String? = null,
    val status: ExperimentState,
    val assignmentMethod: AssignmentMethod,
    val fixtureFlags: FixtureFlags = FixtureFlags(),
    val version: Int = 1,
    val createdAt: Instant = Clock.System.now(),
    val traceId: String = experimentId,
) {
    /**
     * Nested, so callers name it GrowthExperiment.AssignmentMethod.
     */
    @Serializable
    enum class AssignmentMethod { RANDOMISED, STRATIFIED, HOLDOUT, SEQUENTIAL, NONE }

    /** Marks fixture/test experiments so they are never mistaken for real ones. */
    @Serializable
    data class FixtureFlags(val synthetic: Boolean = false)
}
