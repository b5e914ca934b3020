/*
 * Lists the kinds of entity a heartbeat can report on.
 */
package app.shared.contracts.http

import kotlinx.serialization.Serializable

@Serializable
enum class HeartbeatKindDto { SESSION, AGENT_RUN, WORKTREE, SCOPE_CLAIM }
