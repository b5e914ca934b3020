/*
 * Serializable request holding a required tool name plus optional entity, recommendation,
 * executive and query inputs; every field but toolName has a default, so it may be omitted.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

@Serializable
data class OrionToolInvocationRequest(
    val toolName: String,
    val entityId: String? = null,
    val recommendationId: String? = null,
    val targetExecutive: String? = null,
    val queryInput: String? = null,
    val dataMode: OrionDataMode = OrionDataMode.LIVE,
)
