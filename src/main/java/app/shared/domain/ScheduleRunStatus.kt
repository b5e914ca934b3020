/*
 * States of one ScheduleRun; new runs default to SCHEDULED.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
enum class ScheduleRunStatus { SCHEDULED, RUNNING, COMPLETED, FAILED, MISSED }
