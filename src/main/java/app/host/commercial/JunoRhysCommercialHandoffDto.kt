/*
 * Carries one commercial signal taken from a tenant's interaction with a person, with its
 * evidence, confidence, requested follow-up, status and creation time, as a plain serializable
 * record.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * The four defaulted fields are filled in when missing on decode, and Json's default settings
 * leave them out on encode.
 */
@Serializable
data class JunoRhysCommercialHandoffDto(
    val handoffId: String,
    val contractType: String = "JUNO_SIGNAL -> RHYS_COMMERCIAL_INTAKE",
    val tenantId: String,
    val interactionId: String,
    val personIdentityId: String,
    val personName: String,
    val organisationIfKnown: String?,
    val source: String,
    val interactionContext: String,
    val commercialSignal: String,
    val evidence: String,
    val requestedFollowUp: String,
    val confidence: String,
    val autoCreatedQualifiedOpportunity: Boolean = false,
    val rhysIntakeOwner: String = "RHYS",
    val status: String,
    val createdAt: String
)
