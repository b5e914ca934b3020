/*
 * States of a pending approval: pending, approved, rejected or expired.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class PendingApprovalStatus { PENDING, APPROVED, REJECTED, EXPIRED }
