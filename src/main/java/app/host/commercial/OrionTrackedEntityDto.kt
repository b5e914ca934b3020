/*
 * Holds one tenant's record of a tracked entity as an immutable serializable value, covering its
 * identity, commercial summary, confidence, freshness, sources and timestamps, with no checks of
 * its own.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Each property name becomes the encoded key, so renaming one breaks existing data; timestamps
 * stay plain strings and confidenceScore has no range check.
 */
@Serializable
public data class OrionTrackedEntityDto(
    val entityId: String,
    val tenantId: String,
    val canonicalCode: String,
    val entityCategory: OrionEntityCategory,
    val name: String,
    val vendorOrAuthority: String,
    val relationshipClassification: String,
    val positioningOrScope: String,
    val pricingModelSummary: String,
    val priceRangeSummary: String,
    val strengths: List<String>,
    val weaknesses: List<String>,
    val strategicImplication: String,
    val confidenceBand: OrionConfidenceBand,
    val confidenceScore: Double,
    val freshnessState: OrionFreshnessState,
    val factKind: OrionFactKind,
    val isSelfObserved: Boolean,
    val evidenceRefs: List<String>,
    val sourceIds: List<String>,
    val status: String,
    val dataClassification: OrionDataClassification,
    val lastReviewedAt: String,
    val createdAt: String,
    val updatedAt: String
)
