/*
 * Holds one person's relationship data, where relationshipId may be null and unset fields fall
 * back to fixed defaults.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization plugin builds the serializer, so a key missing from decoded input
 * takes its constructor default, while personName has no default and must always be present.
 */
@Serializable
data class JunoUpsertRelationshipRequest(
    val relationshipId: String? = null,
    val personName: String,
    val personEmail: String? = null,
    val roleTitle: String = "Stakeholder",
    val organisationName: String? = null,
    val commercialAccountId: String? = null,
    val relationshipType: JunoRelationshipEntityType = JunoRelationshipEntityType.PROSPECT,
    val relationshipStrength: JunoRelationshipStrength? = null,
    val openAction: String? = null,
    val notes: String = "",
    val importantTopics: List<String> = emptyList(),
    val verifiedIdentityEvidence: Boolean = true,
    val dataMode: JunoDataMode = JunoDataMode.LIVE
)
