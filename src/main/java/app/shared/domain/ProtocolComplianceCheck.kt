package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Result of the pre-reasoning protocol gate for one action. */
@Serializable
data class ProtocolComplianceCheck(
    val id: String,
    val executiveId: String,
    val objectiveId: String?,
    val action: String,
    val protocolIdentified: Boolean,
    val protocolIsCurrent: Boolean,
    val protocolIsAuthoritative: Boolean,
    val knowledgeRetrieved: Boolean,
    val retrievalReceiptId: String?,
    val decisionOwnerValid: Boolean,
    val executiveHasAuthority: Boolean,
    val approvalValid: Boolean,
    val requiredEvidenceIncluded: Boolean,
    val unresolvedContradictionsRespected: Boolean,
    val accessScopeValid: Boolean,
    val actionTracedToObjective: Boolean,
    val actionIsAuditable: Boolean,
    val result: ProtocolComplianceResult,
    val reasons: List<String>,
    val checkedAt: Instant,
)
