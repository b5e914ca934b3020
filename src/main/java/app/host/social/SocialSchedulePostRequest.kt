/*
 * Carries a serializable request to schedule a social post.
 */
package app.host.social

import kotlinx.serialization.Serializable

/**
 * When decoding, only scheduledAt is required; missing fields take their defaults.
 */
@Serializable
data class SocialSchedulePostRequest(
    val scheduledAt: String,
    val timezone: String = "Pacific/Auckland",
    val maxAttempts: Int = 3,
    val provider: SocialProviderType? = null,
    val channelSchedules: Map<SocialProviderType, String> = emptyMap()
)
