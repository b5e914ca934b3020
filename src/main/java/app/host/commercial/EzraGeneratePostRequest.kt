/*
 * Holds the serializable request for generating a social post; every field except title has a
 * default, so callers send only what they change.
 */
package app.host.commercial

import app.host.social.SocialCanonicalTheme
import app.host.social.SocialPostFormat
import kotlinx.serialization.Serializable

/**
 * When decoding, kotlinx.serialization fills absent fields from their defaults, so a payload
 * without evidenceRefs gets the two listed references rather than an empty list.
 */
@Serializable
data class EzraGeneratePostRequest(
    val campaignId: String? = null,
    val briefId: String? = null,
    val title: String,
    val angle: String = "RUNWAY_CLARITY",
    val scheduledForDate: String = "",
    val customBodyDraft: String? = null,
    val contentTheme: String = SocialCanonicalTheme.PRODUCT_CAPABILITY.displayName,
    val format: SocialPostFormat = SocialPostFormat.TEXT_LINK,
    val assetIds: List<String> = emptyList(),
    val claims: List<String> = emptyList(),
    val evidenceRefs: List<String> = listOf(
        "colter://capability/calder-xero-csv-forecast-board-pack",
        "colter://pricing/exec-calder/nzd-29900-month-excl-gst"
    ),
    val editSocialPostId: String? = null,
    val duplicateSocialPostId: String? = null
)
