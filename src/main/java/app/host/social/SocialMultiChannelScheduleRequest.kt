/*
 * Serializable request giving each social provider one schedule string, plus timezone and attempt
 * limit.
 */
package app.host.social

import kotlinx.serialization.Serializable

/**
 * Omitted timezone or maxAttempts fields deserialize to these defaults.
 */
@Serializable
data class SocialMultiChannelScheduleRequest(
    val channelSchedules: Map<SocialProviderType, String>,
    val timezone: String = "Pacific/Auckland",
    val maxAttempts: Int = 3,
)
