/*
 * Holds one review statement with its FactKind, evidence references, optional owner and two claim
 * flags.
 */
package app.host.executive

import app.shared.domain.FactKind

data class ClassifiedReviewItem(
    val classification: FactKind,
    val statement: String,
    val evidenceRefs: List<String>,
    val owner: String? = null,
    val causalClaim: Boolean = false,
    val actionExecutedClaimed: Boolean = false,
)
