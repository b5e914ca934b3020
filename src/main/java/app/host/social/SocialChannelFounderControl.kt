/*
 * Holds one provider's social channel settings as a serializable value, defaulting to enabled,
 * approval-required publishing and no auto-publish authority.
 */
package app.host.social

import kotlinx.serialization.Serializable

/**
 * Every field except provider has a default, so encoded data missing those fields still decodes.
 */
@Serializable
data class SocialChannelFounderControl(
    val provider: SocialProviderType,
    val enabled: Boolean = true,
    val publishMode: SocialPublishMode = SocialPublishMode.APPROVAL_REQUIRED,
    val autoPublishAuthority: Boolean = false,
    val frequencyPolicy: SocialFrequencyPolicy = SocialFrequencyPolicy(),
    val pausedCampaignIds: List<String> = emptyList()
)
