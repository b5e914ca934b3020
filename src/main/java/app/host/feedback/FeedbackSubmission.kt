/*
 * Immutable record of one tenant's feedback submission, holding its idempotency key and payload
 * digest next to the approved configuration, intake state and optional failure code.
 */
package app.host.feedback

/**
 * 피드백 intake 제출 기록입니다.
 */
data class FeedbackSubmission(
    val tenantId: String,
    val id: String,
    val idempotencyKey: String,
    val input: FeedbackInput,
    val payloadDigest: String,
    val configuration: FeedbackApprovedConfiguration,
    val submittedAtMillis: Long,
    val state: FeedbackIntakeState,
    val failureCode: FeedbackFailureCode?,
    val submittedByUserId: String = "",
    val traceId: String = "",
) {
    /**
     * Read from submittedAtMillis each time, so creation time always equals submission time and is
     * never stored separately.
     */
    val createdAtMillis: Long get() = submittedAtMillis
}
