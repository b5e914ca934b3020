package app.host.social

import kotlinx.serialization.Serializable

/**
 * Input without channelType or enabled decodes with COMPANY_PAGE and true; createdAt and updatedAt
 * stay unparsed strings.
 */
@Serializable
data class SocialChannel(
    val channelId: String,
    val tenantId: String,
    val provider: SocialProviderType,
    val displayName: String,
    val channelType: String = "COMPANY_PAGE",
    val enabled: Boolean = true,
    val createdAt: String,
    val updatedAt: String,
)
