/*
 * Lists approval requests with the instant the list was generated.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class HqApprovalsDto(
    val approvals: List<ApprovalRequestDto>,
    val generatedAt: Instant,
)
