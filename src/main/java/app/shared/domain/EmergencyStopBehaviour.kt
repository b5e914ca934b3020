package app.shared.domain

import kotlinx.serialization.Serializable

/** What an executive does when an emergency stop is raised. */
@Serializable
enum class EmergencyStopBehaviour { HALT_IMMEDIATE, HALT_AFTER_CURRENT_STEP }
