package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Fields without defaults are required, so decoding input that lacks any of them fails. Omitted
 * fields take their defaults: empty unknown lists, advisory evidence-only authority, standard
 * urgency and no privilege escalation request.
 */
@Serializable
data class CreateCommonHandoffRequest(
    val sourceExecutive: ExecutiveOsExecutiveId,
    val targetExecutive: ExecutiveOsExecutiveId,
    val subject: String,
    val entityIds: List<String>,
    val objective: String,
    val evidence: List<String>,
    val knownFacts: List<String>,
    val unknownFacts: List<String> = emptyList(),
    val decisionCriticalUnknowns: List<String> = emptyList(),
    val recommendedAction: String,
    val authorityState: ExecutiveOsAuthorityState = ExecutiveOsAuthorityState.ADVISORY_EVIDENCE_ONLY,
    val urgency: ExecutiveOsUrgency = ExecutiveOsUrgency.STANDARD,
    val sourceReferences: List<String>,
    val requestedPrivilegeEscalation: String? = null,
)
