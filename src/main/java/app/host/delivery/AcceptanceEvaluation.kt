/*
 * Serializable record of one acceptance criterion's disposition, with its evidence references and
 * reason.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class AcceptanceEvaluation(
    val criterionId: String,
    val disposition: AcceptanceDisposition,
    val evidenceRefs: List<String>,
    val reason: String,
)
