package app.host.ops

/** A request to raise or coalesce an operational notification. `dedupKey` decides identity. */
data class NotifyRequest(
    val tenantId: String,
    val severity: OpsSeverity,
    val category: String,
    val subject: String,
    val body: String = "",
    val sourceKind: String = "",
    val sourceId: String = "",
    val dedupKey: String
)
