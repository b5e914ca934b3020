/*
 * Serializable snapshot of an executive's status, last-run details, recorded-run count and recent
 * run records, with every last-run field nullable.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be missing from input, but status, totalRunsRecorded and
 * recentRuns must be present.
 */
@Serializable
data class RhysExecutiveObservability(
    val executiveId: String = "rhys",
    val status: String,
    val lastRunAt: String? = null,
    val lastTriggerType: String? = null,
    val lastRunOutcome: String? = null,
    val lastDurationMs: Long? = null,
    val lastCorrelationId: String? = null,
    val totalRunsRecorded: Int,
    val recentRuns: List<RhysExecutiveRunRecord>,
)
