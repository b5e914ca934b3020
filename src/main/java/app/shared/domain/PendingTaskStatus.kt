/*
 * States of a pending task: open, in progress, blocked, completed or cancelled.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class PendingTaskStatus { OPEN, IN_PROGRESS, BLOCKED, COMPLETED, CANCELLED }
