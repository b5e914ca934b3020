/*
 * Records a signal passed on along a SignalRoute, keeping the source signal id; status and
 * routedAt take their defaults when not supplied.
 */
package app.shared.domain

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A community signal handed to the executive that owns it. */
@Serializable
data class RoutedSignal(
    val routedSignalId: String,
    val sourceSignalId: String,
    val route: SignalRoute,
    val summary: String,
    val evidence: List<String> = emptyList(),
    val status: Status = Status.ROUTED,
    val routedAt: Instant = Clock.System.now(),
) {
    /**
     * New signals start at ROUTED; constants serialize by name.
     */
    @Serializable
    enum class Status { ROUTED, ACKNOWLEDGED, CLOSED }
}
