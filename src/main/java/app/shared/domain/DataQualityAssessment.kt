/*
 * Serializable assessment of one subject's data quality state; assessedAt defaults to the current
 * clock time and traceId defaults to a fixed string.
 */
package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class DataQualityAssessment(
    val assessmentId: String,
    val subjectType: String,
    val subjectId: String,
    val state: DataQualityState,
    val assessedAt: Instant = Clock.System.now(),
    val traceId: String = "aria-data-quality",
)
