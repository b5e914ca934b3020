/*
 * Holds one individual contact as an immutable value, with the party type defaulting to
 * individual, optional email and phone, and roles grouped under organisation keys.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Because several fields have defaults, kotlinx.serialization treats them as optional when
 * decoding.
 */
@Serializable
data class RhysIndividualContactRecord(
    val contactId: String,
    val partyType: RhysEntityPartyType = RhysEntityPartyType.INDIVIDUAL,
    val fullName: String,
    val jobTitleOrRole: String,
    val email: String? = null,
    val phone: String? = null,
    val contactabilityStatus: String,
    val verificationStatus: String,
    val relationshipRolesByOrganisation: Map<String, List<RhysContactRole>> = emptyMap(),
    val sourceReference: String,
    val createdAt: String,
    val updatedAt: String
)
