/*
 * Holds one pipeline stage's serializable summary: its label, count, amount totals and an integer
 * average qualification score.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class RhysConversionStageSummary(
    val stage: RhysPipelineStage,
    val displayLabel: String,
    val count: Int,
    val totalAmountMinor: Long,
    val weightedAmountMinor: Long,
    val averageQualificationScore: Int,
)
