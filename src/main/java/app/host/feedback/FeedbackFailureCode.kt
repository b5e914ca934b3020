/*
 * Closed set of failure reasons carried by FeedbackIntakeFailure, whose message is built from the
 * constant's name.
 */
package app.host.feedback

enum class FeedbackFailureCode {
    SESSION_EXPIRED,
    TENANT_DENIED,
    PERMISSION_DENIED,
    CONFIGURATION_DISABLED,
    INVALID_INPUT,
    SENSITIVE_INPUT,
    IDEMPOTENCY_CONFLICT,
    NOT_FOUND,
    CONFIGURATION_CHANGED,
    RECEIPT_REJECTED,
    DELIVERY_FAILED,
    INVALID_TRANSITION,
}
