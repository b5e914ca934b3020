/*
 * Serializable publish request; any omitted JSON field falls back to its default, meaning false
 * flags and the LinkedIn provider.
 */
package app.host.commercial

import app.host.social.SocialProviderType
import kotlinx.serialization.Serializable

@Serializable
data class EzraPublishPostRequest(
    val founderLivePublishAuthorised: Boolean = false,
    val dryRun: Boolean = false,
    val runSchedulerTick: Boolean = false,
    val provider: SocialProviderType = SocialProviderType.LINKEDIN,
)
