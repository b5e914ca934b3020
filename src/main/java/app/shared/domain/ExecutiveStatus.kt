package app.shared.domain

import kotlinx.serialization.Serializable

/** Runtime status of a registered executive; STOPPED, COMPLETED and FAILED are terminal. */
@Serializable
enum class ExecutiveStatus { INACTIVE, STARTING, OBSERVING, RECOVERING, PAUSED, BLOCKED, STOPPED, COMPLETED, FAILED }
