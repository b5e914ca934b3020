package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** Marks a message as a Quick Chat model response; [runId] is its quick-chat run. */
@Serializable
data class ModelResponseProvenance(
    val runId: String,
)
