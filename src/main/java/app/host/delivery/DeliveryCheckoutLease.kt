package app.host.delivery

import java.util.concurrent.atomic.AtomicBoolean

class DeliveryCheckoutLease internal constructor(
    val repository: String,
    val waiterId: String,
    val sequence: Long,
    val nonce: String,
    private val closeAction: () -> Unit,
) : AutoCloseable {
    private val closed = AtomicBoolean(false)

    // Accepts the exact repository, or the main repository when this lease is for one of its canonical repositories.
    fun requireHeld(repository: String) {
        // A closed lease always fails this check with IllegalStateException, even when the
        // repository matches.
        check(
            (this.repository == repository || repository == "ColterHQ/colter" && this.repository in COLTER_CANONICAL_REPOSITORIES) && !closed.get(),
        ) { "Exact live canonical checkout lease required" }
    }

    override fun close() {
        // compareAndSet makes closeAction run at most once, even under repeated or concurrent
        // close calls.
        if (closed.compareAndSet(false, true)) closeAction()
    }
}
