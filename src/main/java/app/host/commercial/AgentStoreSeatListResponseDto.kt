/*
 * Holds one product's seat total and assigned seats for an account's workspace as a serializable
 * response.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails unless every field is present.
 */
@Serializable
data class AgentStoreSeatListResponseDto(
    val accountId: String,
    val workspaceId: String,
    val workspaceType: StoreWorkspaceCustomerType,
    val productId: String,
    val totalSeats: Int,
    val assignedSeats: List<AgentStoreSeatAssignmentDto>
)
