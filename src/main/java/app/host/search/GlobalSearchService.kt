/*
 * Runs one query across nine kinds of stored entities and merges the hits into a single list of
 * search results. The entry method trims the query, builds a quoted full-text form of it, and
 * calls one private helper per entity kind. Each helper loads records from its repository, matches
 * them and maps each hit to a SearchResultDto with a type, scope and link. Messages and skills try
 * the full-text form first and fall back to the plain text if that call throws; conversations are
 * matched by their repository, and the other kinds by case-insensitive substring in memory. The
 * merged list is sorted newest first and cut to the requested limit.
 */
package app.host.search

import app.host.persistence.AgentDefinitionRepository
import app.host.persistence.CommitCheckpointRepository
import app.host.persistence.ConversationRepository
import app.host.persistence.MentalThinkingRecordRepository
import app.host.persistence.OrchestrationRepository
import app.host.persistence.SessionRepository
import app.host.persistence.SkillRepository
import app.host.persistence.WorktreeRepository
import app.shared.contracts.http.ActivityItemDto
import app.shared.contracts.http.CommitCheckpointDto
import app.shared.contracts.http.MentalThinkingRecordDto
import app.shared.contracts.http.SearchEntityType
import app.shared.contracts.http.SearchResultDto
import app.shared.contracts.http.SessionSummaryDto
import app.shared.contracts.http.WorktreeDto

/**
 * Holds only the injected repositories and no mutable state, so each search call reads current
 * data from them.
 */
class GlobalSearchService(
    private val conversationRepository: ConversationRepository,
    private val agentDefinitionRepository: AgentDefinitionRepository,
    private val skillRepository: SkillRepository,
    private val sessionRepository: SessionRepository,
    private val worktreeRepository: WorktreeRepository,
    private val orchestrationRepository: OrchestrationRepository,
    private val mentalThinkingRecordRepository: MentalThinkingRecordRepository,
    private val commitCheckpointRepository: CommitCheckpointRepository,
) {

    /**
     * The limit caps only the merged output: each helper still loads and maps all of its own hits
     * before the cut, and the helpers run one after another in the order listed below.
     */
    fun search(query: String, workspaceId: String, localUserId: String, limit: Int = 50): List<SearchResultDto> {
        // A blank or whitespace-only query returns at once, before any repository is called.
        if (query.isBlank()) return emptyList()
        val needle = query.trim()
        // Built once and shared by the two helpers that try full-text search first; every other
        // helper uses the trimmed needle.
        val ftsQuery = toFtsQuery(needle)
        val results = mutableListOf<SearchResultDto>()

        results += searchConversations(needle)
        results += searchMessages(ftsQuery, needle)
        results += searchAgents(needle)
        results += searchSkills(workspaceId, ftsQuery, needle)
        results += searchSessions(needle)
        results += searchWorktrees(needle)
        results += searchActivity(needle)
        results += searchMentalThinking(workspaceId, localUserId, needle)
        results += searchCheckpoints(needle)

        // Hits without a timestamp count as epoch 0 and sink below every dated hit.
        // sortedByDescending is stable, so equal timestamps keep the helper order above; for
        // example, session hits, which never carry a timestamp, trail all dated hits.
        return results
            .sortedByDescending { it.timestamp?.toEpochMilliseconds() ?: 0L }
            .take(limit)
    }

    private fun searchConversations(needle: String): List<SearchResultDto> {
        // Matching is left to the repository through its query argument, and archived
        // conversations are excluded; the preview subtitle is cut to 120 characters.
        return conversationRepository.listConversations("user-local", includeArchived = false, query = needle)
            .map { conv ->
                SearchResultDto(
                    type = SearchEntityType.CONVERSATION,
                    id = conv.id,
                    title = conv.title,
                    subtitle = conv.lastMessagePreview?.take(120) ?: "",
                    scope = "conversations",
                    timestamp = conv.lastActivityAt,
                    href = "/conversations/${conv.id}",
                )
            }
    }

    private fun searchMessages(ftsQuery: String, needle: String): List<SearchResultDto> {
        // Any exception from the full-text call switches to searchMessagesLike with the
        // untransformed needle; both paths ask for at most 25 messages.
        val messages = try {
            conversationRepository.searchMessages(ftsQuery, limit = 25)
        } catch (_: Exception) {
            conversationRepository.searchMessagesLike(needle, limit = 25)
        }
        // Scope and href both carry the conversation id, and the href also names the message, so a
        // hit can open its conversation at that message.
        return messages.map { msg ->
            SearchResultDto(
                type = SearchEntityType.MESSAGE,
                id = msg.id,
                title = msg.authorName,
                subtitle = msg.body.take(160),
                scope = "messages:${msg.conversationId}",
                timestamp = msg.createdAt,
                href = "/conversations/${msg.conversationId}?message=${msg.id}",
            )
        }
    }

    private fun searchAgents(needle: String): List<SearchResultDto> {
        // Lowercasing both sides gives case-insensitive substring matching; a hit on the name, the
        // role or the persona text is enough.
        val lowerNeedle = needle.lowercase()
        // Loads every agent definition and filters in memory, so the cost grows with the number of
        // agents.
        return agentDefinitionRepository.list()
            .filter { agent ->
                agent.name.lowercase().contains(lowerNeedle) ||
                    agent.persona.role.lowercase().contains(lowerNeedle) ||
                    agent.persona.persona.lowercase().contains(lowerNeedle)
            }
            .map { agent ->
                SearchResultDto(
                    type = SearchEntityType.AGENT,
                    id = agent.id,
                    title = agent.name,
                    subtitle = "${agent.persona.role} - ${agent.persona.persona}",
                    scope = "agents",
                    timestamp = agent.updatedAt,
                    href = "/agents/${agent.id}",
                )
            }
    }

    private fun searchSkills(workspaceId: String, ftsQuery: String, needle: String): List<SearchResultDto> {
        // Same fallback pattern as for messages, except that the retry passes the raw needle to
        // the same search method.
        val skills = try {
            skillRepository.search(workspaceId, ftsQuery)
        } catch (_: Exception) {
            skillRepository.search(workspaceId, needle)
        }
        return skills.map { skill ->
            SearchResultDto(
                type = SearchEntityType.SKILL,
                id = skill.id,
                title = skill.name,
                subtitle = skill.purpose,
                scope = "skills",
                timestamp = skill.updatedAt,
                href = "/skills/${skill.id}",
            )
        }
    }

    private fun searchSessions(needle: String): List<SearchResultDto> {
        // Objective and branch are nullable, and comparing with true makes a null field count as
        // no match; the id is always checked. With no objective, the title becomes "Session " plus
        // the first 8 characters of the id.
        val lowerNeedle = needle.lowercase()
        return sessionRepository.list()
            .filter { session ->
                session.objective?.lowercase()?.contains(lowerNeedle) == true ||
                    session.branch?.lowercase()?.contains(lowerNeedle) == true ||
                    session.id.lowercase().contains(lowerNeedle)
            }
            .map { session: SessionSummaryDto ->
                SearchResultDto(
                    type = SearchEntityType.SESSION,
                    id = session.id,
                    title = session.objective ?: "Session ${session.id.take(8)}",
                    subtitle = "branch=${session.branch ?: "-"}, status=${session.status}",
                    scope = "sessions",
                    timestamp = null,
                    href = "/sessions/${session.id}",
                )
            }
    }

    private fun searchWorktrees(needle: String): List<SearchResultDto> {
        val lowerNeedle = needle.lowercase()
        // A worktree hit links to its owning session's page, not to a page of its own.
        return worktreeRepository.list()
            .filter { worktree ->
                worktree.branch.lowercase().contains(lowerNeedle) ||
                    worktree.canonicalPath.lowercase().contains(lowerNeedle) ||
                    worktree.id.lowercase().contains(lowerNeedle)
            }
            .map { worktree: WorktreeDto ->
                SearchResultDto(
                    type = SearchEntityType.WORKTREE,
                    id = worktree.id,
                    title = worktree.branch,
                    subtitle = worktree.canonicalPath,
                    scope = "worktrees",
                    timestamp = worktree.updatedAt,
                    href = "/sessions/${worktree.sessionId}",
                )
            }
    }

    private fun searchActivity(needle: String): List<SearchResultDto> {
        val lowerNeedle = needle.lowercase()
        // Only the items returned by actionableActivity with a limit of 200 are filtered, so a
        // match outside that batch is not found.
        return orchestrationRepository.actionableActivity(limit = 200)
            .filter { activity ->
                activity.summary.lowercase().contains(lowerNeedle) ||
                    activity.detail?.lowercase()?.contains(lowerNeedle) == true
            }
            .map { activity: ActivityItemDto ->
                SearchResultDto(
                    type = SearchEntityType.ACTIVITY,
                    id = activity.id,
                    title = activity.summary,
                    subtitle = activity.detail ?: "",
                    scope = "activity:${activity.conversationId}",
                    timestamp = activity.occurredAt,
                    href = "/conversations/${activity.conversationId}?activity=${activity.id}",
                )
            }
    }

    private fun searchMentalThinking(workspaceId: String, localUserId: String, needle: String): List<SearchResultDto> {
        // Collects up to 200 records for this workspace and up to 200 with no workspace.
        // distinctBy keeps the first copy of each id, which is the workspace copy if a record
        // appears in both lists.
        val records = buildList {
            // Workspace-specific records
            addAll(mentalThinkingRecordRepository.listByWorkspace(workspaceId, limit = 200))
            // Also workspace-null (shared memory across workspaces)
            addAll(mentalThinkingRecordRepository.listByWorkspace(null, limit = 200))
        }.distinctBy { it.id }

        val lowerNeedle = needle.lowercase()
        // A record without a workspace passes only when localUserId owns it, while every record
        // with a workspace passes whatever its owner. For example, a shared record owned by
        // another user is dropped, but a record in this workspace owned by anyone is kept. Whether
        // workspaceId is null then decides both the result type and the scope.
        return records
            .filter { record: MentalThinkingRecordDto ->
                record.owner == localUserId || record.workspaceId != null
            }
            .filter { record ->
            record.title.lowercase().contains(lowerNeedle) ||
                record.summary.lowercase().contains(lowerNeedle) ||
                record.body.lowercase().contains(lowerNeedle) ||
                record.tags.any { it.lowercase().contains(lowerNeedle) }
        }.map { record: MentalThinkingRecordDto ->
            SearchResultDto(
                type = if (record.workspaceId == null) SearchEntityType.SHARED_MEMORY else SearchEntityType.MENTAL_THINKING,
                id = record.id,
                title = record.title,
                subtitle = record.summary.take(160),
                scope = if (record.workspaceId == null) "shared-memory" else "mental-thinking",
                timestamp = record.updatedAt,
                href = "/memory/${record.id}",
            )
        }
    }

    private fun searchCheckpoints(needle: String): List<SearchResultDto> {
        val lowerNeedle = needle.lowercase()
        // Search across all sessions - get all checkpoints for all sessions
        val allSessions = sessionRepository.list()
        val allCheckpoints = mutableListOf<CommitCheckpointDto>()

        // Makes one listForSession call per session returned by list(), so the number of
        // repository calls grows with the number of sessions.
        for (session in allSessions) {
            val sessionCheckpoints = commitCheckpointRepository.listForSession(session.id)
            allCheckpoints += sessionCheckpoints
        }

        // Branch and commit sha are nullable, and a null field counts as no match. The title uses
        // the first 8 characters of the sha, or of the checkpoint id when there is no sha.
        return allCheckpoints
            .filter { checkpoint: CommitCheckpointDto ->
                checkpoint.branch?.lowercase()?.contains(lowerNeedle) == true ||
                    checkpoint.commitSha?.lowercase()?.contains(lowerNeedle) == true ||
                    checkpoint.checkpointReason.lowercase().contains(lowerNeedle) ||
                    checkpoint.id.lowercase().contains(lowerNeedle)
            }
            .map { checkpoint: CommitCheckpointDto ->
                SearchResultDto(
                    type = SearchEntityType.CHECKPOINT,
                    id = checkpoint.id,
                    title = "checkpoint ${checkpoint.commitSha?.take(8) ?: checkpoint.id.take(8)}",
                    subtitle = "${checkpoint.branch ?: "-"}: ${checkpoint.checkpointReason}",
                    scope = "checkpoints:${checkpoint.sessionId}",
                    timestamp = checkpoint.createdAt,
                    href = "/sessions/${checkpoint.sessionId}?checkpoint=${checkpoint.id}",
                )
            }
    }

    /**
     * Removes every double quote, splits on runs of whitespace and wraps each token in quotes,
     * then joins them with single spaces. For example, foo  "bar baz becomes "foo" "bar" "baz".
     * The quotes are removed first so that they cannot unbalance the wrapping.
     */
    private fun toFtsQuery(raw: String): String {
        val cleaned = raw.trim().replace("\"", "")
        // Reached when the input held nothing but double quotes; the method then returns a single
        // pair of quote marks in place of any token.
        if (cleaned.isBlank()) return "\"\""
        return cleaned
            .split(Regex("\\s+"))
            .joinToString(" ") { token -> "\"$token\"" }
    }
}
