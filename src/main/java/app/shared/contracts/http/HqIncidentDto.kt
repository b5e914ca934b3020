/*
 * Describes one incident with its severity, affected components, state, owner, containment, root
 * cause and lesson, a detection instant, a nullable resolution instant and its event timeline.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqIncidentDto(
    val incidentId: String,
    val severity: String,
    val title: String,
    val affectedComponents: List<String>,
    val state: String,
    val owner: String,
    val containment: String,
    val rootCause: String,
    val lesson: String,
    val detectedAt: Instant,
    val resolvedAt: Instant?,
    val timeline: List<HqIncidentEventDto>,
)
