package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Internal to the delivery module, which alone builds or serializes candidates.
 */
@Serializable
internal data class DeliveryPriorEvidenceCandidate(
  val repository: String,
  val baseSha: String,
  val tree: String,
  val worktree: String,
)
