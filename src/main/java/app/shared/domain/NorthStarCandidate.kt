/*
 * Serializable candidate metric that starts as PROPOSED at version 1, with createdAt from the
 * system clock when built or decoded without one.
 */
package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A candidate North Star metric; it is not adopted until validated. */
@Serializable
data class NorthStarCandidate(
    val candidateId: String,
    val metricName: String,
    val definition: String,
    val rationale: String,
    val evidenceRefs: List<String> = emptyList(),
    val validationState: ValidationState = ValidationState.PROPOSED,
    val version: Int = 1,
    val createdAt: Instant = Clock.System.now(),
) {
    /**
     * Validation states, encoded by constant name in the serialized form.
     */
    @Serializable
    enum class ValidationState { PROPOSED, UNDER_VALIDATION, VALIDATED, REJECTED }
}
