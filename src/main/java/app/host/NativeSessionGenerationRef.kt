/*
 * Reads the coordinator's current application session generation through a no-argument function.
 */
package app.host

import app.host.account.AccountAuthCoordinator

private class NativeSessionGenerationRef(private val coordinator: AccountAuthCoordinator) : () -> Long {
    override fun invoke(): Long = coordinator.currentApplicationSessionGeneration()
}
