/*
 * Captures a community lesson, its evidence and recommended changes. The community, objective and
 * decision links are optional ids that default to null.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class CommunityLesson(
    val lessonId: String,
    val title: String,
    val summary: String,
    val evidence: List<String> = emptyList(),
    val community: String? = null,
    val objective: String? = null,
    val relatedDecision: String? = null,
    val recommendedChanges: List<String> = emptyList(),
    val createdAt: Instant,
)
