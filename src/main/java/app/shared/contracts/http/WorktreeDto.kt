package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class WorktreeDto(
    val id: String,
    val repositoryId: String,
    val canonicalPath: String,
    val sessionId: String? = null,
    val agentRunId: String? = null,
    val branch: String,
    val originalPath: String,
    val baseBranch: String? = null,
    val baseSha: String? = null,
    val currentHead: String? = null,
    val status: WorktreeStatusDto,
    val retention: WorktreeRetentionDto = WorktreeRetentionDto.MANUAL_ONLY,
    val dirty: Boolean = false,
    val untrackedCount: Int = 0,
    val modifiedCount: Int = 0,
    val activeClaimCount: Int = 0,
    val createdAt: Instant,
    val updatedAt: Instant,
)
