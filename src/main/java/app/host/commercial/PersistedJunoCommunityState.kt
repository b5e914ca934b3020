/*
 * Bundles one tenant's community identities, interactions, escalations, handoffs and feedback
 * signals with an updatedAt string into one kotlinx.serialization snapshot.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Every list's element type needs its own serializer for this to compile; updatedAt is a plain
 * String, so its format is not checked here.
 */
@Serializable
internal data class PersistedJunoCommunityState(
    val tenantId: String,
    val identities: List<JunoCommunityIdentityDto>,
    val interactions: List<JunoRelationshipInteractionDto>,
    val ezraBrandEscalations: List<JunoEzraBrandEscalationDto>,
    val rhysCommercialHandoffs: List<JunoRhysCommercialHandoffDto>,
    val ariaGrowthFeedbackSignals: List<JunoAriaGrowthFeedbackDto>,
    val reputationalEscalations: List<JunoReputationalEscalationDto>,
    val updatedAt: String
)
