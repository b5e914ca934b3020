/*
 * Kotlinx-serializable record of one LinkedIn publish attempt; only the success flag and request
 * payload JSON are required, and the other fields default to null.
 */
package app.host.social

import kotlinx.serialization.Serializable

@Serializable
data class LinkedInPublishOutcome(
    val success: Boolean,
    val externalPostUrn: String? = null,
    val externalPermalink: String? = null,
    val httpStatus: Int? = null,
    val failureCategory: SocialFailureCategory? = null,
    val failureMessage: String? = null,
    val requestPayloadJson: String,
    val publishedAt: String? = null
)
