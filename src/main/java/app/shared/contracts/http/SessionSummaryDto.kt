/*
 * Compact session view: only id and status are required. The other links decode as null, and
 * needsResponse and blocked decode as false when omitted.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class SessionSummaryDto(
    val id: String,
    val conversationId: String? = null,
    val instructionId: String? = null,
    val ownerAgentId: String? = null,
    val status: SessionStatusDto,
    val repositoryId: String? = null,
    val branch: String? = null,
    val worktreeId: String? = null,
    val objective: String? = null,
    val needsResponse: Boolean = false,
    val blocked: Boolean = false,
)
