/*
 * Serializable human approval states, with NOT_REQUIRED for work needing no sign-off.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class HumanApprovalState { NOT_REQUIRED, PENDING, APPROVED, REJECTED }
