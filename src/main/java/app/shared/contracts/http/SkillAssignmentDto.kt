/*
 * Binds one skill version to an agent with an Int priority and usage counters; usageCount,
 * successCount and failureCount default to zero and retired to false when omitted.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class SkillAssignmentDto(
    val id: String,
    val agentId: String,
    val skillId: String,
    val skillVersionId: String,
    val skillVersion: String,
    val enabled: Boolean,
    val priority: Int,
    val agentConfig: String? = null,
    val assignedBy: String,
    val assignedAt: Instant,
    val lastUsedAt: Instant? = null,
    val usageCount: Int = 0,
    val successCount: Int = 0,
    val failureCount: Int = 0,
    val retired: Boolean = false,
)
