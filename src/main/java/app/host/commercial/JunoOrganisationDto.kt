/*
 * Carries one organisation record with its identity, names, relationship type and stage, status,
 * data classification, source and timestamps.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * The generated serializer treats commercialAccountId and customerTenantId as optional, so
 * decoding input without them sets both to null.
 */
@Serializable
data class JunoOrganisationDto(
    val organisationId: String,
    val tenantId: String,
    val displayName: String,
    val legalName: String,
    val organisationType: JunoRelationshipEntityType,
    val relationshipStage: String,
    val commercialAccountId: String? = null,
    val customerTenantId: String? = null,
    val status: String,
    val dataClassification: JunoDataClassification,
    val sourceRef: String,
    val createdAt: String,
    val updatedAt: String,
)
