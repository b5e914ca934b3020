package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** A module a plan includes; includedQuantity is null when usage is not capped. */
@Serializable
data class PlanModuleInclusionDto(
    val moduleId: String,
    val includedQuantity: Long? = null,
)
