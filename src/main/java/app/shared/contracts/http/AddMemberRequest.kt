/*
 * Request body naming the single agent to add as a member.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class AddMemberRequest(val agentId: String)
