package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** kind is "autonomous", "approval_required" or "prohibited"; approver is set only for approval-required actions. */
@Serializable
data class HqExecutiveApprovalRuleDto(
    val action: String,
    val scope: String,
    val approver: String?,
    val constraints: List<String>,
    val kind: String,
)
