package app.host

import app.host.agent.AgentResponseRuntime
import app.host.conversation.QuickChatResponseRuntime
import app.host.remote.RemoteRuntime
import app.host.session.ApprovalService
import io.ktor.server.response.respond
import io.ktor.server.routing.Routing
import io.ktor.server.routing.get

/**
 * Phone browser shell manifest: a single aggregate counter snapshot the
 * sidebar polls to render its "running" dot and badge counts.
 *
 * Read-only. Failures from any one source degrade to zero rather
 * than failing the whole response, so the sidebar keeps rendering even
 * if (say) the remote runtime is currently unavailable.
 */
internal fun Routing.shellStateRoutes(
    approvalService: ApprovalService,
    agentRuntime: AgentResponseRuntime,
    remoteRuntime: RemoteRuntime,
    quickChatRuntime: QuickChatResponseRuntime? = null,
) {
    get("/api/shell/state") {
        // Only the count is sent; if listing throws, the badge shows zero rather than an error.
        val openApprovals = runCatching { approvalService.listOpen().size }.getOrDefault(0)
        // Sum the agent and quick-chat counters so the sidebar dot
        // reflects every in-flight run regardless of surface.
        val agentRuns = runCatching { agentRuntime.activeRunCountForShell() }.getOrDefault(0)
        // Unlike the other sources, this call is not wrapped in runCatching, so a throw here fails
        // the whole response instead of degrading to zero. A null runtime counts as zero runs.
        val quickChatRuns = quickChatRuntime?.activeRunCount() ?: 0
        val activeRuns = agentRuns + quickChatRuns
        // Paused and waiting counts are kept separate from activeRuns, so a paused run is not
        // added to the running dot.
        val paused = runCatching { agentRuntime.pausedRunCountForShell() }.getOrDefault(0)
        val waiting = runCatching { agentRuntime.waitingForUserRunCountForShell() }.getOrDefault(0)
        // A failed status read yields null, and every field derived from it falls back to
        // disabled, no endpoint or zero below.
        val remoteStatus = runCatching { remoteRuntime.status() }.getOrNull()
        val remote = ShellRemoteSummary(
            enabled = remoteStatus?.enabled == true,
            relayEndpoint = remoteStatus?.relayEndpoint,
            trustedDevices = remoteStatus?.trustedDevices?.size ?: 0,
            activeSessions = remoteStatus?.activeSessions ?: 0,
            pendingHandshakes = runCatching { remoteRuntime.pendingHandshakeCount() }.getOrDefault(0),
        )

        // Version and readiness are read on every poll, so each snapshot reflects the current host
        // state.
        call.respond(
            ShellStateResponse(
                ready = HostRuntime.isReady(),
                hostSessionId = HostRuntime.sessionId,
                version = ColterVersion.VERSION,
                openApprovals = openApprovals,
                activeRuns = activeRuns,
                pausedRuns = paused,
                waitingForUserRuns = waiting,
                remote = remote,
            ),
        )
    }
}
