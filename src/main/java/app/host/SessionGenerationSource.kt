package app.host

import app.host.account.AccountAuthCoordinator

/** Supplies the coordinator's current application session generation. */
internal class SessionGenerationSource(private val coordinator: AccountAuthCoordinator) : () -> Long {
    /**
     * Read on every call, so a changed generation is seen at once.
     */
    override fun invoke(): Long = coordinator.currentApplicationSessionGeneration()
}
