package app.shared.domain

import kotlinx.serialization.Serializable

/** Actions an executive must always get approval for. */
@Serializable
data class ApprovalRules(
    val actionsRequiringApproval: List<String>,
) {
    val approvalRequiredActions: List<String> get() = actionsRequiringApproval
}
