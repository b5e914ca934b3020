/*
 * Assignment request body; connectionId and grants may be left out, decoding as null and an empty
 * list.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class CreateAssignmentRequest(
    val idempotencyKey: String,
    val tenantId: String,
    val agentId: String,
    val moduleId: String,
    val connectionId: String? = null,
    val grants: List<CapabilityGrantDto> = emptyList(),
)
