/*
 * Holds one tenant-scoped person contact record as a serializable data class, with organisation,
 * email and external handle fields defaulting to null.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Decoding fails when any field without a default is missing; timestamps stay unparsed strings,
 * and nothing here checks the range of identityConfidence.
 */
@Serializable
data class JunoPersonContactDto(
    val personId: String,
    val tenantId: String,
    val fullName: String,
    val organisationId: String? = null,
    val organisationName: String? = null,
    val roleTitle: String,
    val email: String? = null,
    val externalHandle: String? = null,
    val relationshipType: JunoRelationshipEntityType,
    val channelSource: String,
    val identityConfidence: Double,
    val resolutionStatus: JunoContactResolutionStatus,
    val evidenceRefs: List<String>,
    val status: String,
    val dataClassification: JunoDataClassification,
    val createdBy: String,
    val createdAt: String,
    val updatedAt: String,
)
