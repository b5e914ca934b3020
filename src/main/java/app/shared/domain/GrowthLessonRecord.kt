/*
 * Serializable lesson record for growth work, optionally tied to an objective; traceId defaults to
 * lessonId.
 */
package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class GrowthLessonRecord(
    val lessonId: String,
    val objectiveId: String? = null,
    val createdAt: Instant = Clock.System.now(),
    val traceId: String = lessonId,
)
