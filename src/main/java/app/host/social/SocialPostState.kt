/*
 * Serializable enum of ten social post states; declaration order sets each ordinal.
 */
package app.host.social

import kotlinx.serialization.Serializable

@Serializable
enum class SocialPostState {
  DRAFT,
  QUALITY_REVIEW,
  READY_FOR_APPROVAL,
  APPROVED,
  SCHEDULED,
  PUBLISHING,
  PUBLISHED,
  FAILED,
  CANCELLED,
  WITHHELD
}
