/*
 * Serializable checkout selection whose constructor throws IllegalArgumentException when any field
 * breaks its format rules.
 */
package app.host.delivery

import java.nio.file.Path

import kotlinx.serialization.Serializable

@Serializable
data class DeliverySelectedCheckout(
    val worktreeId: String,
    val worktree: String,
    val releasedWriterPlanRef: String,
    val releasedWriterPlanSha256: String,
) {
    init {
        require(worktreeId.matches(Regex("[A-Za-z0-9-]{1,120}")) && Path.of(worktree).isAbsolute)
        // The hash must be exactly 64 lowercase hex characters, so uppercase digests are rejected.
        require(releasedWriterPlanRef.startsWith("Artifacts/Authority/") && releasedWriterPlanRef.endsWith(".json") && releasedWriterPlanSha256.matches(Regex("[0-9a-f]{64}")))
    }
}
