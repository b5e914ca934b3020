package app.shared.domain

import kotlinx.serialization.Serializable

/** A cron wake-up for an executive; schedules stay off until enabled. */
@Serializable
data class Schedule(
    val name: String,
    val cron: String,
    val wakeupType: String,
    val enabled: Boolean = false,
)
