/*
 * One assurance section with its status, items and lineage; missingInformation decodes as an empty
 * list when the JSON omits it.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class DecisionAssuranceSectionDto(
    val section: DecisionAssuranceSection,
    val status: DecisionAssuranceSectionStatus,
    val items: List<DecisionAssuranceItemDto>,
    val lineage: DecisionAssuranceLineageDto,
    val missingInformation: List<String> = emptyList(),
)
