/*
 * Wraps the account coordinator's profile call as a suspending function value, so a consumer
 * depends only on a function type and not on the coordinator.
 */
package app.host

import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountAuthCoordinator
import app.host.account.AccountProfile

internal class AccountProfileRef(private val coordinator: AccountAuthCoordinator) : suspend () -> AccountAuthControlPlaneResult<AccountProfile> {
    override suspend fun invoke(): AccountAuthControlPlaneResult<AccountProfile> = coordinator.profile()
}
