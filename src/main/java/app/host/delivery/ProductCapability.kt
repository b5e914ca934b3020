/*
 * Serializable record tying a product and domain to a list of outcome ids.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class ProductCapability(
  val id: String,
  val product: String,
  val domain: String,
  val outcomeIds: List<String>,
)
