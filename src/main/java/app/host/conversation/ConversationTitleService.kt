package app.host.conversation

import app.host.persistence.ConversationRepository
import app.host.persistence.Database
import kotlinx.datetime.Clock

/**
 * Names a conversation after its first answered message: while the conversation still has its
 * default title, the opening of the user's message that got the first successful response
 * becomes the title. A title the user chose is never replaced.
 */
class ConversationTitleService(
    private val db: Database,
    private val conversations: ConversationRepository,
    private val userId: () -> String = { "user-local" },
    private val clock: Clock = Clock.System,
) {
    fun afterSuccessfulResponse(conversationId: String, triggerMessageId: String, responseMessageId: String) {
        val conversation = conversations.getConversation(conversationId, userId()) ?: return
        // Only the default titles are replaced, so a conversation the user renamed keeps its
        // title.
        if (conversation.title !in DEFAULT_TITLES) return
        // The response must exist and have a non-blank body.
        if (conversations.messageById(responseMessageId)?.body.isNullOrBlank()) return
        // The trigger message must belong to this conversation.
        val trigger = conversations.messageById(triggerMessageId)?.takeIf { it.conversationId == conversationId } ?: return
        val title = titleFrom(trigger.body) ?: return
        // The default title is part of the condition, so a rename that raced this update wins.
        db.execute(
            "UPDATE conversation SET title = ?, updated_at = ? WHERE id = ? AND title = ?",
            listOf(title, clock.now().toString(), conversationId, conversation.title),
        )
    }

    // The first line with whitespace collapsed, cut at a word boundary within the limit.
    private fun titleFrom(body: String): String? {
        val line = body.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }
            ?.replace(Regex("\\s+"), " ") ?: return null
        // At most MAX_TITLE (60) characters are returned as is.
        if (line.length <= MAX_TITLE) return line
        // The cut goes back to the last space within the first 60 characters. With no space there,
        // substringBeforeLast returns all 60, giving a hard cut. The ellipsis makes the result up
        // to 61 characters.
        val cut = line.take(MAX_TITLE).substringBeforeLast(' ').ifBlank { line.take(MAX_TITLE) }
        return "$cut…"
    }

    private companion object {
        const val MAX_TITLE = 60
        val DEFAULT_TITLES = setOf("New conversation", "Quick Chat")
    }
}
