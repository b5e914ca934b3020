package app.shared.domain

/** Outcome of consuming an approval for exactly one action run. */
sealed class ApprovalConsumption {
    data class Bound(val approval: ApprovalBinding) : ApprovalConsumption()
    data class Rejected(val reason: ApprovalRejectionReason, val detail: String) : ApprovalConsumption()
}
