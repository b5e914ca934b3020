/*
 * Serializable set of nine operation states, encoded by constant name.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class OperationStatus { PENDING, GATE_DENIED, WAITING_APPROVAL, APPROVAL_REJECTED, EXECUTING, SUCCEEDED, FAILED, CANCELLED, OUTCOME_UNKNOWN }
