/*
 * One claim in a recommendation, classified and linked to evidence ids and optionally to one
 * calculation.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class RecommendationClaimDto(
    val id: String,
    val text: String,
    val classification: RecommendationClaimClassification,
    val evidenceIds: List<String> = emptyList(),
    val calculationId: String? = null,
)
