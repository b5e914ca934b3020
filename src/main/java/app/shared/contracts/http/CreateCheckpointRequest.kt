/*
 * Checkpoint request naming session, reason and commit policy; all three are required.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class CreateCheckpointRequest(
    val sessionId: String,
    val reason: String,
    val policy: CommitPolicyDto,
)
