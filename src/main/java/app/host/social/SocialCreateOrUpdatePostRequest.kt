/*
 * Holds the fields a caller sends to create or update a social post, with kotlinx.serialization
 * converting it to and from a serialized form. Only title and body lack defaults; every other
 * field falls back to a preset theme, format, channel list, call to action, link, hashtag set,
 * evidence references and tracking values when omitted.
 */
package app.host.social

import kotlinx.serialization.Serializable

/**
 * The generated serializer lets input leave out any defaulted property, but decoding fails with a
 * missing-field error when title or body is absent.
 */
@Serializable
data class SocialCreateOrUpdatePostRequest(
    val campaignId: String? = null,
    val planId: String? = null,
    val contentTheme: String = SocialCanonicalTheme.PRODUCT_CAPABILITY.displayName,
    val format: SocialPostFormat = SocialPostFormat.TEXT_LINK,
    val targetChannels: List<SocialProviderType> = listOf(
        SocialProviderType.LINKEDIN,
        SocialProviderType.FACEBOOK,
        SocialProviderType.INSTAGRAM,
    ),
    val title: String,
    val hook: String = "",
    val body: String,
    val callToAction: String = "Explore ACME LEDGER at NZ$299/month excluding applicable GST",
    val targetUrl: String = "https://www.northwind.example/register?returnTo=%2Fportal%2Fbilling&utm_source=linkedin&utm_medium=organic_social&utm_campaign=acme_ledger_nz_launch_2026",
    val hashtags: List<String> = listOf("#Northwind", "#AcmeLedger", "#CashFlowForecasting", "#NZBusiness"),
    val assetIds: List<String> = emptyList(),
    val claims: List<String> = emptyList(),
    val evidenceRefs: List<String> = listOf(
        "northwind://capability/acme-ledger-xero-csv-forecast-board-pack",
        "northwind://pricing/exec-acme-ledger/nzd-29900-month-excl-gst",
    ),
    val utmSource: String = "linkedin",
    val utmMedium: String = "organic_social",
    val utmCampaign: String = "acme_ledger_nz_launch_2026",
    val utmContent: String = "company_page_post",
)
