package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** The team record of one objective; contentSha256 is the hash of this record encoded with contentSha256 blank. */
@Serializable
data class ExecutiveCollaborationAssuranceDto(
    val objectiveId: String,
    val leadExecutiveId: String,
    val tenantId: String,
    val companyId: String,
    val contributors: List<CollaborationPositionDto>,
    val leadOutput: CollaborationPositionDto?,
    val conflicts: List<CollaborationConflictDto>,
    val independentContributorsConfirmed: Boolean,
    val dissentRegister: DissentRegisterState,
    val consensusReached: Boolean,
    val founderDecisionRequired: Boolean,
    val escalationReasons: List<String>,
    val integrityIssues: List<String>,
    val createdAt: Instant,
    val contentSha256: String,
)
