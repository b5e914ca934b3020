/*
 * Request body holding a decision string, notes, an optional provider and an all-channels flag.
 */
package app.host.social

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so an empty JSON object decodes to decision APPROVE with
 * approveAllChannels true.
 */
@Serializable
data class SocialApproveOrWithholdPostRequest(
    val decision: String = "APPROVE",
    val notes: String = "",
    val provider: SocialProviderType? = null,
    val approveAllChannels: Boolean = true
)
