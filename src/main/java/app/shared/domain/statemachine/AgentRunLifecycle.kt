package app.shared.domain.statemachine

import app.shared.domain.AgentRunStatus

/** Legal agent-run events: streaming starts from a queued or starting run; only a live run can be stopped. */
object AgentRunLifecycle {
    /**
     * A STREAMING run cannot begin streaming again, and a QUEUED run cannot be stopped.
     */
    fun canTransition(from: AgentRunStatus, event: AgentRunEvent): Boolean = when (event) {
        AgentRunEvent.BEGIN_STREAM -> from == AgentRunStatus.QUEUED || from == AgentRunStatus.STARTING
        AgentRunEvent.STOP -> from == AgentRunStatus.STARTING || from == AgentRunStatus.STREAMING
    }
}
