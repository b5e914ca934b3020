/*
 * Serializable response bundling a worker proposal, the reviewed and required-context section ids,
 * and whether the review is complete.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryControlPlaneSectionResponse(
  val proposal: DeliveryWorkerProposal,
  val reviewedSectionIds: List<String>,
  val requiredContextSectionIds: List<String>,
  val reviewComplete: Boolean,
)
