/*
 * Describes a serializable request to create a support item, with impact flags and an affected
 * count.
 */
package app.host.ops

import kotlinx.serialization.Serializable

/**
 * Decoding fills any omitted field from its default, so only title must appear; of the Boolean
 * flags, only workaroundAvailable defaults to true.
 */
@Serializable
data class CreateSupportItemRequest(
  val source: String = "OPERATOR",
  val category: String = "GENERAL",
  val title: String,
  val detail: String = "",
  val security: Boolean = false,
  val serviceUnavailable: Boolean = false,
  val dataLossRisk: Boolean = false,
  val customerImpact: Boolean = false,
  val workaroundAvailable: Boolean = true,
  val affectedCount: Int = 1,
)
