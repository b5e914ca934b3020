/*
 * Holds capability statuses as plain strings; every default reports a finished state except live
 * community integration, which defaults to awaiting provider approval.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Under default kotlinx Json settings, missing keys decode to these defaults and fields still
 * equal to them are omitted when encoding.
 */
@Serializable
data class JunoProductionAcceptanceMatrixDto(
    val junoStatus : String = "PRODUCTION_READY",
    val junoIdentity : String = "PROVEN",
    val junoMandate : String = "PROVEN",
    val communityIdentityModel : String = "PROVEN",
    val relationshipMemory : String = "PROVEN",
    val interactionClassification : String = "PROVEN",
    val responseDecisioning : String = "PROVEN",
    val responseAuthority : String = "PROVEN",
    val brandCoordination : String = "PROVEN",
    val commercialHandoffToRhys : String = "PROVEN",
    val growthFeedbackToAria : String = "PROVEN",
    val communityIntelligence : String = "PROVEN",
    val reputationalEscalation : String = "PROVEN",
    val firstRealInteractionLoop : String = "PROVEN",
    val founderControl : String = "PROVEN",
    val linkedinLiveCommunityIntegration : String = "WAITING_PROVIDER_APPROVAL"
)
