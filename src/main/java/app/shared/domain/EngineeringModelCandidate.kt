/*
 * Serializable model candidate: model class, provider, model, availability, a quality-floor flag
 * that defaults to false, and an optional per-task cost estimate.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
data class EngineeringModelCandidate(
    val candidateId: String,
    val modelClass: EngineeringModelClass,
    val provider: String,
    val model: String,
    val availability: ProviderAvailability,
    val meetsQualityFloor: Boolean = false,
    val estimatedCostPerTaskUsd: Double? = null,
)
