package app.host.ops

import kotlinx.serialization.Serializable

/**
 * Containment action request.
 */
@Serializable
data class ContainIncidentRequest(
    val incidentId: String,
    val killSwitch: String,
    val reason: String,
)
