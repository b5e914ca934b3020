package app.shared.domain

import kotlinx.serialization.Serializable

/** ADVISE permits advisory work only; ACTION also permits actionable work (still gated); DISABLED permits nothing. */
@Serializable
enum class ExecutiveOperatingMode { ADVISE, ACTION, DISABLED }
