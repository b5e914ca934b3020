/*
 * Serializable enum of the five states a growth approval request can be in.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class GrowthApprovalState { REQUESTED, APPROVED, REJECTED, EXPIRED, FORGED }
