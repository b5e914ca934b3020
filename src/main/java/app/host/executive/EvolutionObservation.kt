package app.host.executive

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/** A metric observation recorded for an executive. */
data class EvolutionObservation(
    val observationId: String,
    val executiveId: String,
    val metricName: String,
    val metricValue: Double,
    val unit: String,
    val evidenceRefs: List<String>,
    val observedAt: Instant = Clock.System.now(),
)
