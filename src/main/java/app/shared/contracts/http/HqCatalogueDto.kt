/*
 * Lists catalogue products with an availability flag and the Instant they apply as of.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqCatalogueDto(
    val available: Boolean,
    val products: List<HqCatalogueProductDto>,
    val asOfEpochMillis: Instant,
)
