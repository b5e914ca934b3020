/*
 * Assigns a skill version to an agent; priority defaults to 0 and agentConfig to null.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
data class AssignSkillRequest(
    val idempotencyKey: String,
    val agentId: String,
    val skillVersionId: String,
    val priority: Int = 0,
    val agentConfig: String? = null,
)
