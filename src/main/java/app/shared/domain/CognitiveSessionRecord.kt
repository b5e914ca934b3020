package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** One cognitive session; working memory is never carried into the next session. */
@Serializable
data class CognitiveSessionRecord(
    val sessionId: String,
    val objectiveId: String,
    val status: CognitiveSessionStatus,
    val beliefIds: List<String> = emptyList(),
    val taskIds: List<String> = emptyList(),
    val actionsTaken: List<String> = emptyList(),
    val createdAt: Instant,
    val startedAt: Instant? = null,
    val endedAt: Instant? = null,
    val terminationReason: CognitiveSessionTerminationReason? = null,
    val errorMessage: String? = null,
    val traceId: String,
)
