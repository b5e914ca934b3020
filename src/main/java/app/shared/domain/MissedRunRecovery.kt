package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** How a run that was missed (host down, schedule disabled) is handled. */
@Serializable
data class MissedRunRecovery(
    val recoveryId: String,
    val scheduleId: String,
    val missedRunId: String,
    val missedAt: Instant,
    val recoveryAction: Action,
    val reason: String,
    val recordedAt: Instant = Clock.System.now(),
) {
    /**
     * Values serialize by name. recordedAt defaults to construction time, including when a decoded
     * record omits it.
     */
    @Serializable
    enum class Action { RUN_NOW, SKIP, ESCALATE }
}
