/*
 * Lets a caller into financial executive chat only in the RUNTIME_PROOF environment, and only if
 * the chat service's current authorisation equals the supplied join; otherwise it throws a denial
 * with a reason code.
 */
package app.host.commercial

import app.host.conversation.ExecutiveChatAuthorityDeniedException
import app.host.conversation.ExecutiveChatService
import app.shared.contracts.http.ExecutiveChatJoinDto

class CustomerExecutiveFinancialAuthority(private val executiveChat: ExecutiveChatService) {
    suspend fun authorise(scope: CalderDevelopmentConversationService.Scope, join: ExecutiveChatJoinDto) {
        // Any other environment is refused before the chat service is called.
        if (scope.context.environment != "RUNTIME_PROOF") throw ExecutiveChatAuthorityDeniedException("SYNTHETIC_FINANCIAL_DEVELOPMENT_ONLY")
        val current = executiveChat.authoriseCurrentConversation(join.conversationId, scope.userId, scope.accountId, scope.context.tenantId)
        // Compared with equals, so any changed field in the join denies it.
        if (current != join) throw ExecutiveChatAuthorityDeniedException("EXECUTIVE_ADMISSION_CHANGED")
    }
}
