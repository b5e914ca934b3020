/*
 * Unchecked exception carrying a FeedbackFailureCode, with its message built from the code's name.
 */
package app.host.feedback

class FeedbackIntakeFailure(val code: FeedbackFailureCode) : IllegalStateException("Feedback intake: ${code.name}")
