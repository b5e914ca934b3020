/*
 * Pairs an operation policy with the hash of its predecessor policy.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryOperationContinuation(
    val predecessorPolicyHash: String,
    val operation: DeliveryOperationPolicy,
) {
    init {
        // Only exactly 64 lowercase hex digits pass; uppercase or other lengths throw
        // IllegalArgumentException.
        require(predecessorPolicyHash.matches(Regex("[0-9a-f]{64}")))
    }
}
