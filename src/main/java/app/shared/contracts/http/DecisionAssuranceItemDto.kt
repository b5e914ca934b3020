/*
 * One labelled text with its epistemic status; evidenceIds decodes as empty when omitted.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class DecisionAssuranceItemDto(
    val label: String,
    val text: String,
    val epistemic: DecisionAssuranceEpistemicStatus,
    val evidenceIds: List<String> = emptyList(),
)
