/*
 * Serializable approval that ties a Git action to an input hash and is checked on construction.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryGitActionApproval(
    val action: String,
    val inputHash: String
) {
    /**
     * Throws IllegalArgumentException unless the action is COMMIT or PUSH_FEATURE_BRANCH and the
     * hash is exactly 64 lowercase hex characters.
     */
    init {
        require(
            action in setOf(
                "COMMIT",
                "PUSH_FEATURE_BRANCH"
            ) && inputHash.matches(Regex("[0-9a-f]{64}"))
        ) { "An exact supported Git action approval binding is required" }
    }
}
