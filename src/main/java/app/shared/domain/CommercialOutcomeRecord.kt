package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** Follow-up of a commercial decision: expected outcome, then the observed one. */
@Serializable
data class CommercialOutcomeRecord(
    val outcomeId: String,
    val tenantId: String,
    val decisionId: String,
    val expectedOutcome: String,
    val expectedBy: Instant? = null,
    val status: OutcomeFollowUpStatus = OutcomeFollowUpStatus.PENDING,
    val actualOutcome: String? = null,
    val varianceReason: String? = null,
    val attribution: String? = null,
    val lesson: String? = null,
    val success: Boolean? = null,
    val observedAt: Instant? = null,
    val traceId: String,
)
