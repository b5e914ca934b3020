/*
 * Exposes the account coordinator's application sign-in status as a no-argument suspending
 * function, for consumers that need only that status.
 */
package app.host

import app.host.account.AccountAuthCoordinator
import app.host.account.AccountAuthStatus

private class ApplicationStatusRef(private val coordinator: AccountAuthCoordinator) : suspend () -> AccountAuthStatus {
    override suspend fun invoke(): AccountAuthStatus = coordinator.applicationStatus()
}
