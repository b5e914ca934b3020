/*
 * Serializable commercial plan with key, tier, status and optional prices in minor currency units;
 * default reads as false and moduleInclusions as an empty list when either is absent from JSON.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class CommercialPlanDto(
    val id: String,
    val key: String,
    val tier: PlanTierDto,
    val name: String,
    val description: String,
    val status: PlanStatusDto,
    val currency: String? = null,
    val monthlyAmountMinor: Long? = null,
    val annualAmountMinor: Long? = null,
    val default: Boolean = false,
    val sortOrder: Int,
    val moduleInclusions: List<PlanModuleInclusionDto> = emptyList(),
    val createdAt: Instant,
    val updatedAt: Instant,
)
