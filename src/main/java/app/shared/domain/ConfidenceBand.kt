package app.shared.domain

import kotlinx.serialization.Serializable

/** UNVERIFIED is a separate state, not a level below LOW. */
@Serializable
enum class ConfidenceBand { HIGH, MEDIUM, LOW, UNVERIFIED }
