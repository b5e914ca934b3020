package app.host.feedback

/**
 * Lifecycle of a feedback submission: every submission starts PENDING; DELIVERED is final, FAILED
 * records a failure code and may be moved back to PENDING for another attempt.
 */
enum class FeedbackIntakeState { PENDING, DELIVERED, FAILED }
