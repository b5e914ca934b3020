/*
 * Lists decisions with the instant the list was generated.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqDecisionsDto(
    val decisions: List<HqDecisionDto>,
    val generatedAt: Instant,
)
