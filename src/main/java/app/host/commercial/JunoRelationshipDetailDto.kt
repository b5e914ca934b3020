/*
 * Serializable data holder that groups one relationship with its optional person, organisation and
 * account id, plus linked ids, interaction timeline, signals, handoffs and assessment text, with
 * no logic of its own.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Only person, organisation and commercialAccountId have defaults, so decoding may omit them and
 * they become null; every list and string field has no default and must appear in the input, or
 * kotlinx.serialization fails decoding.
 */
@Serializable
data class JunoRelationshipDetailDto(
    val relationship: JunoRelationshipDto,
    val person: JunoPersonContactDto? = null,
    val organisation: JunoOrganisationDto? = null,
    val commercialAccountId: String? = null,
    val linkedOpportunities: List<String>,
    val linkedAssessments: List<String>,
    val linkedEngagements: List<String>,
    val interactionTimeline: List<JunoInteractionDto>,
    val signals: List<JunoCommunitySignalDto>,
    val handoffs: List<JunoExecutiveHandoffDto>,
    val facts: List<String>,
    val inferences: List<String>,
    val recommendations: List<String>,
    val junoAssessment: String,
    val recommendedNextAction: String,
    val evidenceRefs: List<String>
)
