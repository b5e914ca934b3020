/*
 * Serializable engineering task on a repository, with optional objective, base SHA, branch and
 * worktree, plus task class, risk class, requirements, status, timestamps, and trace id.
 */
package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class EngineeringTask(
    val taskId: String,
    val objectiveId: String? = null,
    val repositoryId: String,
    val baseSha: String? = null,
    val branch: String? = null,
    val worktree: String? = null,
    val taskClass: EngineeringTaskClass,
    val riskClass: EngineeringRiskClass,
    val requirements: String,
    val status: EngineeringTaskStatus,
    val createdAt: Instant,
    val updatedAt: Instant,
    val traceId: String,
)
