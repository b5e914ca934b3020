package app.host.delivery

import kotlinx.serialization.Serializable

/**
 * Private, so only code in this file can build or serialize candidates.
 */
@Serializable
private data class DeliveryPriorEvidenceCandidate(
  val repository: String,
  val baseSha: String,
  val tree: String,
  val worktree: String,
)
