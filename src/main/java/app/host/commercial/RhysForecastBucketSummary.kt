/*
 * Serializable summary of one forecast category: its opportunities, their evidenced total in minor
 * units, an optional weighted amount and an explanation.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class RhysForecastBucketSummary(
    val category: RhysForecastCategory,
    val opportunityCount: Int,
    val opportunityIds: List<String>,
    val totalEvidencedAmountMinor: Long,
    val weightedAmountMinor: Long?,
    val explanation: String,
)
