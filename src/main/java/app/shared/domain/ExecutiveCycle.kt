/*
 * Serializable cycle record with a cadence type; status defaults to OPEN.
 */
package app.shared.domain

import kotlinx.serialization.Serializable

@Serializable
data class ExecutiveCycle(
    val cycleId: String,
    val type: Type,
    val status: CycleStatus = CycleStatus.OPEN,
) {
    @Serializable
    enum class Type { DAILY, WEEKLY, MONTHLY, QUARTERLY, AD_HOC }
}
