package app.shared.domain

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** The engaged switches plus the full audit log (active and lifted). */
@Serializable
data class KillSwitchState(
    val engaged: Set<KillSwitch>,
    val records: List<KillSwitchRecord>,
    val computedAt: Instant,
    val traceId: String,
) {
    /**
     * Checks only the engaged set, not records, so the two must be kept in agreement.
     */
    fun isEngaged(switch: KillSwitch): Boolean = switch in engaged
}
