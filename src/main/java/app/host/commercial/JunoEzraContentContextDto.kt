/*
 * Carries one content item's ids, title, audience, claim limits, channel and gate status as
 * strings.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails if any key is missing.
 */
@Serializable
data class JunoEzraContentContextDto(
    val contentId: String,
    val campaignId: String,
    val title: String,
    val targetAudience: String,
    val canonicalClaimAllowed: String,
    val forbiddenClaimBoundary: String,
    val channel: String,
    val providerGateStatus: String
)
