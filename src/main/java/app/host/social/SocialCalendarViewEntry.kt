/*
 * Holds one social post as a flat, serializable calendar row: schedule, channel, campaign,
 * workflow statuses and per-provider post states.
 */
package app.host.social

import kotlinx.serialization.Serializable

/**
 * Because channelBadges has a default, kotlinx.serialization decodes input that omits it as an
 * empty map.
 */
@Serializable
data class SocialCalendarViewEntry(
    val date: String,
    val timeUtc: String,
    val channelId: String,
    val provider: SocialProviderType,
    val campaignId: String,
    val contentTheme: String,
    val postId: String,
    val title: String,
    val state: SocialPostState,
    val approvalStatus: String,
    val publishStatus: String,
    val assetStatus: String,
    val channelBadges: Map<SocialProviderType, SocialPostState> = emptyMap(),
)
