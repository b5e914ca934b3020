/*
 * Serializable growth hypothesis with its lifecycle status and the observed evidence listed for
 * it, versioned from 1.
 */
package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class GrowthHypothesis(
    val hypothesisId: String,
    val objectiveId: String? = null,
    val status: Status,
    val observedEvidence: List<String> = emptyList(),
    val version: Int = 1,
    val createdAt: Instant = Clock.System.now(),
    val traceId: String = hypothesisId,
) {
    /**
     * Nested status, named GrowthHypothesis.Status, kept apart from experiment and metric states.
     */
    @Serializable
    enum class Status { DRAFT, PROPOSED, VALIDATED, INVALIDATED, RETIRED }
}
