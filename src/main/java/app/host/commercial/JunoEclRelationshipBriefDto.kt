package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Read-only ECL CRM relationship brief for Juno.
 */
@Serializable
data class JunoEclRelationshipBriefDto(
    val relationshipPresent: Boolean,
    val eclCommercialAccountId: String? = null,
    val organisationId: String? = null,
    val organisationName: String? = null,
    val primaryStakeholderId: String? = null,
    val primaryStakeholderName: String? = null,
    val relationshipId: String? = null,
    val relationshipStrength: String,
    val sentimentTrend: String,
    val interactionCount: Int,
    val latestInteractionSummary: String,
    val commercialSignals: List<String>,
    val recommendedNextAction: String,
    val handoffStatus: String,
    val facts: List<String>,
    val inferences: List<String>,
    val recommendations: List<String>,
    val evidenceRefs: List<String>,
)
