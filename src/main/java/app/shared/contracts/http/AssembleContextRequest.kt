/*
 * Inputs for assembling a context manifest; every field is optional and defaults to null.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class AssembleContextRequest(
    val instructionId: String? = null,
    val agentRunId: String? = null,
    val modelId: String? = null,
    val providerId: String? = null,
    val conversationId: String? = null,
)
