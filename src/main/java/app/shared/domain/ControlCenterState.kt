package app.shared.domain

import kotlinx.serialization.Serializable

/** Where an outreach intent stands on the acquisition control centre. */
@Serializable
enum class ControlCenterState { RESEARCHING, READY_BUT_EXTERNAL_FREEZE, SENT, BLOCKED, REJECTED }
