/*
 * Reference to an evidence source, with its version when known.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class RecommendationSourceLineageDto(
    val sourceReference: String,
    val sourceVersion: String? = null,
)
