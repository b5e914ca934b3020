/*
 * Holds two references, each under Artifacts/Authority/ as a .json path and paired with a
 * 64-character hex digest, checked at construction.
 */
package app.host.delivery

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryAssessmentSuccessor(
    val predecessorPlanRef: String,
    val predecessorPlanSha256: String,
    val nodeToolchainRef: String,
    val nodeToolchainSha256: String
) {
    init {
        // Throws IllegalArgumentException when any path or digest fails, for example an uppercase
        // or 63-character digest.
        require(
            predecessorPlanRef.startsWith("Artifacts/Authority/") &&
                predecessorPlanRef.endsWith(".json") &&
                nodeToolchainRef.startsWith("Artifacts/Authority/") &&
                nodeToolchainRef.endsWith(".json") &&
                listOf(predecessorPlanSha256, nodeToolchainSha256).all { it.matches(Regex("[0-9a-f]{64}")) }
        )
    }
}
