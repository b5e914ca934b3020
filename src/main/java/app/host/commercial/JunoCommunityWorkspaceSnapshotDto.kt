/*
 * Bundles one tenant's community workspace state into a single kotlinx-serializable value, with
 * nested records and lists of related records gathered under a tenant id and a generation stamp,
 * both kept as plain strings.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails unless every field is present in the input, though
 * any of the lists may be empty.
 */
@Serializable data class JunoCommunityWorkspaceSnapshotDto(
    val tenantId: String,
    val generatedAt: String,
    val mandate: JunoExecutiveMandateDto,
    val acceptanceMatrix: JunoProductionAcceptanceMatrixDto,
    val identities: List<JunoCommunityIdentityDto>,
    val interactions: List<JunoRelationshipInteractionDto>,
    val ezraContentContexts: List<JunoEzraContentContextDto>,
    val ezraBrandEscalations: List<JunoEzraBrandEscalationDto>,
    val rhysCommercialHandoffs: List<JunoRhysCommercialHandoffDto>,
    val ariaGrowthFeedbackSignals: List<JunoAriaGrowthFeedbackDto>,
    val reputationalEscalations: List<JunoReputationalEscalationDto>,
    val intelligence: JunoCommunityIntelligenceDto,
    val firstRealInteractionLoopProof: JunoOperatingLoopProofDto,
    val canonicalMemoryQaExamples: List<JunoRelationshipMemoryAnswerDto>
)
