/*
 * Serializable record of one post lookup: the post URN and retrieval time are required, while the
 * post details and failure fields default to null.
 */
package app.host.social

import kotlinx.serialization.Serializable

@Serializable
data class LinkedInRetrievedPostOutcome(
    val found: Boolean,
    val externalPostUrn: String,
    val authorUrn: String? = null,
    val commentary: String? = null,
    val lifecycleState: String? = null,
    val retrievedAt: String,
    val externalPermalink: String? = null,
    val failureCategory: SocialFailureCategory? = null,
    val failureMessage: String? = null,
)
