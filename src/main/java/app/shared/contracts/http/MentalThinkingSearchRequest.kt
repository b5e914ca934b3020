package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Free-text search over records; every other filter is optional and narrows the result. */
@Serializable
data class MentalThinkingSearchRequest(
    val query: String,
    val recordType: MentalThinkingRecordTypeDto? = null,
    val state: MentalThinkingRecordStateDto? = null,
    val freshness: FreshnessStateDto? = null,
    val owner: String? = null,
    val tag: String? = null,
    val conversationId: String? = null,
    val instructionId: String? = null,
    val sessionId: String? = null,
    val repositoryId: String? = null,
    val hasConflict: Boolean? = null,
    val needsReview: Boolean? = null,
    val limit: Int = 50,
)
