/*
 * Approval request states held in ApprovalRequestDto.state, serialized by name.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class ApprovalStateDto { REQUESTED, APPROVED, REJECTED, EXPIRED }
