/*
 * Holds one growth opportunity as a serializable record of text fields, lists, a priority rank and
 * a cost in minor units.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Decoding requires every field except costMinor, which falls back to zero when it is absent.
 */
@Serializable
data class AriaGrowthOpportunity(
    val opportunityId: String,
    val opportunity: String,
    val category: String,
    val target: String,
    val hypothesis: String,
    val evidence: List<String>,
    val expectedValue: String,
    val cost: String,
    val costMinor: Long = 0L,
    val effort: String,
    val timeToSignal: String,
    val dependencies: List<String>,
    val risk: String,
    val successMetric: String,
    val priorityRank: Int,
    val status: String,
    val createdAt: String
)
