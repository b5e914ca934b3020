package app.host.hq

/**
 * Read-only executive-instance status.
 */
data class ExecutiveStatusView(val instances: List<ExecutiveInstanceSummary>) {
    /** Read-only summary: the number of active executives. */
    val summary: String get() = "activeExecutives=${instances.size}"
}
