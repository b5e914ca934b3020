/*
 * Saves a user message to a conversation and then starts a response run for it: a quick-chat run
 * for QUICK_CHAT conversations and an agent run otherwise. The conversation is loaded first.
 * Archived conversations and a missing runtime for the mode are both rejected before anything is
 * stored. Only then is the message persisted, so any later start failure leaves a saved message
 * behind, and the returned error says so.
 */
package app.host.conversation

import app.host.agent.AgentResponseRuntime
import app.host.attachment.AttachmentService
import app.shared.contracts.http.ConversationMode
import app.shared.contracts.http.PostMessageRequest
import app.shared.contracts.http.PostMessageResponse
import java.security.MessageDigest

/**
 * The runtimes are nullable, and only the one matching the conversation's mode has to be present;
 * the attachment service may be absent entirely.
 */
class ConversationExecutionService(
    private val conversations: ConversationService,
    private val agents: AgentResponseRuntime?,
    private val attachments: AttachmentService?,
    private val quickChat: QuickChatResponseRuntime?,
) {
    fun postMessage(
        conversationId: String,
        request: PostMessageRequest,
    ): ServiceResult<PostMessageResponse> {
        val conversation =
            when (val result = conversations.getConversation(conversationId)) {
                is ServiceResult.Ok -> result.value
                is ServiceResult.Failure -> return result
            }
        val isQuickChat = conversation.mode == ConversationMode.QUICK_CHAT
        if (conversation.archived) {
            return ServiceResult.Failure(
                "STATE_CONFLICT",
                "Conversation is archived; reopen it to send messages",
            )
        }
        // This check runs before the message is saved, so an unconfigured mode never leaves an
        // orphan message without a run.
        if ((isQuickChat && quickChat == null) || (!isQuickChat && agents == null)) {
            return ServiceResult.Failure(
                "UNAVAILABLE",
                "Conversation execution is not configured",
            )
        }
        // The path id replaces whatever conversationId the request body carried, so storage and
        // the start call agree on the target.
        val stampedRequest = request.copy(conversationId = conversationId)
        val messageId =
            when (val result = conversations.postMessage(conversationId, stampedRequest, attachments)) {
                is ServiceResult.Ok -> result.value
                is ServiceResult.Failure -> return result
            }
        // Null means execution started. Otherwise it holds the failure, whose code is reused
        // below.
        val scopedFailure =
            if (isQuickChat) {
                // Derive the quick-chat start key from a hex SHA-256 of the request's idempotency key
                val requestFingerprint =
                    MessageDigest
                        .getInstance("SHA-256")
                        .digest(stampedRequest.idempotencyKey.toByteArray(Charsets.UTF_8))
                        .joinToString("") { byte -> "%02x".format(byte) }
                // Hashing is deterministic, so a retried request with the same idempotency key
                // always yields the same quick-response start key.
                val idempotencyKey = "quick-response-$requestFingerprint"
                when (val response = checkNotNull(quickChat).start(conversationId, messageId, idempotencyKey)) {
                    is ServiceResult.Ok -> null
                    is ServiceResult.Failure -> response
                }
            } else {
                // Both Started and AlreadyStarted count as success, so a repeated start key is not
                // an error. AccessDenied keeps the runtime's own code, while NotFound and Rejected
                // map to fixed codes.
                when (
                    val response =
                        checkNotNull(agents).startForMessage(
                            conversationId = conversationId,
                            triggerMessageId = messageId,
                            mentionedAgentIds = stampedRequest.mentions,
                            assignedAgentId = stampedRequest.assignedAgentId,
                            idempotencyKey = "start-${stampedRequest.idempotencyKey}",
                        )
                ) {
                    is AgentResponseRuntime.StartResult.Started,
                    is AgentResponseRuntime.StartResult.AlreadyStarted,
                    -> null
                    is AgentResponseRuntime.StartResult.AccessDenied ->
                        ServiceResult.Failure(response.code, response.reason)
                    is AgentResponseRuntime.StartResult.NotFound ->
                        ServiceResult.Failure("NOT_FOUND", response.reason)
                    is AgentResponseRuntime.StartResult.Rejected ->
                        ServiceResult.Failure("STATE_CONFLICT", response.reason)
                }
            }
        return if (scopedFailure == null) {
            ServiceResult.Ok(PostMessageResponse(messageId))
        } else {
            // The start failure's code is kept unchanged, and only its message gets the
            // saved-but-not-started prefix.
            ServiceResult.Failure(
                scopedFailure.code,
                "Message was saved, but execution did not start: ${scopedFailure.message}",
            )
        }
    }
}
