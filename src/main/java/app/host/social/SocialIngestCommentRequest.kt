/*
 * Serializable record of a comment's author, text, optional URN and provider.
 */
package app.host.social

import kotlinx.serialization.Serializable

/**
 * On decoding, only authorName and commentText are required; the other fields fall back to their
 * defaults.
 */
@Serializable
data class SocialIngestCommentRequest(
    val authorName: String,
    val authorHeadline: String = "",
    val commentText: String,
    val externalCommentUrn: String? = null,
    val provider: SocialProviderType = SocialProviderType.LINKEDIN,
)
