package app.host.executive

/** Outcome of bringing canonical executives to OBSERVING; blockedStatuses maps id to its blocking status. */
data class ExecutiveRuntimeReadinessResult(
    val transitionedToObserving: List<String>,
    val alreadyReady: List<String>,
    val blockedStatuses: Map<String, String>,
)
