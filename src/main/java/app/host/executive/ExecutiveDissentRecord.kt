/*
 * Immutable record of one executive's dissent summary and its supporting evidence references.
 */
package app.host.executive

data class ExecutiveDissentRecord(
    val executiveId: String,
    val dissentSummary: String,
    val evidenceRefs: List<String>,
)
