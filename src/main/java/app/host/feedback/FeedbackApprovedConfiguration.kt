/*
 * Immutable record of route, receiver reference, retention seconds and configuration version.
 */
package app.host.feedback

data class FeedbackApprovedConfiguration(
    val routeId: String,
    val receiverRef: String,
    val retentionSeconds: Long,
    val configurationVersion: String
)
