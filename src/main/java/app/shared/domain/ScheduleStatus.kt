/*
 * Schedule lifecycle states; ScheduleDefinition starts at DISABLED, with enabled defaulting to
 * false.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ScheduleStatus { DISABLED, ENABLED, PAUSED, RETIRED }
