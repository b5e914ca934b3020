/*
 * Pairs a follow-up question on a review with its answer, cited evidence, confidence band and
 * retained unknowns.
 */
package app.host.executive

import app.shared.domain.ConfidenceBand

data class OwnedCompanyReviewFollowUp(
    val reviewId: String,
    val principalId: String,
    val question: String,
    val answer: String,
    val citedEvidenceRefs: List<String>,
    val confidenceBand: ConfidenceBand,
    val preservedUnknowns: List<String>
)
