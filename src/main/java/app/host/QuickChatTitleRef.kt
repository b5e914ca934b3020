/*
 * Passes the conversation, scope and model ids, in order, to the title service's
 * after-successful-response hook, as a three-string function.
 */
package app.host

import app.host.conversation.ConversationTitleService

internal class QuickChatTitleRef(private val service: ConversationTitleService) : (String, String, String) -> Unit {
    override fun invoke(conversationId: String, scopeId: String, modelId: String) {
        service.afterSuccessfulResponse(conversationId, scopeId, modelId)
    }
}
