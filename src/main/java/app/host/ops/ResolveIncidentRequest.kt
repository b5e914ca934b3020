/*
 * Serializable payload naming an incident, its root cause and recovery evidence; lesson may be
 * omitted.
 */
package app.host.ops

import kotlinx.serialization.Serializable

@Serializable
data class ResolveIncidentRequest(val incidentId: String, val rootCause: String, val recoveryEvidence: String, val lesson: String = "")
