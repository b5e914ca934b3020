/*
 * Pairs an approval request with a nullable consumedBy string.
 */
package app.host.persistence

import app.shared.contracts.http.ApprovalRequestDto

data class ApprovalExecutionState(
    val approval: ApprovalRequestDto,
    val consumedBy: String?,
)
