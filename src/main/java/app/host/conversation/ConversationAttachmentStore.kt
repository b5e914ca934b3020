package app.host.conversation

import app.shared.contracts.http.AttachmentDto

/** The attachment operations a posted message needs, scoped to one conversation. */
interface ConversationAttachmentStore {
    /**
     * Null means no attachment with this id in the given conversation.
     */
    fun get(id: String, conversationId: String): AttachmentDto?

    fun linkToMessage(id: String, conversationId: String, messageId: String): Boolean
}
