/*
 * Serializable enum of the four states a founder decision can hold.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class FounderDecisionState { PENDING, APPROVED, REJECTED, DEFERRED }
