/*
 * Stores and reads desktop chat data through the shared Database: workspaces and users,
 * conversations with their user and agent members, and messages with a matching full-text row.
 * Every method borrows a connection with db.withConnection, and Database hands nested calls on one
 * thread the same connection, so helpers such as isMember and messageById called inside a
 * transaction see its uncommitted rows. Multi-step writes run in transaction, which joins an open
 * transaction instead of starting a second one. Message order comes from a per-conversation seq
 * that callers get from nextSeq and pass to appendMessage; message reads decode the stored JSON
 * and then take the body from its own column.
 */
package app.host.persistence

import app.shared.contracts.http.AgentSummaryDto
import app.shared.contracts.http.ConversationDetailDto
import app.shared.contracts.http.ConversationDto
import app.shared.contracts.http.ConversationMemberDto
import app.shared.contracts.http.ConversationMode
import app.shared.contracts.http.ConversationType
import app.shared.contracts.http.MessageDto
import app.shared.contracts.http.MessageKind
import app.shared.domain.MemberKind
import java.sql.Connection
import java.sql.ResultSet
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

/**
 * Desktop conversations, their members and messages. A message row keeps the full [MessageDto] as
 * JSON; body and seq are columns of their own because search and revisions read them.
 */
class ConversationRepository(private val db: Database) {
    /**
     * ignoreUnknownKeys lets stored JSON that carries keys MessageDto lacks still decode;
     * encodeDefaults writes every field, including those left at their default values.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** Joins an open transaction instead of nesting, so callers can group several calls into one unit. */
    fun <T> transaction(block: () -> T): T = db.withConnection { c ->
        if (c.autoCommit) db.transaction { block() } else block()
    }

    // ── Workspace and users ─────────────────────────────────────────────────

    fun ensureWorkspace(id: String, name: String, rootPath: String?) = db.withConnection { c ->
        c.prepareStatement("INSERT OR IGNORE INTO workspace(id, name, root_path, created_at) VALUES(?,?,?,?)").use { ps ->
            ps.setString(1, id); ps.setString(2, name); ps.setString(3, rootPath)
            // created_at is ISO-8601 text from Instant.toString, and workspaceId sorts on this
            // text to find the first workspace.
            ps.setString(4, Clock.System.now().toString()); ps.executeUpdate()
        }
    }

    /**
     * INSERT OR IGNORE skips a row that breaks a constraint instead of failing, so repeated calls
     * do not throw and do not change the stored display name.
     */
    fun ensureUser(userId: String, displayName: String) = db.withConnection { c ->
        c.prepareStatement("INSERT OR IGNORE INTO app_user(id, display_name, created_at) VALUES(?,?,?)").use { ps ->
            ps.setString(1, userId); ps.setString(2, displayName)
            ps.setString(3, Clock.System.now().toString()); ps.executeUpdate()
        }
    }

    /** The local workspace: the first one created. */
    fun workspaceId(): String = db.withConnection { c ->
        c.prepareStatement("SELECT id FROM workspace ORDER BY created_at, id LIMIT 1").use { ps ->
            ps.executeQuery().use { rs -> if (rs.next()) rs.getString(1) else error("no workspace has been created") }
        }
    }

    // ── Conversations ───────────────────────────────────────────────────────

    fun hasIdempotencyKey(idempotencyKey: String): Boolean = db.withConnection { c ->
        c.prepareStatement("SELECT 1 FROM conversation WHERE idempotency_key = ?").use { ps ->
            ps.setString(1, idempotencyKey)
            ps.executeQuery().use { it.next() }
        }
    }

    /**
     * Creates the conversation with the user and the agents as members. A repeated key returns the
     * conversation it created first.
     */
    fun createConversation(
        idempotencyKey: String,
        type: ConversationType,
        title: String,
        agentIds: List<String>,
        userId: String,
        mode: ConversationMode? = null,
    ): String = transaction {
        // The lookup and the insert share one connection and one transaction, so a key that is
        // already stored returns its conversation id before anything is written.
        db.withConnection { c ->
            existingForKey(c, idempotencyKey)?.let { return@withConnection it }
            // Ids take the form "conv-" followed by a random UUID, so they do not depend on the
            // idempotency key.
            val id = "conv-${UUID.randomUUID()}"
            // One timestamp serves as created, updated and last-activity time, and as every
            // member's joined_at.
            val now = Clock.System.now().toString()
            // The workspace comes from the same first-created query as workspaceId; when no
            // workspace exists, the subquery yields NULL.
            c.prepareStatement(
                "INSERT INTO conversation(id, workspace_id, owner_user_id, type, mode, title, archived, idempotency_key, created_at, updated_at, last_activity_at) " +
                    "VALUES(?, (SELECT id FROM workspace ORDER BY created_at, id LIMIT 1), ?, ?, ?, ?, 0, ?, ?, ?, ?)",
            ).use { ps ->
                ps.setString(1, id); ps.setString(2, userId); ps.setString(3, type.name); ps.setString(4, mode?.name)
                ps.setString(5, title); ps.setString(6, idempotencyKey)
                ps.setString(7, now); ps.setString(8, now); ps.setString(9, now)
                ps.executeUpdate()
            }
            // The creating user joins as a USER member, which listConversations and
            // getConversation rely on to show the conversation to that user.
            addMember(c, id, MemberKind.USER, userId, now)
            // distinct drops repeated agent ids before insertion, so ["a","a","b"] adds two agent
            // members.
            agentIds.distinct().forEach { addMember(c, id, MemberKind.AGENT, it, now) }
            id
        }
    }

    fun conversationExists(conversationId: String): Boolean = db.withConnection { c ->
        c.prepareStatement("SELECT 1 FROM conversation WHERE id = ?").use { ps ->
            ps.setString(1, conversationId)
            ps.executeQuery().use { it.next() }
        }
    }

    /**
     * Returns null when the id is unknown.
     */
    fun conversationWorkspaceId(conversationId: String): String? = db.withConnection { c ->
        c.prepareStatement("SELECT workspace_id FROM conversation WHERE id = ?").use { ps ->
            ps.setString(1, conversationId)
            ps.executeQuery().use { rs -> if (rs.next()) rs.getString(1) else null }
        }
    }

    /** The conversation with its members, or null when it does not exist or [userId] is not a member. */
    fun getConversation(conversationId: String, userId: String): ConversationDetailDto? = db.withConnection { c ->
        if (!isMember(conversationId, userId)) return@withConnection null
        // isMember above runs on this same connection, so a conversation the user cannot see never
        // reaches this query.
        c.prepareStatement("SELECT * FROM conversation WHERE id = ?").use { ps ->
            ps.setString(1, conversationId)
            // A missing row also yields null, matching the non-member case.
            ps.executeQuery().use { rs ->
                if (!rs.next()) return@use null
                // archived is stored as an integer and only 1 counts as true; mode and
                // last_activity_at may be NULL and map to null.
                ConversationDetailDto(
                    id = rs.getString("id"),
                    type = ConversationType.valueOf(rs.getString("type")),
                    mode = rs.getString("mode")?.let(ConversationMode::valueOf),
                    title = rs.getString("title"),
                    archived = rs.getInt("archived") == 1,
                    members = members(c, conversationId),
                    createdAt = Instant.parse(rs.getString("created_at")),
                    lastActivityAt = rs.getString("last_activity_at")?.let(Instant::parse),
                )
            }
        }
    }

    /** Conversations [userId] belongs to, most recently active first; [query] matches the title. */
    fun listConversations(userId: String, includeArchived: Boolean = true, query: String? = null): List<ConversationDto> =
        db.withConnection { c ->
            c.prepareStatement(
                "SELECT c.* FROM conversation c JOIN conversation_member m ON m.conversation_id = c.id " +
                    "WHERE m.kind = 'USER' AND m.ref_id = ? AND (? = 1 OR c.archived = 0) " +
                    "AND (? IS NULL OR c.title LIKE ? ESCAPE '\\') ORDER BY c.last_activity_at DESC, c.id",
            ).use { ps ->
                ps.setString(1, userId); ps.setInt(2, if (includeArchived) 1 else 0)
                // Backslashes are escaped first so the backslashes added for % and _ are not
                // doubled; for example "50%_off" becomes "%50\%\_off%". A null query leaves the
                // pattern null, and an empty one becomes "%%", which matches every title.
                val pattern = query?.let { "%" + it.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%" }
                // The pattern is bound twice: once for the IS NULL test that turns the filter off,
                // and once for the LIKE.
                ps.setString(3, pattern); ps.setString(4, pattern)
                // Rows are joined through USER members only, and ties on last_activity_at are
                // broken by id so the order is stable.
                ps.executeQuery().use { rs ->
                    buildList {
                        while (rs.next()) add(
                            ConversationDto(
                                id = rs.getString("id"),
                                type = ConversationType.valueOf(rs.getString("type")),
                                title = rs.getString("title"),
                                archived = rs.getInt("archived") == 1,
                                lastMessagePreview = rs.getString("last_message_preview"),
                                lastActivityAt = rs.getString("last_activity_at")?.let(Instant::parse),
                            ),
                        )
                    }
                }
            }
        }

    /**
     * The membership kind is not checked, so a ref id matches whether it belongs to a user or an
     * agent member.
     */
    fun isMember(conversationId: String, refId: String): Boolean = db.withConnection { c ->
        c.prepareStatement("SELECT 1 FROM conversation_member WHERE conversation_id = ? AND ref_id = ?").use { ps ->
            ps.setString(1, conversationId); ps.setString(2, refId)
            ps.executeQuery().use { it.next() }
        }
    }

    // ── Agents ──────────────────────────────────────────────────────────────

    fun agentExists(agentId: String): Boolean = db.withConnection { c ->
        c.prepareStatement("SELECT 1 FROM agent_definition WHERE id = ?").use { ps ->
            ps.setString(1, agentId)
            ps.executeQuery().use { it.next() }
        }
    }

    /**
     * The LEFT JOIN keeps an agent whose default model has no model_definition row; modelName is
     * then null.
     */
    fun agentById(agentId: String): AgentSummaryDto? = db.withConnection { c ->
        c.prepareStatement(
            "SELECT a.id, a.name, a.avatar_color, a.default_model_id, a.is_local, m.display_name AS model_name " +
                "FROM agent_definition a LEFT JOIN model_definition m ON m.id = a.default_model_id WHERE a.id = ?",
        ).use { ps ->
            ps.setString(1, agentId)
            ps.executeQuery().use { rs ->
                if (!rs.next()) null
                else AgentSummaryDto(
                    id = rs.getString("id"),
                    name = rs.getString("name"),
                    avatarColor = rs.getString("avatar_color"),
                    modelId = rs.getString("default_model_id"),
                    modelName = rs.getString("model_name"),
                    isLocal = rs.getInt("is_local") == 1,
                )
            }
        }
    }

    // ── Messages ────────────────────────────────────────────────────────────

    /** The sequence number of the newest message, 0 when there is none; it doubles as the conversation revision. */
    fun lastMessageSeq(conversationId: String): Long = db.withConnection { c ->
        c.prepareStatement("SELECT COALESCE(MAX(seq), 0) FROM message WHERE conversation_id = ?").use { ps ->
            ps.setString(1, conversationId)
            // COALESCE turns the MAX over no rows into 0, so an empty conversation reports
            // revision 0.
            ps.executeQuery().use { rs -> if (rs.next()) rs.getLong(1) else 0L }
        }
    }

    /**
     * Computed from the current maximum, so it is only a proposal: two callers reading at the same
     * moment get the same value, and appendMessage's seq uniqueness decides which insert lands.
     */
    fun nextSeq(conversationId: String): Long = lastMessageSeq(conversationId) + 1

    /**
     * Stores [message] at [seq] (unique per conversation, so two appends at one seq cannot both
     * land) and moves the conversation's activity forward. With [joined] the author is made a
     * member first when it is not one yet.
     */
    fun appendMessage(message: MessageDto, seq: Long, joined: Boolean = false) = transaction {
        // The member insert, message row, full-text row and conversation update commit or roll
        // back together.
        db.withConnection { c ->
            val at = message.createdAt.toString()
            // isMember reads on this transaction's connection, so it sees a member added earlier
            // in the same transaction.
            if (joined && !isMember(message.conversationId, message.authorId)) {
                // The new member's joined_at is the message's creation time, not the time of the
                // write.
                addMember(c, message.conversationId, message.authorKind, message.authorId, at)
            }
            c.prepareStatement(
                "INSERT INTO message(id, conversation_id, seq, author_id, author_kind, kind, body, created_at, message_json) VALUES(?,?,?,?,?,?,?,?,?)",
            ).use { ps ->
                ps.setString(1, message.id); ps.setString(2, message.conversationId); ps.setLong(3, seq)
                ps.setString(4, message.authorId); ps.setString(5, message.authorKind.name); ps.setString(6, message.kind.name)
                ps.setString(7, message.body); ps.setString(8, at)
                // The whole DTO is stored, while body and seq are also written as columns for
                // search and ordering.
                ps.setString(9, json.encodeToString(MessageDto.serializer(), message))
                ps.executeUpdate()
            }
            // The full-text row is kept in step by hand, and updateMessageBody rewrites it along
            // with the message.
            c.prepareStatement("INSERT INTO message_fts(message_id, conversation_id, body) VALUES(?,?,?)").use { ps ->
                ps.setString(1, message.id); ps.setString(2, message.conversationId); ps.setString(3, message.body)
                ps.executeUpdate()
            }
            // The preview is at most PREVIEW_CHARS characters of the body. last_activity_at takes
            // the message time, while updated_at takes the wall-clock time of this write.
            c.prepareStatement(
                "UPDATE conversation SET last_message_preview = ?, last_activity_at = ?, updated_at = ? WHERE id = ?",
            ).use { ps ->
                ps.setString(1, message.body.take(PREVIEW_CHARS)); ps.setString(2, at)
                ps.setString(3, Clock.System.now().toString()); ps.setString(4, message.conversationId)
                ps.executeUpdate()
            }
        }
    }

    /**
     * Returns the number of message rows changed, which is 0 for an unknown id; in that case
     * nothing is written.
     */
    fun updateMessageBody(messageId: String, body: String): Int = transaction {
        // messageById below runs through queryMessages on this same connection, inside the
        // transaction.
        db.withConnection { c ->
            val current = messageById(messageId) ?: return@withConnection 0
            val updated = c.prepareStatement("UPDATE message SET body = ?, message_json = ? WHERE id = ?").use { ps ->
                ps.setString(1, body)
                // The JSON copy is rewritten with the new body so both stored forms agree.
                ps.setString(2, json.encodeToString(MessageDto.serializer(), current.copy(body = body)))
                ps.setString(3, messageId)
                ps.executeUpdate()
            }
            // The full-text row is updated too; its count is not part of the result.
            c.prepareStatement("UPDATE message_fts SET body = ? WHERE message_id = ?").use { ps ->
                ps.setString(1, body); ps.setString(2, messageId); ps.executeUpdate()
            }
            updated
        }
    }

    /**
     * Returns null for an unknown id; the body comes from the column, not the JSON.
     */
    fun messageById(messageId: String): MessageDto? =
        queryMessages("SELECT body, message_json FROM message WHERE id = ?", listOf(messageId)).firstOrNull()

    /** Only messages of [conversationId] are returned, in conversation order. */
    fun messagesByIds(conversationId: String, messageIds: List<String>): List<MessageDto> {
        // An empty list returns at once, because an IN with no placeholders is not valid SQL.
        if (messageIds.isEmpty()) return emptyList()
        // One placeholder is made per id, so three ids give "?,?,?", bound after the conversation
        // id. A repeated id still matches its row only once, and ids from other conversations
        // match nothing.
        val marks = messageIds.joinToString(",") { "?" }
        return queryMessages(
            "SELECT body, message_json FROM message WHERE conversation_id = ? AND id IN ($marks) ORDER BY seq",
            listOf(conversationId) + messageIds,
        )
    }

    /** The newest [limit] messages, oldest first. */
    fun listMessages(conversationId: String, limit: Int): List<MessageDto> = queryMessages(
        "SELECT body, message_json FROM (SELECT seq, body, message_json FROM message WHERE conversation_id = ? ORDER BY seq DESC LIMIT ?) ORDER BY seq",
        listOf(conversationId, limit),
    )

    /** Messages stored before [messageId] in its conversation (the newest 512), oldest first. */
    fun contextBefore(conversationId: String, messageId: String): List<MessageDto> = queryMessages(
        "SELECT body, message_json FROM (SELECT seq, body, message_json FROM message WHERE conversation_id = ? " +
            "AND seq < (SELECT seq FROM message WHERE id = ? AND conversation_id = ?) ORDER BY seq DESC LIMIT 512) ORDER BY seq",
        listOf(conversationId, messageId, conversationId),
    )

    /**
     * Returns the newest message of that kind by that author by seq, or null when there is none.
     */
    fun latestMessage(conversationId: String, kind: MessageKind, authorId: String): MessageDto? = queryMessages(
        "SELECT body, message_json FROM message WHERE conversation_id = ? AND kind = ? AND author_id = ? ORDER BY seq DESC LIMIT 1",
        listOf(conversationId, kind.name, authorId),
    ).firstOrNull()

    /** Full-text search; [ftsQuery] is an FTS5 MATCH expression, so a malformed one throws. */
    fun searchMessages(ftsQuery: String, limit: Int): List<MessageDto> = queryMessages(
        "SELECT m.body, m.message_json FROM message_fts f JOIN message m ON m.id = f.message_id " +
            "WHERE message_fts MATCH ? ORDER BY m.created_at DESC LIMIT ?",
        listOf(ftsQuery, limit),
    )

    /**
     * Searches message bodies across all conversations for a plain substring, newest created
     * first, with no full-text syntax to get wrong.
     */
    fun searchMessagesLike(needle: String, limit: Int): List<MessageDto> {
        // The escaping is the same as in listConversations: backslash first, then % and _.
        val pattern = "%" + needle.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"
        return queryMessages(
            "SELECT body, message_json FROM message WHERE body LIKE ? ESCAPE '\\' ORDER BY created_at DESC LIMIT ?",
            listOf(pattern, limit),
        )
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private fun existingForKey(c: Connection, idempotencyKey: String): String? =
        c.prepareStatement("SELECT id FROM conversation WHERE idempotency_key = ?").use { ps ->
            ps.setString(1, idempotencyKey)
            // Runs on the caller's connection, so inside createConversation it reads within the
            // open transaction.
            ps.executeQuery().use { rs -> if (rs.next()) rs.getString(1) else null }
        }

    /**
     * INSERT OR IGNORE lets callers add members without checking first; a conflicting row is
     * skipped and the stored joined_at is kept.
     */
    private fun addMember(c: Connection, conversationId: String, kind: MemberKind, refId: String, at: String) {
        c.prepareStatement("INSERT OR IGNORE INTO conversation_member(conversation_id, kind, ref_id, joined_at) VALUES(?,?,?,?)").use { ps ->
            ps.setString(1, conversationId); ps.setString(2, kind.name); ps.setString(3, refId); ps.setString(4, at)
            ps.executeUpdate()
        }
    }

    /**
     * Members who joined at the same instant are ordered by ref_id; all members of a new
     * conversation share one timestamp, so the owner is not necessarily listed first.
     */
    private fun members(c: Connection, conversationId: String): List<ConversationMemberDto> =
        c.prepareStatement("SELECT kind, ref_id FROM conversation_member WHERE conversation_id = ? ORDER BY joined_at, ref_id").use { ps ->
            ps.setString(1, conversationId)
            ps.executeQuery().use { rs ->
                buildList { while (rs.next()) add(ConversationMemberDto(kind = MemberKind.valueOf(rs.getString(1)), refId = rs.getString(2))) }
            }
        }

    /**
     * Parameters are bound in order with setObject, so callers pass strings and the Int limits
     * directly.
     */
    private fun queryMessages(sql: String, params: List<Any>): List<MessageDto> = db.withConnection { c ->
        c.prepareStatement(sql).use { ps ->
            params.forEachIndexed { i, p -> ps.setObject(i + 1, p) }
            // Every query passed here must select columns named body and message_json, because
            // messageRow reads them by name.
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(messageRow(rs)) } }
        }
    }

    // The body column is authoritative: updateMessageBody rewrites it together with the JSON.
    private fun messageRow(rs: ResultSet): MessageDto =
        json.decodeFromString(MessageDto.serializer(), rs.getString("message_json")).copy(body = rs.getString("body"))

    private companion object {
        // The preview length is counted in UTF-16 chars by String.take, not in code points.
        const val PREVIEW_CHARS = 200
    }
}
