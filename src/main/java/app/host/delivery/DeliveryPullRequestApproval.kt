/*
 * Wraps an approval input hash and validates it whenever an instance is constructed.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryPullRequestApproval(val inputHash: String) {
  init {
    // The whole string must be exactly 64 lowercase hex characters, or IllegalArgumentException is
    // thrown.
    require(Regex("[0-9a-f]{64}").matches(inputHash)) {
      "An exact pull request approval binding is required"
    }
  }
}
