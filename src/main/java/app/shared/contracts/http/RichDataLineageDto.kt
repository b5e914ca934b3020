/*
 * Where a cell's value came from: an evidence or calculation id, source type, version, timestamp
 * and classification, all optional and defaulting to null.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class RichDataLineageDto(
    val evidenceId: String? = null,
    val calculationId: String? = null,
    val sourceType: String? = null,
    val sourceVersion: String? = null,
    val sourceTimestamp: Instant? = null,
    val classification: RecommendationClaimClassification? = null,
)
