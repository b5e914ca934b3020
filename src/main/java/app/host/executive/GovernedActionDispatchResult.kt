package app.host.executive

import app.shared.domain.ExecutiveOperatingMode

/** Dispatch result recording whether policy ran and whether the consequential effect ran. */
data class GovernedActionDispatchResult(
    val dispatcherEntered: Boolean,
    val policyEvaluated: Boolean,
    val allowed: Boolean,
    val denialReason: String?,
    val policyMode: ExecutiveOperatingMode,
    val externalIoCount: Int,
    val mutationCount: Int,
)
