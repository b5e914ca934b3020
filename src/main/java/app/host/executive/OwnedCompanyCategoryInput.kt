/*
 * Describes one evidence category's availability and summary, with both reference lists defaulting
 * to empty.
 */
package app.host.executive

data class OwnedCompanyCategoryInput(
    val category: String,
    val available: Boolean,
    val summary: String,
    val evidenceRefs: List<String> = emptyList(),
    val causalEvidenceRefs: List<String> = emptyList(),
)
