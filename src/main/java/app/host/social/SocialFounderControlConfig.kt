/*
 * Describes one tenant's founder-set controls over social publishing, with defaults chosen so that
 * every post needs approval and live autonomous publishing stays off. Only tenantId and updatedAt
 * have no default, so callers must supply those two.
 */
package app.host.social

import kotlinx.serialization.Serializable

/**
 * By default, controls are created for LinkedIn, Facebook and Instagram, and the display name of
 * every canonical theme starts out active.
 */
@Serializable
data class SocialFounderControlConfig(
    val tenantId: String,
    val publishMode: SocialPublishMode = SocialPublishMode.APPROVAL_REQUIRED,
    val liveAutonomousSocialPublishingEnabled: Boolean = false,
    val channelEnabled: Boolean = true,
    val schedulePaused: Boolean = false,
    val globalPause: Boolean = false,
    val pausedCampaignIds: List<String> = emptyList(),
    val frequencyPolicy: SocialFrequencyPolicy = SocialFrequencyPolicy(),
    val perChannelControls: Map<SocialProviderType, SocialChannelFounderControl> = mapOf(
        SocialProviderType.LINKEDIN to SocialChannelFounderControl(SocialProviderType.LINKEDIN),
        SocialProviderType.FACEBOOK to SocialChannelFounderControl(SocialProviderType.FACEBOOK),
        SocialProviderType.INSTAGRAM to SocialChannelFounderControl(SocialProviderType.INSTAGRAM),
    ),
    val activeContentThemes: List<String> = SocialCanonicalTheme.entries.map { it.displayName },
    val updatedBy: String = "system-default",
    val updatedAt: String,
)
