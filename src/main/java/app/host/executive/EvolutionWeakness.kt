package app.host.executive

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/** A weakness identified for an executive, with its root cause and supporting observations and evidence. */
data class EvolutionWeakness(
    val weaknessId: String,
    val executiveId: String,
    val area: String,
    val description: String,
    val rootCause: String,
    val observationIds: List<String>,
    val evidenceRefs: List<String>,
    val detectedAt: Instant = Clock.System.now()
)
