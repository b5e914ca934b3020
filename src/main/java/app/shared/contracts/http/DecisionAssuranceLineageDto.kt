package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** The sources a section's items cite, once each. */
@Serializable
data class DecisionAssuranceLineageDto(
    val sources: List<DecisionAssuranceSourceDto>,
    val itemEvidenceIds: List<String>,
)
