/*
 * Bundle request body: idempotencyKey, key, name, description and memberModuleIds are required;
 * omitted prices decode as null, visibility as PUBLIC and sortOrder as 0.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class CreateBundleRequest(
    val idempotencyKey: String,
    val key: String,
    val name: String,
    val description: String,
    val visibility: CatalogueVisibilityDto = CatalogueVisibilityDto.PUBLIC,
    val currency: String? = null,
    val monthlyAmountMinor: Long? = null,
    val annualAmountMinor: Long? = null,
    val trialDays: Int? = null,
    val sortOrder: Int = 0,
    val memberModuleIds: List<String>,
)
