/*
 * Holds the outcome of one scheduler pass for a tenant: the due-post count, the post IDs claimed,
 * published, retried or failed terminally, plus an optional skip reason.
 */
package app.host.social

import kotlinx.serialization.Serializable

/**
 * skippedReason defaults to null, so callers may omit it.
 */
@Serializable
data class SocialSchedulerTickResult(
    val tenantId: String,
    val evaluatedAt: String,
    val duePostsFound: Int,
    val claimedPostIds: List<String>,
    val publishedPostIds: List<String>,
    val retryScheduledPostIds: List<String>,
    val failedTerminalPostIds: List<String>,
    val skippedReason: String? = null,
    val platformState: EzraSocialPlatformState
)
