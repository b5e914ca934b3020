/*
 * Serializable lesson record comparing expected with actual results; guidance copies
 * reusableGuidance only when omitted, review starts PENDING_REVIEW, and createdAt defaults to the
 * system clock, so a decoded payload lacking it gets the decode time.
 */
package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class EzraLessonRecord(
    val lessonId: String,
    val objectiveId: String,
    val observation: String,
    val expectedResult: String,
    val actualResult: String,
    val rootCause: String? = null,
    val evidenceRefs: List<String> = emptyList(),
    val affectedCapability: String,
    val affectedProtocol: String,
    val lessonReview: String? = null,
    val reusableGuidance: String,
    val guidance: String = reusableGuidance,
    val reviewStatus: LessonReviewStatus = LessonReviewStatus.PENDING_REVIEW,
    val createdAt: Instant = Clock.System.now(),
    val traceId: String,
) {
    /**
     * Alias of reusableGuidance, not guidance, so the two differ once guidance is given
     * explicitly.
     */
    val recommendedImprovement: String get() = reusableGuidance
}
