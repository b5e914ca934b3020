/*
 * Serializable record of one approval decision on a post; provider may be null, and scope and
 * notes fall back to defaults.
 */
package app.host.social

import kotlinx.serialization.Serializable

@Serializable
data class SocialApproval(
    val approvalId: String,
    val postId: String,
    val tenantId: String,
    val provider: SocialProviderType? = null,
    val scope: String = "MASTER_OR_CHANNEL",
    val status: String,
    val actorId: String,
    val notes: String = "",
    val decidedAt: String
)
