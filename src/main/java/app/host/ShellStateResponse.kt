/*
 * Serializable snapshot of the host shell: readiness, session, version, approval and run counts,
 * and a remote summary.
 */
package app.host

import kotlinx.serialization.Serializable

@Serializable
data class ShellStateResponse(
    val ready: Boolean,
    val hostSessionId: String,
    val version: String,
    val openApprovals: Int,
    val activeRuns: Int,
    val pausedRuns: Int,
    val waitingForUserRuns: Int,
    val remote: ShellRemoteSummary,
)
