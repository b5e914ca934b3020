/*
 * Serializable context item: source type and id, selection reason, priority, estimated tokens,
 * inclusion flag, privacy classification, freshness, and an optional content hash and exclusion
 * reason.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class ContextItemDto(
    val id: String,
    val sourceType: String,
    val sourceId: String,
    val selectionReason: ContextSelectionReasonDto,
    val priority: Int,
    val estimatedTokens: Int,
    val included: Boolean,
    val contentHash: String? = null,
    val privacyClassification: PrivacyClassificationDto,
    val freshness: FreshnessStateDto,
    val excludedReason: String? = null,
)
