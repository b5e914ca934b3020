package app.host.executive

/**
 * Holds one executive's dissent; evidenceRefs may be empty.
 */
internal data class ExecutiveDissentRecord(
    val executiveId: String,
    val dissentSummary: String,
    val evidenceRefs: List<String>,
)
