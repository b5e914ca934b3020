/*
 * Bridges AttachmentService to the ConversationAttachmentStore interface, so callers can hand the
 * service straight to ConversationService.postMessage.
 */
@file:JvmName("ConversationExecutionServiceKt")

package app.host.conversation

import app.host.attachment.AttachmentService
import app.shared.contracts.http.AttachmentDto
import app.shared.contracts.http.PostMessageRequest

/**
 * A null attachment service becomes a null store rather than an error.
 */
fun ConversationService.postMessage(
    conversationId: String,
    req: PostMessageRequest,
    attachmentService: AttachmentService?,
): ServiceResult<String> = postMessage(conversationId, req, attachmentService?.asConversationAttachmentStore())

/**
 * Each call builds a fresh wrapper. The labelled this targets the service, because an unqualified
 * call would resolve to the anonymous object's own method and recurse.
 */
fun AttachmentService.asConversationAttachmentStore(): ConversationAttachmentStore = object : ConversationAttachmentStore {
    override fun get(id: String, conversationId: String): AttachmentDto? = this@asConversationAttachmentStore.get(id, conversationId)

    override fun linkToMessage(id: String, conversationId: String, messageId: String): Boolean = this@asConversationAttachmentStore.linkToMessage(id, conversationId, messageId)
}
