/*
 * Holds a serializable request that updates founder controls for social publishing; every field is
 * nullable and defaults to null, so a request can carry any subset of the settings.
 */
package app.host.social

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization plugin generates the serializer, so a key missing from the input
 * decodes to null through its default instead of failing.
 */
@Serializable
data class SocialUpdateFounderControlsRequest(
    val publishMode: SocialPublishMode? = null,
    val liveAutonomousSocialPublishingEnabled: Boolean? = null,
    val channelEnabled: Boolean? = null,
    val schedulePaused: Boolean? = null,
    val globalPause: Boolean? = null,
    val pausedCampaignIds: List<String>? = null,
    val maxPostsPerDay: Int? = null,
    val minimumSpacingMinutes: Int? = null,
    val quietHoursStartUtc: Int? = null,
    val quietHoursEndUtc: Int? = null,
    val activeContentThemes: List<String>? = null,
    val perChannelControls: Map<SocialProviderType, SocialChannelFounderControl>? = null
)
