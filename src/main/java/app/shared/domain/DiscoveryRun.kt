/*
 * Serializable record of one discovery run: its start time, the surfaces enumerated, the prompt
 * id, run status, and trace id.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class DiscoveryRun(
    val runId: String,
    val startedDate: Instant,
    val surfacesEnumerated: List<DiscoverySurface>,
    val promptId: String,
    val discoveryStatus: DiscoveryRunStatus,
    val traceId: String,
)
