/*
 * Describes one decision with its type, summary and lifecycle stage, plus an optional objective
 * and due instant.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqDecisionDto(
    val decisionId: String,
    val decisionType: String,
    val summary: String,
    val objective: String?,
    val dueAt: Instant?,
    val lifecycleStage: String,
)
