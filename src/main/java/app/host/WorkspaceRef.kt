/*
 * Fetches one account tenant by workspace id from the account coordinator. The control plane
 * result is returned unchanged through a suspending function.
 */
package app.host

import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountAuthCoordinator
import app.host.account.AccountTenant

internal class WorkspaceRef(private val coordinator: AccountAuthCoordinator) : suspend (String) -> AccountAuthControlPlaneResult<AccountTenant> {
    override suspend fun invoke(workspaceId: String): AccountAuthControlPlaneResult<AccountTenant> = coordinator.workspace(workspaceId)
}
