/*
 * Full form of one record: type, title, summary, body, state, owner and tags, plus id lists
 * linking it to conversations, messages, instructions, sessions, agents, skill versions,
 * repositories and commit checkpoints. The effective, freshness, review and expiry instants are
 * optional, as are the supersedes and superseded-by links. contentHash and fileRef are required.
 */
package app.shared.contracts.http

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Any field with a default may be omitted from input. A payload holding only id, type, title,
 * summary, body, state, owner, createdAt, updatedAt, contentHash and fileRef decodes with empty
 * lists, null optionals, schemaVersion and version 1, and UNKNOWN freshness.
 */
@Serializable
data class MentalThinkingRecordDto(
    val id: String,
    val schemaVersion: Int = 1,
    val type: MentalThinkingRecordTypeDto,
    val title: String,
    val summary: String,
    val body: String,
    val state: MentalThinkingRecordStateDto,
    val owner: String,
    val workspaceId: String? = null,
    val tags: List<String> = emptyList(),
    val sourceType: String? = null,
    val sourceRefs: List<String> = emptyList(),
    val relatedConversationIds: List<String> = emptyList(),
    val relatedMessageIds: List<String> = emptyList(),
    val relatedInstructionIds: List<String> = emptyList(),
    val relatedSessionIds: List<String> = emptyList(),
    val relatedAgentIds: List<String> = emptyList(),
    val relatedSkillVersionIds: List<String> = emptyList(),
    val relatedRepositoryIds: List<String> = emptyList(),
    val relatedCommitCheckpointIds: List<String> = emptyList(),
    val freshness: FreshnessStateDto = FreshnessStateDto.UNKNOWN,
    val createdAt: Instant,
    val updatedAt: Instant,
    val effectiveAt: Instant? = null,
    val freshnessAt: Instant? = null,
    val reviewAfterAt: Instant? = null,
    val expiresAt: Instant? = null,
    val supersedesRecordId: String? = null,
    val supersededByRecordId: String? = null,
    val contentHash: String,
    val fileRef: String,
    val version: Int = 1,
)
