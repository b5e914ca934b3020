/*
 * Incident-creation request payload; omitted components and evidence decode as empty defaults.
 */
package app.host.ops

import kotlinx.serialization.Serializable

@Serializable
data class CreateIncidentRequestDto(
    val severity: String,
    val title: String,
    val affectedComponents: List<String> = emptyList(),
    val evidence: String = "",
)
