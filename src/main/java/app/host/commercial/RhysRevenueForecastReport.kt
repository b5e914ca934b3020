/*
 * Holds one revenue forecast as a serializable value: totals in minor currency units as Long,
 * per-bucket summaries, two text notes and a timestamp string.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * When decoding, currency falls back to NZD if it is absent; every other property has no default
 * and so must be present.
 */
@Serializable
data class RhysRevenueForecastReport(
    val currency: String = "NZD",
    val committedMinor: Long,
    val bestCaseMinor: Long,
    val pipelineMinor: Long,
    val unqualifiedMinor: Long,
    val closedWonSettledMinor: Long,
    val buckets: List<RhysForecastBucketSummary>,
    val calderFinanceInputHandoffNote: String,
    val truthfulnessDisclosure: String,
    val generatedAt: String,
)
