/*
 * Serializable evidence entry with a source reference, intelligence type, observation, and
 * optional content locator. It also holds a validation outcome and notes, lineage, freshness,
 * confidence, affected executives and topics, optional risk, registry status, a version starting
 * at 1, and an optional supersededBy reference.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** One observation ORION collected from a registered source, with its validation and lineage. */
@Serializable
data class EvidenceItem(
    val evidenceId: String,
    val sourceRef: String,
    val intelligenceType: IntelligenceType,
    val observation: String,
    val contentLocator: String? = null,
    val collectedAt: Instant,
    val validationOutcome: ValidationOutcome,
    val validationNotes: String? = null,
    val lineage: List<String> = emptyList(),
    val freshness: FreshnessState,
    val confidence: ConfidenceBand,
    val affectedExecutives: List<String> = emptyList(),
    val relatedTopics: List<String> = emptyList(),
    val risk: String? = null,
    val status: RegistryLifecycle,
    val createdAt: Instant,
    val version: Int = 1,
    val supersededBy: String? = null,
) {
    /**
     * Validation outcomes, from fully validated through partially validated and unvalidated to
     * rejected.
     */
    @Serializable
    enum class ValidationOutcome { VALIDATED, PARTIALLY_VALIDATED, UNVALIDATED, REJECTED }
}
