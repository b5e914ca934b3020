package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** [commitSha] is set only when the checkpoint was committed straight away. */
@Serializable
data class CreateCheckpointResponse(
    val checkpoint: String,
    val commitSha: String? = null,
)
