/*
 * Validates each request, reads through ConversationRepository and writes either through it or
 * with SQL on Database, answering with a ServiceResult that is Ok or a Failure carrying a code
 * such as VALIDATION, NOT_FOUND, CONFLICT, STATE_CONFLICT or UNAVAILABLE. Most operations begin
 * with getConversation, whose user-scoped lookup is the access check the later steps rely on. The
 * nullable collaborators each serve a single feature (model choice, customer inboxes,
 * attachments), and that feature answers UNAVAILABLE when its collaborator is missing. Posting
 * derives the message id from the idempotency key, appends under a sequence-number retry, links
 * attachments, then broadcasts MESSAGE_POSTED. Message history and the customer inbox page through
 * cursors that are ids of items already returned.
 */
package app.host.conversation

import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import app.host.persistence.ModelAssignmentRepository
import app.host.persistence.ModelAssignmentSetResult
import app.host.persistence.RemoteConversationRepository
import app.host.persistence.RemoteConversationScope
import app.host.provider.ModelRegistry
import app.host.provider.actionFingerprint
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventPayload
import app.shared.contracts.events.EventType
import app.shared.contracts.http.AgentSummaryDto
import app.shared.contracts.http.ConversationDetailDto
import app.shared.contracts.http.ConversationDto
import app.shared.contracts.http.ConversationMode
import app.shared.contracts.http.CreateConversationRequest
import app.shared.contracts.http.DeleteConversationRequest
import app.shared.contracts.http.MarkReadRequest
import app.shared.contracts.http.MessageDto
import app.shared.contracts.http.MessageKind
import app.shared.contracts.http.ModelAssignmentLevel
import app.shared.contracts.http.Page
import app.shared.contracts.http.PostMessageRequest
import app.shared.contracts.http.UpdateConversationRequest
import app.shared.contracts.http.UpdateQuickChatSettingsRequest
import app.shared.domain.MemberKind
import java.sql.SQLException
import java.util.UUID
import kotlinx.datetime.Clock

/**
 * The desktop user's conversations: listing, creation, settings, membership and posting human
 * messages. Every read and change is limited to conversations the user is a member of; others
 * answer NOT_FOUND as if they did not exist.
 */
class ConversationService(
    private val db: Database,
    private val conversations: ConversationRepository,
    private val broadcaster: RealtimeBroadcaster,
    private val registry: ModelRegistry? = null,
    private val assignments: ModelAssignmentRepository? = null,
    private val remoteScopes: RemoteConversationRepository? = null,
    private val userId: () -> String = { "user-local" },
    private val clock: Clock = Clock.System,
) {
    /** One page of a customer's inbox, with the order it was cut from so a smaller page can be re-cut. */
    class InboxSnapshot(val page: Page<ConversationDto>, private val orderedIds: List<String>) {
        /** The cursor that continues after [conversationId], or null when nothing follows it. */
        fun cursorAfter(conversationId: String): String? =
            conversationId.takeIf { orderedIds.indexOf(it) in 0 until orderedIds.lastIndex }
    }

    // No conversation can be pinned on this host, so a pinned-only listing is empty.
    fun listConversations(archived: Boolean, pinned: Boolean, query: String?): ServiceResult<List<ConversationDto>> {
        // Returns before the query is validated, so an over-long search text still succeeds when
        // pinned is set.
        if (pinned) return ServiceResult.Ok(emptyList())
        // Missing or whitespace-only text becomes null, which lists without a text filter.
        val text = query?.trim()?.takeIf { it.isNotEmpty() }
        if (text != null && text.length > MAX_QUERY) return ServiceResult.Failure("VALIDATION", "search text is too long")
        // The repository is called with includeArchived equal to archived, and the filter then
        // keeps only rows whose flag matches, so archived = true lists archived conversations
        // alone rather than all of them.
        return ServiceResult.Ok(conversations.listConversations(userId(), includeArchived = archived, query = text).filter { it.archived == archived })
    }

    /**
     * Creates the conversation, or returns the one this idempotency key created before. [onCreated]
     * runs inside the creating transaction, only for a new conversation.
     */
    fun createConversation(request: CreateConversationRequest, onCreated: (String) -> Unit = {}): ServiceResult<String> {
        // A key of 200 characters passes and 201 fails; blank also rejects keys made only of
        // whitespace.
        if (request.idempotencyKey.isBlank() || request.idempotencyKey.length > MAX_KEY) {
            return ServiceResult.Failure("VALIDATION", "idempotency key must contain 1 to 200 characters")
        }
        val title = request.title.trim()
        if (title.length > MAX_TITLE) return ServiceResult.Failure("VALIDATION", "title is too long")
        // Duplicate agent ids collapse before the existence check, so [a, a, b] adds a and b once
        // each.
        val agentIds = request.agentIds.distinct()
        // Every agent is checked before anything is written, and only the first missing one is
        // named.
        agentIds.firstOrNull { !conversations.agentExists(it) }?.let { return ServiceResult.Failure("NOT_FOUND", "agent not found: $it") }
        val defaultTitle = if (request.mode == ConversationMode.QUICK_CHAT) "Quick Chat" else "New conversation"
        // The key lookup precedes the insert inside the same transaction, so replay tells whether
        // this call is the one creating the row, and only then does onCreated run, within that
        // transaction.
        val id = conversations.transaction {
            val replay = conversations.hasIdempotencyKey(request.idempotencyKey)
            val id = conversations.createConversation(
                idempotencyKey = request.idempotencyKey,
                type = request.type,
                title = title.ifEmpty { defaultTitle },
                agentIds = agentIds,
                userId = userId(),
                mode = request.mode,
            )
            if (!replay) onCreated(id)
            id
        }
        return ServiceResult.Ok(id)
    }

    // The repository is queried with userId(), and a null answer, whether the conversation is
    // absent or belongs to someone else, becomes NOT_FOUND.
    fun getConversation(id: String): ServiceResult<ConversationDetailDto> =
        conversations.getConversation(id, userId())?.let { ServiceResult.Ok(it) } ?: notFound()

    fun updateConversation(id: String, request: UpdateConversationRequest): ServiceResult<Unit> {
        // The access check comes first, so a non-member gets NOT_FOUND even when the title is
        // invalid.
        getConversation(id).failure()?.let { return it }
        val title = request.title?.trim()
        // Unlike creation, an explicit title that trims to empty is refused rather than replaced
        // by a default.
        if (title != null && (title.isEmpty() || title.length > MAX_TITLE)) {
            return ServiceResult.Failure("VALIDATION", "title must contain 1 to 200 characters")
        }
        // A request with neither field leaves the row, including updated_at, untouched.
        if (title == null && request.archived == null) return ServiceResult.Ok(Unit)
        // COALESCE keeps any column whose argument is null; archived is stored as 1 or 0 and
        // updated_at as the clock's ISO-8601 text.
        db.execute(
            "UPDATE conversation SET title = COALESCE(?, title), archived = COALESCE(?, archived), updated_at = ? WHERE id = ?",
            listOf(title, request.archived?.let { if (it) 1 else 0 }, clock.now().toString(), id),
        )
        return ServiceResult.Ok(Unit)
    }

    /** Removes the conversation with its messages, members, executive admission and model choice. */
    fun deleteConversation(id: String, request: DeleteConversationRequest): ServiceResult<Unit> {
        // The key is validated like the other writes, before the membership check.
        if (request.idempotencyKey.isBlank() || request.idempotencyKey.length > MAX_KEY) {
            return ServiceResult.Failure("VALIDATION", "idempotency key must contain 1 to 200 characters")
        }
        getConversation(id).failure()?.let { return it }
        // All six deletes run on one connection inside db.transaction, dependent rows first and
        // the conversation row last, each binding the id as its single parameter.
        db.transaction { c ->
            listOf(
                "DELETE FROM message_fts WHERE conversation_id = ?",
                "DELETE FROM message WHERE conversation_id = ?",
                "DELETE FROM conversation_member WHERE conversation_id = ?",
                "DELETE FROM executive_chat_join WHERE conversation_id = ?",
                "DELETE FROM model_assignment WHERE conversation_id = ?",
                "DELETE FROM conversation WHERE id = ?",
            ).forEach { sql -> c.prepareStatement(sql).use { it.setString(1, id); it.executeUpdate() } }
        }
        return ServiceResult.Ok(Unit)
    }

    /** Chooses the Quick Chat's model (stored as its conversation-level assignment); null returns to the default. */
    fun updateQuickChatSettings(id: String, request: UpdateQuickChatSettingsRequest): ServiceResult<UpdateQuickChatSettingsRequest> {
        val conversation = when (val found = getConversation(id)) {
            is ServiceResult.Ok -> found.value
            is ServiceResult.Failure -> return found
        }
        // Model choice applies only to Quick Chat conversations; any other conversation answers
        // STATE_CONFLICT, even when clearing.
        if (conversation.mode != ConversationMode.QUICK_CHAT) return ServiceResult.Failure("STATE_CONFLICT", "conversation is not a Quick Chat")
        // A blank or whitespace-only model id is treated the same as null.
        val modelId = request.modelId?.trim()?.takeIf { it.isNotEmpty() }
        if (modelId == null) {
            // Clearing needs neither the registry nor the assignment store, and it succeeds
            // whether or not an assignment existed.
            db.execute("DELETE FROM model_assignment WHERE level = ? AND conversation_id = ?", listOf(ModelAssignmentLevel.CONVERSATION.name, id))
            return ServiceResult.Ok(UpdateQuickChatSettingsRequest(null))
        }
        // Both collaborators are needed only for setting a model, after the clear path has
        // returned.
        val models = registry ?: return ServiceResult.Failure("UNAVAILABLE", "model selection is not configured")
        val store = assignments ?: return ServiceResult.Failure("UNAVAILABLE", "model selection is not configured")
        // A fresh random key on each call makes every request a new set, so repeating the same
        // choice is never treated as a replay by the store.
        return when (
            val set = store.set(
                idempotencyKey = "quick-chat-model-${UUID.randomUUID()}",
                level = ModelAssignmentLevel.CONVERSATION,
                modelId = modelId,
                agentDefinitionId = null,
                conversationId = id,
                lookup = models::find,
            )
        ) {
            is ModelAssignmentSetResult.Ok -> ServiceResult.Ok(UpdateQuickChatSettingsRequest(set.assignment.modelId))
            is ModelAssignmentSetResult.UnknownModel -> ServiceResult.Failure("VALIDATION", "model is not registered: ${set.modelId}")
            is ModelAssignmentSetResult.UnavailableModel -> ServiceResult.Failure("UNAVAILABLE", set.reason)
            // Each store outcome maps to a code: an unknown model to VALIDATION, an unavailable
            // one to UNAVAILABLE with the store's reason, a key clash to CONFLICT.
            ModelAssignmentSetResult.IdempotencyConflict -> ServiceResult.Failure("CONFLICT", "model selection was changed concurrently")
        }
    }

    fun listMessages(id: String): ServiceResult<List<MessageDto>> {
        getConversation(id).failure()?.let { return it }
        // Returns at most MAX_MESSAGES (1000) with no cursor; listMessagePage serves longer
        // histories.
        return ServiceResult.Ok(conversations.listMessages(id, MAX_MESSAGES))
    }

    /**
     * Up to [limit] messages older than the [cursor] message (the newest ones when there is no
     * cursor), oldest first; the next cursor is the oldest message returned while older ones remain.
     */
    fun listMessagePage(conversationId: String, limit: Int, cursor: String?): ServiceResult<Page<MessageDto>> {
        // The limit is checked before access, so a bad limit answers VALIDATION even for a
        // conversation the user cannot see.
        if (limit !in 1..MAX_PAGE) return ServiceResult.Failure("VALIDATION", "limit must be between 1 and $MAX_PAGE")
        getConversation(conversationId).failure()?.let { return it }
        // One extra message is fetched so the page can tell whether older ones remain without a
        // second query.
        val window = if (cursor == null) {
            conversations.listMessages(conversationId, limit + 1)
        } else {
            // The cursor must name a message of this conversation; an unknown id or one from
            // another conversation is refused.
            if (conversations.messageById(cursor)?.conversationId != conversationId) {
                return ServiceResult.Failure("VALIDATION", "Invalid history cursor")
            }
            // Of all messages before the cursor, only the newest limit + 1 are kept.
            conversations.contextBefore(conversationId, cursor).takeLast(limit + 1)
        }
        val items = window.takeLast(limit)
        // With limit 2, window [m1, m2, m3] gives items [m2, m3] and nextCursor m2; a following
        // call with cursor m2 gets window [m1], items [m1] and no cursor.
        return ServiceResult.Ok(Page(items, nextCursor = if (window.size > limit) items.first().id else null))
    }

    /** The customer scope's unarchived conversations, most recent first, [limit] at a time after [cursor]. */
    fun listCustomerInboxPage(scope: RemoteConversationScope, limit: Int, cursor: String?): ServiceResult<InboxSnapshot> {
        if (limit !in 1..MAX_PAGE) return ServiceResult.Failure("VALIDATION", "limit must be between 1 and $MAX_PAGE")
        val scopes = remoteScopes ?: return ServiceResult.Failure("UNAVAILABLE", "customer conversations are not configured")
        // The whole unarchived list is loaded and filtered by scope on every call; page order is
        // the repository's order.
        val all = conversations.listConversations(userId(), includeArchived = false).filter { scopes.permits(it.id, scope) }
        val start = if (cursor == null) {
            0
        } else {
            // The cursor is the id of the last conversation already shown and paging resumes just
            // after it; an id absent from the scoped list, including one archived since, is
            // refused.
            all.indexOfFirst { it.id == cursor }.takeIf { it >= 0 }?.plus(1)
                ?: return ServiceResult.Failure("VALIDATION", "Invalid inbox cursor")
        }
        val items = all.drop(start).take(limit)
        // With [a, b, c, d, e] and limit 2, no cursor gives [a, b] and next b; cursor d gives [e],
        // and since 4 + 1 is not below 5, next is null.
        val next = if (start + items.size < all.size) items.lastOrNull()?.id else null
        // The full scoped id order travels with the page, so cursorAfter can name a cursor for any
        // id but the last, letting a caller cut the page shorter.
        return ServiceResult.Ok(InboxSnapshot(Page(items, next), all.map { it.id }))
    }

    /**
     * Stores the user's message and links its attachments. The message id is derived from the
     * idempotency key, so a retry returns the stored message instead of posting it twice.
     */
    fun postMessage(
        conversationId: String,
        request: PostMessageRequest,
        attachments: ConversationAttachmentStore? = null,
    ): ServiceResult<String> {
        if (request.idempotencyKey.isBlank() || request.idempotencyKey.length > MAX_KEY) {
            return ServiceResult.Failure("VALIDATION", "idempotency key must contain 1 to 200 characters")
        }
        // Emptiness and length are judged on the trimmed body, which is also what gets stored and
        // compared on replay.
        val body = request.body.trim()
        // A message may consist of attachments alone with an empty body.
        if (body.isEmpty() && request.attachmentIds.isEmpty()) return ServiceResult.Failure("VALIDATION", "message body is empty")
        if (body.length > MAX_BODY) return ServiceResult.Failure("VALIDATION", "message body is too long")
        val conversation = when (val found = getConversation(conversationId)) {
            is ServiceResult.Ok -> found.value
            is ServiceResult.Failure -> return found
        }
        // The id depends on conversation, user and key, so reusing a key in another conversation
        // yields a different message.
        val messageId = "msg-" + actionFingerprint(conversationId, userId(), request.idempotencyKey).take(32)
        // The replay check precedes the archived check, so retrying a message stored before
        // archiving still returns its id; only the trimmed body is compared, not the attachment
        // list.
        conversations.messageById(messageId)?.let { stored ->
            return if (stored.body == body) ServiceResult.Ok(messageId)
            else ServiceResult.Failure("CONFLICT", "idempotency key was already used for a different message")
        }
        if (conversation.archived) return ServiceResult.Failure("STATE_CONFLICT", "Conversation is archived; reopen it to send messages")
        val attachmentIds = request.attachmentIds.distinct()
        if (attachmentIds.isNotEmpty()) {
            val store = attachments ?: return ServiceResult.Failure("UNAVAILABLE", "attachments are not configured")
            // Each attachment must exist in this conversation and not yet belong to a message; the
            // first that fails is named, and nothing has been written at this point.
            attachmentIds.firstOrNull { id -> store.get(id, conversationId).let { it == null || it.messageId != null } }
                ?.let { return ServiceResult.Failure("VALIDATION", "attachment is not available to this message: $it") }
        }
        val message = MessageDto(
            id = messageId,
            conversationId = conversationId,
            authorId = userId(),
            authorKind = MemberKind.USER,
            authorName = "You",
            kind = MessageKind.HUMAN,
            body = body,
            createdAt = clock.now(),
        )
        appendWithNextSeq(message)
        // Links are made only after the message row exists, so a failed link throws with the
        // message already stored; checkNotNull cannot fail here because a non-empty list already
        // required the store.
        attachmentIds.forEach { id ->
            check(checkNotNull(attachments).linkToMessage(id, conversationId, messageId)) { "attachment $id could not be linked" }
        }
        // Only a newly stored message is broadcast, since replays return before this point.
        broadcaster.broadcast(EventEnvelope(EventType.MESSAGE_POSTED, clock.now(), EventPayload.MessagePosted(messageId, conversationId, userId())))
        return ServiceResult.Ok(messageId)
    }

    // No read position is stored on this host; the request is checked against the conversation only.
    fun markRead(request: MarkReadRequest): ServiceResult<Unit> {
        getConversation(request.conversationId).failure()?.let { return it }
        // Without a message id the conversation check alone decides; with one, the message must
        // also belong to this conversation.
        val messageId = request.messageId ?: return ServiceResult.Ok(Unit)
        return if (conversations.messageById(messageId)?.conversationId == request.conversationId) ServiceResult.Ok(Unit)
        else ServiceResult.Failure("NOT_FOUND", "message not found")
    }

    fun addMember(id: String, agentId: String): ServiceResult<Unit> {
        val conversation = when (val found = getConversation(id)) {
            is ServiceResult.Ok -> found.value
            is ServiceResult.Failure -> return found
        }
        // Agent existence is checked before the mode, so an unknown agent in a Quick Chat reports
        // NOT_FOUND rather than STATE_CONFLICT.
        if (!conversations.agentExists(agentId)) return ServiceResult.Failure("NOT_FOUND", "agent not found")
        if (conversation.mode == ConversationMode.QUICK_CHAT) return ServiceResult.Failure("STATE_CONFLICT", "Quick Chat conversations have no agents")
        // Adding an agent that is already a member succeeds without inserting a second row.
        if (conversation.members.any { it.kind == MemberKind.AGENT && it.refId == agentId }) return ServiceResult.Ok(Unit)
        db.execute(
            "INSERT INTO conversation_member(conversation_id, kind, ref_id, joined_at) VALUES(?,?,?,?)",
            listOf(id, MemberKind.AGENT.name, agentId, clock.now().toString()),
        )
        return ServiceResult.Ok(Unit)
    }

    fun removeMember(id: String, agentId: String): ServiceResult<Unit> {
        getConversation(id).failure()?.let { return it }
        val removed = db.execute(
            "DELETE FROM conversation_member WHERE conversation_id = ? AND kind = ? AND ref_id = ?",
            listOf(id, MemberKind.AGENT.name, agentId),
        )
        // The affected-row count from db.execute decides the answer: zero rows means the agent was
        // not a member.
        return if (removed > 0) ServiceResult.Ok(Unit) else ServiceResult.Failure("NOT_FOUND", "agent is not a member")
    }

    /** The enabled agents a conversation can include, by name. */
    fun listAgents(): ServiceResult<List<AgentSummaryDto>> =
        ServiceResult.Ok(
            db.queryList("SELECT id FROM agent_definition WHERE enabled = 1 ORDER BY name, id") { it.getString(1) }
                .mapNotNull { conversations.agentById(it) },
        )

    // Two writers can pick the same next sequence number; the unique (conversation, seq) key
    // refuses the second, which then takes the following number.
    private fun appendWithNextSeq(message: MessageDto) {
        // With SEQ_ATTEMPTS at 3 this loop makes two caught attempts, each reading nextSeq afresh.
        repeat(SEQ_ATTEMPTS - 1) {
            try {
                conversations.appendMessage(message, conversations.nextSeq(message.conversationId))
                return
            } catch (_: SQLException) {
                // If this very message is stored despite the failure, as when a concurrent request
                // with the same key won the race, the append is already done.
                if (conversations.messageById(message.id) != null) return
            }
        }
        // The last attempt is not caught, so a third failure propagates to the caller.
        conversations.appendMessage(message, conversations.nextSeq(message.conversationId))
    }

    private fun notFound() = ServiceResult.Failure("NOT_FOUND", "conversation not found")

    // Gives null for Ok, which lets callers write failure()?.let { return it }.
    private fun ServiceResult<*>.failure(): ServiceResult.Failure? = this as? ServiceResult.Failure

    private companion object {
        /**
         * The validation messages spell out 200 for the key and title limits rather than reading
         * these constants.
         */
        const val MAX_KEY = 200
        const val MAX_TITLE = 200
        const val MAX_QUERY = 200
        const val MAX_BODY = 100_000
        const val MAX_MESSAGES = 1000
        const val MAX_PAGE = 200
        /**
         * Total tries in appendWithNextSeq, the final uncaught one included.
         */
        const val SEQ_ATTEMPTS = 3
    }
}
