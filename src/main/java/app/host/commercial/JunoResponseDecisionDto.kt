/*
 * Bundles one response decision with the authority evaluation, owning executive, notes and
 * grounding behind it into a serializable record.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * Only externalSendBlockedReason may be null; both list fields can be empty.
 */
@Serializable
data class JunoResponseDecisionDto(
    val decision: JunoResponseDecisionType,
    val authorityEvaluation: JunoAuthorityEvaluationDto,
    val owningExecutive: String,
    val draftResponseOrNextAction: String,
    val qualificationNotes: List<String>,
    val factualClaimsGroundedIn: List<String>,
    val externalSendBlockedReason: String?,
)
