package app.host.agent

import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull

/** Waits for every child of this job to finish, giving up after [timeoutMillis]. */
internal suspend fun Job.shutdownAndJoin(timeoutMillis: Long) {
    // Snapshots the children first; on timeout it returns quietly without cancelling anything, and
    // children started later are not awaited.
    withTimeoutOrNull(timeoutMillis) { children.toList().forEach { it.join() } }
}
