package app.host

import app.host.conversation.QuickChatResponseRuntime
import kotlinx.coroutines.CoroutineScope

/** Stops the quick chat runtime, if there is one, and waits for it to finish. */
internal class QuickChatShutdownAction(private val quickChatRuntime: QuickChatResponseRuntime?) {
    /**
     * A null runtime makes this a no-op; otherwise it suspends until the runtime has joined.
     */
    suspend operator fun CoroutineScope.invoke() {
        quickChatRuntime?.shutdownAndJoin()
    }
}
