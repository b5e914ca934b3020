/*
 * Holds the body of a post-approval request (decision, notes, scheduling, comment ingest and
 * provider choice) for kotlinx serialization.
 */
package app.host.commercial

import app.host.social.SocialIngestCommentRequest
import app.host.social.SocialProviderType
import kotlinx.serialization.Serializable

/**
 * Missing fields take their defaults, so an empty object decodes as approved, in timezone
 * Pacific/Auckland, with every other flag false.
 */
@Serializable
data class EzraApprovePostRequest(
  val approved: Boolean = true,
  val decision: String? = null,
  val notes: String = "",
  val scheduleAt: String? = null,
  val timezone: String = "Pacific/Auckland",
  val cancelSchedule: Boolean = false,
  val submitQualityReview: Boolean = false,
  val ingestComment: SocialIngestCommentRequest? = null,
  val approveCommentId: String? = null,
  val provider: SocialProviderType? = null,
  val approveAllChannels: Boolean = false
)
