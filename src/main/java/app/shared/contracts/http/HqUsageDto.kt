/*
 * Usage view holding the nullable current budget status and the generation instant.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqUsageDto(
    val currentBudget: HqBudgetStatusDto?,
    val generatedAt: Instant,
)
