/*
 * Describes one evidence record as a serializable value, with timestamps held as plain strings and
 * with expiry and superseding reference optional.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * When decoding, only expiresAt and supersededBy may be absent, since they alone have defaults.
 */
@Serializable
data class OrionEvidenceItemDto(
    val evidenceId: String,
    val tenantId: String,
    val sourceId: String,
    val canonicalEvidenceCode: String,
    val domain: String,
    val title: String,
    val excerptOrObservation: String,
    val contentLocator: String,
    val factKind: OrionFactKind,
    val outcome: String,
    val confidenceBand: OrionConfidenceBand,
    val freshnessState: OrionFreshnessState,
    val capturedAt: String,
    val expiresAt: String? = null,
    val supersededBy: String? = null,
    val dataClassification: OrionDataClassification,
    val createdBy: String,
)
