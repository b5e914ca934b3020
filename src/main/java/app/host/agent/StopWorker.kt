/*
 * Waits at most five seconds for the worker to finish, then returns either way.
 */
package app.host.agent

import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun stopWorker(worker: Job) {
    withTimeoutOrNull(5_000) { worker.join() }
}
