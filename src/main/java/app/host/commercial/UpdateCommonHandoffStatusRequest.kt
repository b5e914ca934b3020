/*
 * Serializable request that sets one handoff's status; resolution notes may be omitted and default
 * to null.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class UpdateCommonHandoffStatusRequest(
    val handoffId: String,
    val status: ExecutiveOsHandoffStatus,
    val resolutionNotes: String? = null,
)
