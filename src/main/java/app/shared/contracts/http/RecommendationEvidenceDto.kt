package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** One retrieved source an executive may rely on; a [validUntil] in the past makes it stale. */
@Serializable
data class RecommendationEvidenceDto(
    val id: String,
    val tenantId: String,
    val companyId: String,
    val sourceType: String,
    val sourceVersion: String,
    val sourceTimestamp: Instant,
    val classification: RecommendationClaimClassification,
    val state: RecommendationEvidenceState,
    val retrievalStatus: RecommendationRetrievalStatus,
    val statement: String,
    val subject: String,
    val value: String? = null,
    val unit: String? = null,
    val currency: String? = null,
    val validUntil: Instant? = null,
    val contradictoryEvidenceIds: List<String> = emptyList(),
    val sourceLineage: RecommendationSourceLineageDto? = null,
)
