/*
 * Capability operation statuses covering gating, approval, execution and final outcomes, including
 * OUTCOME_UNKNOWN, serialized by constant name.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class OperationStatusDto {
    PENDING,
    GATE_DENIED,
    WAITING_APPROVAL,
    APPROVAL_REJECTED,
    EXECUTING,
    SUCCEEDED,
    FAILED,
    CANCELLED,
    OUTCOME_UNKNOWN,
}
