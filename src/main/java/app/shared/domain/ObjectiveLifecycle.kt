/*
 * Serializable objective lifecycle; OrionRealObjective defaults to RECEIVED.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ObjectiveLifecycle { RECEIVED, IN_PROGRESS, BLOCKED, COMPLETED, CANCELLED }
