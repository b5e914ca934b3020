/*
 * Adapts the signed-in account's coordinator to ExecutiveChatAuthority by passing each call
 * straight through, unchanged: workspaces serve as the businesses, and authorisation goes to the
 * coordinator's executive-chat check.
 */
package app.host.conversation

import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountAuthCoordinator
import app.host.account.AccountTenant

/** [ExecutiveChatAuthority] answered by the signed-in account's control plane. */
class CustomerExecutiveChatAuthority(
    private val account: AccountAuthCoordinator,
) : ExecutiveChatAuthority {
    /**
     * Returns every workspace unfiltered; ExecutiveChatService narrows them to active businesses.
     */
    override suspend fun businesses(): AccountAuthControlPlaneResult<List<AccountTenant>> = account.workspaces()

    override suspend fun authorise(
        tenantId: String,
        scopes: List<String>,
        correlationId: String,
    ): AccountAuthControlPlaneResult<ExecutiveChatAuthority.Snapshot> =
        account.authoriseExecutiveChat(tenantId, scopes, correlationId)
}
