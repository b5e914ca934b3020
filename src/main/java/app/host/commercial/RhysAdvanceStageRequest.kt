/*
 * Serializable request to move an opportunity to targetStage; decoding needs targetStage and
 * reason, the only fields without defaults.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class RhysAdvanceStageRequest(
    val opportunityId: String = "",
    val targetStage: String,
    val reason: String,
    val nextAction: String? = null,
    val nextActionDate: String? = null,
    val lossOrDisqualificationReason: String? = null,
)
