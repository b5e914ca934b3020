/*
 * Holds one seat assignment, which ties a product and optional purchase to an account in a
 * workspace, with its status and assign or revoke times.
 */
package app.host.commercial

import kotlinx.serialization.Serializable

/**
 * When a serialized form lacks a defaulted field, it is filled from its paired field, so an input
 * with only assignmentId "a1" gets seatAssignmentId "a1".
 */
@Serializable
data class AgentStoreSeatAssignmentDto(
    val assignmentId: String,
    val seatAssignmentId: String = assignmentId,
    val purchaseId: String? = null,
    val productId: String,
    val tenantId: String = "",
    val workspaceId: String,
    val assignedAccountId: String,
    val memberAccountId: String = assignedAccountId,
    val licenceRole: String = "AGENT_ASSIGNED_USER",
    val status: String,
    val assignedByAccountId: String? = null,
    val assignedBy: String? = assignedByAccountId,
    val assignedAtMillis: Long? = null,
    val assignedAt: String? = null,
    val revokedBy: String? = null,
    val revokedAtMillis: Long? = null,
    val revokedAt: String? = null,
    val updatedAtMillis: Long? = null
)
