package app.host.social

import kotlinx.serialization.Serializable

/**
 * A schedule entry with claim lock and retry attempt state.
 */
@Serializable
data class SocialSchedule(
    val scheduleId: String,
    val postId: String,
    val tenantId: String,
    val provider: SocialProviderType = SocialProviderType.LINKEDIN,
    val channelId: String = "",
    val scheduledAt: String,
    val timezone: String = "Pacific/Auckland",
    val claimLockId: String? = null,
    val claimLockedAt: String? = null,
    val attemptCount: Int = 0,
    val maxAttempts: Int = 3,
    val nextRetryAt: String? = null,
    val lastFailureCategory: SocialFailureCategory? = null,
    val lastFailureReason: String? = null,
    val status: String = "SCHEDULED"
)
