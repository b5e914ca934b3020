package app.shared.domain

import kotlinx.serialization.Serializable

/** An executive's authority: autonomous, approval-required and prohibited actions, plus worker limits. */
@Serializable
data class AuthorityPolicy(
    val executiveId: String,
    val autonomousActions: List<AuthorityAction> = emptyList(),
    val approvalRequiredActions: List<AuthorityAction> = emptyList(),
    val prohibitedActions: List<ProhibitedAction> = emptyList(),
    val emergencyStopBehaviour: EmergencyStopBehaviour,
    val authorityInheritanceRules: AuthorityInheritanceRules,
    val workerAuthorityRestrictions: WorkerAuthorityRestrictions,
    val version: Int = 1,
)
