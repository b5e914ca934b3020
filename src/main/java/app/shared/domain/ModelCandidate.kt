package app.shared.domain

import kotlinx.serialization.Serializable

/** A model considered for a workload, with its estimated cost and whether it meets the quality floor. */
@Serializable
data class ModelCandidate(
    val provider: String,
    val model: String,
    val estimatedCostUsd: Double,
    val meetsQualityFloor: Boolean,
)
