package app.host.commercial

import kotlinx.serialization.Serializable

/** One executive-to-executive handoff; authority travels as evidence and state, never as permission. */
@Serializable
data class CommonExecutiveHandoffContractDto(
    val handoffId: String,
    val tenantId: String,
    val sourceExecutive: ExecutiveOsExecutiveId,
    val targetExecutive: ExecutiveOsExecutiveId,
    val subject: String,
    val relatedOrganisationIdentityIds: List<String>,
    val objective: String,
    val supportingEvidence: List<String>,
    val knownFacts: List<String>,
    val unknownFacts: List<String>,
    val decisionCriticalUnknowns: List<String>,
    val recommendedNextAction: String,
    val authorityState: ExecutiveOsAuthorityState,
    val urgency: ExecutiveOsUrgency,
    val sourceReferences: List<String>,
    val createdAtIso: String,
    val updatedAtIso: String,
    val status: ExecutiveOsHandoffStatus,
    val resolutionNotes: String? = null,
)
