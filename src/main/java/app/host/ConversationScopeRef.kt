/*
 * Looks up a conversation's remote scope in the remote conversation repository. The repository's
 * nullable result is returned unchanged through a one-argument function.
 */
package app.host

import app.host.persistence.RemoteConversationRepository
import app.host.persistence.RemoteConversationScope

private class ConversationScopeRef(private val repository: RemoteConversationRepository) : (String) -> RemoteConversationScope? {
    override fun invoke(conversationId: String): RemoteConversationScope? = repository.scope(conversationId)
}
