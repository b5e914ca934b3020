/*
 * Plan request body with a tier and optional prices; isDefault decodes as false, sortOrder as 0
 * and moduleInclusions as empty when left out.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class CreatePlanRequest(
    val idempotencyKey: String,
    val key: String,
    val tier: PlanTierDto,
    val name: String,
    val description: String,
    val currency: String? = null,
    val monthlyAmountMinor: Long? = null,
    val annualAmountMinor: Long? = null,
    val isDefault: Boolean = false,
    val sortOrder: Int = 0,
    val moduleInclusions: List<PlanModuleInclusionDto> = emptyList(),
)
