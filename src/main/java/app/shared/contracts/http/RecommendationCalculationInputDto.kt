/*
 * One named calculation input with a unit, an optional currency and the id of the evidence it
 * comes from.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class RecommendationCalculationInputDto(
    val name: String,
    val value: String?,
    val unit: String,
    val currency: String? = null,
    val evidenceId: String,
)
