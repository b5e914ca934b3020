package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A classified ORION intelligence claim with its evidence, confidence and lineage. */
@Serializable
data class IntelligenceRecord(
    val recordId: String,
    val intelligenceType: IntelligenceType,
    val factKind: FactKind,
    val observation: String,
    val supportingEvidence: List<String> = emptyList(),
    val contradictingEvidence: List<String> = emptyList(),
    val unknowns: List<String> = emptyList(),
    val confidence: ConfidenceAssessment,
    val freshness: FreshnessState,
    val sourceAttribution: List<String> = emptyList(),
    val affectedExecutives: List<String> = emptyList(),
    val relatedObjectives: List<String> = emptyList(),
    val relatedDecisions: List<String> = emptyList(),
    val recommendedAction: String? = null,
    val risk: String? = null,
    val relatedTopics: List<String> = emptyList(),
    val owner: String,
    val lineage: List<String> = emptyList(),
    val status: RegistryLifecycle,
    val createdAt: Instant,
    val version: Int = 1,
    val supersededBy: String? = null,
)
