/*
 * Reports whether a given application session generation is still current, by delegating to the
 * account coordinator.
 */
package app.host

import app.host.account.AccountAuthCoordinator

internal class DesktopSessionCurrentRef(private val coordinator: AccountAuthCoordinator) : (Long) -> Boolean {
    override fun invoke(generation: Long): Boolean = coordinator.isApplicationSessionCurrent(generation)
}
