/*
 * Serializable record pairing a store commercial category with an exclusion flag, a path, product
 * ids and rule text.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Defaults let decoded input omit the exclusion flag (true) and product ids (empty list).
 */
@Serializable
data class ExcludedCommercialCategoryBoundaryDto(
    val category: StoreCommercialCategory,
    val excludedFromAgentStoreSubscriptions: Boolean = true,
    val dedicatedSurfacePath: String,
    val separatedProductIds: List<String> = emptyList(),
    val rule: String
)
