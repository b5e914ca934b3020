/*
 * Serializable advance request whose fields all default, so an empty object decodes.
 */
package app.host.executive

import kotlinx.serialization.Serializable

@Serializable
data class ConductorAdvanceRequest(
    val targetStage: ConductorStage? = null,
    val note: String = "",
    val stageEvidence: ConductorStageEvidence? = null,
)
