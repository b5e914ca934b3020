package app.host.executive

import app.shared.domain.ExecutiveStatus

/**
 * Which lifecycle statuses count as coordination-ready, and which may be moved to OBSERVING by
 * startup. Every other status (paused, blocked, stopped, completed, failed) needs a human.
 */
object ExecutiveCoordinationLifecyclePolicy {
    val readyStatuses: Set<ExecutiveStatus> = setOf(ExecutiveStatus.OBSERVING)

    /**
     * Startup may move only these to OBSERVING; OBSERVING itself is already ready and needs no
     * transition.
     */
    val startableStatuses: Set<ExecutiveStatus> =
        setOf(ExecutiveStatus.INACTIVE, ExecutiveStatus.STARTING, ExecutiveStatus.RECOVERING)
}
