/*
 * Holds one signal about a tenant's entity as a serializable record, with its severity,
 * confidence, status, classification and optional links to a relationship or interaction.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * When decoding, the generated serializer requires every field that has no default, while
 * relationshipId, interactionId and resolvedAt fall back to null if absent; detectedAt and
 * resolvedAt stay plain strings and are not parsed as dates.
 */
@Serializable
data class JunoCommunitySignalDto(
    val signalId: String,
    val tenantId: String,
    val entityType: String,
    val entityId: String,
    val entityName: String,
    val relationshipId: String? = null,
    val interactionId: String? = null,
    val signalCategory: JunoSignalCategory,
    val signalType: JunoSignalType,
    val severity: JunoSignalSeverity,
    val confidence: Double,
    val title: String,
    val summary: String,
    val evidenceRefs: List<String>,
    val recommendation: String,
    val status: JunoSignalStatus,
    val dataClassification: JunoDataClassification,
    val detectedAt: String,
    val resolvedAt: String? = null,
)
