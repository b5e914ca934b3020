/*
 * Carries one signal record between the host and serialized JSON; timestamps and status stay plain
 * strings, so nothing here parses or checks them.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * With the generated serializer, every property except entityId must be present when decoding or
 * decoding throws; entityId decodes to null when absent, and with default settings a null entityId
 * is left out on encoding.
 */
@Serializable
data class OrionIntelligenceSignalDto(
    val signalId: String,
    val tenantId: String,
    val signalDirection: OrionSignalDirection,
    val signalCategory: String,
    val domain: String,
    val entityId: String? = null,
    val entityName: String,
    val severity: OrionSignalSeverity,
    val confidenceBand: OrionConfidenceBand,
    val confidenceScore: Double,
    val title: String,
    val whatHappened: String,
    val whyItMatters: String,
    val recommendedNextStep: String,
    val targetExecutives: List<String>,
    val evidenceRefs: List<String>,
    val sourceIds: List<String>,
    val status: String,
    val dataClassification: OrionDataClassification,
    val detectedAt: String,
    val updatedAt: String
)
