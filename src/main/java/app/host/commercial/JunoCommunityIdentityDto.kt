package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Community identity record — a person, partner, or contact
 * who has interacted with the community channel.
 *
 * A single identity may carry multiple [allRoles]; [primaryType] is the role used for display.
 *
 * @param identityId          Stable identifier.
 * @param tenantId            Tenant context.
 * @param displayName         Best available display name.
 * @param primaryType         Primary role.
 * @param allRoles            All classification types this identity has accumulated.
 * @param platformChannel     Source channel.
 * @param externalHandleOrEmail  Channel-specific handle or email.
 * @param linkedPersonId      CRM Person.id if promoted. Null = community-only identity.
 * @param linkedOrganisationId  CRM Organisation.id if linked.
 * @param linkedOrganisationName Human-readable org name.
 * @param linkedOpportunityOrCustomerId  Opportunity or customer id if linked.
 * @param resolutionStatus    How this identity was resolved to a CRM record.
 * @param promotedToCrmPerson True when this identity has been linked to a Person record.
 * @param provenanceSource    How the last classification was made.
 * @param provenanceEvidence  Snippet or reason for the last classification.
 * @param interactionCount    How many interactions were counted for this identity.
 * @param lastInteractedAt    Timestamp of the most recent interaction.
 * @param createdAt           Timestamp when first seen.
 */
@Serializable
data class JunoCommunityIdentityDto(
    val identityId: String,
    val tenantId: String,
    val displayName: String,
    val primaryType: JunoIdentityType,
    val allRoles: List<JunoIdentityType>,
    val platformChannel: String,
    val externalHandleOrEmail: String?,
    val linkedPersonId: String?,
    val linkedOrganisationId: String?,
    val linkedOrganisationName: String?,
    val linkedOpportunityOrCustomerId: String?,
    val resolutionStatus: JunoIdentityResolutionStatus,
    val promotedToCrmPerson: Boolean,
    val provenanceSource: String,
    val provenanceEvidence: String,
    val interactionCount: Int,
    val lastInteractedAt: String,
    val createdAt: String,
)
