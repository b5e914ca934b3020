/*
 * Carries one provider's post content, meaning format, text parts, link, hashtags and asset, claim
 * and evidence ids, as a request where only provider is required.
 */
package app.host.social

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with null defaults may be missing from the input, but a missing provider
 * makes decoding fail.
 */
@Serializable
data class SocialUpsertChannelVariantRequest(
    val provider: SocialProviderType,
    val format: SocialPostFormat? = null,
    val title: String? = null,
    val hook: String? = null,
    val body: String? = null,
    val callToAction: String? = null,
    val targetUrl: String? = null,
    val hashtags: List<String>? = null,
    val assetIds: List<String>? = null,
    val claims: List<String>? = null,
    val evidenceRefs: List<String>? = null,
)
