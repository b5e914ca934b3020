package app.shared.domain

import kotlinx.serialization.Serializable

/** Resources a mission cell has used or may use, checked against its authority envelope. */
@Serializable
data class ResourceConsumption(
    val cashUsd: Double = 0.0,
    val modelCostUsd: Double = 0.0,
    val computeCostUsd: Double = 0.0,
    val apiCostUsd: Double = 0.0,
    val humanMinutes: Int = 0,
    val externalActionCount: Int = 0,
    val runtimeSeconds: Long = 0,
)
